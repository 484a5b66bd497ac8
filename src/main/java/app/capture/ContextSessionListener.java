/*
 * Declares the callbacks for a capture session on a BarcodeImage context: observation and capture
 * events that carry FrameData, plus session start and stop. SessionListenerDefaults has bodies
 * only for start and stop, so every implementation must write its own handling of the two frame
 * callbacks.
 */
package app.capture;

import kotlin.jvm.internal.Intrinsics;

public interface ContextSessionListener {

    void onObservationChanged(BarcodeImage dataCaptureContext, com.belritra.datacapture.core.data.FrameData data);

    void onFrameCaptured(BarcodeImage dataCaptureContext, com.belritra.datacapture.core.data.FrameData data);

    void onSessionStarted(BarcodeImage dataCaptureContext);

    void onSessionStopped(BarcodeImage dataCaptureContext);

    // Default implementations that only validate their arguments.
    abstract class SessionListenerDefaults {

        public static void onSessionStarted(ContextSessionListener _this, BarcodeImage dataCaptureContext) {
            Intrinsics.checkNotNull(dataCaptureContext, "dataCaptureContext");
        }

        public static void onSessionStopped(ContextSessionListener _this, BarcodeImage dataCaptureContext) {
            Intrinsics.checkNotNull(dataCaptureContext, "dataCaptureContext");
        }
    }
}
