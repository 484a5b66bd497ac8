// Stand-in for the barcode-capture SDK's capture-mode type (not available here); type only.
package app.capture;

public interface CaptureMode {
}
