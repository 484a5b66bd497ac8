/*
 * Declares the callbacks a listener gets about a BarcodeImage context: capture modes added or
 * removed, a new frame source, status changes, readiness and disposal. The nested
 * EventListenerDefaults gives a static body for each of the six callbacks. Each body takes the
 * listener as an explicit first argument, so an implementation can forward to it. Each body only
 * rejects null arguments through Kotlin's checkNotNull, which throws NullPointerException.
 */
package app.capture;

import framesource.FrameSource;
import status.ContextStatus;
import kotlin.jvm.internal.Intrinsics;

public interface ContextEventListener {

    void onModeAdded(BarcodeImage dataCaptureContext, CaptureMode dataCaptureMode);

    void onModeRemoved(BarcodeImage dataCaptureContext, CaptureMode dataCaptureMode);

    void onFrameSourceChanged(BarcodeImage dataCaptureContext, FrameSource frameSource);

    void onStatusChanged(BarcodeImage dataCaptureContext, ContextStatus contextStatus);

    void onContextReady(BarcodeImage dataCaptureContext);

    void onContextDisposed(BarcodeImage dataCaptureContext);

    // Default implementations that only validate their arguments.
    abstract class EventListenerDefaults {

        /**
         * The _this argument is never read. The context is checked before the frame source, so a
         * call where both are null reports dataCaptureContext.
         */
        public static void onFrameSourceChanged(ContextEventListener _this, BarcodeImage dataCaptureContext, FrameSource frameSource) {
            Intrinsics.checkNotNull(dataCaptureContext, "dataCaptureContext");
            Intrinsics.checkNotNull(frameSource, "frameSource");
        }

        public static void onModeAdded(ContextEventListener _this, BarcodeImage dataCaptureContext, CaptureMode dataCaptureMode) {
            Intrinsics.checkNotNull(dataCaptureContext, "dataCaptureContext");
            Intrinsics.checkNotNull(dataCaptureMode, "dataCaptureMode");
        }

        public static void onModeRemoved(ContextEventListener _this, BarcodeImage dataCaptureContext, CaptureMode dataCaptureMode) {
            Intrinsics.checkNotNull(dataCaptureContext, "dataCaptureContext");
            Intrinsics.checkNotNull(dataCaptureMode, "dataCaptureMode");
        }

        /**
         * Disposal and readiness carry only the context, so the context is the one value checked
         * here.
         */
        public static void onContextDisposed(ContextEventListener _this, BarcodeImage dataCaptureContext) {
            Intrinsics.checkNotNull(dataCaptureContext, "dataCaptureContext");
        }

        public static void onContextReady(ContextEventListener _this, BarcodeImage dataCaptureContext) {
            Intrinsics.checkNotNull(dataCaptureContext, "dataCaptureContext");
        }

        /**
         * Only non-null is enforced for the status; its content is not inspected.
         */
        public static void onStatusChanged(ContextEventListener _this, BarcodeImage dataCaptureContext, ContextStatus contextStatus) {
            Intrinsics.checkNotNull(dataCaptureContext, "dataCaptureContext");
            Intrinsics.checkNotNull(contextStatus, "contextStatus");
        }
    }
}
