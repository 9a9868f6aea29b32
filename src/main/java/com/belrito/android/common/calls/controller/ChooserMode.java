package com.belrito.android.common.calls.controller;

/**
 * The state of the contact chooser shown during a call: off, or picking a party for a
 * new call, a transfer or a conference of a SIP (2) or Xsi (1) call.
 */
public class ChooserMode {

    private static final int NONE = 0;

    private int callType = NONE;
    private int requestType = NONE;
    private int callId = -1;

    public void setModeChooser(int callType, int requestType) {
        setModeChooser(callType, requestType, -1);
    }

    public void setModeChooser(int callType, int requestType, int callId) {
        this.callType = callType;
        this.requestType = requestType;
        this.callId = callId;
    }

    public void resetModeChooser() {
        setModeChooser(NONE, NONE, -1);
    }

    public boolean isModeChooser() {
        return requestType != NONE;
    }

    public int getRequestType() {
        return requestType;
    }

    public int getCallType() {
        return callType;
    }

    public int getCallId() {
        return callId;
    }
}
