/*
 * Holds one Simultaneous Ring location in mutable form: its address and whether the answer must be
 * confirmed.
 */
package com.belrito.android.xsilibrary.core;

/**
 * One location of the Simultaneous Ring Personal service.
 */
public class SimRingLocData implements Cloneable {

    private String address;
    private boolean answerConfirmationRequired;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the address reference and the flag. Strings are immutable, so the
        // copy does not change when the original is changed.
        return super.clone();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isAnswerConfirmationRequired() {
        return answerConfirmationRequired;
    }

    public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
        this.answerConfirmationRequired = answerConfirmationRequired;
    }
}
