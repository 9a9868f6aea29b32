package com.belrito.android.common.calls.controller;

/**
 * A participant of the current (conference) call, as listed in the participants dialog.
 */
public class ParticipantData {

    private final String name;
    private final String number;

    public ParticipantData(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
