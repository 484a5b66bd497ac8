/*
 * Wraps one Android Bitmap as a frame source backed by a native frame-data collection source.
 * Factory.create turns the bitmap into a BitmapFrames object, builds the native source from the
 * bitmap that object holds, and passes both to the constructor. The constructor routes every state
 * request through a NativeFrameSourceWrapper and registers a ListenerBridge with the native
 * source. The bridge then fans frame and state events out to this object's listener set, holding
 * the owner only weakly.
 */
package framesource;

import android.graphics.Bitmap;

import com.belritra.datacapture.core.internal.module.source.NativeFrameSource;
import com.belritra.datacapture.core.internal.sdk.common.async.NativeWrappedFuture;
import com.belritra.datacapture.core.internal.sdk.source.NativeFrameDataCollectionFrameSource;
import com.belritra.datacapture.core.source.FrameSourceState;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

import callback.FrameSourceStateCallback;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BitmapFrameSource implements FrameSourceStateHolder, FrameSource {
    public static final Factory FACTORY;

    static final class ListenerBridge implements FrameSourceListener {
        /**
         * Weak reference: once the owning BitmapFrameSource is collected, get() returns null and
         * the bridge drops every later event instead of keeping the owner alive.
         */
        private final WeakReference ownerRef;

        public ListenerBridge(BitmapFrameSource owner) {
            Intrinsics.checkNotNullParameter(owner, "owner");
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void onFrameReceived(FrameSource frameSource, com.belritra.datacapture.core.data.FrameData frame) {
            Intrinsics.checkNotNullParameter(frameSource, "frameSource");
            Intrinsics.checkNotNullParameter(frame, "frame");
            BitmapFrameSource bitmapFrameSource = (BitmapFrameSource) this.ownerRef.get();
            if (bitmapFrameSource != null) {
                // Iterating a CopyOnWriteArraySet walks a snapshot, so listeners added or removed
                // during dispatch take effect only on the next event and never cause a
                // ConcurrentModificationException.
                for (FrameSourceListener onFrameReceived : bitmapFrameSource.listeners) {
                    onFrameReceived.onFrameReceived(frameSource, frame);
                }
            }
        }

        @Override
        public void onStateChanged(FrameSource frameSource, FrameSourceState frameSourceState) {
            Intrinsics.checkNotNullParameter(frameSource, "frameSource");
            Intrinsics.checkNotNullParameter(frameSourceState, "newState");
            BitmapFrameSource bitmapFrameSource = (BitmapFrameSource) this.ownerRef.get();
            if (bitmapFrameSource != null) {
                for (FrameSourceListener onStateChanged : bitmapFrameSource.listeners) {
                    onStateChanged.onStateChanged(frameSource, frameSourceState);
                }
            }
        }

        @Override
        public void onSourceStarted(FrameSource frameSource) {
            Intrinsics.checkNotNullParameter(frameSource, "frameSource");
            // Start and stop events are not fanned out to the listener set; they go to the
            // interface defaults with the bridge itself as the receiver.
            FrameSourceListener.FrameSourceListenerDefaults.onSourceStarted(this, frameSource);
        }

        @Override
        public void onSourceStopped(FrameSource frameSource) {
            Intrinsics.checkNotNullParameter(frameSource, "frameSource");
            FrameSourceListener.FrameSourceListenerDefaults.onSourceStopped(this, frameSource);
        }
    }

    public static final class Factory {
        public /* synthetic */ Factory(DefaultConstructorMarker constructorMarker) {
            this();
        }

        private Factory() {
        }

        public BitmapFrameSource create(Bitmap bitmap) {
            Intrinsics.checkNotNullParameter(bitmap, "bitmap");

            // The native source below is built from frames.getBitmap(), not from the caller's
            // bitmap, so frames and native source share the bitmap that BitmapFrames holds.
            com.belritra.datacapture.core.internal.module.source.BitmapFrames frames = com.belritra.datacapture.core.internal.module.source.BitmapFrames.Companion.create(bitmap, 0);
            NativeFrameDataCollectionFrameSource nativeFrameSource = NativeFrameDataCollectionFrameSource.create(frames.getBitmap());
            // Throws at once if the native create call returns null, rather than failing later
            // inside the constructor.
            Intrinsics.checkNotNullExpressionValue(nativeFrameSource, "impl");
            return new BitmapFrameSource(nativeFrameSource, frames);
        }
    }

    static {
        // Single shared factory, built through the marker constructor, which only forwards to the
        // private one.
        FACTORY = new Factory(null);
    }

    private final NativeFrameSourceWrapper delegate;
    private final com.belritra.datacapture.core.internal.module.source.BitmapFrames frames;
    private final CopyOnWriteArraySet<FrameSourceListener> listeners;

    public BitmapFrameSource(NativeFrameDataCollectionFrameSource nativeFrameDataCollectionFrameSource, com.belritra.datacapture.core.internal.module.source.BitmapFrames frames) {
        Intrinsics.checkNotNullParameter(nativeFrameDataCollectionFrameSource, "impl");
        Intrinsics.checkNotNullParameter(frames, "frames");
        // State requests from both setDesiredState overloads and getFrameSource go through this
        // wrapper.
        this.delegate = new NativeFrameSourceWrapper(nativeFrameDataCollectionFrameSource, null, 2, null);
        this.frames = frames;
        // The set must exist before the bridge is registered on the next line, because the bridge
        // reads owner.listeners on every event and events may arrive asynchronously.
        this.listeners = new CopyOnWriteArraySet<>();
        nativeFrameDataCollectionFrameSource.addListenerAsync(new ListenerAdapter(new ListenerBridge(this), this, null, 4, null));
    }

    /**
     * Same result as FACTORY.create(bitmap); a null bitmap fails its check there.
     */
    public static final BitmapFrameSource fromBitmap(Bitmap bitmap) {
        return FACTORY.create(bitmap);
    }

    @Override
    public NativeWrappedFuture setDesiredState(FrameSourceState state) {
        Intrinsics.checkNotNullParameter(state, "desiredState");
        return delegate.setDesiredState(state);
    }

    @Override
    public NativeFrameSource getFrameSource() {
        return delegate.getFrameSource();
    }

    /**
     * Callback form: returns nothing and hands the request to the wrapper, which reports the
     * result through the callback.
     */
    public void setDesiredState(FrameSourceState desiredState,
            FrameSourceStateCallback callback) {
        Intrinsics.checkNotNullParameter(desiredState, "desiredState");
        delegate.setDesiredState(desiredState, callback);
    }
}
