package com.belrito.android.common.push;

import android.os.Bundle;

/**
 * The push server dropped this device's registration ("DeviceTokenLimitExceeded",
 * "RegistrationFailed"); handled without logging in.
 */
public class DeregistrationPushNotification extends PushNotification {

    private String reason;

    public DeregistrationPushNotification() {
        super(PushNotification.TYPE_DEREGISTRATION);
    }

    @Override
    public void extractInfo(Bundle bundle) {
        reason = bundle.getString("reason");
    }

    @Override
    public int loginTypeRequired() {
        return 0;
    }

    public String getReason() {
        return reason;
    }
}
