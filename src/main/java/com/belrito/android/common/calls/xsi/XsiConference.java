/*
 * Represents the conference as one XsiCall with a fixed id that starts active, and keeps the
 * joined calls in a list guarded by the object lock. XsiCall equality is by call id, so duplicate
 * checks, removals and updates here all match on id, and getParticipants hands out a copy.
 */
package com.belrito.android.common.calls.xsi;

import java.util.ArrayList;
import java.util.List;

/**
 * The Xsi conference of the user's line; its participants are the calls joined in it.
 */
public class XsiConference extends XsiCall {

    /**
     * Every conference gets this same id, so any two XsiConference objects are equal to each
     * other.
     */
    private static final String CONFERENCE_ID = "XSI_CONFERENCE";

    private final List<XsiCall> participants = new ArrayList<XsiCall>();

    public XsiConference() {
        super(CONFERENCE_ID);
        setState(STATE_ACTIVE);
    }

    public synchronized void addParticipant(XsiCall call) {
        if (!participants.contains(call)) {
            participants.add(call);
        }
    }

    public synchronized void removeParticipant(XsiCall call) {
        participants.remove(call);
    }

    public synchronized boolean hasParticipant(XsiCall call) {
        return participants.contains(call);
    }

    /** Replaces the stored participant with the same call id by the newer one. */
    public synchronized void updateParticipant(XsiCall call) {
        int index = participants.indexOf(call);
        if (index >= 0) {
            participants.set(index, call);
        }
    }

    public synchronized List<XsiCall> getParticipants() {
        return new ArrayList<XsiCall>(participants);
    }

    @Override
    public synchronized boolean hasCallControl() {
        // The conference has call control if any participant has it, and otherwise uses its own
        // flag.
        for (XsiCall participant : participants) {
            if (participant.hasCallControl()) {
                return true;
            }
        }
        return super.hasCallControl();
    }

    @Override
    public boolean isConference() {
        return true;
    }
}
