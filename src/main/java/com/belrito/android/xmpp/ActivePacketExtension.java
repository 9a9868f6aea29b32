package com.belrito.android.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Chat state "active" (XEP-0085): the user is in the chat and not typing.
 */
public class ActivePacketExtension implements PacketExtension {

    public static final String NAMESPACE = "http://jabber.org/protocol/chatstates";

    @Override
    public String getElementName() {
        return "active";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        return "<" + getElementName() + " xmlns=\"" + NAMESPACE + "\"/>";
    }
}
