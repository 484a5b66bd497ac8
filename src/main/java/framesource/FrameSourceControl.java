/*
 * Interface for requesting a frame-source state and getting a future back, plus a static helper
 * that attaches a callback to that future.
 */
package framesource;

import com.belritra.datacapture.core.internal.sdk.common.async.NativeWrappedFuture;
import com.belritra.datacapture.core.source.FrameSourceState;

import callback.FrameSourceStateCallback;
import future.FutureCallbacks;
import kotlin.jvm.internal.Intrinsics;

public interface FrameSourceControl {
    NativeWrappedFuture setDesiredState(FrameSourceState frameSourceState);

    public abstract class FrameSourceControlDefaults {

        // Hands the future from setDesiredState to the callback.
        public static void setDesiredStateAsync(FrameSourceControl frameSourceControl, FrameSourceState frameSourceState, FrameSourceStateCallback frameSourceStateCallback) {
            // A null state throws here, before setDesiredState is ever called.
            Intrinsics.checkNotNullParameter(frameSourceState, "desiredState");
            // Calls the implementer's own setDesiredState, so the helper works for any
            // FrameSourceControl.
            FutureCallbacks.addCallback(frameSourceControl.setDesiredState(frameSourceState), frameSourceStateCallback);
        }
    }
}
