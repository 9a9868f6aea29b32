package com.belrito.xmpp.android.database;

/** A roster contact as stored in the contacts table, with the SIP URI and room ids of its vCard. */
public class DBContact {

    /**
     * All fields start null. Setters store values as given, without checks.
     */
    private String userId;
    private String userName;
    private String status;
    private String type;
    private String sipUri;
    private String roomId;
    private String callId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** Subscription type: none, to, from, both, remove or "requested". */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSipUri() {
        return sipUri;
    }

    public void setSipUri(String sipUri) {
        this.sipUri = sipUri;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }
}
