// Stand-in for the PZN scanner app's camera screen (action me.sudar.zxing.SCAN): there is no camera here, so the
// user types the code the camera would read; OK returns it as SCAN_RESULT, Back cancels.
package H3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ScanCodeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String format = getIntent().getStringExtra("SCAN_FORMATS");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText code = new EditText(this);
        code.setInputType(InputType.TYPE_CLASS_TEXT);
        code.setHint(format == null ? "Code" : format);
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", code.getText().toString())
                    .putExtra("SCAN_RESULT_FORMAT", format));
            finish();
        });
        layout.addView(code);
        layout.addView(ok);
        setContentView(layout);
    }
}
