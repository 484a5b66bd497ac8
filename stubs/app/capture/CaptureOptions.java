// Stand-in for the barcode-capture SDK's context settings (not available here); default settings only.
package app.capture;

public class CaptureOptions {
}
