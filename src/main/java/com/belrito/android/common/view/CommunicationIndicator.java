/*
 * Builds one icon of the communication page indicator in code: a clickable frame with the icon
 * centered and a red round count badge at the top end. setActive dims the icon to 40% unless its
 * page is current. It also sets the selected state, so state-list drawables follow. setCount shows
 * the unread count in the badge and caps it at 99+. A count of zero or less hides the badge. A new
 * indicator starts inactive with the badge hidden.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the communication page indicator (chat, call, sharing): its
 * icon, dimmed unless it is the current page, and the chat's count of
 * unread messages.
 */
public class CommunicationIndicator extends FrameLayout {
    /**
     * Alpha of the icon while its page isn't current.
     */
    private static final float INACTIVE_ALPHA = 0.4f;

    private final ImageView icon;
    private final TextView count;

    public CommunicationIndicator(Context context, int iconResId) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Eight dp on every side. The badge sits inside this padding.
        int padding = (int) (8 * density);
        setPadding(padding, padding, padding, padding);
        setClickable(true);

        icon = new ImageView(context);
        icon.setImageResource(iconResId);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        count = new TextView(context);
        count.setTextColor(Color.WHITE);
        count.setTextSize(10);
        count.setGravity(Gravity.CENTER);
        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.OVAL);
        badge.setColor(Color.RED);
        // An oval drawable behind the text makes the badge a red circle.
        count.setBackground(badge);
        int size = (int) (16 * density);
        count.setMinWidth(size);
        // With equal minimum sizes, a one-digit count stays a circle.
        count.setMinHeight(size);
        // Hidden until setCount gets a positive count.
        count.setVisibility(View.GONE);
        addView(count, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        setActive(false);
    }

    public void setActive(boolean active) {
        icon.setAlpha(active ? 1f : INACTIVE_ALPHA);
        // Selected state lets background and icon state lists follow the active page.
        setSelected(active);
    }

    public void setIcon(int iconResId) {
        icon.setImageResource(iconResId);
    }

    /** Shows the count of unread messages; none hides the badge. */
    public void setCount(int newCount) {
        if (newCount > 0) {
            // For example 5 shows "5", while 150 shows "99+".
            count.setText(newCount > 99 ? "99+" : String.valueOf(newCount));
            count.setVisibility(View.VISIBLE);
        } else {
            count.setVisibility(View.GONE);
        }
    }
}
