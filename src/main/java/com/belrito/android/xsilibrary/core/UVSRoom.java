package com.belrito.android.xsilibrary.core;

/**
 * A room of the user's Collaborate (UVS) bridge.
 */
public class UVSRoom {

    private String roomId;
    private String roomType;
    private String name;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomType() {
        return roomType;
    }

    public void setRoomType(String roomType) {
        this.roomType = roomType;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the number to dial to reach the rooms of the given bridge: its phone number, or its
     *         extension when it has none
     */
    public String getUvsConferenceNumber(UVSData uvsData) {
        String number = uvsData.getBridgeAddress();
        return number == null || number.length() == 0 ? uvsData.getBridgeExtension() : number;
    }
}
