// Stand-in for the barcode-capture SDK's barcode scanner (not available here). Its context never
// holds a valid licence, so it reports observation only and never a scanned code.
package scanning;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.capture.BarcodeImage;
import framesource.CameraConfig;

public class BarcodeScanner {
    private final BarcodeImage context;
    private final ScanSettings settings;
    private final List<ScanListener> listeners = new CopyOnWriteArrayList<>();
    private boolean enabled = true;

    private BarcodeScanner(BarcodeImage context, ScanSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    public static CameraConfig createCameraSettings() {
        return new CameraConfig();
    }

    public static BarcodeScanner create(BarcodeImage context, ScanSettings settings) {
        return new BarcodeScanner(context, settings);
    }

    public void addListener(ScanListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ScanListener listener) {
        listeners.remove(listener);
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        for (ScanListener listener : listeners) {
            if (enabled) {
                listener.onObservationStarted(this);
            } else {
                listener.onObservationStopped(this);
            }
        }
    }

    public boolean isEnabled() {
        return enabled && context.isLicensed();
    }
}
