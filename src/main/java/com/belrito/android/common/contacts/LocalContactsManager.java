/*
 * Reads the device's Android contacts provider to build ContactInfo lists and to turn a phone
 * number into a display name. populateLocalContacts either loads every contact that has a number
 * or runs a name-filter query. It then joins each contact id against caches held in fields: phone
 * numbers per contact, the contact name list, and emails per contact. The unfiltered path always
 * refills these caches, while the filtered path fills them only when the name list is empty and
 * otherwise reuses what an earlier call loaded. getContactNameByPhone tries the phone data filter
 * first and falls back to PhoneLookup, and each tries several rewritten forms of the number.
 */
package com.belrito.android.common.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.util.LongSparseArray;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.UCPhoneNumber;
import com.belrito.android.xsilibrary.core.EmailData;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class LocalContactsManager {

	private static final String TAG = Log.getTagClient(LocalContactsManager.class);
	/**
	 * Restricts name-search rows to contacts with at least one phone number; contacts without
	 * numbers would yield no entries anyway, because addContactToResultsList needs an entry in
	 * localNumbersMap.
	 */
	private static final String PEOPLE_SELECTION = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1";
	/**
	 * LABEL is read only when TYPE is 0, the custom type; for every other type a localized label
	 * is built from the type instead.
	 */
	private static final String[] EMAIL_PROJECTION = new String[] {
			ContactsContract.CommonDataKinds.Email.CONTACT_ID,
			ContactsContract.CommonDataKinds.Email.ADDRESS,
			ContactsContract.CommonDataKinds.Email.TYPE,
			ContactsContract.CommonDataKinds.Email.LABEL
	};

	private ContentResolver resolver;
	/**
	 * Keyed by contact id; each list holds that contact's numbers with repeats removed by
	 * populatePhonesMap.
	 */
	private LongSparseArray<ArrayList<UCPhoneNumber>> localNumbersMap;
	/**
	 * Besides holding names for the unfiltered list, its emptiness tells the filtered search
	 * whether the caches still need loading.
	 */
	private ArrayList<ContactName> localContactNamesList;
	private LongSparseArray<ArrayList<EmailData>> localContactEmailsMap;

	public LocalContactsManager(Context context) {
		localNumbersMap = new LongSparseArray<ArrayList<UCPhoneNumber>>();
		localContactNamesList = new ArrayList<LocalContactsManager.ContactName>();
		localContactEmailsMap = new LongSparseArray<ArrayList<EmailData>>();
		resolver = context.getContentResolver();
	}

	/**
	 * Never returns null. A null or empty search string gives the full list, and a failed query or
	 * any exception on the filtered path gives an empty list.
	 */
	public ArrayList<ContactInfo> populateLocalContacts(String searchString) {
		ArrayList<ContactInfo> contactList;

		if (TextUtils.isEmpty(searchString)) {
			contactList = createAllLocalContactsList();
		} else {
			contactList = null;
			try {
				final String nameColumn = getNameColumn();
				Cursor contactCursor = searchInLocalContactsByName(searchString, nameColumn);
				if (contactCursor != null) {
					// The filtered path never reads the name list; it is loaded only so that the
					// emptiness check fails next time. If no contact has a number, the list stays
					// empty and all three caches are reloaded on every search.
					if (localContactNamesList.isEmpty()) {
						populatePhonesMap();
						populateContactNamesList(nameColumn);
						populateContactEmailsMap();
					}
					contactList = createFilteredContactsList(contactCursor, nameColumn);
					contactCursor.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "Caught exception in populateLocalContacts: ", e);
			}

			if (contactList == null) {
				contactList = new ArrayList<ContactInfo>();
			}
		}

		return contactList;
	}

	/**
	 * Returns an empty string for empty input, but null when neither search finds a name, because
	 * the per-query helpers return null on a miss.
	 */
	public String getContactNameByPhone(String number) {
		String contactName = "";
		if (TextUtils.isEmpty(number)) {
			return contactName;
		}

		// The phone data filter runs first because only that path re-reads the name in
		// last-name-first form when that display setting is on.
		String result = searchWithPhoneQuery(number);
		if (TextUtils.isEmpty(result)) {
			result = searchWithPhoneLookupQuery(number);
		}
		return result;
	}

	/**
	 * Tries rewritten forms of the number until one yields a name. For example, "0044..." becomes
	 * "+44...", then the parsed national number as plain digits, then that national number with a
	 * leading "0". An input starting with "+" tries the "00" form first and then the same two
	 * national forms. Any other input is tried once with a leading "0" removed or added.
	 */
	private String searchWithPhoneLookupQuery(String number) {
		String contactName;
		contactName = getContactFromDBByPhoneLookup(number);
		if (TextUtils.isEmpty(contactName)) {
			// search using international prefix
			if (number.startsWith("00")) {
				String newNumber = number.replaceFirst("00", "+");
				contactName = getContactFromDBByPhoneLookup(newNumber);
				if (TextUtils.isEmpty(contactName)) {
					// search using long national number
					try {
						// An empty region works here because the number starts with "+", so the
						// country code comes from the number itself. A NumberParseException is
						// ignored, and the last empty or null result is returned.
						Phonenumber.PhoneNumber phoneNumberObject =  PhoneNumberUtil.getInstance().parse(newNumber, "");
						// getNationalNumber is a long, so any leading zeros of the national part
						// are lost, which is why a "0"-prefixed form is tried next.
						String internationalNumber = Long.toString(phoneNumberObject.getNationalNumber());
						contactName = getContactFromDBByPhoneLookup(internationalNumber);
						if (TextUtils.isEmpty(contactName)) {
							// search using leading zero national number
							internationalNumber = "0" + internationalNumber;
							contactName = getContactFromDBByPhoneLookup(internationalNumber);
						}
					} catch (NumberParseException e) {
					}

				}
			} else if (number.startsWith("+")) {
				try {
					String newNumber = number.replaceFirst("\\+", "00");
					contactName = getContactFromDBByPhoneLookup(newNumber);
					if (TextUtils.isEmpty(contactName)) {
						// search using long national number
						Phonenumber.PhoneNumber phoneNumberObject = PhoneNumberUtil.getInstance().parse(
								number, "");
						String internationalNumber = Long.toString(phoneNumberObject.getNationalNumber());
						contactName = getContactFromDBByPhoneLookup(internationalNumber);
						if (TextUtils.isEmpty(contactName)) {
							// search using leading zero national number
							internationalNumber = "0" + internationalNumber;
							contactName = getContactFromDBByPhoneLookup(internationalNumber);
						}
					}
				} catch (NumberParseException e) {
				}
			} else {
				// search without leading zero
				if (number.startsWith("0")) {
					// The number starts with "0" here, so replaceFirst removes only that first
					// character: "0612345" becomes "612345".
					number = number.replaceFirst("0", "");
					contactName = getContactFromDBByPhoneLookup(number);
				} else {
					String newNumber = "0" + number;
					contactName = getContactFromDBByPhoneLookup(newNumber);
				}

			}
		}
		return contactName;
	}

	/**
	 * Runs the same sequence of number variants as searchWithPhoneLookupQuery, but each attempt
	 * goes through getContactFromDBByPhone.
	 */
	private String searchWithPhoneQuery(String number) {

		String contactName;
		contactName = getContactFromDBByPhone(number);

		if (TextUtils.isEmpty(contactName)) {
			// search using international prefix
			if (number.startsWith("00")) {
				String newNumber = number.replaceFirst("00", "+");
				contactName = getContactFromDBByPhone(newNumber);
				if (TextUtils.isEmpty(contactName)) {
					// search using long national number
					try {
						Phonenumber.PhoneNumber phoneNumberObject = PhoneNumberUtil.getInstance().parse(
								newNumber, "");
						String internationalNumber = Long.toString(phoneNumberObject.getNationalNumber());
						contactName = getContactFromDBByPhone(internationalNumber);
						if (TextUtils.isEmpty(contactName)) {
							// search using leading zero national number
							internationalNumber = "0" + internationalNumber;
							contactName = getContactFromDBByPhone(internationalNumber);
						}
					} catch (NumberParseException e) {
					}

				}
			} else if (number.startsWith("+")) {
				try {
					// replaceFirst takes a regular expression, so "+" must be escaped; on its own
					// it is a quantifier with nothing to repeat and would not compile as a
					// pattern.
					String newNumber = number.replaceFirst("\\+", "00");
					contactName = getContactFromDBByPhone(newNumber);
					if (TextUtils.isEmpty(contactName)) {
						// search using long national number
						Phonenumber.PhoneNumber phoneNumberObject = PhoneNumberUtil.getInstance().parse(
								number, "");
						String internationalNumber = Long.toString(phoneNumberObject.getNationalNumber());
						contactName = getContactFromDBByPhone(internationalNumber);
						if (TextUtils.isEmpty(contactName)) {
							// search using leading zero national number
							internationalNumber = "0" + internationalNumber;
							contactName = getContactFromDBByPhone(internationalNumber);
						}
					}
				} catch (NumberParseException e) {
				}
			} else {
				// search without leading zero
				if (number.startsWith("0")) {
					number = number.replaceFirst("0", "");
					contactName = getContactFromDBByPhone(number);
				} else {
					String newNumber = "0" + number;
					contactName = getContactFromDBByPhone(newNumber);
				}

			}
		}
		return contactName;
	}

	/**
	 * With a query number of 6 or more characters, the first row's name is accepted as it is. A
	 * shorter number must equal the row's number after separators are stripped, so "1234" matches
	 * a stored "12-34" but not "91234". Returns null when the cursor is null, no row qualifies, or
	 * an exception occurs.
	 */
	private String getContactFromDBByPhoneLookup(String number) {
		String contactName = null;
		try {
			Cursor c = searchInLocalContactsByPhoneLookup(number);

			if (c != null) {
				if (c.moveToFirst()) {
					do {
						boolean flag = false;
						if (number.length() >= 6) {

							contactName = c.getString(c
									.getColumnIndex(PhoneLookup.DISPLAY_NAME));
							flag = true;
						} else {
							String contactNumber = c.getString(c
									.getColumnIndex(PhoneLookup.NUMBER));
							flag = (contactNumber != null) && number
									.equalsIgnoreCase(PhoneNumberUtils.stripSeparators(contactNumber));

							if (flag) {
								contactName = c.getString(c
										.getColumnIndex(PhoneLookup.DISPLAY_NAME));
							}
						}

						if (flag) {
							break;
						}

						// Clears any name picked up from a rejected row, so a loop that ends
						// without a match returns null.
						contactName = null;
					} while (c.moveToNext());
				}
				c.close();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Caught exception in getContactByPhone: ", ex);
		}
		return contactName;
	}


	/**
	 * Uses the same row-acceptance rule as getContactFromDBByPhoneLookup and also records the
	 * matched contact id. That id is used to re-read the name from the Contacts table when names
	 * are shown last-name-first.
	 */
	private String getContactFromDBByPhone(String number) {
		String contactName = null;
		try {
			// Stays -1 when no row matched, and the id > 0 test below then skips the second query.
			long id = -1L;
			Cursor c = searchInLocalContactsByPhone(number);

			if (c != null) {
				if (c.moveToFirst()) {
					do {
						boolean flag = false;
						if (number.length() >= 6) {

							contactName = c.getString(c
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
							id = c.getLong(c
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

							flag = true;
						} else {

							String contactNumber = c.getString(c
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

							flag = (contactNumber != null) && number
									.equalsIgnoreCase(PhoneNumberUtils.stripSeparators(contactNumber));

							if (flag) {
								contactName = c.getString(c
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
								id = c.getLong(c
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
							}
						}

						if (flag) {
							break;
						}

						contactName = null;
					} while (c.moveToNext());
				}
				c.close();

				/** Keep in sync with the contacts tab - if
				 *   "Display names with last names first" is chosen we should
				 *   return the contact name that is used in contacts.
				 */
				if (id > 0 && ContactUtils.isDisplayByLastName()) {
					// The query already selects by _ID. The name column is
					// DISPLAY_NAME_ALTERNATIVE here because getNameColumn checks the same
					// last-name-first setting just tested.
					c = getLocalContact(getNameColumn(), id);

					if (c != null) {
						if (c.moveToFirst()) {
							do {
								long contactId = c.getLong(c
										.getColumnIndex(ContactsContract.Contacts._ID));

								if (id == contactId) {
									contactName = c.getString(c
											.getColumnIndex(getNameColumn()));
									break;
								}
							} while (c.moveToNext());
						}
						c.close();
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Caught exception in getContactByPhone: ", ex);
		}
		return contactName;
	}


	/**
	 * Rebuilds the number cache from every phone data row. Rows with a blank or whitespace-only
	 * number are skipped. A number equal, by UCPhoneNumber's equals, to one already listed for the
	 * same contact is dropped.
	 */
	private void populatePhonesMap() {
		localNumbersMap.clear();
		Cursor numbersCursor = getNumbersDB();
		if (numbersCursor != null) {
			int numberIndex = numbersCursor.getColumnIndex(Phone.NUMBER);
			int idIndex = numbersCursor.getColumnIndex(Phone.CONTACT_ID);
			int typeIndex = numbersCursor.getColumnIndex(Phone.TYPE);
			int customLabelIndex = numbersCursor.getColumnIndex(Phone.LABEL);
			// Placing the cursor before the first row lets the moveToNext loop visit every row,
			// including the first.
			numbersCursor.moveToPosition(-1);
			while (numbersCursor.moveToNext()) {
				long contactId = numbersCursor.getLong(idIndex);
				String number = numbersCursor.getString(numberIndex);
				if (TextUtils.isEmpty(number) || TextUtils.isEmpty(number.trim())) {
					continue;
				}
				int type = numbersCursor.getInt(typeIndex);
				String label = numbersCursor.getString(customLabelIndex);

				ArrayList<UCPhoneNumber> nums = localNumbersMap.get(contactId);
				UCPhoneNumber num = new UCPhoneNumber(number, type, label);
				if (nums == null) {
					nums = new ArrayList<UCPhoneNumber>();
				}

				if (!nums.contains(num)) {
					nums.add(num);
					localNumbersMap.put(contactId, nums);
				}
			}
			numbersCursor.close();
		}
	}

	/**
	 * Rebuilds the name list in the order set by getSortOrder. Names may be null; those entries
	 * are skipped later by addContactToResultsList.
	 */
	private void populateContactNamesList(String nameColumn) {
		localContactNamesList.clear();
		Cursor contactsCursor = getAllLocalContacts(nameColumn);
		if (contactsCursor != null) {
			int nameIndex = contactsCursor.getColumnIndex(nameColumn);
			int idIndex = contactsCursor.getColumnIndex(Contacts._ID);
			contactsCursor.moveToPosition(-1);
			while (contactsCursor.moveToNext()) {
				String name = contactsCursor.getString(nameIndex);
				long id = contactsCursor.getLong(idIndex);
				localContactNamesList.add(new ContactName(id, name));
			}
			contactsCursor.close();
		}
	}

	/**
	 * Rebuilds the email cache from every email data row. Null or empty addresses are skipped.
	 * Repeated addresses are kept, unlike numbers in populatePhonesMap.
	 */
	private void populateContactEmailsMap() {
		localContactEmailsMap.clear();

		Cursor cur = resolver.query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				EMAIL_PROJECTION, null, null, null);

		if (cur != null) {
			final int emailIndex = cur.getColumnIndex(
					ContactsContract.CommonDataKinds.Email.ADDRESS);
			final int idIndex = cur.getColumnIndex(
					ContactsContract.CommonDataKinds.Email.CONTACT_ID);
			final int typeIndex = cur.getColumnIndex(
					ContactsContract.CommonDataKinds.Email.TYPE);
			EmailData ed;

			cur.moveToPosition(-1);
			while (cur.moveToNext()) {
				final String emailStr = cur.getString(emailIndex);
				if (emailStr == null || emailStr.equals("")) {
					continue;
				}
				final long contactId = cur.getLong(idIndex);
				final int type = cur.getInt(typeIndex);
				final String label;

				if (type == 0) {
					label = cur.getString(cur.getColumnIndex(
							ContactsContract.CommonDataKinds.Email.LABEL));
				} else {
					// The application context supplies the localized string for the type's
					// built-in label resource.
					Context context = ClientCommonApplication.getInstance();
					label = context.getString(ContactsContract
							.CommonDataKinds.Email.getTypeLabelResource(type));
				}

				ArrayList<EmailData> emails;
				ed = new EmailData(cur.getString(emailIndex), label);
				emails = localContactEmailsMap.get(contactId);
				if (emails == null) {
					emails = new ArrayList<EmailData>();
					emails.add(ed);
					localContactEmailsMap.put(contactId, emails);
				} else {
					emails.add(ed);
				}
			}
			cur.close();
		}
	}

	/**
	 * Always refills all three caches, which also refreshes the data that later filtered searches
	 * reuse.
	 */
	private ArrayList<ContactInfo> createAllLocalContactsList() {
		populateContactNamesList(getNameColumn());
		populatePhonesMap();
		populateContactEmailsMap();
		ArrayList<ContactInfo> contactList;
		contactList = new ArrayList<ContactInfo>();
		for (ContactName contactName : localContactNamesList) {
			addContactToResultsList(contactList, contactName);
		}
		return contactList;
	}

	/**
	 * Adds one entry per cached phone number, so a contact with two numbers yields two entries
	 * with the same name. All of a contact's entries share the same email list object, which is
	 * null when the contact has no emails. Contacts with an empty name or no cached numbers add
	 * nothing.
	 */
	private void addContactToResultsList(ArrayList<ContactInfo> contactList, ContactName contactName) {
		if (!TextUtils.isEmpty(contactName.name)) {
			ArrayList<UCPhoneNumber> nums = localNumbersMap.get(contactName.id);
			if (nums != null) {
				for (UCPhoneNumber number : nums) {
					ContactInfo temp = new ContactInfo();
					temp.setDisplayName(contactName.name);
					temp.setLocalNumber(number);
					// local contact type
					temp.setType(2);
					temp.setEmailAddressList(localContactEmailsMap.get(contactName.id));
					contactList.add(temp);
				}
			}
		}
	}

	/**
	 * Keeps the cursor's sorted order and takes numbers and emails from the caches. The caller
	 * closes the cursor.
	 */
	private ArrayList<ContactInfo> createFilteredContactsList(Cursor contactsCursor, String nameColumn) {
		contactsCursor.moveToPosition(-1);
		final int nameIndex = contactsCursor.getColumnIndex(nameColumn);
		final int idIndex = contactsCursor.getColumnIndex(Contacts._ID);
		ArrayList<ContactInfo> contactList;
		contactList = new ArrayList<ContactInfo>();
		while (contactsCursor.moveToNext()) {
			String name = contactsCursor.getString(nameIndex);
			long id = contactsCursor.getLong(idIndex);
			ContactName contact = new ContactName(id, name);
			addContactToResultsList(contactList, contact);
		}
		return contactList;
	}

	/**
	 * Uses the same selection as PEOPLE_SELECTION, so only contacts with a phone number are
	 * listed.
	 */
	private Cursor getAllLocalContacts(String nameColumn) {
		String[] peopleProjection = {
				Contacts._ID,
				nameColumn,
				Contacts.HAS_PHONE_NUMBER
		};
		return resolver.query(Contacts.CONTENT_URI,
				peopleProjection,
				ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1",
				null, getSortOrder());
	}

	/**
	 * The selection is built from the numeric id, so it matches at most one contact row.
	 */
	private Cursor getLocalContact(String nameColumn, long id) {
		String[] peopleProjection = {
				Contacts._ID,
				nameColumn,
				Contacts.HAS_PHONE_NUMBER
		};
		return resolver.query(Contacts.CONTENT_URI,
				peopleProjection,
				Contacts._ID + " = " + id,
				null, getSortOrder());
	}

	/**
	 * The number is URI-encoded before it is appended, so characters such as "+" or "#" stay
	 * inside the filter segment.
	 */
	private Cursor searchInLocalContactsByPhoneLookup(String searchString) {

		String[] phoneLookupProjection = {
				PhoneLookup.NUMBER,
				PhoneLookup.TYPE,
				PhoneLookup.DISPLAY_NAME
		};

		Uri uriSearch = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(searchString));

		return resolver.query(uriSearch,
				phoneLookupProjection,
				null, null, null);

	}

	private Cursor searchInLocalContactsByPhone(String searchString) {
		Uri uriSearch = Uri.withAppendedPath(CommonDataKinds.Phone.CONTENT_FILTER_URI, searchString);

		return resolver.query(uriSearch, getPhoneProjection(), null, null, null);
	}

	/**
	 * The contacts filter URI matches the search string against contact names; rows are restricted
	 * to contacts with a phone number.
	 */
	private Cursor searchInLocalContactsByName(String searchString, final String nameColumn) {
		Uri uriSearch = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, searchString);
		String[] phoneLookupProjection = {
				Contacts._ID,
				nameColumn
		};

		return resolver.query(uriSearch,
				phoneLookupProjection,
				PEOPLE_SELECTION,
				null, getSortOrder());
	}

	private Cursor getNumbersDB() {
		return resolver.query(CommonDataKinds.Phone.CONTENT_URI, getPhoneProjection(), null, null, null);
	}

	private String[] getPhoneProjection() {
		return new String[] {
				Phone.CONTACT_ID,
				Phone.NUMBER,
				Phone.TYPE,
				Phone.LABEL,
				Phone.DISPLAY_NAME };
	}

	/**
	 * Picks the alternative, last-name-first display column when that display setting is on.
	 */
	private String getNameColumn() {
		return ContactUtils.isDisplayByLastName() ? Contacts.DISPLAY_NAME_ALTERNATIVE
				: Contacts.DISPLAY_NAME_PRIMARY;
	}

	/**
	 * Sort order follows its own setting, separate from the display-name setting in getNameColumn.
	 */
	private String getSortOrder() {
		return ContactUtils.isSortByLastName() ? Contacts.SORT_KEY_ALTERNATIVE : Contacts.SORT_KEY_PRIMARY;
	}

	/**
	 * Pairs a contact id with its display name as read from the chosen name column; the name may
	 * be null.
	 */
	private static class ContactName {
		long id;
		String name;

		public ContactName(long id, String name) {
			this.id = id;
			this.name = name;
		}
	}
}
