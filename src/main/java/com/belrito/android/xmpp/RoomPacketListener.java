/*
 * Turns packets from one multi-user chat room into stored chat messages and UI updates. Only
 * groupchat messages are handled, and only when the app still has a chat bound to this room's
 * address. Empty bodies with a muc#user status code only refresh the room info. Screen-sharing
 * markup becomes a system message or is dropped, and the local user's own echoed messages clear
 * their pending copy. Delayed messages older than the chat's last message are skipped; the rest
 * are archived, then drive the new-message flag, notifications and chat listeners.
 */
package com.belrito.android.xmpp;

import android.text.TextUtils;

import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.database.ChatDbAdapter;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.Date;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.MUCUser;

public class RoomPacketListener implements PacketListener {
    private static final String TAG = Log.getTagClient(RoomPacketListener.class);

    /**
     * The room's bare address identifies the chat and the sender prefix, and its nickname
     * identifies the local user's own echoes.
     */
    private MultiUserChat room;

    public RoomPacketListener(MultiUserChat room) {
        this.room = room;
    }

    @Override
    public void processPacket(Packet packet) {
        if (!(packet instanceof Message)) {
            return;
        }

        Message message = (Message) packet;

        // The lookup runs before the type check, so it happens for every Message packet, groupchat
        // or not.
        GroupChatBean chatBean = (GroupChatBean) MockMSRPChatManager.getInstance().findChatByXmppUri(room.getRoom());
        String user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
        String body = message.getBody();
        // Focus is read once and feeds both the screen-sharing branch and the notification
        // decision below.
        boolean hasFocus = ClientCommonApplication.getInstance().hasFocus();

        if (message.getType() == Message.Type.groupchat) {
            if (chatBean == null) { // the room's chat is closed or not listed: no chat to put the message in
                return;
            }
            boolean notifyUI = true;
            boolean fileTransfer = false;
            Date offlineMsgTime = null;
            // Passed to createMessage: it stays 0 for ordinary text and is set to 7 or 4 by the
            // screen-sharing branches.
            int systemType = 0;

            if (TextUtils.isEmpty(body)) {
                MUCUser mucUserExt = (MUCUser) message.getExtension("http://jabber.org/protocol/muc#user");
                // A message with an empty body is never archived; at most it triggers a room info
                // refresh for the chat's session id.
                if (mucUserExt != null && mucUserExt.getStatus() != null && mucUserExt.getStatus().getCode() != null) {
                    ClientCommonApplication.getInstance().getXmppManager().updateRoomInfo(chatBean.getSessionId());
                }
            } else {

                if (body.startsWith("<uss-share><room-ip>")) {
                    // A phone, or a tablet without a screen-sharing license, cannot join the
                    // share, so the invite is stored as the share_error text with no UI
                    // notification.
                    if (!ClientCommonApplication.getInstance().isTablet() || !LicenseManager.getInstance().isScreenSharingLicensed()) {
                        // An empty room-ip element cancels a share, so there is nothing to show on
                        // these devices.
                        if (body.contains("<room-ip></room-ip>")) { // cancel
                                                                    // started
                                                                    // share
                                                                    // on the
                                                                    // room
                            return;
                        }

                        notifyUI = false;
                        fileTransfer = true;
                        systemType = 7;
                        body = ClientCommonApplication.getInstance().getString(R.string.share_error);
                    } else { // tablets here
                        Log.d(TAG, "[screen-sharing] groupChat processPacket tablet");
                        chatBean.setScreenSharingInfo(body);

                        // setScreenSharingInfo works from the raw body, and if it leaves no
                        // sharing info the packet is dropped.
                        if (!chatBean.hasScreenSharingInfo()) {
                            Log.d(TAG, "[screen-sharing] groupChat processPacket tablet skipped");
                            return;
                        }

                        Log.d(TAG, "[screen-sharing] groupChat processPacket tablet started");
                        
                        body = ClientCommonApplication.getInstance().getString(R.string.share_started);
                        MockMSRPChatManager.getInstance().notifyScreenSharingInfoReceived(chatBean);
                        
                        fileTransfer = true;
                        systemType = 4;
                        
                        // The user is already looking at this chat, so no notification is needed.
                        if (hasFocus && chatBean.equals(MockMSRPChatManager.getInstance().getCurrentChat())) {
                            notifyUI = false;
                        }
                    }
                } else if(body.startsWith("<share>")) {
                    // Other share markup is dropped and never archived.
                    return;
                }

                boolean isIncoming = true;

                String from;
                // The room echoes the local user's messages back from room/nickname, so the
                // message is outgoing, its pending copy is matched by body text, and no
                // notification is raised.
                if (message.getFrom().equals(room.getRoom() + "/" + room.getNickname())) {
                    from = user;
                    isIncoming = false;

                    chatBean.removePendingMessage(body);
                    
                    notifyUI = false;
                } else if (message.getFrom().equals(room.getRoom())) {
                    // A message from the bare room address has no occupant sender and is dropped.
                    return;
                } else if (message.getFrom().contains(room.getRoom())) {
                    // The sender becomes the resource after the room address, e.g. room "r@c" and
                    // from "r@c/alice" gives index 0 + 3 + 1 = 4, so "alice".
                    from = message.getFrom().substring(message.getFrom().indexOf(room.getRoom()) + room.getRoom().length() + 1);
                } else {
                    from = message.getFrom();
                }

                DelayInformation delay = null;
                // Any exception while reading the delay is swallowed, and the message continues as
                // if live, keeping whatever offlineMsgTime was already set.
                try {
                    delay = (DelayInformation) message.getExtension("jabber:x:delay");
                    if (delay != null) {
                        offlineMsgTime = delay.getStamp();
                        
                        if (offlineMsgTime != null) {
                            if (isOldMessage(offlineMsgTime, chatBean.getLastChatMessageTime())) {
                                // skip old offline message
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                }

                DBMessage dbMessage = ClientCommonApplication.getInstance().getXmppManager()
                        .createMessage(body, from, isIncoming, offlineMsgTime, message.getMsgId(), fileTransfer, systemType, false);

                ClientCommonApplication.getInstance().getXmppManager().archiveMessageForRoom(dbMessage, room.getRoom(), delay);
                Log.d(TAG, "[screen-sharing] groupChat processPacket dbMessage " + dbMessage.getMsgId());

                // System messages leave the last-message time alone, so later delayed messages are
                // still compared with the last real message.
                if (!fileTransfer) {
                    chatBean.setLastChatMessageTime(new Date(dbMessage.getArchivedTime()));
                    chatBean.setLastMessage(dbMessage);
                }

                boolean hasActiveCall = (chatBean != null) && ClientCommonApplication.getInstance().getCallControllerBusinessLogic().hasActiveCallForChat(chatBean);
                boolean isDifferentChat = chatBean.isDifferentChat();
                // A message already at READ_STATUS, or one with notifyUI cleared, raises neither
                // the flag nor a notification.
                boolean showNotification = notifyUI && dbMessage.getDeliveryStatus() != DBMessage.READ_STATUS;
                boolean chatShownWithFocus = !isDifferentChat && hasFocus;

                // The new-message flag is set when the chat is not shown with focus, and also
                // while a call or a share is active, even if the chat is shown.
                if (showNotification && (!chatShownWithFocus || hasActiveCall || chatBean.hasActiveSharing())) {
                    chatBean.setHaveNewMessage();
                }

                Log.d(TAG, "[screens-sharing-notify] notifyUI: " + notifyUI);

                if (showNotification) {
                    // If the chat is not shown, a system notification is posted, with a sharing
                    // one for system messages. If it is shown during a call on a phone, the
                    // session id is recorded instead. If it is shown on a tablet, a tablet
                    // notification is used. A focused phone chat with no call gets nothing.
                    if (!chatShownWithFocus) {
                        if (fileTransfer) {
                            ClientCommonApplication.getInstance().getAppNotificationManager().showSharingNotification(chatBean);
                        } else {
                            ClientCommonApplication.getInstance().getAppNotificationManager().showXMPPMessageNotification(chatBean);
                        }
                        
                    } else if (hasActiveCall && !ClientCommonApplication.getInstance().isTablet()) {
                        MockMSRPChatManager.getInstance().addNotificationUri(chatBean.getSessionId());
                        ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageArrived();
                        
                    } else if (ClientCommonApplication.getInstance().isTablet()) {
                        ClientCommonApplication.getInstance().getAppNotificationManager().showTabletXMPPMessageNotification(chatBean); 
                    }
                }

                MockMSRPChatManager.getInstance().notifyChatChanged();
                
                // For system messages the history listeners get null rather than the stored
                // message.
                if (fileTransfer) {
                    MockMSRPChatManager.getInstance().notifyChatHistoryChanged(chatBean, null);
                } else {
                    MockMSRPChatManager.getInstance().notifyChatHistoryChanged(chatBean, dbMessage);
                }  
            }
        }
    }

    /**
     * Returns true if offline message is old.
     */
    private boolean isOldMessage(Date dalayTime, Date lastMessageTime) {
        // A stamp equal to the last message time counts as old, e.g. both 1500 ms gives true.
        final long dalayTimeInMillis = dalayTime.getTime();
        long lastMesasgeTimeInMillis = 0;

        // With no last message the limit is 0, so only the
        // ChatDbAdapter.getOlderThanSevenDaysFilter() value can mark the message old.
        if (lastMessageTime != null) {
            lastMesasgeTimeInMillis = lastMessageTime.getTime();
        }

        return (dalayTimeInMillis <= lastMesasgeTimeInMillis || dalayTimeInMillis <= ChatDbAdapter.getOlderThanSevenDaysFilter());
    }
}
