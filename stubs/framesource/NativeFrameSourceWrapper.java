// Stand-in for the barcode-capture SDK's frame-source wrapper (not available here): switches the
// native source's state and reports it.
package framesource;

import com.belritra.datacapture.core.internal.module.source.NativeFrameSource;
import com.belritra.datacapture.core.internal.sdk.common.async.NativeWrappedFuture;
import com.belritra.datacapture.core.source.FrameSourceState;

import callback.FrameSourceStateCallback;
import future.FutureCallbacks;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class NativeFrameSourceWrapper {
    private final NativeFrameSource impl;

    /**
     * Ignores the mask and the third argument; in Kotlin a set mask bit swaps that parameter for
     * its default.
     */
    public NativeFrameSourceWrapper(NativeFrameSource impl, Object unused, int mask, DefaultConstructorMarker marker) {
        this.impl = impl;
    }

    public NativeWrappedFuture setDesiredState(FrameSourceState state) {
        impl.switchState(state);
        return new NativeWrappedFuture(impl.getState() == state);
    }

    public void setDesiredState(FrameSourceState state, FrameSourceStateCallback callback) {
        FutureCallbacks.addCallback(setDesiredState(state), callback);
    }

    public NativeFrameSource getFrameSource() {
        return impl;
    }
}
