package com.belrito.android.xsilibrary.exception;

/**
 * Base of every failure of an Xsi request.
 */
public class XsiException extends Exception {

    private static final long serialVersionUID = 1L;

    public XsiException() {
        super();
    }

    public XsiException(String message) {
        super(message);
    }
}
