/*
 * Tints chosen toolbar icons with the PrimaryIcon color through one shared SRC_ATOP color filter.
 * After inflation it registers a one-shot global layout listener that calls colorize(). That
 * method finds each icon by its content description, tints the overflow and Up buttons, and on
 * Lollipop and later clears any tint from the drawer-open button. Tinting of an ImageButton is
 * posted to the view's message queue, while a plain ImageView is tinted at once.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;

import org.belrito.android.R;

public class ColorizedToolbar
    extends Toolbar
{
    private Context mContext;
    /**
     * Built once in init and reused by every colorize call; SRC_ATOP keeps the drawable's alpha
     * and replaces its color with the icon color.
     */
    private PorterDuffColorFilter mColorFilter;

    public ColorizedToolbar(Context context) {
        super(context);
        init(context);
    }

    public ColorizedToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorizedToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * All three constructors route here, so the filter exists whichever inflation path creates the
     * toolbar.
     */
    private void init(Context context) {
        mContext = context;
        mColorFilter = new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.PrimaryIcon),
            PorterDuff.Mode.SRC_ATOP);
    }

    private void colorize(int resId) {
        colorize(resId, mColorFilter);
    }

    /**
     * A null filter removes any tint set earlier on the matching icon.
     */
    private void decolorize(int resId) {
        colorize(resId, null);
    }

	/**
	 * Matches views whose content description equals the string for resId; only the first match is
	 * changed, and when none is found nothing happens.
	 */
	private void colorize(int resId, final PorterDuffColorFilter colorFilter) {
		ArrayList<View> outViews = new ArrayList<View>();
		findViewsWithText(outViews, mContext.getString(resId),
		    View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		if (!outViews.isEmpty()) {
			final View tintableView = outViews.get(0);
            // ImageButton is a subclass of ImageView, so this test must come first or the posted
            // branch would never be reached.
            if (tintableView instanceof ImageButton) {
                ImageButton button = (ImageButton) tintableView;
			    post(new Runnable() {
				    @Override
				    public void run() {
					    ((ImageButton) tintableView).getDrawable().setColorFilter(colorFilter);
                    }
				});
            } else if (tintableView instanceof ImageView) {
                ((ImageView) tintableView).getDrawable().setColorFilter(colorFilter);
            }
		}
	}

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        colorizeMenuOverflowButton();
    }

    /**
     * Menu and navigation buttons may not exist yet when inflation finishes, so tinting waits for
     * the first layout pass and the listener then removes itself.
     */
    private void colorizeMenuOverflowButton() {
        ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    colorize();
                    removeOnGlobalLayoutListener(ColorizedToolbar.this, this);
                }
            });
    }

    @SuppressWarnings("deprecation")
    private static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
		// ViewTreeObserver.removeOnGlobalLayoutListener only exists from API 16.
		if (Build.VERSION.SDK_INT >= 16) {
			v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		}
	}

    /**
     * Each lookup uses the framework's content-description strings, so a button is only found once
     * the toolbar has laid it out.
     */
    public void colorize() {
        colorize(R.string.abc_action_menu_overflow_description);
        colorize(R.string.abc_action_bar_up_description);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            decolorize(R.string.drawer_open);
        }
    }
}
