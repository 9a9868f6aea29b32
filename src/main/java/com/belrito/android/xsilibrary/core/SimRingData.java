/*
 * Holds an enabled flag, a do-not-ring flag and a list of SimRingLocData entries; clone gives a
 * copy whose list and entries can be edited apart from the original.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The Simultaneous Ring Personal service settings.
 */
public class SimRingData implements Cloneable {

    private boolean enabled;
    private boolean doNotRing;
    private ArrayList<SimRingLocData> simRingItems = new ArrayList<SimRingLocData>();

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields as they are, so both objects would share one list; a new list
        // of cloned entries replaces it, so edits to the copy's entries leave the original alone.
        SimRingData copy = (SimRingData) super.clone();
        copy.simRingItems = new ArrayList<SimRingLocData>();
        for (SimRingLocData item : simRingItems) {
            copy.simRingItems.add((SimRingLocData) item.clone());
        }
        return copy;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDoNotRing() {
        return doNotRing;
    }

    public void setDoNotRing(boolean doNotRing) {
        this.doNotRing = doNotRing;
    }

    /**
     * The live list is returned, and setSimRingItems keeps the given list as it is.
     */
    public ArrayList<SimRingLocData> getSimRingItems() {
        return simRingItems;
    }

    public void setSimRingItems(ArrayList<SimRingLocData> simRingItems) {
        this.simRingItems = simRingItems;
    }
}
