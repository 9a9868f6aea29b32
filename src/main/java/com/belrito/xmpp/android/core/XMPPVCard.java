/*
 * Immutable value holding a contact's SIP URI, room id and call id, built either from three
 * strings or from an ExtendedVCard. Equality and hashing cover all three fields.
 */
package com.belrito.xmpp.android.core;

import android.text.TextUtils;

/** What the client keeps of a contact's vCard (the row of the vcards table): SIP URI, room id, call id. */
public class XMPPVCard {

    private final String sipUri;
    private final String roomId;
    private final String callId;

    /**
     * Maps the vCard's chat room id to roomId and its call room id to callId.
     */
    public XMPPVCard(ExtendedVCard vCard) {
        this(vCard.getSipUri(), vCard.getChatRoomId(), vCard.getCallRoomId());
    }

    public XMPPVCard(String sipUri, String roomId, String callId) {
        this.sipUri = sipUri;
        this.roomId = roomId;
        this.callId = callId;
    }

    public String getSipUri() {
        return sipUri;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getCallId() {
        return callId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof XMPPVCard)) {
            return false;
        }
        XMPPVCard other = (XMPPVCard) o;
        // TextUtils.equals compares nulls safely: two null fields count as equal.
        return TextUtils.equals(sipUri, other.sipUri) && TextUtils.equals(roomId, other.roomId)
                && TextUtils.equals(callId, other.callId);
    }

    @Override
    public int hashCode() {
        // A null field joins as the text "null", so equal objects still get equal hashes.
        return (sipUri + "|" + roomId + "|" + callId).hashCode();
    }
}
