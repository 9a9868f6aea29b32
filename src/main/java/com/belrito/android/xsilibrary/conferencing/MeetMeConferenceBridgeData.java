package com.belrito.android.xsilibrary.conferencing;

/**
 * A Meet-Me conference bridge the user may host conferences on.
 */
public class MeetMeConferenceBridgeData {

    private final String bridgeId;
    private final String name;
    private final String number;
    private final String extension;
    private final String bridgeUri;
    private final boolean active;

    public MeetMeConferenceBridgeData(String bridgeId, String name, String number, String extension,
            String bridgeUri, boolean active) {
        this.bridgeId = bridgeId;
        this.name = name;
        this.number = number;
        this.extension = extension;
        this.bridgeUri = bridgeUri;
        this.active = active;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public String getNumber() {
        return number;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * @return the bridge's path on the Xsi server (appended to the server's address)
     */
    public String getBridgeUri() {
        return bridgeUri;
    }

    public boolean isActive() {
        return active;
    }
}
