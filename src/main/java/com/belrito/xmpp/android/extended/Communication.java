/*
 * Mutable number entry with a type, optional conference pins, a source and a sequence.
 * getNumberToBeDialed builds the dial string, adding each pin that is set after a comma. Equality
 * uses type, number and both pins, while the hash uses only type and number.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

/** A number or id of an address-book contact, with its type and, for conference numbers, the pins. */
public class Communication {

    private String type;
    private String number;
    private String pinOne;
    private String pinTwo;
    /**
     * Source and sequence play no part in equals or hashCode.
     */
    private String source;
    private String sequence;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The number followed by the pins (a comma waits before each), as dialled into a conference. */
    public String getNumberToBeDialed() {
        // A null number starts the dial string empty. Number "100" with pin one "22" and no pin
        // two gives "100,22"; with both pins "22" and "33" it gives "100,22,33".
        StringBuilder dial = new StringBuilder(number == null ? "" : number);
        if (!TextUtils.isEmpty(pinOne)) {
            dial.append(',').append(pinOne);
        }
        if (!TextUtils.isEmpty(pinTwo)) {
            dial.append(',').append(pinTwo);
        }
        return dial.toString();
    }

    public String getPinOne() {
        return pinOne;
    }

    public void setPinOne(String pinOne) {
        this.pinOne = pinOne;
    }

    public String getPinTwo() {
        return pinTwo;
    }

    public void setPinTwo(String pinTwo) {
        this.pinTwo = pinTwo;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    /** Takes the number and pins of another conference number. */
    public void setConferenceNumber(Communication conferenceNumber) {
        // Copies only the number and both pins; type, source and sequence stay as they were.
        number = conferenceNumber.number;
        pinOne = conferenceNumber.pinOne;
        pinTwo = conferenceNumber.pinTwo;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Communication)) {
            return false;
        }
        Communication other = (Communication) o;
        // Compares type, number and both pins with null-safe TextUtils.equals; source and sequence
        // are ignored.
        return TextUtils.equals(type, other.type) && TextUtils.equals(number, other.number)
                && TextUtils.equals(pinOne, other.pinOne) && TextUtils.equals(pinTwo, other.pinTwo);
    }

    @Override
    public int hashCode() {
        // Uses only type and number, which equal objects share, so hashes agree with equals. A
        // null field hashes as the text "null".
        return String.valueOf(type).hashCode() * 31 + String.valueOf(number).hashCode();
    }
}
