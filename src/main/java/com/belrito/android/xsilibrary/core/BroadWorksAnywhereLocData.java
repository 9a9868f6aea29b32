/*
 * Plain holder for one BroadWorks Anywhere location: its number, a label and four flags, all set
 * and read through bare setters and getters with no checks. BroadWorksAnywhereData and
 * BroadWorksServiceInfo keep these objects in lists, and a new instance has null strings and false
 * flags until set.
 */
package com.belrito.android.xsilibrary.core;

/**
 * One location of the BroadWorks Anywhere service.
 */
public class BroadWorksAnywhereLocData {

    /**
     * Stored as given, with no format check or normalising, so a null or empty value is kept as it
     * is.
     */
    private String telephoneNumber;
    private String description;
    private boolean active;
    private boolean callControl;
    private boolean useDiversionInhibitor;
    private boolean answerConfirmation;

    public String getTelephoneNumber() {
        return telephoneNumber;
    }

    public void setTelephoneNumber(String telephoneNumber) {
        this.telephoneNumber = telephoneNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean hasCallControl() {
        return callControl;
    }

    public void setCallControl(boolean callControl) {
        this.callControl = callControl;
    }

    public boolean useDiversionInhibitor() {
        return useDiversionInhibitor;
    }

    public void setUseDiversionInhibitor(boolean useDiversionInhibitor) {
        this.useDiversionInhibitor = useDiversionInhibitor;
    }

    public boolean hasAnswerConfirmation() {
        return answerConfirmation;
    }

    public void setAnswerConfirmation(boolean answerConfirmation) {
        this.answerConfirmation = answerConfirmation;
    }
}
