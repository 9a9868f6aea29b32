/*
 * Builds round text drawables with a border, converting the border width from density-independent
 * pixels to device pixels through the held context before passing it to the TextDrawable builder.
 */
package com.belrito.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class DrawableGenerator {

	private final Context mContext;

	public DrawableGenerator(Context context) {
		this.mContext = context;
	}

	public TextDrawable getRoundWithBorder(String text, int textColor,
			int color, int borderWidth) {
		TextDrawable mTextDrawable = TextDrawable.builder(textColor)
				.withBorder(toPx(borderWidth)).buildRound(text, color);
		return mTextDrawable;
	}

	public TextDrawable getRoundWithBorder(String text, int textColor, int fontSize,
			int color, int borderWidth) {
		TextDrawable mTextDrawable = TextDrawable.builder(textColor, fontSize)
				.withBorder(toPx(borderWidth)).buildRound(text, color);
		return mTextDrawable;
	}

    /**
     * Scales dp by the screen's display metrics and truncates toward zero; for example, 3 dp at
     * density 1.5 gives 4.5, returned as 4.
     */
    public int toPx(int dp) {
        Resources r = mContext.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    } 

}
