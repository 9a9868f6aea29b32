package com.belrito.android.common.calls.xsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XsiConferenceTest {

    @Test
    public void conferenceHasCallControlWhenAParticipantHasIt() {
        XsiConference conference = new XsiConference();
        XsiCall first = new XsiCall("c1");
        XsiCall second = new XsiCall("c2");
        conference.addParticipant(first);
        conference.addParticipant(second);
        assertFalse(conference.hasCallControl());

        XsiCall updated = new XsiCall("c2");
        updated.setCallControl(true);
        conference.updateParticipant(updated);
        assertTrue(conference.hasCallControl());
        assertEquals(2, conference.getParticipants().size());
    }

    @Test
    public void holdAndResumeFollowTheServerState() {
        XsiCall call = new XsiCall("c1");
        call.setState("Remote Held");
        assertTrue(call.isRemotelyHeld());
        assertFalse(call.isHeld());
        call.hold();
        assertTrue(call.isHeld());
        call.resume();
        assertTrue(call.isActive());
    }
}
