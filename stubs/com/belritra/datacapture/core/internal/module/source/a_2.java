// Stand-in for the barcode-capture SDK's still-image frame holder (not available here): holds the bitmap.
package com.belritra.datacapture.core.internal.module.source;

import android.graphics.Bitmap;

public final class a_2 {
    public static final Companion c = new Companion();

    private final Bitmap bitmap;
    private final int rotation;

    private a_2(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        this.rotation = rotation;
    }

    public static final class Companion {
        public a_2 a(Bitmap bitmap, int rotation) {
            return new a_2(bitmap, rotation);
        }
    }

    public Object a() {
        return bitmap;
    }
}
