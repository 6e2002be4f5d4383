/*
 * Pairs a bitmap with an integer rotation in public mutable fields.
 */
package com.obberen.classes;

import android.graphics.Bitmap;

public class RotatedBitmap {

    public RotatedBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        this.rotation = rotation;
    }

    public Bitmap bitmap;
    public int rotation;
}
