// Stand-in for the PZN scanner app's result parser (H3.a_2): reads the code its scan activity returned.
package H3;

import android.content.Intent;

public final class a_2 {
    private final String contents;

    private a_2(String contents) {
        this.contents = contents;
    }

    /** The scanned text, or null when the scanner sent no data. */
    public String a() {
        return contents;
    }

    public static a_2 a(int requestCode, int resultCode, Intent data) {
        return new a_2(data == null ? null : data.getStringExtra("SCAN_RESULT"));
    }
}
