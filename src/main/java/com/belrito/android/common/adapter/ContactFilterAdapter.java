package com.belrito.android.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrito.android.common.view.ContactFilterItem;

import java.util.List;

/**
 * The contact filters of the contact tab's spinner: the open list shows each
 * filter with its header, icon and check mark; the closed spinner shows the
 * name of the chosen filter.
 */
public class ContactFilterAdapter extends BaseAdapter {

    private final Context context;
    private final List<ContactFilterItem> items;
    private final LayoutInflater inflater;

    public ContactFilterAdapter(Context context, List<ContactFilterItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    /** Checks the filter at the position and unchecks the others. */
    public void checkItem(int position) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setChecked(i == position);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getItemId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView instanceof TextView ? convertView
                : inflater.inflate(android.R.layout.simple_spinner_item, parent, false));
        ContactFilterItem item = items.get(position);
        String title = item.getSpinnerTitle();
        view.setText(TextUtils.isEmpty(title) ? item.getTitle() : title);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return items.get(position).getView(context, inflater);
    }
}
