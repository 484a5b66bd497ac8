// Stand-in for the barcode-capture SDK's scan overlay (not available here); draws nothing.
package overlay;

import scanning.BarcodeScanner;
import ui.CaptureView;

public class CaptureOverlay {
    private final BarcodeScanner scanner;

    private CaptureOverlay(BarcodeScanner scanner) {
        this.scanner = scanner;
    }

    public static CaptureOverlay create(BarcodeScanner scanner, CaptureView view) {
        return new CaptureOverlay(scanner);
    }
}
