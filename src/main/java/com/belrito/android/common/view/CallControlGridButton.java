package com.belrito.android.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.belrito.android.R;

public class CallControlGridButton extends RelativeLayout {

    // icon
    private StateListDrawable icon;

    // badge
    private TextView badge;
    private int count = 0;

    // toggle
    private boolean isToggle;
    private View toggle;

    //function
    private int function = -1;

    //description
    private String description = "";
    private String title = "";

    //context
    private Context context;

    // view defined attributes
    private ImageView iconHolder;

    public CallControlGridButton(Context context,  int setIcon, int setFunction, boolean setIsToggle, int setTitle, int setDescription) {
        super(context);
        this.context = context;

        // inflate and load layout
        LayoutInflater.from(context).inflate(R.layout.call_control_grid_button, this, true);

        initView();

        // set properties
        setIcon(setIcon);
        setFunction(setFunction);
        setToggle(setIsToggle);

        setTitle(setTitle);
        setDescription(setDescription);
    }

    public CallControlGridButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // inflate and load layout
        LayoutInflater.from(context).inflate(R.layout.call_control_grid_button, this, true);

        // load the attribute from the attribute set
        loadAttributes(attrs);

        initView();

        // update painting
        update();
    }

    @Override
    protected void onAttachedToWindow() {
        update();
        super.onAttachedToWindow();
    }

    private void loadAttributes(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CallControlGridButton, 0, 0);

        // index 0: icon, index 1: toggle flag
        icon = (StateListDrawable) a.getDrawable(0);
        isToggle = a.getBoolean(1, false);

        a.recycle();
    }

    private void initView() {
        // view defined attributes
        iconHolder = (ImageView) findViewById(R.id.icon);
        badge = (TextView) findViewById(R.id.badge);
        toggle = findViewById(R.id.toggle);
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        title = contentDescription.toString();
        super.setContentDescription(contentDescription + (!TextUtils.isEmpty(getDescription()) ? "\n" + getDescription() : ""));
    }

    /**
     * Refresh the visual appearance of the grid button.
     */
    public void update() {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (icon == null) {
                    iconHolder.setVisibility(INVISIBLE);
                }
                iconHolder.setImageDrawable(icon);

                String badgeDescription = "";
                badge.setText(String.valueOf(count));
                if (count != 0) {
                    badge.setVisibility(VISIBLE);
                    if (count >= 1) {
                        badgeDescription += "\n" + context.getString(R.string.accessibility_count_unread_items, count,
                                count == 1 ? context.getString(R.string.accessibility_chat) : context.getString(R.string.accessibility_chats));
                    }
                    badge.setContentDescription(badgeDescription);
                } else {
                    badge.setVisibility(INVISIBLE);
                    badge.setContentDescription(badgeDescription);
                }

                if (isToggle) {
                    toggle.setVisibility(VISIBLE);
                } else {
                    toggle.setVisibility(INVISIBLE);
                }

                // set content description, that is read in accessibility mode
                setContentDescription(title);
            }
        });
    }

    /**
     * Get the current icon.
     * 
     * @return the current icon {@link StateListDrawable}.
     */
    public StateListDrawable getIcon() {
        return icon;
    }

    /**
     * Set icon for this grid button.
     * 
     * @param setIcon
     *            is the drawable resource id of the icon, or -1 to keep the current one.
     */
    public void setIcon(int setIcon) {
        if (setIcon != -1) {
            StateListDrawable sd = (StateListDrawable) ContextCompat.getDrawable(context, setIcon);
            this.icon = sd;
        }
    }

    /**
     * Set the count value to be displayed.
     * 
     * @param newCount
     *            a new count value.
     */
    public void setCount(int newCount) {
        count = newCount;
    }

    /**
     * Check if this grid button is a toggle.
     * 
     * @return true if this grid button is set as a toggle.
     */
    public boolean isToggle() {
        return isToggle;
    }

    /**
     * Set this grid button as a toggle/non-toggle.
     * 
     * @param isToggle
     *            is true if this grid button is set as a toggle.
     */
    public void setToggle(boolean isToggle) {
        this.isToggle = isToggle;
    }

    /**
     * Get the function id for this button.
     * 
     * @return the function id for this button.
     */
    public int getFunction() {
        return function;
    }

    /**
     * Set the function id for this button.
     * 
     * @param function
     *            is the function id for this button.
     */
    public void setFunction(int function) {
        this.function = function;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(int setTitle) {
        title = context.getString(setTitle);
    }

    /**
     * Get the description for this button.
     * 
     * @return the function description for this button.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set the description of the function id for this button.
     * 
     * @param setDescription
     *            is the string resource id of the function description, or -1 for none.
     */
    public void setDescription(int setDescription) {
        if (setDescription == -1) {
            description = "";
        } else {
            description = context.getString(setDescription);
        }
    }
}
