/*
 * Collects static helpers that turn contact data from several sources into URIs, display names,
 * short names, initials and sort orders. Those sources are directory lookups, the addressbook,
 * roster entries, chat beans, call logs and the user profile. Most naming paths funnel into
 * extractName, extractShortName and extractInitials, which treat null first, last and full names
 * as empty. The order they use comes from the display preference read through isDisplayByLastName
 * or the sort preference from isSortByLastName. The two populateContactInformation overloads copy
 * the first directory result onto an ExtendedContact, and the second also reports whether anything
 * changed. Shared state is read through the ClientCommonApplication singleton, so it must be
 * initialised before any helper that uses it is called.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.fragments.ContactUIDetails;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Address;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.EditFailedException;
import com.belrito.xmpp.android.extended.ExtendedContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * This Util class is used for ContactDetails.
 */
public class ContactUtils {

	/**
	 * Prefix stripped by getContactIndenty and getContactUri, and checked or prepended by
	 * createSipUriWithDefaultDomain.
	 */
	public static final String SIPURI_PREFIX = "sip:";
	/**
	 * Recognised only at index 0 in getContactIndenty, but once recognised every occurrence is
	 * removed.
	 */
	private static final String CONTACT_TEL_FORMAT = "tel:";

	/**
	 * Reduces a contact URI to its user part. A tel: URI loses every "tel:" occurrence; otherwise
	 * every "sip:" is removed and everything from the first '@' is dropped. For example,
	 * "sip:1234@host" gives "1234" and "tel:+15550100" gives "+15550100". An '@' at index 0 after
	 * stripping is kept, because the cut requires index > 0.
	 */
	public static String getContactIndenty(final String contactUri) {
		String identity;

		if (contactUri.indexOf(CONTACT_TEL_FORMAT) == 0) {
			identity = contactUri.replace(CONTACT_TEL_FORMAT, "");
		} else {
			identity = contactUri.replace(SIPURI_PREFIX, "");
			final int index = identity.indexOf("@");
			if (index > 0) {
				identity = identity.substring(0, index);
			}
		}
		return identity;
	}

	/**
	 * Strips one leading "sip:" and then cuts at the last ';' so a trailing parameter is dropped,
	 * e.g. "sip:alice@host;transport=tcp" gives "alice@host". Only the final segment goes, so
	 * "a@h;x;y" becomes "a@h;x", and a ';' at index 0 is left because pos must be above 0.
	 */
	public static String getContactUri(String displayUri) {
		String uriStr = displayUri;
		if (displayUri.startsWith(SIPURI_PREFIX)) {
			uriStr = displayUri.substring(SIPURI_PREFIX.length());
		}
		final int pos = uriStr.lastIndexOf(';');
		if (pos > 0) {
			uriStr = uriStr.substring(0, pos);
		}
		return uriStr;
	}

	/**
	 * Builds a placeholder roster entry for an address. Anything from the first '/' on is dropped,
	 * so "bob@host/phone" becomes "bob@host". The subscription type is set to "none", the presence
	 * state to -1000, and the given name is kept as is.
	 */
	public static XMPPContact createXMPPContact(String address, String name) {
		XMPPContact contact = new XMPPContact();
		String contactId = address;
		if (contactId.indexOf('/') != -1) {
			contactId = contactId.substring(0, (contactId.indexOf('/') != -1) ? contactId.indexOf('/') : contactId.length());
		}
		contact.setUri(contactId);
		contact.setSubscriptionType("none");
		contact.setXmppPresenceState(-1000);
		contact.setName(name);
		return contact;
	}

	public static String createSipUriWithDefaultDomain(Context context, String sipUri) {

		final String domain = ClientCommonApplication.getInstance().getUCConfiguration().getDomain();
		String remoteSipUri = sipUri;
		if (!TextUtils.isEmpty(remoteSipUri)) {
			if (remoteSipUri.indexOf(SIPURI_PREFIX) == 0) {
				if (remoteSipUri.indexOf("@") == SIPURI_PREFIX.length()) {
					remoteSipUri = null;
				} else if (remoteSipUri.indexOf("@") <= SIPURI_PREFIX.length()) {
					remoteSipUri += "@" + domain;
				}
			} else {
				if (remoteSipUri.indexOf("@") > 0) {
					remoteSipUri = SIPURI_PREFIX + remoteSipUri;
				} else {
					String number = PhoneNumberUtils.stripSeparators(remoteSipUri);
					if (TextUtils.isEmpty(number)) {
						remoteSipUri = context.getString(R.string.sipuri, remoteSipUri, domain);
					} else {
						remoteSipUri = context.getString(R.string.sipuri, number, domain);
					}
				}
			}
		}
		return remoteSipUri;
	}

	/**
	 * Fills a fresh ExtendedContact from the first directory result; later entries are ignored,
	 * and a null or empty list leaves the contact untouched. Names, email, title, department and
	 * group are copied as they are, nulls included. Work, mobile, extension and the three
	 * Communication identifiers are only created when non-empty. Each Communication carries the
	 * same type string that the updating overload below uses.
	 */
	public static void populateContactInformation(ExtendedContact newContact, ArrayList<ContactInfo> listToShow) {
		if (listToShow == null || listToShow.isEmpty()) {
			return;
		}
		final ContactInfo contactInfo = listToShow.get(0);
		newContact.setFirstName(contactInfo.getFirstName());
		newContact.setLastName(contactInfo.getLastName());
		newContact.setEmail(contactInfo.getEmailAddress());
		newContact.setHgFirstName(contactInfo.getHgFirstName());
		newContact.setHgLastName(contactInfo.getHgLastName());
		newContact.setTitle(contactInfo.getTitle());
		newContact.setDepartment(contactInfo.getDepartment());
		newContact.setGroupId(contactInfo.getGroupId());

		// create address
		final Address address = new Address(contactInfo);
		newContact.setAddress(address);

		if (!TextUtils.isEmpty(contactInfo.getNumber())) {
			newContact.createWorkPhone(contactInfo.getNumber());
		}
		if (!TextUtils.isEmpty(contactInfo.getMobile())) {
			newContact.createMobilePhone(contactInfo.getMobile());
		}

		// create Extension
		if (!TextUtils.isEmpty(contactInfo.getExtension())) {
			newContact.createExtension(contactInfo.getExtension());
		}

		if (!TextUtils.isEmpty(contactInfo.getYahooId())) {
			Communication yahooId = new Communication();
			yahooId.setNumber(contactInfo.getYahooId());
			yahooId.setType("yahoo_id");
			newContact.setYahooId(yahooId);
		}

		if (!TextUtils.isEmpty(contactInfo.getPager())) {
			Communication pager = new Communication();
			pager.setNumber(contactInfo.getPager());
			pager.setType("pager");
			newContact.setPager(pager);
		}
		if (!TextUtils.isEmpty(contactInfo.getId())) {
			Communication bwUserId = new Communication();
			bwUserId.setNumber(contactInfo.getId());
			bwUserId.setType("bw_userid");
			newContact.setBwUserId(bwUserId);
		}
	}

	/**
	 * Merges the first directory result into an existing contact and returns needToUpdate ORed
	 * with whether any field was changed, so callers can chain several checks. A null or empty
	 * list returns the flag unchanged. Text fields are compared through hasChange; phone-like
	 * fields only ever touch the first stored entry.
	 */
	public static boolean populateContactInformation(boolean needToUpdate, ExtendedContact newExtContact, ArrayList<ContactInfo> listToShow) {
		if (listToShow != null && !listToShow.isEmpty()) {
			ContactInfo contactInfo = listToShow.get(0);

			if (hasChange(newExtContact.getFirstName(), contactInfo.getFirstName())) {
				newExtContact.setFirstName(contactInfo.getFirstName());
				needToUpdate = true;
			}
			if (hasChange(newExtContact.getLastName(), contactInfo.getLastName())) {
				newExtContact.setLastName(contactInfo.getLastName());
				needToUpdate = true;
			}
			if (hasChange(newExtContact.getHgFirstName(), contactInfo.getHgFirstName())) {
				newExtContact.setHgFirstName(contactInfo.getHgFirstName());
				needToUpdate = true;
			}
			if (hasChange(newExtContact.getHgLastName(), contactInfo.getHgLastName())) {
				newExtContact.setHgLastName(contactInfo.getHgLastName());
				needToUpdate = true;
			}
			if (hasChange(newExtContact.getTitle(), contactInfo.getTitle())) {
				newExtContact.setTitle(contactInfo.getTitle());
				needToUpdate = true;
			}
			if (hasChange(newExtContact.getDepartment(), contactInfo.getDepartment())) {
				newExtContact.setDepartment(contactInfo.getDepartment());
				needToUpdate = true;
			}
			if (hasChange(newExtContact.getGroupId(), contactInfo.getGroupId())) {
				newExtContact.setGroupId(contactInfo.getGroupId());
				needToUpdate = true;
			}

			if (hasChange(newExtContact.getEmail(), contactInfo.getEmailAddress())) {
				newExtContact.setEmail(contactInfo.getEmailAddress());
				needToUpdate = true;
			}

			// create address
			Address newAddress = new Address(contactInfo);
			// The address is rebuilt from the directory entry each time, and whatever
			// Address.equals reports as different replaces the whole stored address.
			if (!newAddress.equals(newExtContact.getAddress())) {
				newExtContact.setAddress(newAddress);
				needToUpdate = true;
			}

			// create contact num
			if (!TextUtils.isEmpty(contactInfo.getNumber())) {
				// An empty list gets a new entry. Otherwise only entry 0 is compared, by
				// containment rather than equality, so a stored "+1 555 0100" against a directory
				// "555 0100" counts as unchanged.
				if (newExtContact.getWorkPhoneList().isEmpty()) {
					newExtContact.createWorkPhone(contactInfo.getNumber());
					needToUpdate = true;
				} else if (!newExtContact.getWorkPhoneList().get(0).getNumber().contains(contactInfo.getNumber())) {
					try {
						// If the edit throws EditFailedException, needToUpdate is not set for this
						// field and the stored number stays.
						newExtContact.editWorkPhone(0, contactInfo.getNumber());
						needToUpdate = true;
					} catch (EditFailedException e) {
					}

				}
			}

			// create Extension
			if (!TextUtils.isEmpty(contactInfo.getExtension())) {
				if (newExtContact.getExtNumberList().isEmpty()) {
					newExtContact.createExtension(contactInfo.getExtension());
					needToUpdate = true;
				} else if (!newExtContact.getExtNumberList().get(0).getNumber().contains(contactInfo.getExtension())) {
					try {
						newExtContact.editExtPhone(0, contactInfo.getExtension());
						needToUpdate = true;
					} catch (EditFailedException e) {
					}

				}
			}
			// create mobile
			if (!TextUtils.isEmpty(contactInfo.getMobile())) {
				if (newExtContact.getMobilePhoneList().isEmpty()) {
					newExtContact.createMobilePhone(contactInfo.getMobile());
					needToUpdate = true;
				} else if (!newExtContact.getMobilePhoneList().get(0).getNumber().contains(contactInfo.getMobile())) {
					try {
						newExtContact.editMobilePhone(0, contactInfo.getMobile());
						needToUpdate = true;
					} catch (EditFailedException e) {
					}

				}
			} else if (!newExtContact.getMobilePhoneList().isEmpty()) {
				// Unlike the work phone and extension, an empty directory mobile clears every
				// stored mobile number and marks an update.
				newExtContact.getMobilePhoneList().clear();
				needToUpdate = true;
			}

			// update BroadWorks user id
			if (!TextUtils.isEmpty(contactInfo.getId()) && (newExtContact.getBwUserId() == null || !contactInfo.getId().equals(newExtContact.getBwUserId().getNumber()))) {
				// Replaced only when the directory id is non-empty and differs from the stored
				// number. An empty directory value never clears an existing one, and the pager and
				// the last identifier below follow the same rule.
				Communication bwUserId = new Communication();
				bwUserId.setNumber(contactInfo.getId());
				bwUserId.setType("bw_userid");
				newExtContact.setBwUserId(bwUserId);
				needToUpdate = true;
			}

			// update pager
			if (!TextUtils.isEmpty(contactInfo.getPager()) && (newExtContact.getPager() == null || !contactInfo.getPager().equals(newExtContact.getPager().getNumber()))) {
				Communication pager = new Communication();
				pager.setNumber(contactInfo.getPager());
				pager.setType("pager");
				newExtContact.setPager(pager);
				needToUpdate = true;
			}

			// update yahoo id
			if (!TextUtils.isEmpty(contactInfo.getYahooId()) && (newExtContact.getYahooId() == null || !contactInfo.getYahooId().equals(newExtContact.getYahooId().getNumber()))) {
				Communication yahooId = new Communication();
				yahooId.setNumber(contactInfo.getYahooId());
				yahooId.setType("yahoo_id");
				newExtContact.setYahooId(yahooId);
				needToUpdate = true;
			}
		}
		// When nothing differed the incoming flag is returned, so a true argument always passes
		// through.
		return needToUpdate;
	}

	/**
	 * Tells whether the directory value string2 should overwrite the stored string1. Any non-null
	 * string2 that differs counts, and a null string2 counts only when string1 is non-empty. For
	 * example, ("Ann", null) is true, (null, null) and ("", null) are false, and (null, "Ann") is
	 * true.
	 */
	private static boolean hasChange(String string1, String string2) {
		return (string2 != null && !string2.equals(string1)) || (string2 == null && !TextUtils.isEmpty(string1));
	}

	/**
	 * Queries the directory by number, using the configured directory sources, only when directory
	 * integration is enabled, and returns the first match. A disabled integration, a null or empty
	 * result and an XsiException all give null, so callers cannot tell a failure from no match.
	 */
	public static ContactInfo getContactByNumberFromXsiDirectory(String phoneNumber) {

		ClientCommonApplication application = ClientCommonApplication.getInstance();
		boolean isIntegrationEnabled = application.getUCConfiguration().isDirectoryIntegrationEnabled();
		// do request if only integration with enterprise directory is enabled
		if (isIntegrationEnabled) {
			try {
				ArrayList<ContactInfo> callList = application.getXsiRequestManager().getContactInfoByNumber(phoneNumber, application.getUCConfiguration().getXsiDirectorySources());
				if (callList != null && !callList.isEmpty()) {
					return callList.get(0);
				}
			} catch (XsiException e) {
			}
		}

		return null;
	}

	/**
	 * Same gate as the number lookup, but searches by email and turns the first match into a name
	 * through getDisplayName(ContactInfo). Every other outcome returns "" rather than null.
	 */
	public static String getNameByEmailFromXsiDirectory(String xmppUri) {
		String name = "";
		ClientCommonApplication application = ClientCommonApplication.getInstance();
		boolean isIntegrationEnabled = application.getUCConfiguration().isDirectoryIntegrationEnabled();
		// do request if only integration with enterprise directory is enabled
		if (isIntegrationEnabled) {
			try {
				ArrayList<ContactInfo> callList = application.getXsiRequestManager().getContactInfoByEmail(xmppUri);
				if (callList != null && !callList.isEmpty()) {
					name = ContactUtils.getDisplayName(callList.get(0));
				}
			} catch (XsiException e) {
			}
		}
		return name;
	}

	/**
	 * Builds one ParticipantData for an occupant address and appends it to listParticipant. Names
	 * come from the first addressbook entry for that JID, else from the roster contact's display
	 * name, else the raw address. Guest data on the bean then overrides first name, last name and
	 * display name, and sets name to null. The roster contact found at the start is passed along
	 * even when the addressbook supplied the names.
	 */
	public static void extractParticipantDataFromContact(GroupChatBean bean, List<ParticipantData> listParticipant, String address) {

		XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(address);

		String displayName = address;
		String name = address;
		String firstName = null;
		String lastName = null;

		Addressbook addressbook = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook();
		ArrayList<ExtendedContact> listOfExtendedContacts = addressbook.getContactsByJid(address);

		if (listOfExtendedContacts != null && !listOfExtendedContacts.isEmpty()) {
			ExtendedContact extendedContact = listOfExtendedContacts.get(0);
			displayName = ContactUtils.getDisplayName(extendedContact);
			name = extendedContact.getName();
			firstName = extendedContact.getFirstName();
			lastName = extendedContact.getLastName();
		} else if (contact != null) {
			displayName = contact.getDisplayName();
			name = displayName;
		}

		// Guest data is read as first name at index 0 and last name at index 1, so this branch
		// needs at least two entries.
		if (bean.isGuestOccupant(address) && bean.hasGuestData(address)) {

			ArrayList<String> guestData = bean.getGuestOccupant(address);

			firstName = guestData.get(0);
			lastName = guestData.get(1);

			displayName = ContactUtils.getGuestOccupantDisplayName(guestData);
			name = null;
		}

		ParticipantData pData = new ParticipantData(address, contact, name, displayName, firstName, lastName, bean.getOccupantRole(address));
		listParticipant.add(pData);
	}

	/**
	 * A one-entry list is taken as a ready-made name. Two entries are first and last name: a lone
	 * non-empty part is returned alone, and a CJK pair gives last+first with no separator.
	 * Otherwise it is "Last, First" under last-name display order, or "First Last". Null, empty or
	 * longer lists give "". For example, ["Ann","Lee"] gives "Lee, Ann" under last-name order.
	 */
	public static String getGuestOccupantDisplayName(ArrayList<String> guestData) {
		if (guestData != null) {
			if (guestData.size() == 1) {
				return guestData.get(0);
			} else if (guestData.size() == 2) {
				String firstName = guestData.get(0);
				String lastName = guestData.get(1);

				if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
					return "";
				} else if (TextUtils.isEmpty(firstName)) {
					return lastName;
				} else if (TextUtils.isEmpty(lastName)) {
					return firstName;
				} else if (StringUtils.isCJKName(firstName) || StringUtils.isCJKName(lastName)) {
					return lastName + firstName;
				} else {
					return isDisplayByLastName() ? lastName + ", " + firstName : firstName + " " + lastName;
				}
			}
		}
		return "";
	}

	/**
	 * Initials of the current user profile come from first and last name only, since name is
	 * passed as null, so "Ann" and "Lee" give "al"; with no profile the result is "".
	 */
	public static String getOwnInitials() {

		final UserProfileData data = ClientCommonApplication.getInstance().getUserProfileData();
		if (data != null) {
			return extractInitials(null, data.getFirstName(), data.getLastName());
		}
		return "";
	}

	/**
	 * Uses the chat session id as the JID key and returns the first matching addressbook entry, or
	 * null.
	 */
	private static ExtendedContact getExtendedContactByChatBean(final ChatBean chatBean) {
		ArrayList<ExtendedContact> listExcContacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactsByJid(chatBean.getSessionId());
		if (listExcContacts != null && !listExcContacts.isEmpty()) {
			return listExcContacts.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns "" and tries no other source when the chat partner has no addressbook entry.
	 */
	public static String getInitials(final ChatBean chatBean) {
		final ExtendedContact contact = getExtendedContactByChatBean(chatBean);
		if (contact != null) {
			return getInitials(contact);
		} else {
			return "";
		}
	}

	public static String getInitials(final ContactUIDetails contactData) {
		return extractInitials(contactData.getDisplayName(), contactData.getFirstName(), contactData.getLastName());
	}

	public static String getInitials(final ParticipantData contactData) {
		return extractInitials(contactData.getDisplayName(), contactData.getFirstName(), contactData.getLastName());
	}

	public static String getInitials(final ContactInfo contactData) {
		return extractInitials(contactData.getDisplayName(), contactData.getFirstName(), contactData.getLastName());
	}

	/**
	 * Passes getName as the full-name input, so a contact with no stored name falls back to the
	 * first and last initials.
	 */
	public static String getInitials(final ExtendedContact contactData) {
		return extractInitials(contactData.getName(), contactData.getFirstName(), contactData.getLastName());
	}

	/**
	 * Prefers the addressbook entry; otherwise initials come from the roster contact's name alone,
	 * and contactData must then be non-null.
	 */
	public static String getInitials(final ExtendedContact extendedData, final XMPPContact contactData) {
		if (extendedData != null) {
			return getInitials(extendedData);
		} else {
			return extractInitials(contactData.getName());
		}
	}

	public static String getInitials(final String displayName) {
		return extractInitials(displayName);
	}

	/**
	 * Routes ExtendedContact through its first/last-name overload so the display order applies;
	 * other contact types use their own display name.
	 */
	public static String getDisplayName(final AbstractContact contact) {
		if (contact instanceof ExtendedContact) {
			return getDisplayName((ExtendedContact) contact);
		} else {
			return contact.getDisplayName();
		}
	}

	/**
	 * Prefers the addressbook name for the logged contact id. Otherwise it uses the call log's
	 * enhanced name, replacing an empty value or "Unavailable", "Private" or "Anonymous" (in any
	 * case) with the localised unavailable string.
	 */
	public static String getCallLogName(CallLogInfo info) {
		ExtendedContact extendedContact = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactById(info.getContactId());
		if (extendedContact != null) {
			return ContactUtils.getDisplayName(extendedContact);
		} else {
			String contactName = info.getEnhancedName();
			if (TextUtils.isEmpty(contactName) || "Unavailable".equalsIgnoreCase(contactName) || "Private".equalsIgnoreCase(contactName) || "Anonymous".equalsIgnoreCase(contactName)) {
				contactName = ClientCommonApplication.getInstance().getString(R.string.unavailable);
			}
			return contactName;
		}
	}

	/**
	 * A stored name wins. If it is empty, first and last are combined in display order with a
	 * comma, and if that is also empty the contact's getDisplayName is used.
	 */
	public static String getDisplayName(ExtendedContact contact) {
		String name = extractName(contact.getName(), contact.getFirstName(), contact.getLastName(), isDisplayByLastName(), true);
		if (TextUtils.isEmpty(name)) {
			name = contact.getDisplayName();
		}

		return name;
	}

	/**
	 * Same fallback chain as getDisplayName, but the last-first form is joined with a space, e.g.
	 * "Lee Ann" instead of "Lee, Ann".
	 */
	public static String getDisplayNameWithoutCommas(ExtendedContact contact) {
		String name = extractName(contact.getName(), contact.getFirstName(), contact.getLastName(), isDisplayByLastName(), false);
		if (TextUtils.isEmpty(name)) {
			name = contact.getDisplayName();
		}

		return name;
	}

	/**
	 * The profile has no full-name field, so the result is built from first and last name only and
	 * may be "".
	 */
	public static String getDisplayName(final UserProfileData profileData) {
		return extractName(null, profileData.getFirstName(), profileData.getLastName(), isDisplayByLastName(), true);
	}

	public static String getDisplayName(final ContactUIDetails contact) {
		return extractName(contact.getDisplayName(), contact.getFirstName(), contact.getLastName(), isDisplayByLastName(), true);
	}

	public static String getDisplayName(final ContactInfo contact) {
		return extractName(contact.getDisplayName(), contact.getFirstName(), contact.getLastName(), isDisplayByLastName(), true);
	}

	/**
	 * Computes the full name like getDisplayName, then lets extractShortName replace it whenever a
	 * first or last name exists; the full name survives only when both are empty.
	 */
	public static String getShortName(ExtendedContact contact, boolean useComma) {
		String name = extractName(contact.getName(), contact.getFirstName(), contact.getLastName(), isDisplayByLastName(), useComma);
		if (TextUtils.isEmpty(name)) {
			name = contact.getDisplayName();
		}
		return extractShortName(name, contact.getFirstName(), contact.getLastName());
	}

	/**
	 * Unlike the ExtendedContact overload there is no getDisplayName fallback, so the result is ""
	 * when every field is empty.
	 */
	public static String getShortName(ContactInfo contact, boolean useComma) {
		String name = extractName(contact.getDisplayName(), contact.getFirstName(), contact.getLastName(), isDisplayByLastName(), useComma);
		return extractShortName(name, contact.getFirstName(), contact.getLastName());
	}

	/**
	 * Abbreviates from first and last name and ignores name unless both are empty. A single part
	 * is returned alone, and a CJK pair becomes last+first. Otherwise the short-name order
	 * decides. For Ann Lee, "firstinit" gives "Ann L." and "lastinit" gives "A. Lee"; under
	 * last-name display order they give "L. Ann" and "Lee A.". An unrecognised order keeps the
	 * full name passed in.
	 */
	private static String extractShortName(String name, String firstName, String lastName) {
		if (name == null) {
			name = "";
		}
		if (firstName == null) {
			firstName = "";
		}
		if (lastName == null) {
			lastName = "";
		}
		if (!lastName.isEmpty() || !firstName.isEmpty()) {
			if (lastName.isEmpty()) {
				name = firstName;
			} else if (firstName.isEmpty()) {
				name = lastName;
			} else if (StringUtils.isCJKName(firstName) || StringUtils.isCJKName(lastName)) {
				name = lastName + firstName;
			} else {
				// equals is called on the order string, so getShortNameOrder must not return null
				// here.
				String shortNameOrder = getShortNameOrder();
				if (shortNameOrder.equals("firstinit")) {
					if (isDisplayByLastName()) {
						name = lastName.charAt(0) + ". " + firstName;
					} else {
						name = firstName + " " + lastName.charAt(0) + ".";
					}
				} else if (shortNameOrder.equals("lastinit")) {
					if (isDisplayByLastName()) {
						name = lastName + " " + firstName.charAt(0) + ".";
					} else {
						name = firstName.charAt(0) + ". " + lastName;
					}
				} else if (shortNameOrder.equals("firstonly")) {
					name = firstName;
				} else if (shortNameOrder.equals("lastonly")) {
					name = lastName;
				}
			}
		}
		return name;
	}

	/**
	 * When isShowShortNames is true the value saved in shared preferences is used; otherwise the
	 * configured default is used.
	 */
	public static String getShortNameOrder() {
		if (ClientCommonApplication.getInstance().getUCConfiguration().isShowShortNames()) {
			return UCSharedPreference.getShortNameOrder();
		} else {
			return ClientCommonApplication.getInstance().getUCConfiguration().getShortNames();
		}
	}

	/**
	 * Sort key for directory results: it always uses the comma form, and its order follows the
	 * sort preference passed in, not the display preference.
	 */
	private static String extractNameForComparison(ContactInfo contactInfo, boolean orderByLastFirst) {
		return extractName(contactInfo.getDisplayName(), contactInfo.getFirstName(), contactInfo.getLastName(), orderByLastFirst, true);
	}

	/**
	 * A non-empty name is returned unchanged; otherwise one is built from first and last, with
	 * nulls treated as empty. CJK in either part gives last+first with no separator. This is
	 * checked before emptiness, so a lone CJK part comes back alone. Two non-CJK parts give "Lee,
	 * Ann" or "Lee Ann" (by useComma) in last-first order, else "Ann Lee". One part is returned
	 * alone, and none gives "".
	 */
	private static String extractName(String name, String firstName, String lastName, boolean orderByLastFirst, boolean useComma) {
		if (name == null) {
			name = "";
		}
		if (firstName == null) {
			firstName = "";
		}
		if (lastName == null) {
			lastName = "";
		}
		if (name.isEmpty()) {
			if (StringUtils.isCJKName(firstName) || StringUtils.isCJKName(lastName)) {
				name = lastName + firstName;
			} else if (!firstName.isEmpty() && !lastName.isEmpty()) {
				if (orderByLastFirst) {
					if (useComma) {
						name = lastName + ", " + firstName;
					} else {
						name = lastName + " " + firstName;
					}
				} else {
					name = firstName + " " + lastName;
				}
			} else if (!firstName.isEmpty()) {
				name = firstName;
			} else if (!lastName.isEmpty()) {
				name = lastName;
			} else {
				name = "";
			}

		}
		return name;
	}

	/**
	 * A non-empty full name takes priority and goes through the single-argument overload. A CJK
	 * full name, or CJK parts when the full name is empty, yields "". Otherwise the first letters
	 * of the first and last name are lowercased, e.g. "Ann" and "Lee" give "al", and a single part
	 * gives one letter.
	 */
	private static String extractInitials(String name, String firstName, String lastName) {
		if (name == null) {
			name = "";
		}
		if (firstName == null) {
			firstName = "";
		}
		if (lastName == null) {
			lastName = "";
		}

		String initials = "";
		if (StringUtils.isCJKName(name)) {
			return initials;
		}
		if (!name.isEmpty()) {
			initials = extractInitials(name);
		} else {
			if (StringUtils.isCJKName(firstName) || StringUtils.isCJKName(lastName)) {
				return initials;
			}

			StringBuilder builder = new StringBuilder();
			if (!firstName.isEmpty()) {
				builder.append(firstName.charAt(0));
			}
			if (!lastName.isEmpty()) {
				builder.append(lastName.charAt(0));
			}
			initials = builder.toString().toLowerCase();
		}
		return initials;
	}

	/**
	 * Splits the trimmed name on single whitespace characters and lowercases the first letters of
	 * the first two words, so "Ann Marie Lee" gives "am". A double space leaves an empty second
	 * word, so "Ann  Lee" gives only "a".
	 */
	private static String extractInitials(String name) {
		if (name == null) {
			return "";
		}

		final String displayName = name.trim();
		if (TextUtils.isEmpty(displayName)) {
			return "";
		}

		String[] word = displayName.split("\\s");
		StringBuilder initials = new StringBuilder();
		if (word != null && word.length > 0 && word[0].length() > 0) {
			initials.append(word[0].charAt(0));
			if (word.length > 1 && word[1].length() > 0) {
				initials.append(word[1].charAt(0));
			}
		}
		return initials.toString().toLowerCase();
	}

	/**
	 * Participant sort key: the comparison name, then first and last name, then the contact URI
	 * when both are empty.
	 */
	private static String extractNameForComparison(ParticipantData contactData, boolean orderByLastFirst) {
		String name = extractName(contactData.getComparisonName(), contactData.getFirstName(), contactData.getLastName(), orderByLastFirst, true);
		if (TextUtils.isEmpty(name)) {
			name = contactData.getContactUri();
		}

		return name;
	}

	/**
	 * Roster-only contacts carry no first or last name, so their key is getName, falling back to
	 * getDisplayName.
	 */
	private static String extractNameForComparison(AbstractContact contact, boolean orderByLastFirst) {
		String name;
		if (contact instanceof ExtendedContact) {
			name = extractName(contact.getName(), ((ExtendedContact) contact).getFirstName(), ((ExtendedContact) contact).getLastName(), orderByLastFirst, true);
		} else {
			name = extractName(contact.getName(), null, null, orderByLastFirst, true);
		}
		if (TextUtils.isEmpty(name)) {
			name = contact.getDisplayName();
		}
		return name;
	}

	/**
	 * The sort preference is read once before sorting, so every comparison in one sort uses the
	 * same order. Keys are lowercased and compared with String.compareTo, which orders by UTF-16
	 * code units, not by locale collation.
	 */
	public static void sortContacts(final Addressbook addressbook) {
		final boolean sortByLastName = isSortByLastName();
		addressbook.sortContacts(new Comparator<AbstractContact>() {
			@Override
			public int compare(AbstractContact c1, AbstractContact c2) {
				final String name1 = extractNameForComparison(c1, sortByLastName).toLowerCase();
				final String name2 = extractNameForComparison(c2, sortByLastName).toLowerCase();
				return name1.compareTo(name2);
			}
		});
	}

	/**
	 * Sorts the list in place with the same lowercased key scheme as the addressbook sort.
	 */
	public static void sortContacts(ArrayList<ContactInfo> listToShow) {
		final boolean sortByLastName = isSortByLastName();
		Collections.sort(listToShow, new Comparator<ContactInfo>() {
			@Override
			public int compare(ContactInfo info1, ContactInfo info2) {
				String name1 = extractNameForComparison(info1, sortByLastName).toLowerCase();
				String name2 = extractNameForComparison(info2, sortByLastName).toLowerCase();
				return name1.compareTo(name2);
			}
		});
	}

	/**
	 * Sorts in place; Collections.sort is stable, so participants with equal keys keep their input
	 * order.
	 */
	public static void sortParticipants(ArrayList<ParticipantData> participants) {
		final boolean sortByLastName = isSortByLastName();
		Collections.sort(participants, new Comparator<ParticipantData>() {
			@Override
			public int compare(ParticipantData info1, ParticipantData info2) {
				String name1 = extractNameForComparison(info1, sortByLastName).toLowerCase();
				String name2 = extractNameForComparison(info2, sortByLastName).toLowerCase();
				return name1.compareTo(name2);
			}
		});
	}

	/**
	 * True only for the exact string "last". The saved preference is used when the configuration
	 * shows the sort-order choice; otherwise the configured default is used.
	 */
	public static boolean isSortByLastName() {
		UCConfiguration configuration = ClientCommonApplication.getInstance().getUCConfiguration();
		String sortOrder;
		if (configuration.isShowSortOrder()) {
			sortOrder = UCSharedPreference.getNameSortOrder();
		} else {
			sortOrder = configuration.getSortOrder();
		}
		return sortOrder.equals("last");
	}

	/**
	 * Same rule as isSortByLastName but for display order. It is read on every call, so a changed
	 * preference applies to the next name built.
	 */
	public static boolean isDisplayByLastName() {
		UCConfiguration configuration = ClientCommonApplication.getInstance().getUCConfiguration();
		String displayOrder;
		if (configuration.isShowDisplayOrder()) {
			displayOrder = UCSharedPreference.getNameDisplayOrder();
		} else {
			displayOrder = configuration.getDisplayOrder();
		}
		return displayOrder.equals("last");
	}

	/**
	 * Uses only the contact's first JID: an existing roster entry is returned, or else
	 * createTempXmppContact builds one from the contact. A contact with no JIDs gives null.
	 */
	public static XMPPContact getXMPPContact(ExtendedContact contact) {
		XMPPContact xmppContact;
		if (!contact.getJidList().isEmpty()) {
			String jid = contact.getJidList().get(0);
			xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jid);
			if (xmppContact == null) {
				xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().createTempXmppContact(contact);
			}
		} else {
			xmppContact = null;
		}
		return xmppContact;
	}
}
