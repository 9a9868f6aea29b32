package com.belrito.android.xsilibrary.exception;

/**
 * The request failed at the HTTP level: the transport's error code and the body (or a short reason).
 */
public class HttpXsiException extends XsiException {

    private static final long serialVersionUID = 1L;

    public HttpXsiException(int errorCode, String message) {
        super(errorCode + ": " + message);
    }
}
