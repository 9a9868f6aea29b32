package com.belrito.android.common.listener;

import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.extended.ExtendedContact;

public interface OnContactChangedEventListener {

    /**
     * This method will be called when a roster change occurs,
     * @param contact contact who's state was changed
     */
    public void onContactChanged(XMPPContact contact);

    /**
     * Same event for a contact from the extended addressbook.
     */
    public void onContactChanged(ExtendedContact contact);
}
