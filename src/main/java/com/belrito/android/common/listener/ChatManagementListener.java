/*
 * Callbacks through which chat screens ask a host to open, close or leave chats, dismiss group
 * chats, and start the group-chat chooser or a single chat.
 */
package com.belrito.android.common.listener;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;

public interface ChatManagementListener {
    void initiateChat(ChatBean chatBean);
    void closeChatFragment(ChatBean chatBean);
    void leaveConversation(GroupChatBean chatBean);
    void onGroupChatDismissed(GroupChatBean chatBean);
    void startNewGroupChatChooser(ChatBean currentChatBean);
    void startNewSingleChat();
}
