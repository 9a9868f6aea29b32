package org.jivesoftware.smack;

/**
 * Status describes person's current status. It is used to indicate busy states,
 * like meetings, currend contact is talking with someone else, etc.
 */
public interface ContactStatus {
    /**
     * Availability states are zero or below, with OFFLINE lowest at -1000; busy states are
     * positive.
     */
    int CONTACT_STATUS_OFFLINE_CALL = -75;
    int CONTACT_STATUS_MOBILE_AWAY = -100;
    int CONTACT_STATUS_AT_DESC = -20;
    int CONTACT_STATUS_ON_MOBILE = -10;
    int CONTACT_STATUS_ONLINE = 0;
    int CONTACT_STATUS_ONLINE_AWAY = -5;
    int     CONTACT_STATUS_OFFLINE = -1000;
    int CONTACT_STATUS_INVISIBLE = -500;
    int CONTACT_STATUS_AWAY = -30;
    /**
     * Each IM variant sits two below its base state, as BUSY_IM 98 under BUSY 100.
     */
    int CONTACT_STATUS_BUSY_IM = 98;
    int CONTACT_STATUS_BUSY = 100;
    int     CONTACT_STATUS_IN_MEETING_IM = 58;
    int CONTACT_STATUS_IN_MEETING = 60;
    int CONTACT_STATUS_IN_CALL_IM = 78;
    int CONTACT_STATUS_IN_CALL = 80;
    int CONTACT_STATUS_DND_ALL = 110;
    int CONTACT_STATUS_DND_SELF = 108;
}
