/*
 * Callback for changed chat data, and for screen-sharing info received for one chat.
 */
package com.belrito.android.xmpp;

import com.belrito.android.common.chat.ChatBean;

public interface OnChatBeanDataChangedEventListener {
    void onChatBeanDataChanged();
    void onScreenSharingInfoReceived(ChatBean chatBean);
}
