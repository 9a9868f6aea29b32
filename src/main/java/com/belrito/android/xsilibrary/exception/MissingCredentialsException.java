package com.belrito.android.xsilibrary.exception;

/**
 * No user name or password to send the request with.
 */
public class MissingCredentialsException extends XsiException {

    private static final long serialVersionUID = 1L;

    public MissingCredentialsException() {
        super();
    }
}
