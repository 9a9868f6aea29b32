package com.belrito.android.common.push;

import android.os.Bundle;

/**
 * A chat message pushed while XMPP is not connected; a silent one (e.g. a message the
 * user sent from another device) needs no processing.
 */
public class NewTextPushNotification extends PushNotification {

    private boolean silent;

    public NewTextPushNotification() {
        super(PushNotification.TYPE_NEW_TEXT_MESSAGE);
    }

    @Override
    public void extractInfo(Bundle bundle) {
        silent = Boolean.parseBoolean(bundle.getString("silent"));
    }

    @Override
    public int loginTypeRequired() {
        return 1;
    }

    public boolean isSilent() {
        return silent;
    }
}
