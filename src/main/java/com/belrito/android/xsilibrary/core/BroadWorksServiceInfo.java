/*
 * Answers whether the user's call-routing services are in use from two stored flags and the
 * Mobility and Anywhere data objects. hasMobility and hasAnywhereService also require the object
 * to be present, so a null object counts as not in use.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * Which of the services that route the user's calls elsewhere (Remote Office, Mobility, Anywhere,
 * voice mail) are in use.
 */
public class BroadWorksServiceInfo {

    private boolean hasRemoteOffice;
    private boolean hasVoiceMail;
    private BroadWorksMobilityData mobilityData;
    private BroadWorksAnywhereData anywhereData;
    /**
     * Starts empty, so hasAnywhereLocations is false and getAnywhereLocations returns a list
     * before any Anywhere data is set.
     */
    private ArrayList<BroadWorksAnywhereLocData> anywhereLocations = new ArrayList<BroadWorksAnywhereLocData>();

    public boolean hasRemoteOffice() {
        return hasRemoteOffice;
    }

    public void setHasRemoteOffice(boolean hasRemoteOffice) {
        this.hasRemoteOffice = hasRemoteOffice;
    }

    public boolean hasVoiceMail() {
        return hasVoiceMail;
    }

    public void setHasVoiceMail(boolean hasVoiceMail) {
        this.hasVoiceMail = hasVoiceMail;
    }

    public BroadWorksMobilityData getBroadWorksMobilityData() {
        return mobilityData;
    }

    public void setBroadWorksMobilityData(BroadWorksMobilityData mobilityData) {
        this.mobilityData = mobilityData;
    }

    public boolean hasMobility() {
        return mobilityData != null && mobilityData.isActive();
    }

    public void setBroadWorksAnywhereData(BroadWorksAnywhereData anywhereData) {
        this.anywhereData = anywhereData;
        // The kept list is the very object the Anywhere data holds, so changes through either are
        // seen by both. A null argument or null list keeps the previous list rather than clearing
        // it.
        if (anywhereData != null && anywhereData.getLocations() != null) {
            anywhereLocations = anywhereData.getLocations();
        }
    }

    public boolean hasAnywhereService() {
        return anywhereData != null && anywhereData.isEnabled();
    }

    public boolean hasAnywhereLocations() {
        return !anywhereLocations.isEmpty();
    }

    /**
     * @return the Anywhere locations; the list may be changed by the caller
     */
    public ArrayList<BroadWorksAnywhereLocData> getAnywhereLocations() {
        return anywhereLocations;
    }
}
