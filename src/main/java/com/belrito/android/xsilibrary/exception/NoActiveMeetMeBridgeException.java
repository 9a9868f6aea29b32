package com.belrito.android.xsilibrary.exception;

/**
 * The user has no active Meet-Me conference bridge.
 */
public class NoActiveMeetMeBridgeException extends XsiException {

    private static final long serialVersionUID = 1L;

    public NoActiveMeetMeBridgeException() {
        super();
    }
}
