/*
 * Holds a group-chat invitation push: the room jid, the inviter's name and jid, and whether XMPP
 * was connected when the push arrived. It asks for login type 1. The manager passes these values
 * to the XMPP manager only when that flag is false.
 */
package com.belrito.android.common.push;

import android.os.Bundle;
import android.text.TextUtils;

public class MucInvitePushNotivication extends PushNotification {
    private String jid;
    private String roomInviter;
    private String roomInviterJid;
    private boolean isXmppConnected;

    public MucInvitePushNotivication(boolean isXmppConnected) {
        super(PushNotification.TYPE_MUC_INVITE);
        this.isXmppConnected = isXmppConnected;
    }

    public String getJid() {
        return jid;
    }

    public String getRoomInviterName() {
        return roomInviter;
    }

    public String getRoomInviterJid() {
        return roomInviterJid;
    }

    public boolean isXmppConnectedOnCreation() {
        return isXmppConnected;
    }

    @Override
    public int loginTypeRequired() {
        return 1;
    }

    @Override
    public void extractInfo(Bundle bundle) {
        jid = bundle.getString("jid");
        // TextUtils.isEmpty treats both null and "" as empty, so either one falls back to
        // "room-jid".
        if (TextUtils.isEmpty(jid)) {
            // Fall back to the full room jid when no jid is given
            jid = bundle.getString("room-jid");
        }
        roomInviter = bundle.getString("room-inviter");
        roomInviterJid = bundle.getString("room-inviter-jid");
    }
}
