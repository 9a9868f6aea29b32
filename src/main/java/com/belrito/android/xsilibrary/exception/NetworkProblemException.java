package com.belrito.android.xsilibrary.exception;

/**
 * No answer, or an answer that could not be read.
 */
public class NetworkProblemException extends XsiException {

    private static final long serialVersionUID = 1L;

    public NetworkProblemException() {
        super();
    }
}
