/*
 * Three callbacks, each given the Group to start a chat with, edit or remove.
 */
package com.belrito.android.common.listener;

import com.belrito.xmpp.android.extended.Group;

public interface GroupOverflowEventListener {
    void onStartGroupChat(Group group);
    void onEditGroup(Group group);
    void onRemoveGroup(Group group);
}
