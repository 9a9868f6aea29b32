/*
 * Holds the user, call id and reason of a call-status push, read from the bundle keys of the same
 * names.
 */
package com.belrito.android.common.push;

import android.os.Bundle;

/**
 * A pushed change of a call announced before (e.g. answered elsewhere or released).
 */
public class CallStatusChangePushNotification extends PushNotification {

    private String user;
    private String callId;
    private String reason;

    public CallStatusChangePushNotification() {
        super(PushNotification.TYPE_CALL_STATUS_CHANGE);
    }

    @Override
    public void extractInfo(Bundle bundle) {
        // A key missing from the bundle leaves its field null; nothing is validated.
        user = bundle.getString("user");
        callId = bundle.getString("callId");
        reason = bundle.getString("reason");
    }

    @Override
    public int loginTypeRequired() {
        return 2;
    }

    public String getUser() {
        return user;
    }

    public String getCallId() {
        return callId;
    }

    public String getReason() {
        return reason;
    }
}
