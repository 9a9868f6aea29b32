/*
 * Exception for an Xsi error answer; it keeps the parsed XsiError so that callers can read the
 * code.
 */
package com.belrito.android.xsilibrary.exception;

import com.belrito.android.xsilibrary.core.XsiError;

/**
 * The server answered with an ErrorInfo document.
 */
public class XsiRequestException extends XsiException {

    private static final long serialVersionUID = 1L;

    private final XsiError xsiError;

    public XsiRequestException(XsiError xsiError) {
        // A null error gives a null exception message instead of a NullPointerException, and
        // getXsiError then returns null.
        super(xsiError != null ? xsiError.getErrorMessage() : null);
        this.xsiError = xsiError;
    }

    public XsiError getXsiError() {
        return xsiError;
    }
}
