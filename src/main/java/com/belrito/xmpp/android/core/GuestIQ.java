/*
 * Models both a guest's request to enter a room and the answer sent back, as one IQ type. The
 * Provider, registered by XMPPConnector, reads the child elements into the fields. The app hands
 * the object to XMPPConnector.acceptRoomGuestClientRequest or rejectRoomGuestClientRequest, which
 * put it into the service Intent as a Serializable extra. getChildElementXML then writes room,
 * names and, once set, the status. The sender is mirrored in an own field, and getFrom reads that
 * copy.
 */
package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

import java.io.Serializable;

/**
 * BroadWorks guest client request (urn:xmpp:belrito:guestclient): a web guest asks to enter the own
 * My Room; the answer (a result) carries status 1 (accepted) or 2 (rejected). It travels in Bundles,
 * so the fields it needs there are its own.
 */
public class GuestIQ extends IQ implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ELEMENT = "guest";
    public static final String NAMESPACE = "urn:xmpp:belrito:guestclient";

    /**
     * Copy of the from address set through setFrom; getFrom returns this rather than the
     * superclass value.
     */
    private String sender;
    private String roomID;
    private String firstName;
    private String lastName;
    private String displayName;
    private int timeout;
    /**
     * 0 means unset, and an unset status is left out of the XML. An answer sets 1 or 2 through
     * setStatus.
     */
    private int status;

    @Override
    public String getFrom() {
        return sender;
    }

    /**
     * Writes both places, so the superclass address and the copy that getFrom reads hold the same
     * value.
     */
    @Override
    public void setFrom(String from) {
        super.setFrom(from);
        sender = from;
    }

    public String getRoomID() {
        return roomID;
    }

    public void setRoomID(String roomID) {
        this.roomID = roomID;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** Seconds the guest waits for an answer. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder xml = new StringBuilder("<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\">");
        append(xml, "mucroom", roomID);
        append(xml, "firstname", firstName);
        append(xml, "lastname", lastName);
        // A request carries no status; only an answer with status set writes it, e.g. status 2
        // gives <status>2</status>. displayName and timeout are only read from incoming XML, never
        // written here.
        if (status != 0) {
            append(xml, "status", String.valueOf(status));
        }
        return xml.append("</" + ELEMENT + ">").toString();
    }

    /**
     * A null value writes no element at all, so unset fields vanish from the XML. Text is escaped,
     * so a name like A&B goes out as A&amp;B.
     */
    private static void append(StringBuilder xml, String name, String value) {
        if (value != null) {
            xml.append('<').append(name).append('>').append(StringUtils.escapeForXML(value))
                    .append("</").append(name).append('>');
        }
    }

    public static class Provider implements IQProvider {
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            GuestIQ iq = new GuestIQ();
            int depth = parser.getDepth();
            // Each start tag under guest is read with nextText, which leaves the parser on that
            // element's end tag. The loop therefore ends only on guest's own end tag at the
            // starting depth. Unknown element names are read and dropped.
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                String value = parser.nextText();
                if ("mucroom".equals(name)) {
                    iq.roomID = value;
                } else if ("firstname".equals(name)) {
                    iq.firstName = value;
                } else if ("lastname".equals(name)) {
                    iq.lastName = value;
                } else if ("displayname".equals(name)) {
                    iq.displayName = value;
                } else if ("timeout".equals(name)) {
                    // timeout and status must be integers once trimmed: "30 " gives 30. A
                    // non-numeric value throws NumberFormatException, and the whole parse fails.
                    iq.timeout = Integer.parseInt(value.trim());
                } else if ("status".equals(name)) {
                    iq.status = Integer.parseInt(value.trim());
                }
            }
            return iq;
        }
    }
}
