/*
 * Callbacks for joining one's own room, with its chat, and for leaving it.
 */
package com.belrito.android.common.listener;

import com.belrito.android.common.chat.GroupChatBean;

public interface OnOwnRoomEventListener {
    void onOwnRoomJoined(GroupChatBean chatBean);
    void onOwnRoomLeft();
}
