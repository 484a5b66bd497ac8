// Stand-in for the barcode-capture SDK's future helpers (not available here).
package future;

import com.belritra.datacapture.core.internal.sdk.common.async.NativeWrappedFuture;

import callback.FrameSourceStateCallback;

public class FutureCallbacks {
    /**
     * Here the callback runs at once, on the caller's thread.
     */
    public static void addCallback(NativeWrappedFuture future, FrameSourceStateCallback callback) {
        if (callback != null) {
            callback.onResult(future.get());
        }
    }
}
