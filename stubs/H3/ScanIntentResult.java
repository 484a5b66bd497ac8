// Stand-in for the PZN scanner app's result parser (H3.ScanIntentResult): reads the code its scan activity returned.
package H3;

import android.content.Intent;

public final class ScanIntentResult {
    private final String contents;

    private ScanIntentResult(String contents) {
        this.contents = contents;
    }

    /** The scanned text, or null when the scanner sent no data. */
    public String getContents() {
        return contents;
    }

    public static ScanIntentResult parseActivityResult(int requestCode, int resultCode, Intent data) {
        return new ScanIntentResult(data == null ? null : data.getStringExtra("SCAN_RESULT"));
    }
}
