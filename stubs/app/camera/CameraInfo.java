// Stand-in for the barcode-capture SDK's camera info type (not available here); type only.
package app.camera;

public class CameraInfo {
}
