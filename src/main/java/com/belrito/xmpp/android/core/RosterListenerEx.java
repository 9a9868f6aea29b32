package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

/** Roster listener that is also told whether the contact's presence came with group chat support. */
public interface RosterListenerEx extends RosterListener {

    void presenceChanged(Presence presence, boolean isMUCSupported);
}
