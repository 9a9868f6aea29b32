/*
 * Holds one Sequential Ring location in mutable form: the address to ring, the number of rings and
 * whether the answerer must confirm.
 */
package com.belrito.android.xsilibrary.core;

/**
 * One location of the Sequential Ring service.
 */
public class SequentialRingLocationData {

    private String address;
    /**
     * This is zero until set and is stored without any range check.
     */
    private int numberOfRings;
    private boolean answerConfirmationRequired;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getNumberOfRings() {
        return numberOfRings;
    }

    public void setNumberOfRings(int numberOfRings) {
        this.numberOfRings = numberOfRings;
    }

    public boolean isAnswerConfirmationRequired() {
        return answerConfirmationRequired;
    }

    public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
        this.answerConfirmationRequired = answerConfirmationRequired;
    }
}
