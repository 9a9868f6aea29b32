/*
 * ArrayAdapter over CheckedListItem using the platform single-choice row. On each bind the text
 * comes from the item's string resource and the check mark from the item's own flag, not from the
 * ListView's choice mode.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Single-choice list whose current choice is checked.
 */
public class CheckedListAdapter extends ArrayAdapter<CheckedListItem> {

    public CheckedListAdapter(Context context, List<CheckedListItem> items) {
        super(context, android.R.layout.simple_list_item_single_choice, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        CheckedListItem item = getItem(position);
        // The int overload of setText resolves a string resource, so the item must hold a valid
        // resource id.
        view.setText(item.getTextResId());
        view.setChecked(item.isChecked());
        return view;
    }
}
