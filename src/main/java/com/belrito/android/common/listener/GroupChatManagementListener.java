/*
 * Callbacks for a created room, a join failure with a restriction flag, leaving all rooms,
 * guest-link data for a room and action, and guest requests.
 */
package com.belrito.android.common.listener;

import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.XmppRoom;

public interface GroupChatManagementListener {
    void onGroupChatCreated(XmppRoom room);
    void onGroupChatJoinFailed(boolean isRestricted);
    void onLeaveAllGroupChatRooms();
    void onRoomsGuestLinkDataRetrieved(String guestLinkData, String userName, String roomId, int action);
    void onGuestClientRequestReceived(GuestIQ iq);
}
