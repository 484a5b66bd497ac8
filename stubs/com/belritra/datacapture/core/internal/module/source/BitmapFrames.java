// Stand-in for the barcode-capture SDK's still-image frame holder (not available here): holds the bitmap.
package com.belritra.datacapture.core.internal.module.source;

import android.graphics.Bitmap;

public final class BitmapFrames {
    public static final Companion Companion = new Companion();

    private final Bitmap bitmap;
    private final int rotation;

    private BitmapFrames(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        this.rotation = rotation;
    }

    public static final class Companion {
        public BitmapFrames create(Bitmap bitmap, int rotation) {
            return new BitmapFrames(bitmap, rotation);
        }
    }

    public Object getBitmap() {
        return bitmap;
    }
}
