/*
 * Binds a list of ChatBean to rows inflated from chatlist_item. Group chats get a fixed group
 * avatar and no presence line. Single chats get an avatar loaded by jid through XmppAvatarManager
 * and a presence line from their contact. The selected chat is held in selectedChat, and
 * onSelectChat and removeSelection change it and redraw. The list passed in is kept by reference,
 * so the caller's later changes show after a notifyDataSetChanged.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ResUtils;

import java.util.Date;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The open chats of the chat tab: avatar, title, presence of the buddy, the
 * last message and its time; chats with unread messages show their count.
 * On tablets the chat shown in the right panel is marked as selected.
 */
public class ChatListAdapter extends BaseAdapter {

    private final Context context;
    private final List<ChatBean> chats;
    private final LayoutInflater layoutInflater;
    private final XmppAvatarManager xmppAvatarManager;
    /**
     * Compared with equals in getView, so any object equal to a row's chat highlights that row.
     * Null means no row is highlighted.
     */
    private ChatBean selectedChat;

    public ChatListAdapter(Context context, List<ChatBean> chats) {
        this.context = context;
        this.chats = chats;
        this.layoutInflater = LayoutInflater.from(context);
        this.xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();
    }

    public void onSelectChat(ChatBean chatBean) {
        selectedChat = chatBean;
        notifyDataSetChanged();
    }

    public void removeSelection() {
        selectedChat = null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return chats == null ? 0 : chats.size();
    }

    @Override
    public ChatBean getItem(int position) {
        return chats.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.chatlist_item, parent, false);
            holder = new Holder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.title = (TextView) convertView.findViewById(R.id.contactname);
            holder.presence = (TextView) convertView.findViewById(R.id.status_text);
            holder.lastMessage = (TextView) convertView.findViewById(R.id.message_text_view);
            holder.time = (TextView) convertView.findViewById(R.id.lastmessage_time);
            // The layout's buddy_selected checkbox is hidden in this list. The null check allows
            // layouts that don't have it.
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.buddy_selected);
            if (checkBox != null) {
                checkBox.setVisibility(View.GONE);
            }
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ChatBean chat = getItem(position);

        if (chat instanceof GroupChatBean) {
            // Resets the tag so that a recycled row that last showed a single chat no longer
            // carries that chat's jid.
            holder.avatar.setTag(null);
            holder.avatar.setImageResource(R.drawable.avatar_group);
            holder.presence.setVisibility(View.GONE);
        } else {
            String jid = chat.getSessionId();
            holder.avatar.setTag(jid);
            xmppAvatarManager.displayImage(jid, holder.avatar, ContactUtils.getInitials(chat));
            // Every chat that isn't a GroupChatBean is cast to SingleChatBean. Any other ChatBean
            // subtype would throw a ClassCastException here.
            ResUtils.populateListXMPPStatusResId(((SingleChatBean) chat).getContact(), holder.presence);
        }

        int newMessages = chat.getNewMessageCount();
        String title = chat.getTitle();
        // For example, title "Team" with 3 new messages shows "Team (3)" in bold, and with 0 it
        // shows "Team" in normal type. Both the text and the typeface are set on every bind
        // because rows are recycled.
        holder.title.setText(newMessages > 0 ? title + " (" + newMessages + ")" : title);
        holder.title.setTypeface(null, newMessages > 0 ? Typeface.BOLD : Typeface.NORMAL);

        String lastMessage = chat.getLastMessage();
        holder.lastMessage.setText(lastMessage == null ? "" : lastMessage);
        // Visibility is set back explicitly because a recycled row may have hidden this view.
        holder.lastMessage.setVisibility(View.VISIBLE);

        // The time view is optional in the layout.
        if (holder.time != null) {
            Date time = chat.getLastMessageTime();
            // formatSameDayTime shows only the time when the message is from the same day as now,
            // and otherwise only the date, both in the short style. A null time leaves the field
            // blank.
            holder.time.setText(time == null ? "" : DateUtils.formatSameDayTime(time.getTime(),
                    System.currentTimeMillis(), java.text.DateFormat.SHORT, java.text.DateFormat.SHORT));
        }

        // The background is set on every bind so that a recycled row doesn't keep another row's
        // highlight.
        convertView.setBackgroundResource(chat.equals(selectedChat) ? R.drawable.listitem_background_selected
                : R.drawable.listitem_background);
        return convertView;
    }

    private static class Holder {
        ImageView avatar;
        TextView title;
        TextView presence;
        TextView lastMessage;
        TextView time;
    }
}
