/*
 * Holds one log entry as filled by setters and derives display values from it. The call kind comes
 * from bits in type, and for enhanced placed calls the name and number prefer the called-party
 * fields. It also detects hunt-group calls and formats the duration. The derived getters read
 * enhanced, type, the name and number fields, redirectingReason, and the answer and release times.
 */
package com.belrito.android.xsilibrary.core;

import java.util.Date;
import java.util.Locale;

/**
 * One call log entry (basic or enhanced) or one voice message.
 * Type: 32 missed, 64 received, 128 placed; voice messages 256 (voice), 512 (video), 1024 (fax).
 */
public class CallLogInfo {

    private static final int TYPE_MISSED = 32;
    private static final int TYPE_RECEIVED = 64;
    private static final int TYPE_PLACED = 128;
    private static final String REDIRECTING_REASON_HUNT_GROUP = "hunt-group";

    private String id;
    private String name;
    private String number;
    private Date time;
    private int type;
    private boolean enhanced;
    private boolean read;
    private int contactId;
    private String enhancedName;
    private String subscriberType;
    private String dialedNumber;
    private String calledNumber;
    private String calledDirectoryName;
    private String calledGroupId;
    private String connectedNumber;
    private String connectedName;
    private String basicCallType;
    private long startTime;
    private long answerTime;
    private long releaseTime;
    private String securityClassification;
    private String redirectingNumber;
    private String redirectingName;
    private String redirectingReason;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Tests a bit rather than equality, so one type value can answer true to several of these: 96
     * (32 plus 64) is both missed and received.
     */
    public boolean isMissed() {
        return (type & TYPE_MISSED) != 0;
    }

    public boolean isReceived() {
        return (type & TYPE_RECEIVED) != 0;
    }

    public boolean isPlaced() {
        return (type & TYPE_PLACED) != 0;
    }

    public boolean isEnhanced() {
        return enhanced;
    }

    public void setEnhanced(boolean enhanced) {
        this.enhanced = enhanced;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    /**
     * @return the name found for the other party (set by the client), else the name the log holds;
     *         for an enhanced placed call, the called party's name
     */
    public String getEnhancedName() {
        // A name set with setEnhancedName wins over everything else; an empty string counts as
        // unset.
        if (!isEmpty(enhancedName)) {
            return enhancedName;
        }
        if (enhanced && isPlaced()) {
            // For an enhanced placed call the called directory name comes first, then the
            // connected name, then the plain name. If all three are empty the result is null, not
            // an empty string.
            return firstNonEmpty(calledDirectoryName, connectedName, name);
        }
        return name;
    }

    public void setEnhancedName(String enhancedName) {
        this.enhancedName = enhancedName;
    }

    /**
     * @return the other party's number; for an enhanced placed call, the number that was dialed
     */
    public String getEnhancedNumber() {
        if (enhanced && isPlaced()) {
            // Tries the dialed, called, connected and plain numbers in that order. With no dialed
            // number and a called number of "200", the result is "200"; if all are empty, null is
            // returned.
            return firstNonEmpty(dialedNumber, calledNumber, connectedNumber, number);
        }
        return number;
    }

    /**
     * @return true for an enhanced log of a call that reached the user through a hunt group
     */
    public boolean isHuntGroup() {
        // Called on the constant, so a null redirectingReason gives false; the match ignores case.
        return enhanced && REDIRECTING_REASON_HUNT_GROUP.equalsIgnoreCase(redirectingReason);
    }

    public String getRedirectingName() {
        return redirectingName;
    }

    /**
     * @return the answered call's duration as h:mm:ss or m:ss, or null if the call was not answered
     */
    public String getCallDuration() {
        // An answer time of zero or less means the call was not answered, and a release before the
        // answer would give a negative length, so both cases return null.
        if (answerTime <= 0 || releaseTime < answerTime) {
            return null;
        }
        // Dividing by 1000 treats the times as milliseconds: an answer at 1000 and a release at
        // 3726000 give 3725 seconds.
        long seconds = (releaseTime - answerTime) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            // For 3725 seconds, hours is 1, minutes is 3725/60 = 62 and 62 mod 60 = 2, and seconds
            // is 5, giving "1:02:05". Locale.US keeps ASCII digits.
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        // Under an hour the minutes are not padded, so 125 seconds gives "2:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public void setSubscriberType(String subscriberType) {
        this.subscriberType = subscriberType;
    }

    public void setDialedNumber(String dialedNumber) {
        this.dialedNumber = dialedNumber;
    }

    public void setCalledNumber(String calledNumber) {
        this.calledNumber = calledNumber;
    }

    public void setCalledDirectoryName(String calledDirectoryName) {
        this.calledDirectoryName = calledDirectoryName;
    }

    public void setCalledGroupId(String calledGroupId) {
        this.calledGroupId = calledGroupId;
    }

    public void setConnectedNumber(String connectedNumber) {
        this.connectedNumber = connectedNumber;
    }

    public void setConnectedName(String connectedName) {
        this.connectedName = connectedName;
    }

    public void setBasicCallType(String basicCallType) {
        this.basicCallType = basicCallType;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setAnswerTime(long answerTime) {
        this.answerTime = answerTime;
    }

    public void setReleaseTime(long releaseTime) {
        this.releaseTime = releaseTime;
    }

    public void setSecurityClassification(String securityClassification) {
        this.securityClassification = securityClassification;
    }

    public void setRedirectingNumber(String redirectingNumber) {
        this.redirectingNumber = redirectingNumber;
    }

    public void setRedirectingName(String redirectingName) {
        this.redirectingName = redirectingName;
    }

    public void setRedirectingReason(String redirectingReason) {
        this.redirectingReason = redirectingReason;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Returns the first argument that is neither null nor empty, checking left to right, or null
     * if there is none.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!isEmpty(value)) {
                return value;
            }
        }
        return null;
    }
}
