/*
 * Single callback that reports a chat together with the message that changed its history.
 */
package com.belrito.android.common.listener;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.xmpp.android.database.DBMessage;

public interface OnChatHistoryChangedEventListener {
    void onChatHistoryChanged(ChatBean chatBean, DBMessage message);
}
