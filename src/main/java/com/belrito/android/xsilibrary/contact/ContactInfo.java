/*
 * Mutable contact record filled field by field through setters, where a type of 2 marks a contact
 * from the device's address book. Its derived methods pick a number to dial by a fixed fallback
 * order, wrap that number with a phone type, choose an avatar lookup key and build a hiragana
 * reading name. Equality and hashing use only the type, id, first name, last name, display name
 * and number, so two records that differ only in other fields are equal.
 */
package com.belrito.android.xsilibrary.contact;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.belrito.android.xsilibrary.core.EmailData;

import java.util.ArrayList;

/**
 * A contact found in an Xsi directory (or, with type 2, in the device's address book).
 */
public class ContactInfo {

    /** Type of a contact of the device's address book. */
    private static final int TYPE_LOCAL = 2;

    private String id;
    private String firstName;
    private String lastName;
    private String displayName;
    private String number;
    private String extension;
    private String mobile;
    private String impId;
    private String emailAddress;
    /**
     * Stored apart from emailAddress. Neither one is kept in sync with the other.
     */
    private ArrayList<EmailData> emailAddressList;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String state;
    private String zip;
    private String country;
    private String bridgeId;
    private String roomId;
    private String groupId;
    private String title;
    private String yahooId;
    private String location;
    private String department;
    private String pager;
    private String hgFirstName;
    private String hgLastName;
    /**
     * Consulted by the number methods only when the contact is local.
     */
    private UCPhoneNumber localNumber;
    /**
     * Defaults to 0, so a record is not local until setType(2) is called.
     */
    private int type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getImpId() {
        return impId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public ArrayList<EmailData> getEmailAddressList() {
        return emailAddressList;
    }

    public void setEmailAddressList(ArrayList<EmailData> emailAddressList) {
        this.emailAddressList = emailAddressList;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getYahooId() {
        return yahooId;
    }

    public void setYahooId(String yahooId) {
        this.yahooId = yahooId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getPager() {
        return pager;
    }

    public void setPager(String pager) {
        this.pager = pager;
    }

    public String getHgFirstName() {
        return hgFirstName;
    }

    public void setHgFirstName(String hgFirstName) {
        this.hgFirstName = hgFirstName;
    }

    public String getHgLastName() {
        return hgLastName;
    }

    public void setHgLastName(String hgLastName) {
        this.hgLastName = hgLastName;
    }

    public UCPhoneNumber getLocalNumber() {
        return localNumber;
    }

    public void setLocalNumber(UCPhoneNumber localNumber) {
        this.localNumber = localNumber;
    }

    /**
     * Only the value 2 changes any behaviour in this class.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return true for a contact of the device's address book
     */
    public boolean isLocal() {
        return type == TYPE_LOCAL;
    }

    /**
     * @return the number to call: a local contact's number, else the directory number, extension or mobile
     */
    public String getDefaultNumber() {
        // A local contact whose localNumber is null falls through to the directory fields.
        if (isLocal() && localNumber != null) {
            return localNumber.getNumber();
        }
        // Empty strings count as missing, just like null. For example, number "" with extension
        // "1234" gives "1234".
        if (!isEmpty(number)) {
            return number;
        }
        // When number and extension are both missing, mobile is returned even if it is null or
        // empty.
        return !isEmpty(extension) ? extension : mobile;
    }

    /**
     * @return the number to call with its type: a local contact's number, else a work or mobile number
     */
    public UCPhoneNumber getDefaultUCNumber() {
        if (isLocal() && localNumber != null) {
            return localNumber;
        }
        // Goes through the same fallback order as getDefaultNumber, so both methods always agree
        // on the chosen number.
        String defaultNumber = getDefaultNumber();
        // The type is mobile only when the choice fell through to the mobile field. With number
        // null, extension "" and mobile "0901", the type is TYPE_MOBILE. If number is also "0901",
        // it is chosen first and the type is TYPE_WORK. A null result gets TYPE_WORK.
        boolean isMobile = defaultNumber != null && defaultNumber.equals(mobile) && isEmpty(number) && isEmpty(extension);
        // A new object with no label is built on each call.
        return new UCPhoneNumber(defaultNumber, isMobile ? Phone.TYPE_MOBILE : Phone.TYPE_WORK, null);
    }

    /**
     * @return the key its avatar is looked up by: the phone number of a local contact, the IM id otherwise
     */
    public String getTagForAvatarSearch() {
        // A local contact without a localNumber still yields a directory number here. For a
        // non-local contact the key may be null when impId was never set.
        return isLocal() ? getDefaultNumber() : impId;
    }

    /**
     * @return the hiragana name (last name first), or "" when it is the same as the name
     */
    public String getHgName() {
        // Null names become "" so they can be compared with the reading fields.
        String first = firstName != null ? firstName : "";
        String last = lastName != null ? lastName : "";
        // For example, first "Ken" and last "Sato" with the same reading names give "". Null
        // reading names never match, but they still end in "" through the concatenation below.
        if (first.equals(hgFirstName) && last.equals(hgLastName)) {
            return "";
        }
        // Last name first with no separator, so reading last "a" and first "b" give "ab".
        return (hgLastName != null ? hgLastName : "") + (hgFirstName != null ? hgFirstName : "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContactInfo)) {
            return false;
        }
        ContactInfo other = (ContactInfo) o;
        // Must compare exactly the fields that hashCode mixes, or equal records could hash
        // differently.
        return type == other.type && same(id, other.id) && same(firstName, other.firstName)
                && same(lastName, other.lastName) && same(displayName, other.displayName)
                && same(number, other.number);
    }

    @Override
    public int hashCode() {
        // Seeds with the type and folds in the five strings with factor 31, with each null adding
        // 0. Overflow just wraps, which is harmless for a hash.
        int hash = type;
        for (String s : new String[] {id, firstName, lastName, displayName, number}) {
            hash = hash * 31 + (s != null ? s.hashCode() : 0);
        }
        return hash;
    }

    /**
     * Null-safe string equality: two nulls are equal, and null never equals a non-null string.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Treats null and "" alike, which lets the fallback order skip blank fields.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
