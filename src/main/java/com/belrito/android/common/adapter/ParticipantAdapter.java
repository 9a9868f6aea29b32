/*
 * ArrayAdapter over ParticipantData bound to the platform two-line row. The superclass first fills
 * text1 from the item's toString, and then both lines are overwritten with the name and the
 * number.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.ParticipantData;

import java.util.List;

/**
 * The participants of a conference call: name and number of each.
 * (The MUC participant list is the other ParticipantAdapter, in
 * com.belrito.android.xmpp.)
 */
public class ParticipantAdapter extends ArrayAdapter<ParticipantData> {

    public ParticipantAdapter(Context context, List<ParticipantData> participants) {
        // Giving text1 as the field id lets the superclass bind the two-line layout without a cast
        // error; its text is replaced in getView.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, participants);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ParticipantData participant = getItem(position);
        TextView name = (TextView) view.findViewById(android.R.id.text1);
        TextView number = (TextView) view.findViewById(android.R.id.text2);
        // A null or empty name falls back to the number. For example, name "" and number "1234"
        // show "1234" on both lines.
        name.setText(TextUtils.isEmpty(participant.getName()) ? participant.getNumber() : participant.getName());
        number.setText(participant.getNumber());
        return view;
    }
}
