/*
 * Holds the caller details of a ring-splash push, read from the bundle.
 */
package com.belrito.android.common.push;

import android.os.Bundle;

/**
 * A pushed ring splash: a call to the user was redirected, and he is told who called.
 */
public class RingSplashPushNotification extends PushNotification {

    private String from;
    private String passertedIdentity;
    private String callingNumber;

    public RingSplashPushNotification() {
        super(PushNotification.TYPE_RING_SPLASH);
    }

    @Override
    public void extractInfo(Bundle bundle) {
        // The only field whose bundle key differs from its name: getFrom returns the "sender"
        // value. Missing keys give null.
        from = bundle.getString("sender");
        passertedIdentity = bundle.getString("passertedIdentity");
        callingNumber = bundle.getString("callingNumber");
    }

    @Override
    public int loginTypeRequired() {
        return 2;
    }

    public String getFrom() {
        return from;
    }

    public String getPassertedIdentity() {
        return passertedIdentity;
    }

    public String getCallingNumber() {
        return callingNumber;
    }
}
