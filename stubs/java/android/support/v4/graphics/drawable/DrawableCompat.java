// Stands in for the support library's android.support.v4.graphics.drawable.DrawableCompat (the support library
// is not served by any reachable registry at a version with the APIs the code calls); platform drawables tint.
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public class DrawableCompat {

    public static Drawable wrap(Drawable drawable) {
        // Always gives back the same drawable; below API 23 the support class returns a tintable
        // wrapper instead.
        return drawable;
    }

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
