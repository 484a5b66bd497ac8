// Stand-in for the barcode-capture SDK's camera preview view (not available here). Without a valid
// licence there is no preview: it shows the context's status as plain text.
package ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.capture.BarcodeImage;
import control.CaptureControl;
import overlay.CaptureOverlay;

public class CaptureView extends FrameLayout {
    private final List<Object> parts = new ArrayList<>();

    private CaptureView(Context context, BarcodeImage captureContext) {
        super(context);
        setBackgroundColor(Color.BLACK);
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setPadding(32, 32, 32, 32);
        text.setText("Scanner: " + captureContext.getStatus().getMessage() + "\nEs werden keine Codes erkannt.");
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static CaptureView create(Context context, BarcodeImage captureContext) {
        return new CaptureView(context, captureContext);
    }

    /**
     * Controls and overlays are only kept in this list and never drawn, unlike the SDK's view,
     * which shows them over the camera preview.
     */
    public void addControl(CaptureControl control) {
        parts.add(control);
    }

    public void addOverlay(CaptureOverlay overlay) {
        parts.add(overlay);
    }
}
