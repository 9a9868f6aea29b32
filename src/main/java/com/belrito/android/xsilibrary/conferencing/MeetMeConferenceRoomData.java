package com.belrito.android.xsilibrary.conferencing;

/**
 * A Meet-Me conference (room) on a bridge, with its pins.
 */
public class MeetMeConferenceRoomData {

    private final MeetMeConferenceBridgeData bridge;
    private final String conferenceId;
    private final String title;
    private final String type;
    private final String conferenceUri;
    private boolean active;
    private String startTime;
    private String moderatorPin;
    private String securityPin;

    public MeetMeConferenceRoomData(MeetMeConferenceBridgeData bridge, String conferenceId, String title,
            String type, boolean active, String startTime, String conferenceUri) {
        this.bridge = bridge;
        this.conferenceId = conferenceId;
        this.title = title;
        this.type = type;
        this.active = active;
        this.startTime = startTime;
        this.conferenceUri = conferenceUri;
    }

    public MeetMeConferenceBridgeData getBridge() {
        return bridge;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return the conference's path on the Xsi server (appended to the server's address)
     */
    public String getConferenceUri() {
        return conferenceUri;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Marks the room active from the given start time on (after the server accepted the activation).
     */
    public void activateRoom(String startTime) {
        this.startTime = startTime;
        this.active = true;
    }

    public String getModeratorPin() {
        return moderatorPin;
    }

    public void setModeratorPin(String moderatorPin) {
        this.moderatorPin = moderatorPin;
    }

    public String getSecurityPin() {
        return securityPin;
    }

    public void setSecurityPin(String securityPin) {
        this.securityPin = securityPin;
    }
}
