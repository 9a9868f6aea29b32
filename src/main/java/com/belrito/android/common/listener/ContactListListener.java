package com.belrito.android.common.listener;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

public interface ContactListListener {
    void onContactRemoved(AbstractContact contact);
}
