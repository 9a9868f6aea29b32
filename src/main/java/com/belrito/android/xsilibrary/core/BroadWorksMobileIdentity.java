/*
 * Immutable value for one BroadWorks Mobility mobile identity: its number, identity URI and
 * alerting flag are fixed by the constructor and only read afterwards.
 */
package com.belrito.android.xsilibrary.core;

/**
 * One mobile identity of the BroadWorks Mobility service.
 */
public class BroadWorksMobileIdentity {

    private final String mobileNumber;
    private final String identityUri;
    private final boolean enableAlerting;

    /**
     * Arguments are stored as given, with no null check.
     */
    public BroadWorksMobileIdentity(String mobileNumber, String identityUri, boolean enableAlerting) {
        this.mobileNumber = mobileNumber;
        this.identityUri = identityUri;
        this.enableAlerting = enableAlerting;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getIdentityUri() {
        return identityUri;
    }

    public boolean isEnableAlerting() {
        return enableAlerting;
    }
}
