/*
 * Holds the user's Collaborate bridge in mutable form: its id, address, extension and participant
 * cap, together with the bridge's rooms.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The user's Collaborate (UVS) bridge and rooms.
 */
public class UVSData {

    private String bridgeId;
    /**
     * UVSRoom.getUvsConferenceNumber prefers this address and falls back to the extension when the
     * address is null or empty. For example, an address of "" with extension "1234" yields "1234".
     */
    private String bridgeAddress;
    private String bridgeExtension;
    private int maxParticipants;
    /**
     * The list starts empty and the getter returns this same list, so rooms can be added in place.
     * setUserRooms swaps in another list.
     */
    private ArrayList<UVSRoom> userRooms = new ArrayList<UVSRoom>();

    public String getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public String getBridgeAddress() {
        return bridgeAddress;
    }

    public void setBridgeAddress(String bridgeAddress) {
        this.bridgeAddress = bridgeAddress;
    }

    public String getBridgeExtension() {
        return bridgeExtension;
    }

    public void setBridgeExtension(String bridgeExtension) {
        this.bridgeExtension = bridgeExtension;
    }

    public void setMaxParticipants(int maxParticipants) {
        this.maxParticipants = maxParticipants;
    }

    public ArrayList<UVSRoom> getUserRooms() {
        return userRooms;
    }

    public void setUserRooms(ArrayList<UVSRoom> userRooms) {
        this.userRooms = userRooms;
    }
}
