/*
 * ArrayAdapter over HostedRoom search results. updateRooms swaps the contents and stores the
 * search text. getView shows each room's name, or its jid when the name is empty, and highlights
 * the search text through TextHighlighter when there is any.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.view.utils.TextHighlighter;

import org.jivesoftware.smackx.muc.HostedRoom;

import java.util.ArrayList;

/**
 * The chat rooms found by a room search, the searched text highlighted.
 */
public class RoomListAdapter extends ArrayAdapter<HostedRoom> {

    private final TextHighlighter textHighlighter;
    private String searchStr;

    public RoomListAdapter(Context context, ArrayList<HostedRoom> rooms) {
        // Copies the caller's list so that the clear and addAll calls in updateRooms never change
        // it.
        super(context, android.R.layout.simple_list_item_1, new ArrayList<HostedRoom>(rooms));
        this.textHighlighter = new TextHighlighter(context);
    }

    public void updateRooms(ArrayList<HostedRoom> rooms, String searchStr) {
        this.searchStr = searchStr;
        // Turning off auto-notify stops clear and addAll from each redrawing the list. The single
        // notifyDataSetChanged at the end redraws once and turns auto-notify back on.
        setNotifyOnChange(false);
        clear();
        addAll(rooms);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        HostedRoom room = getItem(position);
        String name = TextUtils.isEmpty(room.getName()) ? room.getJid() : room.getName();
        // A null or empty search string shows the plain name.
        if (TextUtils.isEmpty(searchStr)) {
            view.setText(name);
        } else {
            view.setText(textHighlighter.getHighlightedName(name, searchStr));
        }
        return view;
    }
}
