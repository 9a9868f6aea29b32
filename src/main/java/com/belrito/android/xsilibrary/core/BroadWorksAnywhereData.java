package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The BroadWorks Anywhere service: its locations and whether click-to-dial calls alert all of them.
 */
public class BroadWorksAnywhereData {

    private ArrayList<BroadWorksAnywhereLocData> locations = new ArrayList<BroadWorksAnywhereLocData>();
    private boolean alertAllLocations;
    private boolean enabled;

    public ArrayList<BroadWorksAnywhereLocData> getLocations() {
        return locations;
    }

    public void setLocations(ArrayList<BroadWorksAnywhereLocData> locations) {
        this.locations = locations;
    }

    public boolean shouldAlertAllLocations() {
        return alertAllLocations;
    }

    public void setAlertAllLocations(boolean alertAllLocations) {
        this.alertAllLocations = alertAllLocations;
    }

    /**
     * @return true when at least one location is active
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
