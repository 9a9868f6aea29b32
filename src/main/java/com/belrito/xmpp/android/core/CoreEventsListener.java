/*
 * Callbacks a listener implements to hear about login, roster, vCard, room, address book and
 * presence rule outcomes. Instances are kept in the ListenersHolder that XMPPConnector hands out,
 * and that holder's getter gives a copy, so a callback may unregister itself while the copy is
 * being walked.
 */
package com.belrito.xmpp.android.core;

import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.extended.Addressbook;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smackx.muc.HostedRoom;

/** Events of the XMPP service: login state, roster, vCards, rooms, address book and presence rules. */
public interface CoreEventsListener {

    void onLoginSuccsessfull(boolean isReconnect);

    void onLoginFailed(String reason, Throwable exception, boolean isReconnect);

    void onConnectionLost();

    void onConnectionUnauthorised(Exception exception);

    void onDisconnect();

    void onNewChat();

    /**
     * XMPPConnector.saveRooster returns a list of this kind: stored contacts whose JID is no
     * longer in the fresh roster, already deleted from the database when returned.
     */
    void onRosterRetrieved(ArrayList<DBContact> removedEntries);

    void onVCardRetrieved(String jid);

    void onOwnVCardRetrieved(String ownSipUri, byte[] avatar, String ownRoomId, RoomBridgeData roomData);

    void onAvatarUpdated();

    void onAddressbookLoaded(Addressbook addressbook);

    void onGroupChatInvitationReceived(String room, String inviter, String password);

    void onGroupChatRoomCreated(XmppRoom room);

    void onGroupChatRoomJoinFailed(String room, boolean isRegistrationRequired);

    void onRoomsRetrieved(Collection<HostedRoom> rooms);

    void onRoomInfoUpdated(XmppRoom room);

    /**
     * action is the same kind of int that XMPPConnector.getRoomGuestClientLinkData sends with its
     * request, so a listener can tell which request this answer belongs to.
     */
    void onRoomsGuestLinkDataRetrieved(String guestLinkData, String roomJid, int action);

    void onGuestClientRequestReceived(GuestIQ iq);

    void onCustomPresenceRulesDataReceived(ArrayList<CustomPresenceRule> rules);

    void onCustomPresenceRulesDataUploadFailed();
}
