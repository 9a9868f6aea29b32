package com.belrito.android.common.calls.xsi;

/**
 * A call of the user's BroadWorks line seen on the Xsi event channel (placed or
 * answered on another device), with the state Xsi reports for it.
 */
public class XsiCall {

    public static final String STATE_ALERTING = "Alerting";
    public static final String STATE_ACTIVE = "Active";
    public static final String STATE_HELD = "Held";
    public static final String STATE_REMOTE_HELD = "Remote Held";

    private final String callId;
    private String name = "";
    private String address = "";
    private String state = "";
    private long answerTime;
    private boolean callControl;

    public XsiCall(String callId) {
        this.callId = callId;
    }

    public String getCallId() {
        return callId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setState(String state) {
        this.state = state == null ? "" : state;
    }

    public long getAnswerTime() {
        return answerTime;
    }

    public void setAnswerTime(long answerTime) {
        this.answerTime = answerTime;
    }

    public boolean hasCallControl() {
        return callControl;
    }

    public void setCallControl(boolean callControl) {
        this.callControl = callControl;
    }

    public boolean isHeld() {
        return STATE_HELD.equalsIgnoreCase(state);
    }

    public boolean isRemotelyHeld() {
        return STATE_REMOTE_HELD.equalsIgnoreCase(state);
    }

    public boolean isAlerting() {
        return STATE_ALERTING.equalsIgnoreCase(state);
    }

    public boolean isActive() {
        return STATE_ACTIVE.equalsIgnoreCase(state);
    }

    public boolean isConference() {
        return false;
    }

    /** Marks the call held once the server has confirmed the hold. */
    public void hold() {
        state = STATE_HELD;
    }

    /** Marks the call active once the server has confirmed the retrieve. */
    public void resume() {
        state = STATE_ACTIVE;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof XsiCall && callId != null && callId.equals(((XsiCall) o).callId);
    }

    @Override
    public int hashCode() {
        return callId == null ? 0 : callId.hashCode();
    }
}
