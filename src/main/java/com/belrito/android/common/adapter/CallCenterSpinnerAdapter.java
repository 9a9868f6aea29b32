/*
 * Adapter for the ACD state spinner over CallCenterStatusItem, taking each label from the item's
 * string resource id. The closed spinner's label can carry a reason description that the caller
 * sets or clears. The drop-down list always shows plain state names.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.module.CallCenterBusinessLogic;

import java.util.List;

/**
 * The ACD states of the call center screen's spinner. While the agent is
 * unavailable with a reason code, the closed spinner shows that reason too.
 */
public class CallCenterSpinnerAdapter extends ArrayAdapter<CallCenterStatusItem> {

    /**
     * A null or empty value means no suffix. Changing it does not redraw the spinner by itself.
     */
    private String unavailableCodeDescription;

    public CallCenterSpinnerAdapter(Context context, List<CallCenterStatusItem> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public void setUnavailableCodeDescription(String description) {
        unavailableCodeDescription = description;
    }

    public void clearUnavailableCode() {
        unavailableCodeDescription = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        CallCenterStatusItem item = getItem(position);
        String text = getContext().getString(item.getStatusTextId());
        // Only the item tagged STATUS_UNAVAILABLE gets the suffix. For example, state text "Away"
        // with description "Lunch" shows "Away - Lunch"; with no description only "Away" is shown.
        if (CallCenterBusinessLogic.STATUS_UNAVAILABLE.equals(item.getTag())
                && !TextUtils.isEmpty(unavailableCodeDescription)) {
            text = text + " - " + unavailableCodeDescription;
        }
        view.setText(text);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        // The drop-down ignores the description, so the open list shows only the state names.
        view.setText(getItem(position).getStatusTextId());
        return view;
    }
}
