/*
 * Builds the default round initials badge for people without a picture, and converts a picture to
 * base64 JPEG text. The three setters put the badge straight onto an ImageView, each with its own
 * background colour (contact, own profile, chat). getDefaultAvatarBitmap instead draws the
 * contact-coloured badge into a fixed-size bitmap. Every badge uses white text and BORDER_DP, and
 * null initials become an empty string.
 */
package com.belrito.android.common.contacts.avatars;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;
import android.widget.ImageView;

import com.belrito.android.view.DrawableGenerator;
import com.belrito.android.view.TextDrawable;

import org.belrito.common.application.ClientCommonApplication;

import java.io.ByteArrayOutputStream;

/**
 * The default avatar of a person without a picture: a round badge with the initials.
 */
public class AvatarUtils {

    private static final int TEXT_COLOR = Color.WHITE;
    private static final int AVATAR_COLOR = Color.rgb(0x8E, 0x9B, 0xA6);
    private static final int PROFILE_AVATAR_COLOR = Color.rgb(0x3F, 0x7F, 0xBF);
    private static final int CHAT_AVATAR_COLOR = Color.rgb(0xA7, 0xB4, 0xBE);
    private static final int BORDER_DP = 0;
    /**
     * Side of the square bitmap from getDefaultAvatarBitmap; at ARGB_8888 this is 128 * 128 * 4 =
     * 65 536 bytes.
     */
    private static final int BITMAP_SIZE_PX = 128;
    private static final int JPEG_QUALITY = 90;

    private AvatarUtils() {
    }

    public static void setDefaultAvatar(ImageView imageView, String initials) {
        setBadge(imageView, initials, AVATAR_COLOR);
    }

    public static void setDefaultProfileAvatar(ImageView imageView, String initials) {
        setBadge(imageView, initials, PROFILE_AVATAR_COLOR);
    }

    public static void setDefaultChatAvatar(ImageView imageView, String initials) {
        setBadge(imageView, initials, CHAT_AVATAR_COLOR);
    }

    /** The default avatar without initials, as a bitmap (e.g. for a notification). */
    public static Bitmap getDefaultAvatarBitmap() {
        return getDefaultAvatarBitmap("");
    }

    /** The default avatar with these initials, as a bitmap. */
    public static Bitmap getDefaultAvatarBitmap(String initials) {
        // Built with the application context, since no view is at hand, and always in the contact
        // colour.
        TextDrawable drawable = generator().getRoundWithBorder(initials == null ? "" : initials, TEXT_COLOR,
                AVATAR_COLOR, BORDER_DP);
        Bitmap bitmap = Bitmap.createBitmap(BITMAP_SIZE_PX, BITMAP_SIZE_PX, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable has no area to fill.
        drawable.setBounds(0, 0, BITMAP_SIZE_PX, BITMAP_SIZE_PX);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The picture as base64 JPEG, the form a vCard PHOTO carries; null without a picture. */
    public static String convertBitmapToString(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 of 100; JPEG keeps no alpha channel, so transparent pixels lose their
        // transparency.
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        // NO_WRAP keeps the output on one line, without the line breaks Base64 would otherwise add
        // every 76 characters.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static void setBadge(ImageView imageView, String initials, int color) {
        if (imageView == null) {
            return;
        }
        // This path uses the view's own context rather than the application one.
        imageView.setImageDrawable(new DrawableGenerator(imageView.getContext())
                .getRoundWithBorder(initials == null ? "" : initials, TEXT_COLOR, color, BORDER_DP));
    }

    private static DrawableGenerator generator() {
        return new DrawableGenerator(ClientCommonApplication.getInstance());
    }
}
