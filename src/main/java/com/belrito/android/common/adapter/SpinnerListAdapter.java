/*
 * ArrayAdapter over SpinnerListItem using the platform single-choice row. Each row shows the
 * item's literal text, and its check mark comes from the item's own flag rather than the
 * ListView's choice state.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * The values of a spinner-like choice dialog, the current one checked.
 */
public class SpinnerListAdapter extends ArrayAdapter<SpinnerListItem> {

    public SpinnerListAdapter(Context context, List<SpinnerListItem> items) {
        super(context, android.R.layout.simple_list_item_single_choice, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        SpinnerListItem item = getItem(position);
        view.setText(item.getText());
        view.setChecked(item.isChecked());
        return view;
    }
}
