/*
 * Holds the Personal Assistant settings in mutable form: a presence string, an expiration time
 * with its own flag, a transfer-to-attendant flag with the attendant number, and a ring splash
 * flag.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The Personal Assistant service settings.
 * Note the getter spelling getExpriationTime, which is the one XsiWriter calls.
 */
public class PersonalAssistantData {

    /**
     * Presence is stored as given; this class never checks its value.
     */
    private String presence;
    /**
     * The boolean fields start false and the strings start null, so a fresh instance reads as
     * every option off.
     */
    private boolean expirationTimeEnabled;
    /**
     * The flag and the time are separate fields. Setting one never changes the other, so a time
     * can stay stored while its flag is false.
     */
    private String expirationTime;
    /**
     * The same pairing holds here: turning the flag off leaves any attendant number in place.
     */
    private boolean transferToAttendantEnabled;
    private String attendantNumber;
    private boolean ringSplashEnabled;

    public String getPresence() {
        return presence;
    }

    public void setPresence(String presence) {
        this.presence = presence;
    }

    public boolean isExpirationTimeEnabled() {
        return expirationTimeEnabled;
    }

    public void setExpirationTimeEnabled(boolean expirationTimeEnabled) {
        this.expirationTimeEnabled = expirationTimeEnabled;
    }

    public String getExpriationTime() {
        return expirationTime;
    }

    public void setExpirationTime(String expirationTime) {
        this.expirationTime = expirationTime;
    }

    public boolean isTransferToAttendantEnabled() {
        return transferToAttendantEnabled;
    }

    public void setTransferToAttendantEnabled(boolean transferToAttendantEnabled) {
        this.transferToAttendantEnabled = transferToAttendantEnabled;
    }

    public String getAttendantNumber() {
        return attendantNumber;
    }

    public void setAttendantNumber(String attendantNumber) {
        this.attendantNumber = attendantNumber;
    }

    public boolean isRingSplashEnabled() {
        return ringSplashEnabled;
    }

    public void setRingSplashEnabled(boolean ringSplashEnabled) {
        this.ringSplashEnabled = ringSplashEnabled;
    }
}
