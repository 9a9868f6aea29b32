/*
 * Holds a contact's names, address, web and email details, and typed lists of Communication
 * numbers and JIDs, on top of the inherited contact base. A display name and a number to dial are
 * derived by fixed fallback chains across these fields. The lists change in place in three ways:
 * edit methods that work by position or by matching value, create methods that build a typed
 * Communication entry, and add methods that append a given entry. The list getters return the live
 * lists, not copies. Equality and hash code come from the inherited id, while sort order comes
 * from the display name.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

import java.util.ArrayList;

public class ExtendedContact extends AbstractContact {


	public static final String CONTACT_TYPE_CONFERENCE = "conference";

	private String firstName;
	private String type;
	private String lastName;

	private Address address;
	private String defaultNumber;

	private String web;
	private String email;

	/**
	 * Defaults to false like isActive, so a new contact is neither favourite nor active until a
	 * setter runs.
	 */
	private boolean isFavourite;
	private boolean isActive = false;
	
	private String title;
	private String hgFirstName;
	private String hgLastName;
	private String groupId;
	private String department;
	private Communication bwUserId;
	private Communication yahooId;
	private Communication pager;

	/**
	 * Each list starts empty and is never reassigned, so the getters and the fallback chains below
	 * can call isEmpty() and get(0) without a null check.
	 */
	private ArrayList<Communication> sipPhoneList = new ArrayList<Communication>();
	private ArrayList<Communication> homePhoneList = new ArrayList<Communication>();
	private ArrayList<Communication> confNumberList = new ArrayList<Communication>();
	private ArrayList<Communication> workPhoneList = new ArrayList<Communication>();
	private ArrayList<Communication> mobilePhoneList = new ArrayList<Communication>();
	private ArrayList<Communication> extNumberList = new ArrayList<Communication>();
	private ArrayList<Communication> otherNumberList = new ArrayList<Communication>();

	private ArrayList<String> jidList = new ArrayList<String>();

	public ExtendedContact() {

	}

	/**
	 * Takes the first non-empty source in order: inherited name, "first last", first alone, last
	 * alone, first JID, first conference number, first home number. Work, mobile, extension and
	 * SIP numbers are not consulted. For example, with no names, no JIDs and a conference entry
	 * "5551234", the result is "5551234". If every source is empty it returns "", never null,
	 * which compareTo relies on.
	 */
	@Override
	public String getDisplayName() {
		if (!TextUtils.isEmpty(name)) {
			return name;
		}
		if (!TextUtils.isEmpty(firstName)) {
			if (!TextUtils.isEmpty(lastName))
				return (firstName + " " + lastName);
			else
				return firstName;
		}
		if (!TextUtils.isEmpty(lastName)) {
			return lastName;
		}
		if (!jidList.isEmpty())
			return jidList.get(0);
		if (!confNumberList.isEmpty())
			return confNumberList.get(0).getNumber();
		if (!homePhoneList.isEmpty())
			return homePhoneList.get(0).getNumber();
		return "";
	}

	public String getFirstName() {
		return firstName;
	}
	
	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}

	public String getWeb() {
		return web;
	}

	public Address getAddress() {
		return address;
	}

	public String getDefaultNumber() {
		return defaultNumber;
	}

	/**
	 * Builds the number to dial. An explicit defaultNumber wins; otherwise it takes the first
	 * entry of work, extension, mobile, home, conference and then SIP, in that order. The
	 * other-number list is never used here. Conference entries alone are read through
	 * getNumberToBeDialed() rather than getNumber(). If nothing is set it returns "".
	 */
	public String getPriorityNumber() {
		if (!TextUtils.isEmpty(defaultNumber))
			return defaultNumber;
		if(!workPhoneList.isEmpty())
			return workPhoneList.get(0).getNumber();
		if (!extNumberList.isEmpty())
			return extNumberList.get(0).getNumber();
		if (!mobilePhoneList.isEmpty())
			return mobilePhoneList.get(0).getNumber();
		if (!homePhoneList.isEmpty())
			return homePhoneList.get(0).getNumber();
		if (!confNumberList.isEmpty())
			return confNumberList.get(0).getNumberToBeDialed();
		if (!sipPhoneList.isEmpty())
			return sipPhoneList.get(0).getNumber();
		return "";
	}

	public boolean hasDefaultNumber() {
		return !TextUtils.isEmpty(defaultNumber);
	}

	public void setFirstName(String firstName){
		this.firstName = firstName;
	}
	
	public void setLastName(String lastName){
		this.lastName = lastName;
	}
	
	public void setEmail(String email){
		this.email = email;
	}
	
	public void setWeb(String web){
		this.web = web;
	}
	
	public void setAddress(Address address){
		this.address = address;
	}
	
	public void setDefaultNumber(String defaultNumber) {
		this.defaultNumber = defaultNumber;
	}
	
	/**
	 * Returns the backing list itself, so additions or removals by the caller change this contact
	 * directly.
	 */
	public ArrayList<Communication> getWorkPhoneList() {
		return workPhoneList;
	}

	public ArrayList<Communication> getSipPhoneList() {
		return sipPhoneList;
	}

	public ArrayList<Communication> getHomePhoneList() {
		return homePhoneList;
	}

	public ArrayList<Communication> getMobilePhoneList() {
		return mobilePhoneList;
	}

	public ArrayList<Communication> getConfNumberList() {
		return confNumberList;
	}

	public ArrayList<Communication> getExtNumberList() {
		return extNumberList;
	}

	public ArrayList<Communication> getOtherNumberList() {
		return otherNumberList;
	}

	public ArrayList<String> getJidList() {
		return jidList;
	}
	

	/**
	 * Changes the entry at index pos in place. An out-of-range index, a null element, or any
	 * exception thrown by the setter is caught and rethrown as EditFailedException, so callers see
	 * only that one type.
	 */
	public void editWorkPhone(int pos, String newNumber) throws EditFailedException {
		try {
			workPhoneList.get(pos).setNumber(newNumber);
		} catch (Exception e) {
			throw new EditFailedException();
		}
	}

	public void editSipPhone(int pos, String newNumber) throws EditFailedException {
		try {
			sipPhoneList.get(pos).setNumber(newNumber);
		} catch (Exception e) {
			throw new EditFailedException();
		}
	}

	public void editHomePhone(int pos, String newNumber) throws EditFailedException {
		try {
			homePhoneList.get(pos).setNumber(newNumber);
		} catch (Exception e) {
			throw new EditFailedException();
		}
	}

	public void editMobilePhone(int pos, String newNumber) throws EditFailedException {
		try {
			mobilePhoneList.get(pos).setNumber(newNumber);
		} catch (Exception e) {
			throw new EditFailedException();
		}
	}

	public void editExtPhone(int pos, String newNumber) throws EditFailedException {
		try {
			extNumberList.get(pos).setNumber(newNumber);
		} catch (Exception e) {
			throw new EditFailedException();
		}
	}

	public void editOtherPhone(int pos, String newNumber) throws EditFailedException {
		try {
			otherNumberList.get(pos).setNumber(newNumber);
		} catch (Exception e) {
			throw new EditFailedException();
		}
	}

	/**
	 * Passes the whole replacement Communication to setConferenceNumber on the existing entry,
	 * instead of replacing the list slot, so the entry object stays the same.
	 */
	public void editConfNumber(int pos, Communication newNumber) throws EditFailedException {
		try {
			confNumberList.get(pos).setConferenceNumber(newNumber);
		} catch (Exception e) {
			throw new EditFailedException();
		}
	}

	/**
	 * Lower-cases the new JID to match the form addJid stores. A null newJid raises
	 * NullPointerException inside the try, so it also ends as EditFailedException.
	 */
	public void editJid(int pos, String newJid) throws EditFailedException {
		try {
			jidList.set(pos, newJid.toLowerCase());
		} catch (Exception e) {
			throw new EditFailedException();
		}
	}
	
	/**
	 * Update the work phone number which matches the specified one.
	 * 
	 * @param oldNumber (V) Number to match and replace
	 * @param newNumber (V) Replacement number
	 * @throws EditFailedException if oldNumber is empty or no match is found
	 */
	public void editWorkPhone(String oldNumber, String newNumber) throws EditFailedException {
		if (TextUtils.isEmpty(oldNumber))
			throw new EditFailedException();
		// Only the first entry whose number equals oldNumber exactly is changed. Any later
		// duplicates stay as they were.
		for (int i = 0; i < workPhoneList.size(); i++) {
			if (oldNumber.equals(workPhoneList.get(i).getNumber())) {
				workPhoneList.get(i).setNumber(newNumber);
				return;
			}
		}
		throw new EditFailedException();
	}

	/**
	 * Update the Sip phone number which matches the specified one.
	 * 
	 * @param oldNumber (V) Number to match and replace
	 * @param newNumber (V) Replacement number
	 * @throws EditFailedException if oldNumber is empty or no match is found
	 */
	public void editSipPhone(String oldNumber, String newNumber) throws EditFailedException {
		if (TextUtils.isEmpty(oldNumber))
			throw new EditFailedException();
		for (int i = 0; i < sipPhoneList.size(); i++) {
			if (oldNumber.equals(sipPhoneList.get(i).getNumber())) {
				sipPhoneList.get(i).setNumber(newNumber);
				return;
			}
		}
		throw new EditFailedException();
	}

	/**
	 * Update the home phone number which matches the specified one.
	 * 
	 * @param oldNumber (V) Number to match and replace
	 * @param newNumber (V) Replacement number
	 * @throws EditFailedException if oldNumber is empty or no match is found
	 */
	public void edithomePhone(String oldNumber, String newNumber) throws EditFailedException {
		if (TextUtils.isEmpty(oldNumber))
			throw new EditFailedException();
		for (int i = 0; i < homePhoneList.size(); i++) {
			if (oldNumber.equals(homePhoneList.get(i).getNumber())) {
				homePhoneList.get(i).setNumber(newNumber);
				return;
			}
		}
		throw new EditFailedException();
	}

	/**
	 * Update the mobile phone number which matches the specified one.
	 * 
	 * @param oldNumber (V) Number to match and replace
	 * @param newNumber (V) Replacement number
	 * @throws EditFailedException if oldNumber is empty or no match is found
	 */
	public void editMobilePhone(String oldNumber, String newNumber) throws EditFailedException {
		if (TextUtils.isEmpty(oldNumber))
			throw new EditFailedException();
		for (int i = 0; i < mobilePhoneList.size(); i++) {
			if (oldNumber.equals(mobilePhoneList.get(i).getNumber())) {
				mobilePhoneList.get(i).setNumber(newNumber);
				return;
			}
		}
		throw new EditFailedException();
	}

	/**
	 * Update the Extension phone number which matches the specified one.
	 * 
	 * @param oldNumber (V) Number to match and replace
	 * @param newNumber (V) Replacement number
	 * @throws EditFailedException if oldNumber is empty or no match is found
	 */
	public void editExtPhone(String oldNumber, String newNumber) throws EditFailedException {
		if (TextUtils.isEmpty(oldNumber))
			throw new EditFailedException();
		for (int i = 0; i < extNumberList.size(); i++) {
			if (oldNumber.equals(extNumberList.get(i).getNumber())) {
				extNumberList.get(i).setNumber(newNumber);
				return;
			}
		}
		throw new EditFailedException();
	}

	/**
	 * Update the other phone number which matches the specified one.
	 * 
	 * @param oldNumber (V) Number to match and replace
	 * @param newNumber (V) Replacement number
	 * @throws EditFailedException if oldNumber is empty or no match is found
	 */
	public void editOtherPhone(String oldNumber, String newNumber) throws EditFailedException {
		if (TextUtils.isEmpty(oldNumber))
			throw new EditFailedException();
		for (int i = 0; i < otherNumberList.size(); i++) {
			if (oldNumber.equals(otherNumberList.get(i).getNumber())) {
				otherNumberList.get(i).setNumber(newNumber);
				return;
			}
		}
		throw new EditFailedException();
	}

	/**
	 * Update the Conference number which matches the specified one.
	 * 
	 * @param oldNumber (V) Number to match and replace
	 * @param newNumber (V) Replacement number
	 * @throws EditFailedException if oldNumber is null or no match is found
	 */
	public void editConfNumber(Communication oldNumber, Communication newNumber) throws EditFailedException {
		if (oldNumber == null)
			throw new EditFailedException();
		for (int i = 0; i < confNumberList.size(); i++) {
			// Matching uses Communication's own equals, so whether a different but equal-looking
			// object matches depends on that class.
			if (oldNumber.equals(confNumberList.get(i))) {
				confNumberList.get(i).setConferenceNumber(newNumber);
				return;
			}
		}
		throw new EditFailedException();
	}

	/**
	 * Update the JID which matches the specified one, ignoring case.
	 * 
	 * @param oldJid (V) JID to match and replace
	 * @param newJid (V) Replacement JID, stored in lower case
	 * @throws EditFailedException if oldJid is empty or no match is found
	 */
	public void editJid(String oldJid, String newJid) throws EditFailedException {
		if (TextUtils.isEmpty(oldJid))
			throw new EditFailedException();
		for (int i = 0; i < jidList.size(); i++) {
			// The match ignores case, because stored JIDs are lower case while oldJid may be in
			// any case. For example, "Bob@Host" matches a stored "bob@host".
			if (oldJid.equalsIgnoreCase(jidList.get(i))) {
				jidList.set(i, newJid.toLowerCase());
				return;
			}
		}
		throw new EditFailedException();
	}
	
	/**
	 * Each create method wraps a raw string in a new Communication tagged with a fixed type
	 * string, then appends it to the matching list.
	 */
	public void createWorkPhone(String workPhone) {
		Communication newPhone = new Communication();
		newPhone.setType("work_phone");
		newPhone.setNumber(workPhone);
		workPhoneList.add(newPhone);
	}

	public void createSipPhone(String sipPhone) {
		Communication newPhone = new Communication();
		newPhone.setType("sip");
		newPhone.setNumber(sipPhone);
		sipPhoneList.add(newPhone);
	}

	public void createHomePhone(String homePhone) {
		Communication newPhone = new Communication();
		newPhone.setType("home_phone");
		newPhone.setNumber(homePhone);
		homePhoneList.add(newPhone);
	}

	public void createMobilePhone(String mobilePhone) {
		Communication newPhone = new Communication();
		newPhone.setType("mobile_phone");
		newPhone.setNumber(mobilePhone);
		mobilePhoneList.add(newPhone);
	}

	/**
	 * Conference entries also carry two PIN values alongside the number.
	 */
	public void createConfNumber(String confNumber, String pinOne, String pinTwo) {
		Communication newPhone = new Communication();
		newPhone.setType("conference_number");
		newPhone.setNumber(confNumber);
		newPhone.setPinOne(pinOne);
		newPhone.setPinTwo(pinTwo);
		confNumberList.add(newPhone);
	}
	
	public void createExtension(String extension) {
		Communication newPhone = new Communication();
		newPhone.setType("extension_number");
		newPhone.setNumber(extension);
		extNumberList.add(newPhone);
	}

	/**
	 * Appends the given object as it is, without setting its type, so the caller owns its
	 * contents. The same object can be added more than once.
	 */
	public void addWorkPhone(Communication workPhone) {
		workPhoneList.add(workPhone);
	}

	public void addSipPhone(Communication sipPhone) {
		sipPhoneList.add(sipPhone);
	}

	public void addHomePhone(Communication homePhone) {
		homePhoneList.add(homePhone);
	}

	public void addMobilePhone(Communication mobilePhone) {
		mobilePhoneList.add(mobilePhone);
	}

	public void addConfNumber(Communication confNumber) {
		confNumberList.add(confNumber);
	}

	public void addExtPhone(Communication extPhone) {
		extNumberList.add(extPhone);
	}

	public void addOtherPhone(Communication otherPhone) {
		otherNumberList.add(otherPhone);
	}

	public void addJid(String jid) {
		// Stores JIDs in lower case so the edit methods and the display name see one form. A null
		// jid throws NullPointerException here.
		jidList.add(jid.toLowerCase());
	}

	public void setFavorite(boolean isFavourite) {
		this.isFavourite = isFavourite;
	}

	public boolean isFavorite() {
		return isFavourite;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean isActive() {
		return isActive;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public Communication getBwUserId() {
		return bwUserId;
	}

	public void setBwUserId(Communication bwUserId) {
		this.bwUserId = bwUserId;
	}

	public Communication getYahooId() {
		return yahooId;
	}

	public void setYahooId(Communication yahooId) {
		this.yahooId = yahooId;
	}

	public Communication getPager() {
		return pager;
	}

	public void setPager(Communication pager) {
		this.pager = pager;
	}

	
	/**
	 * Anything that is not an ExtendedContact compares as greater, so it sorts after contacts.
	 * Names are compared ignoring case first. Only on a tie is the case-sensitive compareTo used,
	 * so the order is stable: "Anna" vs "anna" ties ignoring case, then 'A' (65) < 'a' (97) puts
	 * "Anna" first.
	 */
	@Override
	public int compareTo(Object another) {
		if (!(another instanceof ExtendedContact)){
			return 1;
		}
		ExtendedContact otherContact;
		otherContact = (ExtendedContact) another;
		String aN = this.getDisplayName(); 
		String bN = otherContact.getDisplayName();
		int comparison = aN.compareToIgnoreCase(bN);
		if( comparison == 0 ){
			comparison = aN.compareTo(bN);
		}
		return comparison;
	}
	
	/**
	 * A contact with no JIDs counts as available whatever its active flag. Otherwise the flag
	 * decides.
	 */
	private boolean isAvailableContact() {
		if (getJidList().isEmpty())
			return true;
		return isActive;
	}

	/**
	 * Two contacts are equal when their inherited id values are equal, whatever their names or
	 * numbers.
	 */
	@Override
	public boolean equals(Object o) {
		return this == o ? true : o instanceof ExtendedContact ? id == ((ExtendedContact) o).id : false;
	}
	
	/**
	 * Derived from id alone, which keeps it consistent with equals. For example, id 3 gives (3 +
	 * 11) * 11 = 154.
	 */
	@Override
	public int hashCode() {
		return (id + 11) * 11;
	}
	

	
	/**
	 * True only when at least one SIP entry exists. getSipUri below does not read that list first:
	 * it returns getPriorityNumber, so a default or work number takes precedence.
	 */
	@Override
	public boolean hasSipUri() {
		return (sipPhoneList.isEmpty() == false);
	}

	@Override
	public String getSipUri() {
		return (getPriorityNumber());
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns a new list, but its elements are the same Communication objects held by this
	 * contact, so changing an element changes the contact. The order is work, extension, mobile,
	 * conference, home. SIP entries are included only when all five lists are empty, and other
	 * numbers are never included.
	 */
	public ArrayList<Communication> getAllNumbers() {
		ArrayList<Communication> allNumbersList = new ArrayList<Communication>();
		allNumbersList.addAll(workPhoneList);
		allNumbersList.addAll(extNumberList);
		allNumbersList.addAll(mobilePhoneList);
		allNumbersList.addAll(confNumberList);
		allNumbersList.addAll(homePhoneList);
		if (allNumbersList.size() == 0)
			allNumbersList.addAll(sipPhoneList);
		return allNumbersList;
	}

	
	
	public String getHgName() {
		// Returns "" when the group first and last names both equal the contact's own. Otherwise
		// it joins hgLastName and then hgFirstName with no separator.
		String name = "";
		String firstName;
		// A null first or last name is treated as "" so the equals calls below cannot throw.
		if (this.firstName != null) {
			firstName = this.firstName;
		} else {
			firstName = "";
		}

		String lastName;
		if (this.lastName != null) {
			lastName = this.lastName;
		} else {
			lastName = "";
		}

		// For example, first "Ann", last "Lee", hgFirst "Ann", hgLast "Lee" returns "". If hgLast
		// is "Li" and hgFirst is "An", the result is "LiAn". A null hg field never equals a
		// string, so it forces the concatenation path, and that field is skipped.
		if (firstName.equals(this.hgFirstName) && lastName.equals(this.hgLastName)) {
			return name;
		}
		
		if(this.hgLastName != null){
			name += this.hgLastName;
		}	
		if(this.hgFirstName != null){
			name += this.hgFirstName;
		}
		
		return name;
	}
	
	
	
	
}
