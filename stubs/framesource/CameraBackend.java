// Stand-in for the barcode-capture SDK's camera backend choice (not available here).
package framesource;

public class CameraBackend {
    public enum Type { CAMERA1, CAMERA2 }
}
