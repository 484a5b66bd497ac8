// Stand-in for the barcode-capture SDK's camera settings type (not available here); type only.
package framesource;

public class CameraConfig {
}
