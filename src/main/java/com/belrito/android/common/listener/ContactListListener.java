/*
 * Callbacks for a removed contact and for opening a chat with an XMPP contact.
 */
package com.belrito.android.common.listener;

import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

public interface ContactListListener {
    void onContactRemoved(AbstractContact contact);

    void onCreateChat(XMPPContact contact);
}
