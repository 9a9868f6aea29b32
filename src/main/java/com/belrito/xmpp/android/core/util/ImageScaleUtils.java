/*
 * Downscales avatar images by decoding them with a power-of-two inSampleSize. Each image is first
 * decoded for its bounds only, then sampleSize picks the largest factor that keeps both sides at
 * or above the target. The image is then decoded at that factor and, for the byte-array path,
 * re-encoded as PNG. The stream methods split these two steps, so callers read the factor first
 * and decode second.
 */
package com.belrito.xmpp.android.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Scales avatars down to the size the client shows and keeps. */
public class ImageScaleUtils {

    /**
     * Target edge in pixels for both width and height.
     */
    public static final int AVATAR_SIZE = 96;

    /** PNG of the avatar scaled down to at most AVATAR_SIZE, or null if there is no avatar. */
    public static byte[] getDownscaledAvatarByteArray(byte[] avatar) {
        Bitmap bitmap = getDownscaledAvatarBitmap(avatar);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap getDownscaledAvatarBitmap(byte[] avatar) {
        if (avatar == null || avatar.length == 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode fills in the dimensions without allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(avatar, 0, avatar.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds, AVATAR_SIZE, AVATAR_SIZE);
        // Returns null if the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(avatar, 0, avatar.length, options);
    }

    public static int getScaleFactor(InputStream in) {
        return getScaleFactor(in, AVATAR_SIZE, AVATAR_SIZE);
    }

    /** Power-of-two sample size that keeps the image at least height x width. */
    public static int getScaleFactor(InputStream in, int height, int width) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This reads from the stream, so getAvatarBitmap then needs a fresh or reset stream for
        // the same image.
        BitmapFactory.decodeStream(in, null, bounds);
        return sampleSize(bounds, height, width);
    }

    public static Bitmap getAvatarBitmap(int scaleFactor, InputStream in) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scaleFactor;
        return BitmapFactory.decodeStream(in, null, options);
    }

    private static int sampleSize(BitmapFactory.Options bounds, int height, int width) {
        int factor = 1;
        // Doubles the factor while both halved sides stay at or above the target. For 400x300 with
        // target 96: at factor 1, 200 and 150 pass, so the factor becomes 2. At factor 2, 100
        // passes but 75 does not, so the result is 2 and the image decodes at 200x150. If the
        // bounds decode failed, the sides are -1 and the factor stays 1.
        while (bounds.outHeight / (factor * 2) >= height && bounds.outWidth / (factor * 2) >= width) {
            factor *= 2;
        }
        return factor;
    }
}
