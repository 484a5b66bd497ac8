/*
 * Interface for requesting a frame-source state as a future, with a static helper that delivers
 * that future's outcome to a callback instead.
 */
package framesource;

import com.belritra.datacapture.core.internal.sdk.common.async.NativeWrappedFuture;
import com.belritra.datacapture.core.source.FrameSourceState;

import callback.FrameSourceStateCallback;
import future.FutureCallbacks;
import kotlin.jvm.internal.Intrinsics;

public interface FrameSourceStateHolder {
    NativeWrappedFuture setDesiredState(FrameSourceState frameSourceState);

    public abstract class FrameSourceStateHolderDefaults {

        // Hands the future from setDesiredState to the callback.
        public static void setDesiredStateAsync(FrameSourceStateHolder frameSourceStateHolder, FrameSourceState frameSourceState, FrameSourceStateCallback frameSourceStateCallback) {
            // A null state is rejected here, before any request reaches the implementer.
            Intrinsics.checkNotNullParameter(frameSourceState, "desiredState");
            // Uses whatever future the implementer's setDesiredState returns, so this helper works
            // for any FrameSourceStateHolder.
            FutureCallbacks.addCallback(frameSourceStateHolder.setDesiredState(frameSourceState), frameSourceStateCallback);
        }
    }
}
