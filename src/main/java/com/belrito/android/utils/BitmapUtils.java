/*
 * Makes circular avatar images. It paints a transparent square whose side is the source's shorter
 * edge with a circle filled from the centred source bitmap through a shader.
 */
package com.belrito.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Bitmap helpers for avatars.
 */
public class BitmapUtils {

    private BitmapUtils() {
    }

    /** The largest centred circle of the bitmap, on a transparent square. */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        // A null input passes through as null.
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // Shifts the shader so that the centre of the source lands in the square. For a 200×100
        // bitmap, size is 100 and the shift is x −50, y 0, so columns 50 to 149 are drawn. An odd
        // difference such as 101 gives a half-pixel shift.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        float radius = size / 2f;
        // With size 100, the circle has centre (50, 50) and radius 50 and touches all four edges.
        // The corners outside it stay transparent, because a new ARGB_8888 bitmap starts fully
        // transparent.
        canvas.drawCircle(radius, radius, radius, paint);
        return output;
    }
}
