package com.belrito.android.xsilibrary.exception;

/**
 * The server refused the credentials (HTTP 401).
 */
public class UnauthorizedXsiException extends HttpXsiException {

    private static final long serialVersionUID = 1L;

    public UnauthorizedXsiException() {
        super(401, "Unauthorized");
    }
}
