/*
 * Plain holder of seven independent feature flags plus a call-center licence value, with one
 * getter and one setter for each field. No field is computed from another.
 */
package com.belrito.android.common.module;

/**
 * The features the user's licences allow, filled by LicenseManager from the service
 * names of the account.
 */
public class License {

    /**
     * All seven boolean flags start false, so a License no setter has touched grants nothing.
     */
    private boolean audioEnabled;
    private boolean videoEnabled;
    private boolean uvsAudioEnabled;
    private boolean uvsVideoEnabled;
    private boolean screenSharingEnabled;
    private boolean basicCallLogEnabled;
    private boolean enhancedCallLogEnabled;
    /**
     * Unlike the other fields this is free text rather than a flag, and it is null until
     * setCallCenterLicense runs.
     */
    private String callCenterLicense;

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    /**
     * Each setter stores its argument as given and touches no other field, so combinations such as
     * video enabled with audio disabled can be represented.
     */
    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isUvsAudioEnabled() {
        return uvsAudioEnabled;
    }

    public void setUvsAudioEnabled(boolean uvsAudioEnabled) {
        this.uvsAudioEnabled = uvsAudioEnabled;
    }

    public boolean isUvsVideoEnabled() {
        return uvsVideoEnabled;
    }

    public void setUvsVideoEnabled(boolean uvsVideoEnabled) {
        this.uvsVideoEnabled = uvsVideoEnabled;
    }

    public boolean isScreenSharingEnabled() {
        return screenSharingEnabled;
    }

    public void setScreenSharingEnabled(boolean screenSharingEnabled) {
        this.screenSharingEnabled = screenSharingEnabled;
    }

    /**
     * Basic and enhanced call log are separate flags; enabling one does not enable the other.
     */
    public boolean isBasicCallLogEnabled() {
        return basicCallLogEnabled;
    }

    public void setBasicCallLogEnabled(boolean basicCallLogEnabled) {
        this.basicCallLogEnabled = basicCallLogEnabled;
    }

    public boolean isEnhancedCallLogEnabled() {
        return enhancedCallLogEnabled;
    }

    public void setEnhancedCallLogEnabled(boolean enhancedCallLogEnabled) {
        this.enhancedCallLogEnabled = enhancedCallLogEnabled;
    }

    public String getCallCenterLicense() {
        return callCenterLicense;
    }

    /**
     * Any string, including null, is stored unchanged.
     */
    public void setCallCenterLicense(String callCenterLicense) {
        this.callCenterLicense = callCenterLicense;
    }
}
