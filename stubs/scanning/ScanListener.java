// Stand-in for the barcode-capture SDK's scan listener (not available here).
package scanning;

import com.belritra.datacapture.core.data.FrameData;

public interface ScanListener {
    void onObservationStarted(BarcodeScanner barcodeScanner);

    void onObservationStopped(BarcodeScanner barcodeScanner);

    void onBarcodeScanned(BarcodeScanner barcodeScanner, ScanResult scanResult, FrameData frameData);

    void onSessionUpdated(BarcodeScanner barcodeScanner, ScanResult scanResult, FrameData frameData);
}
