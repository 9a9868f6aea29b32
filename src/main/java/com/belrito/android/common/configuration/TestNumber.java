package com.belrito.android.common.configuration;

/**
 * An echo-test number of the device configuration, for the language it serves.
 */
public class TestNumber {

    private final String number;
    private final String language;

    public TestNumber(String number, String language) {
        this.number = number;
        this.language = language;
    }

    public String getNumber() {
        return number;
    }

    public String getLanguage() {
        return language;
    }
}
