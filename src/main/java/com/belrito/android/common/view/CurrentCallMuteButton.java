package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import org.belrito.android.R;

/**
 * Call button showing an icon, with an underbar whose background reflects the on or off state.
 */
public class CurrentCallMuteButton extends RelativeLayout {
    private Context context;
    private TintableImageView icon;
    private View toggle;

    /**
     * Constructor.
     * @param context
     *            - application context.
     * @param attrs
     *            - attribute set.
     */
    public CurrentCallMuteButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.current_call_mute_button, this, true);
        initView();
    }

    /**
     * Constructor.
     * @param context
     *            - application context.
     * @param iconDrawable
     *            - button's icon.
     * @param titleId
     *            - button's title.
     * @param functionId
     *            - button's function.
     * @param toggleState
     *            - state of toggle.
     */
    public CurrentCallMuteButton(final Context context, final int iconDrawable, 
            final int titleId, final int functionId,
            final boolean toggleState) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.current_call_mute_button, this, true);
        // initView must run before setToggle, or toggle is null.
        initView();
        icon.setImageResource(iconDrawable);
        // Only this constructor sets the initial state. The attrs constructor keeps the layout's
        // own background.
        setToggle(toggleState);
    }

    private void initView() {
        icon = (TintableImageView) findViewById(R.id.icon);
        toggle = findViewById(R.id.toggle);
    }

    /**
     * Set toggle state.
     * @param newState
     *            - new toggle state (true if 'on')
     */
    public void setToggle(final boolean newState) {
        // True shows the active underbar; false shows the plain one.
        if (newState) {
            toggle.setBackgroundResource(R.drawable.current_call_button_underbar_active);
        } else {
            toggle.setBackgroundResource(R.drawable.current_call_button_underbar);
        }
    }
}
