/*
 * Holds a My Room call bridge and converts it to and from its private-storage XML. toXML writes
 * the wrapper element, with one escaped child for each non-null string field plus the
 * autoprovisioned flag. parse reads the children of the parser's current element into a new
 * instance and skips tags it does not know. The download thread uses parse and toXML through its
 * BridgeData wrapper.
 */
package com.belrito.xmpp.android.callbridge;

import android.text.TextUtils;

import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Call bridge of the own My Room (dial-in number, conference id, moderator and security pins) as kept in
 * the private storage: {@code <my-room-call-bridge xmlns="bsft-private-storage">...</my-room-call-bridge>}.
 */
public class MyRoomCallBridge {

    public static final String ELEMENT = "my-room-call-bridge";
    public static final String NAMESPACE = "bsft-private-storage";

    private String dial;
    private String confId;
    private String moderatorPin;
    private String securityPin;
    private boolean autoprovisioned;

    public String getDial() {
        return dial;
    }

    public void setDial(String dial) {
        this.dial = dial;
    }

    public String getConfId() {
        return confId;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }

    public String getModeratorPin() {
        return moderatorPin;
    }

    public void setModeratorPin(String moderatorPin) {
        this.moderatorPin = moderatorPin;
    }

    public String getSecurityPin() {
        return securityPin;
    }

    public void setSecurityPin(String securityPin) {
        this.securityPin = securityPin;
    }

    public void setAutoprovisioned(boolean autoprovisioned) {
        this.autoprovisioned = autoprovisioned;
    }

    public boolean isAutoprovisioned() {
        return autoprovisioned;
    }

    /** A bridge the user can call: a dial-in number and a conference id. */
    public boolean isPopulated() {
        // TextUtils.isEmpty treats null and "" alike, so a dial of "123" with a null confId is not
        // populated.
        return !TextUtils.isEmpty(dial) && !TextUtils.isEmpty(confId);
    }

    public String toXML() {
        StringBuilder xml = new StringBuilder("<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\">");
        append(xml, "dial", dial);
        append(xml, "conf-id", confId);
        append(xml, "moderator-pin", moderatorPin);
        append(xml, "security-pin", securityPin);
        // The flag is written every time, as "true" or "false", because String.valueOf on a
        // boolean never yields null.
        append(xml, "autoprovisioned", String.valueOf(autoprovisioned));
        return xml.append("</" + ELEMENT + ">").toString();
    }

    private static void append(StringBuilder xml, String name, String value) {
        // Null fields are left out rather than written as empty elements, so after parse they come
        // back null.
        if (value != null) {
            xml.append('<').append(name).append('>').append(StringUtils.escapeForXML(value)).append("</").append(name).append('>');
        }
    }

    /** Reads the element the parser is on. */
    public static MyRoomCallBridge parse(XmlPullParser parser) throws Exception {
        MyRoomCallBridge bridge = new MyRoomCallBridge();
        // This records the depth of the opening tag. The loop ends only on the END_TAG at this
        // same depth, so the children's end tags, one level deeper, do not stop it.
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            // Text, whitespace and end events between the children are skipped.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // nextText moves the parser onto the child's own end tag. A child holding elements
            // instead of text makes nextText throw, and the exception passes out of parse.
            String value = parser.nextText();
            if ("dial".equals(name)) {
                bridge.dial = value;
            } else if ("conf-id".equals(name)) {
                bridge.confId = value;
            } else if ("moderator-pin".equals(name)) {
                bridge.moderatorPin = value;
            } else if ("security-pin".equals(name)) {
                bridge.securityPin = value;
            } else if ("autoprovisioned".equals(name)) {
                // Any value other than "true" in any letter case, including null, reads as false.
                bridge.autoprovisioned = Boolean.parseBoolean(value);
            }
        }
        return bridge;
    }
}
