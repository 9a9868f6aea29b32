/*
 * Holds the data for one participant: URI, display name, a separate comparison name, optional
 * first and last names, and either a role or an extended contact id. It also holds two mutable
 * flags, selected and in chat. The constructors chain: the three-argument one copies the display
 * name into comparisonName, and longer ones override it and add fields. compareTo treats equal
 * URIs (ignoring case) as the same contact and otherwise orders by display name.
 */
package com.belrito.android.xmpp;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ParticipantData implements Comparable<Object> {

    /**
     * Identity of the participant; compareTo matches it case-insensitively.
     */
    private String contactUri;
    private String contactname;
    /**
     * Exposed only through getComparisonName; compareTo sorts by contactname, not by this field.
     */
    private String comparisonName;
    private String firstName;
    private String lastName;
    private String role;
    private boolean isSelected;
    private boolean isInChat;
    private XMPPContact xmppContact;
    /**
     * Stays 0 unless the constructor taking an extended id is used.
     */
    private int extendedContactId;

    public ParticipantData(String contactUri, XMPPContact xmppContact, String contactname) {
        this.contactUri = contactUri;
        this.contactname = contactname;
        // The short constructor defaults the comparison name to the display name; longer
        // constructors overwrite it.
        this.comparisonName = contactname;
        this.xmppContact = xmppContact;
    }

    public ParticipantData(String contactUri, XMPPContact xmppContact, String comparisonName, String contactname, String firstName, String lastName) {
        this(contactUri, xmppContact, contactname);
        this.comparisonName = comparisonName;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public ParticipantData(String contactUri, XMPPContact xmppContact, String comparisonName, String contactname, String firstName, String lastName, int extendedContactId) {
        this(contactUri, xmppContact, comparisonName, contactname, firstName, lastName);
        this.extendedContactId = extendedContactId;
    }

    /**
     * role is set only by this constructor; the others leave it null.
     */
    public ParticipantData(String contactUri, XMPPContact xmppContact, String comparisonName, String contactname, String firstName, String lastName, String role) {
        this(contactUri, xmppContact, comparisonName, contactname, firstName, lastName);
        this.role = role;
    }

    public String getLocalizedRole(String role) {
        // Matches the given role, not the field, ignoring case. For example, "Moderator" gives the
        // role_moderator string, while null or any unlisted word gives role_unknown.
        return "owner".equalsIgnoreCase(role) ? ClientCommonApplication.getInstance().getString(R.string.role_owner) : "moderator".equalsIgnoreCase(role) ? ClientCommonApplication.getInstance().getString(R.string.role_moderator) : "participant".equalsIgnoreCase(role) ? ClientCommonApplication.getInstance().getString(R.string.role_participant) : "visitor".equalsIgnoreCase(role) ? ClientCommonApplication.getInstance().getString(R.string.role_visitor) : ClientCommonApplication.getInstance().getString(R.string.role_unknown);
    }

    public String getContactUri() {
        return contactUri;
    }

    public boolean hasXmppContact() {
        return xmppContact != null;
    }

    public XMPPContact getXmppContact() {
        return xmppContact;
    }

    public String getComparisonName() {
        return comparisonName;
    }

    public String getContactName() {
        return contactname;
    }

    public String getDisplayName() {
        // Returns null when the name is just the URI. For example, a participant created with the
        // URI as its name has no display name. contactUri must be non-null here.
        return contactUri.equals(contactname) ? null : contactname;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getRole() {
        return role;
    }

    public boolean isInChat() {
        return isInChat;
    }

    public void setInChat(boolean isInChat) {
        this.isInChat = isInChat;
    }

    @Override
    public int compareTo(Object another) {
        // Any object that is not a ParticipantData sorts after this one.
        if (!(another instanceof ParticipantData)) {
            return 1;
        }

        ParticipantData other = (ParticipantData) another;

        // A URI match returns 0 even when names differ; a null URI on this side skips the check
        // and falls through to names.
        if (this.contactUri != null) {
            if (this.contactUri.equalsIgnoreCase(other.contactUri)) {
                return 0; // Contact URIs are equal (same contact).
            }
        }

        String name = getContactName();
        String otherName = other.getContactName();

        // Both names must be non-null. For example, "anna" and "Anna" tie case-insensitively, so
        // the case-sensitive compareTo decides and "Anna" sorts first, because uppercase letters
        // have lower codes.
        int result = name.compareToIgnoreCase(otherName);
        if (result == 0) {
            result = name.compareTo(otherName);
        }

        return result;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public int getExtendedContactId() {
        return extendedContactId;
    }

}
