/*
 * Mutable roster entry that adds XMPP subscription state, presence, presence text, location and
 * SIP and room data, all set from outside, to the shared contact base. Subscription strings are
 * compared case-insensitively to tell whether presence is received, still pending, or can be
 * requested. The display name falls back from name to uri to an empty string, and both sorting and
 * toString go through it.
 */
package com.belrito.android.xmpp;

import android.text.TextUtils;

import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * An IM buddy of the roster: its JID, subscription, presence and the BroadWorks data of
 * its vCard (SIP URI, My Room). Sorts by display name.
 */
public class XMPPContact extends AbstractContact {

    /** Presence state of a contact that is not online. */
    public static final int PRESENCE_OFFLINE = -1000;

    private static final String SUBSCRIPTION_BOTH = "both";
    private static final String SUBSCRIPTION_TO = "to";
    private static final String SUBSCRIPTION_REQUESTED = "requested";

    private String uri;
    /**
     * The default "none" makes canSubscribe true for a new contact.
     */
    private String subscriptionType = "none";
    /**
     * A new contact counts as offline until a presence state is set.
     */
    private int xmppPresenceState = PRESENCE_OFFLINE;
    private String status;
    private String note;
    private GeoLocation geolocation;
    private String sipUri;
    private XMPPVCard vCard;
    private String myRoomId;
    private String myRoomCallId;
    private boolean temp;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String getDisplayName() {
        // For example, name "" and uri "a@b" give "a@b", and an empty name with a null uri gives
        // "". The result is never null, so compareTo can call methods on it without a null check.
        return TextUtils.isEmpty(name) ? (uri == null ? "" : uri) : name;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    /** The user receives the contact's presence. */
    public boolean isSubscribed() {
        // Only "to" and "both" include receiving the contact's presence. "from", "none", null or
        // any other value give false.
        return SUBSCRIPTION_BOTH.equalsIgnoreCase(subscriptionType) || SUBSCRIPTION_TO.equalsIgnoreCase(subscriptionType);
    }

    /** The user asked for the contact's presence and the contact has not answered yet. */
    public boolean isSubscribeRequested() {
        return SUBSCRIPTION_REQUESTED.equalsIgnoreCase(subscriptionType);
    }

    public boolean canSubscribe() {
        // For example, "none" gives true, while "requested" and "both" give false.
        return !isSubscribed() && !isSubscribeRequested();
    }

    public boolean isOffline() {
        // Only the exact sentinel value counts as offline, so any other state, including other
        // negative numbers, counts as online.
        return xmppPresenceState == PRESENCE_OFFLINE;
    }

    public int getXmppPresenceState() {
        return xmppPresenceState;
    }

    public void setXmppPresenceState(int xmppPresenceState) {
        this.xmppPresenceState = xmppPresenceState;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** The free text of the contact's presence. */
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public GeoLocation getLatestGeolocation() {
        return geolocation;
    }

    public void setGeolocation(GeoLocation geolocation) {
        this.geolocation = geolocation;
    }

    @Override
    public String getSipUri() {
        return sipUri;
    }

    public void setSipUri(String sipUri) {
        this.sipUri = sipUri;
    }

    @Override
    public boolean hasSipUri() {
        return !TextUtils.isEmpty(sipUri);
    }

    public XMPPVCard getvCard() {
        return vCard;
    }

    public void setvCard(XMPPVCard vCard) {
        this.vCard = vCard;
    }

    public String getMyRoomId() {
        return myRoomId;
    }

    public void setMyRoomId(String myRoomId) {
        this.myRoomId = myRoomId;
    }

    public String getMyRoomCallId() {
        return myRoomCallId;
    }

    public void setMyRoomCallId(String myRoomCallId) {
        this.myRoomCallId = myRoomCallId;
    }

    /** Known only from a presence, not (yet) in the roster. */
    @Override
    public boolean isTemp() {
        return temp;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    @Override
    public int compareTo(Object other) {
        // This contact sorts before anything that is not an AbstractContact.
        if (!(other instanceof AbstractContact)) {
            return -1;
        }
        // The comparison ignores case, so "alice" and "Alice" compare as 0.
        return getDisplayName().compareToIgnoreCase(((AbstractContact) other).getDisplayName());
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
