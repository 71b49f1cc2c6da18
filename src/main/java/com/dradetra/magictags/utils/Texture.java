package com.dradetra.magictags.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap helpers for textures.
 */
public class Texture {

    /**
     * Returns a new bitmap holding the rows of the given one in reverse order; the source is left
     * as it is.
     */
    public static Bitmap flipBitmapVertically(Bitmap source) {
        Matrix flip = new Matrix();
        flip.preScale(1.0f, -1.0f);
        // Scaling y by -1 reverses the row order; width and height stay the same.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), flip, true);
    }
}
