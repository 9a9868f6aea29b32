package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Spinner of the agent's ACD state that also reports choosing the state
 * already shown (needed to pick another "unavailable" reason).
 */
public class CallCenterStatusSpinner extends Spinner {

    private AdapterView.OnItemSelectedListener listener;

    public CallCenterStatusSpinner(Context context) {
        super(context);
    }

    public CallCenterStatusSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets a listener told of every choice, the unchanged one included.
     */
    public void setOnUnchangedItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
        setOnItemSelectedListener(listener);
    }

    @Override
    public void setSelection(int position) {
        boolean unchanged = position == getSelectedItemPosition();
        super.setSelection(position);
        if (unchanged && listener != null) {
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
