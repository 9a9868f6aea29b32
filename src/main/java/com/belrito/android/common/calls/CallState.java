package com.belrito.android.common.calls;

/**
 * Contains available call states.
 */
public interface CallState {
    /**
     * All states except UNINITIALIZED are distinct single bits. Call never assigns CONFERENCE,
     * since its setters use the other values.
     */
    public static final int UNINITIALIZED = -1;
    public static final int CALLING = 0x00000001; // outgoing call in progress
    public static final int RINGING = 0x00000002;
    public static final int WAITING = 0x00000004;
    public static final int ACTIVE = 0x00000008; // call is active - conversation mode
    public static final int ONHOLD = 0x00000010; // call is on hold
    public static final int REMOTE_HOLD = 0x00000020; // remote call is on hold
    public static final int TERMINATED = 0x00000080; // call is terminated
    public static final int COMPLETED_ELSEWHERE = 0x00000100; // call is completed elsewhere
    public static final int EARLY_MEDIA = 0x00000200; // early media
    public static final int HANDOVER = 0x00000400; // handover in progress
    public static final int CONFERENCE = 0x00000040; // conference
}
