package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * vCard-temp with the BroadWorks fields: SIP URI, My Room chat and call room ids (base64),
 * web collaboration URL and the product id of the last writer.
 */
public class ExtendedVCard extends VCard {

    private static final String SIP_URI = "X-SIP-URI";
    private static final String CHAT_ROOM_ID = "X-CHAT-ROOM-ID";
    private static final String CALL_ROOM_ID = "X-CALL-ROOM-ID";
    private static final String WEBCOLLAB_URL = "X-WEBCOLLAB-URL";
    private static final String PROD_ID = "PRODID";

    public void setAvatar(String base64Avatar, String mimeType) {
        setEncodedImage(base64Avatar);
        setField("PHOTO", "<TYPE>" + mimeType + "</TYPE><BINVAL>" + base64Avatar + "</BINVAL>", true);
    }

    /** smack 3.2.1 loads the photo apart from the PHOTO field it saves: set again, so a load and save keep the avatar. */
    @Override
    public void load(Connection connection) throws XMPPException {
        super.load(connection);
        byte[] photo = getAvatar();
        if (photo != null && photo.length > 0) {
            setAvatar(StringUtils.encodeBase64(photo), photo[0] == (byte) 0x89 ? "image/png" : "image/jpeg");
        }
    }

    public String getSipUri() {
        return getField(SIP_URI);
    }

    public void setSipUri(String sipUri) {
        setField(SIP_URI, sipUri);
    }

    public String getChatRoomId() {
        return getField(CHAT_ROOM_ID);
    }

    public String getCallRoomId() {
        return getField(CALL_ROOM_ID);
    }

    public String getWebcollabUrl() {
        return getField(WEBCOLLAB_URL);
    }

    public void setMyRoomId(String base64RoomId) {
        setField(CHAT_ROOM_ID, base64RoomId);
    }

    public void setMyRoomConferencNumber(String base64CallId) {
        setField(CALL_ROOM_ID, base64CallId);
    }

    public void saveConfValues(String base64RoomId, String callId, String webcollabUrl) {
        setField(CHAT_ROOM_ID, base64RoomId);
        setField(CALL_ROOM_ID, callId);
        setField(WEBCOLLAB_URL, webcollabUrl);
    }

    public void setProdID(String prodId) {
        setField(PROD_ID, prodId);
    }
}
