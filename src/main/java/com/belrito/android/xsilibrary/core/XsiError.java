/*
 * An immutable pair of an Xsi error code and its message, both set once in the constructor.
 * XsiRequestException carries one and uses its message as the exception text.
 */
package com.belrito.android.xsilibrary.core;

/**
 * Content of an Xsi ErrorInfo answer.
 */
public class XsiError {

    private final int errorCode;
    private final String errorMessage;

    public XsiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
