package com.belrito.android.common.view;

/**
 * A row of the current-calls list: which call, and the name and number to
 * show for it.
 */
public class CallItem {

    private final int callId;
    private final boolean selectable;
    private String currentName;
    private String currentNumber;

    /**
     * @param callId the call
     * @param selectable false while a feature-access-code call is active
     */
    public CallItem(int callId, boolean selectable) {
        this.callId = callId;
        this.selectable = selectable;
    }

    public int getCallId() {
        return callId;
    }

    public void setCurrentNameAndNumber(String name, String number) {
        currentName = name;
        currentNumber = number;
    }

    public String getCurrentName() {
        return currentName;
    }
}
