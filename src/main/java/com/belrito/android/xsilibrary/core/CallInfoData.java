package com.belrito.android.xsilibrary.core;

/**
 * Identifiers of a call the server started for the user (CallStartInfo).
 */
public class CallInfoData {

    private final String callId;
    private final String externalTrackingId;

    public CallInfoData(String callId, String externalTrackingId) {
        this.callId = callId;
        this.externalTrackingId = externalTrackingId;
    }
}
