/*
 * Fills the oval with the shape paint's colour, then draws an optional border and a bold centred
 * text over it. The Builder fixes the text colour, font size and border width, buildRound hands
 * them with the text and fill colour to the private constructor, and draw reads them on each call.
 * The border and the text share the builder's text colour.
 */
package com.belrito.android.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * Round drawable with a centred text (initials) and an optional border, built by DrawableGenerator.
 */
public class TextDrawable extends ShapeDrawable {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int fontSize;
    private final int borderWidth;

    private TextDrawable(Builder builder, String text, int color) {
        super(new OvalShape());
        setIntrinsicWidth(-1); // no size of its own: it fills the view that shows it
        setIntrinsicHeight(-1);
        this.text = text;
        this.fontSize = builder.fontSize;
        this.borderWidth = builder.borderWidth;
        getPaint().setColor(color);
        textPaint.setColor(builder.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(builder.textColor);
    }

    public static Builder builder(int textColor) {
        // A font size of -1 makes draw size the text from the bounds at each draw.
        return new Builder(textColor, -1);
    }

    public static Builder builder(int textColor, int fontSize) {
        return new Builder(textColor, fontSize);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        if (borderWidth > 0) {
            // A stroke straddles its path, so insetting by half its width keeps the border inside
            // the bounds; width 4 gives an inset of 2.
            float inset = borderWidth / 2f;
            canvas.drawOval(r.left + inset, r.top + inset, r.right - inset, r.bottom - inset, borderPaint);
        }
        if (text != null) {
            // A negative size uses half the shorter side: bounds of 80 by 60 give 30.
            textPaint.setTextSize(fontSize < 0 ? Math.min(r.width(), r.height()) / 2f : fontSize);
            // Ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down until the glyphs sit centred on the middle.
            float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(text, r.exactCenterX(), y, textPaint);
        }
    }

    public static class Builder {
        private final int textColor;
        private final int fontSize;
        /**
         * Stays 0 unless withBorder is called, and draw skips the border for any width not above
         * 0.
         */
        private int borderWidth;

        private Builder(int textColor, int fontSize) {
            this.textColor = textColor;
            this.fontSize = fontSize;
        }

        public Builder withBorder(int width) {
            this.borderWidth = width;
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
