package com.belrito.android.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import org.belrito.android.R;

/**
 * Spinner that shows an up or down arrow depending on whether its dropdown is open, and colours
 * its background by focus.
 */
public class ContactFilterSpinner extends Spinner {
    /**
     * True from performClick until performClosedEvent.
     */
    private boolean mOpenInitiated;
    /**
     * Tracks view focus from onFocusChanged. It is read in onDraw.
     */
    private boolean hasFocus;

    /**
     * Constructor.
     * @param context
     *            - application context.
     */
    public ContactFilterSpinner(final Context context) {
        super(context);
    }

    /**
     * Constructor.
     * @param context
     *            - application context.
     * @param attr
     *            - attribute set.
     */
    public ContactFilterSpinner(final Context context, final AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Constructor.
     * @param context
     *            - application context.
     * @param attr
     *            - attribute set.
     * @param defStyle
     *            - id of the style.
     */
    public ContactFilterSpinner(final Context context, final AttributeSet attr,
            final int defStyle) {
        super(context, attr, defStyle);
    }

    /**
     * Constructor.
     * @param context - the application environment.
     * @param mode    - constant describing the spinner mode.
     */
    public ContactFilterSpinner(Context context, int mode) {
        super(context, mode);
    }

    /**
     * Constructor.
     * @param context - the application environment.
     * @param attrs   - a collection of attributes.
     * @param defStyleAttr - the resource id for a default style.
     * @param mode    - constant describing the spinner mode.
     */
    public ContactFilterSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    /**
     * Constructor.
     * @param context - the application environment.
     * @param attrs   - a collection of attributes.
     * @param defStyleAttr - the resource id for a default style.
     * @param defStyleRes  - the resource id for a default style when inflating from an XML file.
     * @param mode    - constant describing the spinner mode.
     */
    public ContactFilterSpinner(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes, int mode) {
        super(context, attrs, defStyleAttr, defStyleRes, mode);
    }

    /**
     * Constructor.
     * @param context - the application environment.
     * @param attrs   - a collection of attributes.
     * @param defStyleAttr - the resource id for a default style.
     * @param defStyleRes  - the resource id for a default style when inflating from an XML file.
     * @param mode    - constant describing the spinner mode.
     * @param popupTheme - theme to be applied to the popup context of the spinner.
     */
    public ContactFilterSpinner(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, defStyleRes, mode, popupTheme);
    }

    @Override
    public boolean performClick() {
        // The flag is set before super opens the dropdown.
        mOpenInitiated = true;
        // The arrow is looked up inside the spinner's own children. If the current layout has no
        // such id, the icon is left alone.
        ImageView dropDownIcon = (ImageView)findViewById(R.id.dropDownArrow);
        if (dropDownIcon != null) {
            dropDownIcon.setImageDrawable(ContextCompat
                    .getDrawable(getContext(), R.drawable.online_arrow_up));
        }
        return super.performClick();
    }

    /**
     * Perform things needed when the spinner is closed
     */
    public void performClosedEvent() {
        mOpenInitiated = false;
        ImageView dropDownIcon = (ImageView)findViewById(R.id.dropDownArrow);
        if (dropDownIcon != null) {
            dropDownIcon.setImageDrawable(ContextCompat
                    .getDrawable(getContext(), R.drawable.online_arrow_down));
        }
    }

    /**
     * Check if spinner has been opened
     * @return boolean value whether the spinner has opened
     */
    public boolean hasBeenOpened() {
        return mOpenInitiated;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Window focus coming back after an open is treated as the dropdown closing. Without the
        // flag, every focus gain would reset the arrow.
        if (hasBeenOpened() && hasFocus) {
            performClosedEvent();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background is applied during drawing, so a focus change shows on the next draw.
        View spinnerId = findViewById(R.id.spinner_id);
        if (spinnerId != null) {
            if (hasFocus) {
                spinnerId.setBackgroundResource(R.color.CellSelected);
            } else {
                spinnerId.setBackgroundResource(R.color.HeadersBackground);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Stored after super so onDraw picks up the new state.
        hasFocus = focused;
    }
}
