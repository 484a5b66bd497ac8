// Stand-in for the barcode-capture SDK's state-change callback (not available here).
package callback;

public interface FrameSourceStateCallback {
    void onResult(boolean success);
}
