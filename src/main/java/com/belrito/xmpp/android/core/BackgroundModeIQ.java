package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.packet.IQ;

/** Tigase mobile optimisations (v2): the server holds back presences while the client is in the background. */
public class BackgroundModeIQ extends IQ {

    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String getChildElementXML() {
        return "<mobile xmlns=\"http://tigase.org/protocol/mobile#v2\" enable=\"" + enabled + "\"/>";
    }
}
