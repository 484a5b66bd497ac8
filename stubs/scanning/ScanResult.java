// Stand-in for the barcode-capture SDK's scan session (not available here): the codes found.
package scanning;

import java.util.List;

import barcode.Barcode;

public class ScanResult {
    private final List<Barcode> barcodes;

    public ScanResult(List<Barcode> barcodes) {
        this.barcodes = barcodes;
    }

    public List<Barcode> getBarcodes() {
        return barcodes;
    }
}
