/*
 * Reads the details of an incoming call from the push bundle into twelve fields and exposes them
 * through getters. Every field is read from the bundle key with the same name, and the two flags
 * are converted from text.
 */
package com.belrito.android.common.push;

import android.os.Bundle;

/**
 * An incoming call announced by push while the SIP client may be asleep or logged out;
 * the fields are handed to the SIP engine to pick the call up.
 */
public class NewCallPushNotification extends PushNotification {

    private String sender;
    private String passertedIdentity;
    private boolean privacy;
    private String callingNumber;
    private String appearance;
    private String callTo;
    private String redirectingNumber;
    private String serviceIndicator;
    private String sdp;
    private String callId;
    private boolean silentAlert;
    private String callingURI;

    public NewCallPushNotification() {
        super(PushNotification.TYPE_NEW_CALL);
    }

    @Override
    public void extractInfo(Bundle bundle) {
        // Each missing string key leaves its field null.
        sender = bundle.getString("sender");
        passertedIdentity = bundle.getString("passertedIdentity");
        // Boolean.parseBoolean yields true only for "true" in any case; a missing key or any other
        // text yields false.
        privacy = Boolean.parseBoolean(bundle.getString("privacy"));
        callingNumber = bundle.getString("callingNumber");
        appearance = bundle.getString("appearance");
        callTo = bundle.getString("callTo");
        redirectingNumber = bundle.getString("redirectingNumber");
        serviceIndicator = bundle.getString("serviceIndicator");
        sdp = bundle.getString("sdp");
        callId = bundle.getString("callId");
        // Parsed like privacy: absent or unrecognised text means no silent alert.
        silentAlert = Boolean.parseBoolean(bundle.getString("silentAlert"));
        callingURI = bundle.getString("callingURI");
    }

    /** A quick login (SIP from the stored session) is enough to take the call. */
    @Override
    public int loginTypeRequired() {
        return 2;
    }

    public String getSender() {
        return sender;
    }

    public String getPassertedIdentity() {
        return passertedIdentity;
    }

    public boolean isPrivacy() {
        return privacy;
    }

    public String getCallingNumber() {
        return callingNumber;
    }

    public String getAppearance() {
        return appearance;
    }

    public String getCallTo() {
        return callTo;
    }

    public String getRedirectingNumber() {
        return redirectingNumber;
    }

    public String getServiceIndicator() {
        return serviceIndicator;
    }

    public String getSdp() {
        return sdp;
    }

    public String getCallId() {
        return callId;
    }

    public boolean isSilentAlert() {
        return silentAlert;
    }

    public String getCallingURI() {
        return callingURI;
    }
}
