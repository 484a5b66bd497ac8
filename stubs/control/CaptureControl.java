// Stand-in for the barcode-capture SDK's on-screen camera control (not available here); shows nothing.
package control;

import android.content.Context;

public class CaptureControl {
    public CaptureControl(Context context) {
    }
}
