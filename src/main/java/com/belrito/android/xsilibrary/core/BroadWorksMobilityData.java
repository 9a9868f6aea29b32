/*
 * Mutable holder of the BroadWorks Mobility settings, filled through its setters and read through
 * its getters. BroadWorksServiceInfo.hasMobility reports the service only when such an object is
 * present and isActive returns true. Getter and setter names do not always mirror each other, as
 * with toAlertClickToDialCalls and setToAlertClickToDialCalls or hasCallControl and
 * setHasCallControl, so match them by field.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The BroadWorks Mobility service settings.
 */
public class BroadWorksMobilityData implements Cloneable {

    private boolean active;
    /** Fixed, Mobile or Both */
    private String phonesToRing;
    private String mobilePhoneNumber;
    private boolean alertClickToDialCalls;
    private boolean alertGroupPagingCalls;
    private boolean callControl;
    private boolean useDiversionInhibitor;
    private boolean answerConfirmation;

    /**
     * The field-by-field copy from Object.clone shares nothing changeable with the original,
     * because every field is a boolean or an immutable String. A field of a mutable type added
     * here would be shared between the copies.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getPhonesToRing() {
        return phonesToRing;
    }

    public void setPhonesToRing(String phonesToRing) {
        this.phonesToRing = phonesToRing;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public boolean toAlertClickToDialCalls() {
        return alertClickToDialCalls;
    }

    public void setToAlertClickToDialCalls(boolean alertClickToDialCalls) {
        this.alertClickToDialCalls = alertClickToDialCalls;
    }

    public boolean toAlertGroupPagingCalls() {
        return alertGroupPagingCalls;
    }

    public void setToAlertGroupPagingCalls(boolean alertGroupPagingCalls) {
        this.alertGroupPagingCalls = alertGroupPagingCalls;
    }

    public boolean hasCallControl() {
        return callControl;
    }

    public void setHasCallControl(boolean callControl) {
        this.callControl = callControl;
    }

    public boolean toUseDiversionInhibitor() {
        return useDiversionInhibitor;
    }

    public void setToUseDiversionInhibitor(boolean useDiversionInhibitor) {
        this.useDiversionInhibitor = useDiversionInhibitor;
    }

    public boolean hasAnswerConfirmation() {
        return answerConfirmation;
    }

    public void setHasAnswerConfirmation(boolean answerConfirmation) {
        this.answerConfirmation = answerConfirmation;
    }
}
