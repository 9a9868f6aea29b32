package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * A server version in which a command was patched, with the features the patch brought.
 */
public class PatchedCommandVersion {

    private final String value;
    private final ArrayList<String> features;

    public PatchedCommandVersion(String value, ArrayList<String> features) {
        this.value = value;
        this.features = features;
    }

    public String getValue() {
        return value;
    }
}
