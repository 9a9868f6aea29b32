package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * State of one of the simple call settings (Do Not Disturb, the call forwardings, Remote Office,
 * Calling Line ID Delivery Blocking).
 */
public class CallForwardData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean active;
    private final String forwardNumber;
    private final boolean ringSplash;
    private final int nbRings;

    public CallForwardData(boolean active, String forwardNumber, boolean ringSplash, int nbRings) {
        this.active = active;
        this.forwardNumber = forwardNumber;
        this.ringSplash = ringSplash;
        this.nbRings = nbRings;
    }

    public boolean isActive() {
        return active;
    }

    public String getForwardNumber() {
        return forwardNumber;
    }

    public boolean isRingSplashEnabled() {
        return ringSplash;
    }

    public int getNbRings() {
        return nbRings;
    }
}
