/*
 * Holds the group's agent unavailable code settings: two flags, an ordered code list and a
 * code-to-description map, each set and read separately.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The agent unavailable codes of the user's group and their descriptions.
 */
public class CallCenterUnavailableCodesData {

    private boolean enableAgentUnavailableCodes;
    private boolean forceUseOfAgentUnavailableCodes;
    /**
     * The list and the map are filled independently. Adding a pair to the map does not add the
     * code to this list, and replacing the list leaves the map as it is.
     */
    private ArrayList<String> unavailableCodes = new ArrayList<String>();
    private HashMap<String, String> unavailableCodesToDescriptionMap = new HashMap<String, String>();

    public boolean isEnableAgentUnavailableCodes() {
        return enableAgentUnavailableCodes;
    }

    public void setEnableAgentUnavailableCodes(boolean enableAgentUnavailableCodes) {
        this.enableAgentUnavailableCodes = enableAgentUnavailableCodes;
    }

    public boolean isForceUseOfAgentUnavailableCodes() {
        return forceUseOfAgentUnavailableCodes;
    }

    public void setForceUseOfAgentUnavailableCodes(boolean forceUseOfAgentUnavailableCodes) {
        this.forceUseOfAgentUnavailableCodes = forceUseOfAgentUnavailableCodes;
    }

    public ArrayList<String> getUnavailableCodes() {
        return unavailableCodes;
    }

    public void setUnavailableCodes(ArrayList<String> unavailableCodes) {
        this.unavailableCodes = unavailableCodes;
    }

    public HashMap<String, String> getUnavailableCodesToDescriptionMap() {
        return unavailableCodesToDescriptionMap;
    }

    /**
     * A repeated code replaces its earlier description, since HashMap.put keeps one entry per key.
     */
    public void addUnavailableCodesToDescriptionPair(String code, String description) {
        unavailableCodesToDescriptionMap.put(code, description);
    }
}
