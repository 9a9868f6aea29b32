/*
 * Two callbacks for viewing contact details: one takes an AbstractContact, the other takes a
 * directory ContactInfo.
 */
package com.belrito.android.common.listener;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

public interface ViewContactDetailsListener {
    void viewContactDetail(AbstractContact contact);
    void viewDirectoryContactDetail(ContactInfo contactInfo);
}
