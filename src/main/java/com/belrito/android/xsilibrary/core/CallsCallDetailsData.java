package com.belrito.android.xsilibrary.core;

/**
 * The remote party of one of the user's current calls.
 */
public class CallsCallDetailsData {

    private String name;
    private String number;
    private String extension;

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
