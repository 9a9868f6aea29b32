/*
 * Asks a MUC service for a unique room name and reads the answer. The XMPPConnector constructor
 * registers its Provider, so an incoming unique element becomes a UniqueIQ.
 */
package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/** XEP-0045 unique room name request to the MUC service; the result carries the name. */
public class UniqueIQ extends IQ {

    public static final String ELEMENT = "unique";
    public static final String NAMESPACE = "http://jabber.org/protocol/muc#unique";

    private String uniqueId;

    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getChildElementXML() {
        // Only a GET carries the empty unique element. Any other type returns null, so that IQ
        // goes out with no child.
        return getType() == Type.GET ? "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\"/>" : null;
    }

    public static class Provider implements IQProvider {
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            UniqueIQ iq = new UniqueIQ();
            // Takes the whole text of the unique element, trimmed of surrounding whitespace.
            iq.uniqueId = parser.nextText().trim();
            return iq;
        }
    }
}
