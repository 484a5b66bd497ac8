// Stand-in for the barcode-capture SDK's future (not available here): an already completed result.
package com.belritra.datacapture.core.internal.sdk.common.async;

public class NativeWrappedFuture {
    private final boolean result;

    public NativeWrappedFuture(boolean result) {
        this.result = result;
    }

    public boolean get() {
        return result;
    }
}
