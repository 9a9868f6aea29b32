package com.belrito.android.xsilibrary.core;

/**
 * An e-mail address of a local contact with its label (work, home, ...).
 */
public class EmailData {

    private final String email;
    private final String label;

    public EmailData(String email, String label) {
        this.email = email;
        this.label = label;
    }

    public String getEmail() {
        return email;
    }

    public String getLabel() {
        return label;
    }
}
