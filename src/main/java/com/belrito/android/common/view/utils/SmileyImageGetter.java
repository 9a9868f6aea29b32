/*
 * Turns a smiley key from chat HTML into a drawable at its own size, or null for an unknown key.
 */
package com.belrito.android.common.view.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.belrito.android.common.chat.Smiley;
import com.welmelin.android.common.util.SmileyHelper;

/**
 * Gives Html.fromHtml the drawable of a smiley written as {@code <img src='key'/>} in a chat message.
 */
public class SmileyImageGetter implements Html.ImageGetter {

    private final Context context;

    public SmileyImageGetter(Context context) {
        this.context = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        Smiley smiley = SmileyHelper.findSimelyByKey(source);
        // Null tells Html.fromHtml there is no image for this source.
        if (smiley == null || smiley.getDrawableResId() == 0) {
            return null;
        }
        Drawable drawable = context.getResources().getDrawable(smiley.getDrawableResId(), context.getTheme());
        if (drawable != null) {
            // Bounds at the intrinsic size are needed, since a drawable with empty bounds isn't
            // drawn.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return drawable;
    }
}
