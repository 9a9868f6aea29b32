package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Rows of an overflow (pop-up) menu. The in-call menus give each row the
 * view id carried by its item, so that the row can be found like the
 * matching in-call button.
 */
public class OverflowListAdapter extends DialogListAdapter {

    private final boolean useItemIds;

    public OverflowListAdapter(Context context, List<DialogListItem> items, boolean useItemIds) {
        super(context, items);
        this.useItemIds = useItemIds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        int id = getItem(position).getId();
        view.setId(useItemIds && id != -1 ? id : View.NO_ID);
        return view;
    }
}
