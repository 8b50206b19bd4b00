/*
 * Keeps a bitmap with a scale factor. It reports the original size and the scaled size, and can
 * build a scaled copy as a drawable. Width and height are read once in the constructor.
 */
package com.jalledor.tools;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

public class ScaleImageInfo {
    private float scale;
    private int width , height;
    private Bitmap bitmap;

    public ScaleImageInfo(Bitmap bitmap , float scale) {
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.scale = scale;
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScaleWidth() {
        // The product is truncated, so a width of 201 at scale 0.5 gives 100.
        return (int) (width * scale);
    }

    public int getScaleHeight() {
        return (int) (height * scale);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public BitmapDrawable getScaleBitmapDrawable() {

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Each call makes a new filtered copy of the full bitmap, scaled by the matrix; the stored
        // bitmap is left unchanged.
        Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        return new BitmapDrawable(bitmap2);
    }

}
