package com.belrito.android.common.chat;

import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class SingleChatBean extends ChatBean {

    protected XMPPContact contact;

    public SingleChatBean(String sessionId, XMPPContact contact) {
        super();
        this.type = SINGLE_CHAT;
        this.sessionId = sessionId;
        this.contact = contact;
    }

    public XMPPContact getContact() {
        return contact;
    }

    public void setContact(XMPPContact contact) {
        this.contact = contact;
    }

    @Override
    public String getTitle() {
        ArrayList<ExtendedContact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactsByJid(contact.getUri());
        return (contacts != null && !contacts.isEmpty()) ? ContactUtils.getDisplayName(contacts.get(0)) : contact.getDisplayName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "SingleChatBean{" +
                "parent=" + super.toString() +
                ", contact=" + contact +
                '}';
    }

    @Override
    public boolean isDifferentChat() {
        ChatBean currentChat = MockMSRPChatManager.getInstance().getCurrentChat();
        return currentChat == null || !(currentChat instanceof SingleChatBean) || !sessionId.equals(((SingleChatBean) currentChat).getSessionId());
    }

    @Override
    public void addSystemMessage(String msg) {
        // 6 is the system message type
        MockMSRPChatManager.getInstance().addChatRecord(sessionId, true, msg, null, true, null, 6, false);
    }

}
