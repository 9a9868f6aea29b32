/*
 * Receives the outcome of a request sent through Manager.sendRequest: one of the CODE_ status
 * values, the response content as a Variant, its length and headers.
 */
package com.belrito.rest;

import java.util.Map;

public interface IResultCallback
{
    public static final int CODE_SUCESS = 0;
    
    public static final int CODE_TIMEOUT = 1;
    
    public static final int CODE_NETWORK_ERROR = 2;
    
    public static final int CODE_AUTHENTICATION_ERROR = 3;
    
    public static final int CODE_SERVER_ERROR = 4;
    
    public static final int CODE_PARTIAL_DATA = 5;
    
    void onRequestFinished(int errorCode, Variant content, int contentLength, Map<String, String> headers);
}
