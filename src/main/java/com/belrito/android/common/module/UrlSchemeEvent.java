/*
 * Carries a number and an integer call option, both set only by the constructor and read through
 * getters.
 */
package com.belrito.android.common.module;

public class UrlSchemeEvent {
    private String number;
    private int callOption;

    public UrlSchemeEvent(String number, int callOption) {
        this.number = number;
        this.callOption = callOption;
    }

        public String getNumber() {
        return number;
    }

    public int getCallOption() {
        return callOption;
    }
}
