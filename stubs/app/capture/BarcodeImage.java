// Stand-in for the barcode-capture SDK's licensed capture context (not available here). No licence
// key is valid for it: every context is created with the status "licence invalid" and captures nothing.
package app.capture;

import android.util.Log;

import framesource.FrameSource;
import status.ContextStatus;

public final class BarcodeImage {
    public static final Factory factory = new Factory();

    private final ContextStatus status;
    private FrameSource frameSource;
    private boolean disposed;

    private BarcodeImage(ContextStatus status) {
        this.status = status;
        Log.w("BarcodeImage", status.getMessage());
    }

    public static BarcodeImage createWithLicense(String licenseKey) {
        return factory.create(licenseKey, "native", null, null, new CaptureOptions());
    }

    public static BarcodeImage create(String licenseKey) {
        return createWithLicense(licenseKey);
    }

    public static final class Factory {
        /**
         * The licence check: this stand-in knows no valid key, so every key is refused.
         */
        public BarcodeImage create(String licenseKey, String platform, String primaryKey, String secondaryKey, CaptureOptions options) {
            return new BarcodeImage(new ContextStatus(false, "licence invalid: key refused (" + platform + ")"));
        }
    }

    public ContextStatus getStatus() {
        return status;
    }

    public boolean isLicensed() {
        return status.isValid() && !disposed;
    }

    public void setFrameSource(FrameSource frameSource) {
        this.frameSource = frameSource;
    }

    public FrameSource getFrameSource() {
        return frameSource;
    }

    public void dispose() {
        disposed = true;
        frameSource = null;
    }
}
