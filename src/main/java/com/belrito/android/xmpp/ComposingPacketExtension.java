/*
 * Smack packet extension for the XEP-0085 "composing" chat state. It renders as an empty composing
 * element in the chatstates namespace, to be attached to a message while the user types.
 */
package com.belrito.android.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Chat state "composing" (XEP-0085): the user is typing.
 */
public class ComposingPacketExtension implements PacketExtension {

    public static final String NAMESPACE = "http://jabber.org/protocol/chatstates";

    @Override
    public String getElementName() {
        return "composing";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        // Yields a self-closing element that carries only the namespace attribute.
        return "<" + getElementName() + " xmlns=\"" + NAMESPACE + "\"/>";
    }
}
