/*
 * ArrayAdapter over DialogListItem using the platform one-line row. Each row's text and enabled
 * look come from its item, and isEnabled tells the ListView which positions accept clicks.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of a list dialog (options, numbers, commands); a disabled item is
 * shown greyed and cannot be chosen.
 */
public class DialogListAdapter extends ArrayAdapter<DialogListItem> {

    public DialogListAdapter(Context context, List<DialogListItem> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        DialogListItem item = getItem(position);
        view.setText(item.getText());
        // This only greys the view. The isEnabled override below is what keeps the row from being
        // chosen.
        view.setEnabled(item.isEnabled());
        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the ListView ask isEnabled for each position instead of treating every row
        // as clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }
}
