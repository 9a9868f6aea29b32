/*
 * Gives a contact card one set of getters over an AbstractContact, a ContactInfo or a CallLogInfo.
 * Each getter picks its source with instanceof tests on originalContact at the time of the call.
 * ExtendedContact values come from the first entry of their lists. A local ContactInfo gives only
 * its default number as a phone, and a call log gives only a name and a number. Note, location and
 * room come from getXMPPContact, which uses the object itself if it is an XMPPContact and
 * otherwise looks its chat address up in the application's XMPP contact manager.
 */
package com.belrito.android.common.fragments;

import android.text.TextUtils;

import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.xmpp.GeoLocation;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;

import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * What a contact card shows, whatever the card was opened from: an address
 * book or XMPP contact (AbstractContact), a directory entry (ContactInfo) or a
 * call log (CallLogInfo). The values are read from the original object each
 * time, so replacing it (setOriginalContact) updates the card.
 */
public class ContactUIDetails {

    /**
     * Typed Object so that setOriginalContact accepts any kind; an object of another type makes
     * the getters fall through to their default results (null, false, or true for
     * isDefaultAvatar).
     */
    private Object originalContact;

    public ContactUIDetails(AbstractContact contact) {
        originalContact = contact;
    }

    public ContactUIDetails(ContactInfo contactInfo) {
        originalContact = contactInfo;
    }

    public ContactUIDetails(CallLogInfo callLogInfo) {
        originalContact = callLogInfo;
    }

    public Object getOriginalContact() {
        return originalContact;
    }

    public void setOriginalContact(Object originalContact) {
        this.originalContact = originalContact;
    }

    public String getDisplayName() {
        if (originalContact instanceof AbstractContact) {
            return ((AbstractContact) originalContact).getDisplayName();
        } else if (originalContact instanceof ContactInfo) {
            return ((ContactInfo) originalContact).getDisplayName();
        } else if (originalContact instanceof CallLogInfo) {
            // A call log shows its enhanced name.
            return ((CallLogInfo) originalContact).getEnhancedName();
        }
        return null;
    }

    public String getFirstName() {
        // Only ExtendedContact and ContactInfo carry name parts; everything else gives null.
        if (originalContact instanceof ExtendedContact) {
            return ((ExtendedContact) originalContact).getFirstName();
        } else if (originalContact instanceof ContactInfo) {
            return ((ContactInfo) originalContact).getFirstName();
        }
        return null;
    }

    public String getLastName() {
        if (originalContact instanceof ExtendedContact) {
            return ((ExtendedContact) originalContact).getLastName();
        } else if (originalContact instanceof ContactInfo) {
            return ((ContactInfo) originalContact).getLastName();
        }
        return null;
    }

    public String getHgName() {
        if (originalContact instanceof ExtendedContact) {
            return ((ExtendedContact) originalContact).getHgName();
        } else if (originalContact instanceof ContactInfo) {
            return ((ContactInfo) originalContact).getHgName();
        }
        return null;
    }

    public String getWorkPhone() {
        if (originalContact instanceof ExtendedContact) {
            // Only the first work number is shown.
            return firstNumber(((ExtendedContact) originalContact).getWorkPhoneList());
        } else if (originalContact instanceof ContactInfo) {
            ContactInfo info = (ContactInfo) originalContact;
            // a phone book entry shows its default number in the work row, with its own label
            return info.isLocal() ? info.getDefaultNumber() : info.getNumber();
        } else if (originalContact instanceof CallLogInfo) {
            // A call log's single number fills the work row.
            return ((CallLogInfo) originalContact).getEnhancedNumber();
        }
        return null;
    }

    public String getHomePhone() {
        if (originalContact instanceof ExtendedContact) {
            return firstNumber(((ExtendedContact) originalContact).getHomePhoneList());
        }
        return null;
    }

    public String getMobilePhone() {
        if (originalContact instanceof ExtendedContact) {
            return firstNumber(((ExtendedContact) originalContact).getMobilePhoneList());
        } else if (originalContact instanceof ContactInfo && !((ContactInfo) originalContact).isLocal()) {
            // A local entry already shows its default number in the work row, so its mobile and
            // extension stay null.
            return ((ContactInfo) originalContact).getMobile();
        }
        return null;
    }

    public String getExtPhone() {
        if (originalContact instanceof ExtendedContact) {
            return firstNumber(((ExtendedContact) originalContact).getExtNumberList());
        } else if (originalContact instanceof ContactInfo && !((ContactInfo) originalContact).isLocal()) {
            return ((ContactInfo) originalContact).getExtension();
        }
        return null;
    }

    /**
     * True only for an ExtendedContact with at least one conference entry.
     */
    public boolean hasConfNumberList() {
        return getConfNumber() != null;
    }

    public String getConfPhone() {
        Communication conf = getConfNumber();
        return conf == null ? null : conf.getNumber();
    }

    public String getConfPin1() {
        Communication conf = getConfNumber();
        return conf == null ? null : conf.getPinOne();
    }

    public String getConfPin2() {
        Communication conf = getConfNumber();
        return conf == null ? null : conf.getPinTwo();
    }

    /**
     * Only the first conference entry is used, so the number and both PINs always come from the
     * same entry.
     */
    private Communication getConfNumber() {
        if (originalContact instanceof ExtendedContact) {
            List<Communication> list = ((ExtendedContact) originalContact).getConfNumberList();
            if (list != null && !list.isEmpty()) {
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * @return the XMPP address of the contact, if it has one
     */
    public String getChatLink() {
        // A roster entry gives its own uri, an ExtendedContact its first jid, and a directory
        // entry its IMP id.
        if (originalContact instanceof XMPPContact) {
            return ((XMPPContact) originalContact).getUri();
        } else if (originalContact instanceof ExtendedContact) {
            List<String> jids = ((ExtendedContact) originalContact).getJidList();
            return jids == null || jids.isEmpty() ? null : jids.get(0);
        } else if (originalContact instanceof ContactInfo) {
            return ((ContactInfo) originalContact).getImpId();
        }
        return null;
    }

    /**
     * @return the buddy (roster entry) behind this contact, if any
     */
    public XMPPContact getXMPPContact() {
        if (originalContact instanceof XMPPContact) {
            return (XMPPContact) originalContact;
        }
        // Other contacts are matched to a roster entry by chat address; without an address no
        // lookup is made.
        String jid = getChatLink();
        if (TextUtils.isEmpty(jid)) {
            return null;
        }
        return ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jid);
    }

    public String getFreeText() {
        XMPPContact xmppContact = getXMPPContact();
        return xmppContact == null ? null : xmppContact.getNote();
    }

    public String getLocationText() {
        XMPPContact xmppContact = getXMPPContact();
        if (xmppContact == null) {
            return null;
        }
        GeoLocation location = xmppContact.getLatestGeolocation();
        return location == null ? null : location.getDisplayString();
    }

    public String getMyRoomId() {
        XMPPContact xmppContact = getXMPPContact();
        return xmppContact == null ? null : xmppContact.getMyRoomId();
    }

    /**
     * @return the key of the contact's avatar (its XMPP address)
     */
    public String getAvatarUri() {
        // The avatar is keyed by the chat address, so a contact without one gets the default
        // avatar (see isDefaultAvatar).
        return getChatLink();
    }

    public boolean isDefaultAvatar() {
        return TextUtils.isEmpty(getAvatarUri());
    }

    /**
     * @return true if a text message can be sent to one of the contact's numbers
     */
    public boolean hasSmsNumber() {
        if (originalContact instanceof ExtendedContact) {
            // For an ExtendedContact, any number at all counts.
            return !((ExtendedContact) originalContact).getAllNumbers().isEmpty();
        } else if (originalContact instanceof AbstractContact) {
            String sipUri = ((AbstractContact) originalContact).getSipUri();
            // Other contacts need a SIP uri that still has text after SipSimpleUtils.stripSipUri.
            return !TextUtils.isEmpty(sipUri) && !TextUtils.isEmpty(SipSimpleUtils.stripSipUri(sipUri));
        }
        return false;
    }

    private static String firstNumber(List<Communication> list) {
        // A null or empty list gives null; only the first entry's number is read.
        return list == null || list.isEmpty() ? null : list.get(0).getNumber();
    }
}
