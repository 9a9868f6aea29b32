package com.belrito.xmpp.android.freetext;

import org.jivesoftware.smack.packet.IQ;

/** Items of a presence-status-text pubsub node: the node's id (user-service) and the free text. */
public class FreeTextPubSubIQ extends IQ {

    private String id;
    private String freeText;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFreeText() {
        return freeText;
    }

    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }

    @Override
    public String getChildElementXML() {
        return null;
    }
}
