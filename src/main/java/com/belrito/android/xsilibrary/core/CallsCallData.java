/*
 * Holds lists about the user's current calls. The call id list starts empty, and its getter hands
 * back the stored list itself.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The ids of the user's current calls.
 */
public class CallsCallData {

    private ArrayList<String> uriList;
    /**
     * Callers add ids to this same list in place; the uri list stays null until setUriList is
     * called.
     */
    private ArrayList<String> callIdList = new ArrayList<String>();

    public void setUriList(ArrayList<String> uriList) {
        this.uriList = uriList;
    }

    public ArrayList<String> getCallIdList() {
        return callIdList;
    }
}
