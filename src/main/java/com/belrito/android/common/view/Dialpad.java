package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.belrito.android.R;

/**
 * The twelve-key dial pad. Its DialpadButtons are declared in the layout
 * with the key they stand for as their tag ("0"-"9", "*", "#"); a click or
 * long click on one is reported with that key.
 */
public class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /** Keys of the dial pad. */
    public interface OnDialKeyListener {
        void onDialpadKeyClicked(char digit);

        /** @return true if the long click was used */
        boolean onDialpadKeyLongClicked(char digit);
    }

    private OnDialKeyListener onDialKeyListener;

    public Dialpad(Context context) {
        super(context);
    }

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        hookButtons(this);
    }

    private void hookButtons(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof DialpadButton) {
                child.setOnClickListener(this);
                child.setOnLongClickListener(this);
            } else if (child instanceof ViewGroup) {
                hookButtons((ViewGroup) child);
            }
        }
    }

    public void setOnDialKeyListener(OnDialKeyListener listener) {
        onDialKeyListener = listener;
    }

    /**
     * @param viewId the view that takes the focus when moving up from the top row
     */
    public void setFocusAbove(int viewId) {
        for (String key : new String[] {"1", "2", "3"}) {
            View button = findViewWithTag(key);
            if (button != null) {
                button.setNextFocusUpId(viewId);
            }
        }
    }

    /** Marks the voicemail key while voice messages are waiting. */
    public void setHasVM(boolean hasVM) {
        View button = findViewWithTag("1");
        if (button != null) {
            View icon = button.findViewById(R.id.voicemailIcon);
            if (icon != null) {
                icon.setActivated(hasVM);
            }
            button.setActivated(hasVM);
        }
    }

    private static char keyOf(View v) {
        Object tag = v.getTag();
        return tag == null || tag.toString().isEmpty() ? 0 : tag.toString().charAt(0);
    }

    @Override
    public void onClick(View v) {
        char digit = keyOf(v);
        if (digit != 0 && onDialKeyListener != null) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            onDialKeyListener.onDialpadKeyClicked(digit);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        char digit = keyOf(v);
        return digit != 0 && onDialKeyListener != null && onDialKeyListener.onDialpadKeyLongClicked(digit);
    }
}
