/*
 * Mutable holder of the voice messaging greeting settings, filled through setters and read through
 * getters, with no checks between fields.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The voice messaging greeting settings.
 */
public class BroadWorksVoiceGreetingsData {

    /**
     * Kept as given with no range check, so zero or a negative count is stored unchanged.
     */
    private int nbRingsBeforeGreetings;
    private boolean disableMessageDeposit;
    private boolean disconnectAfterCallGreetings;
    private boolean forwardAfterGreeting;
    /**
     * Stored apart from the forward-after-greeting flag; setting one neither checks nor clears the
     * other.
     */
    private String forwardAfterGreetingTelephone;

    public int getNbRingsBeforeGreetings() {
        return nbRingsBeforeGreetings;
    }

    public void setNbRingsBeforeGreetings(int nbRingsBeforeGreetings) {
        this.nbRingsBeforeGreetings = nbRingsBeforeGreetings;
    }

    /**
     * The boolean getters here use a get prefix rather than is.
     */
    public boolean getDisableMessageDeposit() {
        return disableMessageDeposit;
    }

    public void setDisableMessageDeposit(boolean disableMessageDeposit) {
        this.disableMessageDeposit = disableMessageDeposit;
    }

    public boolean getDisconnectAfterCallGreetings() {
        return disconnectAfterCallGreetings;
    }

    public void setDisconnectAfterCallGreetings(boolean disconnectAfterCallGreetings) {
        this.disconnectAfterCallGreetings = disconnectAfterCallGreetings;
    }

    public void setForwardAfterGreeting(boolean forwardAfterGreeting) {
        this.forwardAfterGreeting = forwardAfterGreeting;
    }

    public String getForwardAfterGreetingTelephone() {
        return forwardAfterGreetingTelephone;
    }

    public void setForwardAfterGreetingTelephone(String forwardAfterGreetingTelephone) {
        this.forwardAfterGreetingTelephone = forwardAfterGreetingTelephone;
    }
}
