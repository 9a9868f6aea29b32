package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * Security classification levels the user may choose from, and the chosen override level.
 */
public class SecurityClassificationData {

    private ArrayList<String> allowedLevels;
    private String overrideLevel;

    public ArrayList<String> getAllowedLevels() {
        return allowedLevels;
    }

    public void setAllowedLevels(ArrayList<String> allowedLevels) {
        this.allowedLevels = allowedLevels;
    }

    public String getOverrideLevel() {
        return overrideLevel;
    }

    public void setOverrideLevel(String overrideLevel) {
        this.overrideLevel = overrideLevel;
    }
}
