/*
 * Holds a guest-client join push as a GuestIQ, filled from the bundle's room, timeout, display
 * name and sender by extractInfo, together with whether XMPP was connected when the push arrived.
 * It asks for login type 1, and the manager hands the GuestIQ to the XMPP manager only when that
 * flag is false.
 */
package com.belrito.android.common.push;

import android.os.Bundle;

import com.belrito.xmpp.android.core.GuestIQ;

public class GuestClientJoinPushNotification extends PushNotification {
    private GuestIQ iq;
    /**
     * Captured once in the constructor; later changes to the connection do not update it.
     */
    private boolean isXmppConnected;

    public GuestClientJoinPushNotification(boolean isXmppConnected) {
        super(PushNotification.TYPE_GC_JOIN);
        iq = new GuestIQ();
        this.isXmppConnected = isXmppConnected;
    }

    public GuestIQ getGuestIQ() {
        return iq;
    }

    @Override
    public void extractInfo(Bundle bundle) {
        iq.setRoomID(bundle.getString("mucroom"));
        String timeoutString = bundle.getString("timeout");
        try {
            iq.setTimeout(Integer.parseInt(timeoutString));
        } catch (NumberFormatException e) {
            // missing or non-numeric timeout: keep the default
        }
        iq.setDisplayName(bundle.getString("displayName"));
        iq.setFrom(bundle.getString("sender"));
    }

    @Override
    public int loginTypeRequired() {
        return 1;
    }

    public boolean isXmppConnectedOnCreation() {
        return isXmppConnected;
    }
}
