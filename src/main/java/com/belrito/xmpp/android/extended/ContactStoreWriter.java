/*
 * Builds an XML snapshot of an address book and stores it encrypted in app-private storage under
 * the account's name, or reads such a file back and decrypts it. writeAddressbook drives the
 * serializer through three helpers in a fixed order: contacts, then groups, then favourites, each
 * under the one addressbook element. saveToFile encrypts the book's toXML output and writes it
 * only when ContactStoreTimestampUtils accepts the book's timestamp, then stores that timestamp.
 * readFromFile reverses this with the same context and account, so the account string must match
 * between the two calls.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.core.util.CryptoUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlSerializer;

public class ContactStoreWriter {

	/**
	 * Returns the whole document as a String, or null when any step throws. The caller supplies
	 * the timestamp text, which is written unchanged as an attribute.
	 */
	public static String writeAddressbook(Addressbook aBook, String timestp) {
		String output = null;

		StringWriter xmlStringWriter = new StringWriter();
		XmlSerializer xmlSerializer = new KXmlSerializer();

		try {

			xmlSerializer.setOutput(xmlStringWriter);

			xmlSerializer.startTag(null, "contact_storage");
			// The namespace is written as an ordinary attribute, so no prefix mapping is set up on
			// the serializer.
			xmlSerializer.attribute(null, "xmlns", "bsft-private-storage");

			xmlSerializer.startTag(null, "addressbook");

			xmlSerializer.attribute(null, "version", "1.0");
			xmlSerializer.attribute(null, "timestamp", timestp);
			// The schema version comes from the book as an int and is written as decimal text.
			xmlSerializer.attribute(null, "schema-version", Integer.toString(aBook.getSchemaVersion()));
			xmlSerializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			xmlSerializer.attribute(null, "xsi:noNamespaceSchemaLocation", "contact_store.xsd");

			// This call order fixes the element order in the output: contacts, then groups, then
			// favourites. A section whose list is empty is left out entirely, so an empty book
			// gives an addressbook element with only its attributes.
			writeContacts(aBook, xmlSerializer);
			writeGroups(aBook, xmlSerializer);
			writeFavourites(aBook, xmlSerializer);

			xmlSerializer.endTag(null, "addressbook");

			xmlSerializer.endTag(null, "contact_storage");
			xmlSerializer.endDocument();

			// The serializer is flushed before the writer is read, so the output string holds
			// every tag written so far.
			xmlSerializer.flush();
			xmlStringWriter.close();
			output = xmlStringWriter.toString();
			
		} catch (Exception e) {
			// All failures end here, including a ClassCastException from writeContacts; output
			// stays null, and callers must handle that.
			Log.e("writeAddressbook exception", "error occurred while creating xml file: " + e);
		}

		return output;
	}

	/**
	 * Writes only when isNewerDownload returns true for this book's timestamp and account;
	 * otherwise nothing is written and the stored timestamp is left unchanged.
	 */
	public static void saveToFile(Context ctx, Addressbook aBook, String account){
		
		/*If already download file for requested account, and downloaded timestamp is fresher then 
		new timestamp - then dont save to file */
		if(ContactStoreTimestampUtils.isNewerDownload(ctx, aBook.getTimestamp(), account)){

			// The XML is encrypted with the account as a parameter, so readFromFile must be given
			// the same account to decrypt it.
			String encryptedCsv = CryptoUtils.encryptLong(ctx, account, aBook.toXML());

			try {
				FileOutputStream fos;
				// The account string is used directly as the file name, so each account has one
				// file, and each save replaces that account's previous contents.
				fos = ctx.openFileOutput(account, Context.MODE_PRIVATE);
				fos.write(encryptedCsv.getBytes());
				fos.close();
				// The timestamp preference is updated only after the write and close succeed, so a
				// failed write leaves the earlier timestamp in place.
				ContactStoreTimestampUtils.setTimestampPreference(ctx, aBook
						.getTimestamp(), account);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the account's file, joins its contents into one string and returns the decrypted
	 * result. Errors are not caught here: a missing file or a read or decrypt failure reaches the
	 * caller as an exception.
	 */
	public static String readFromFile(Context ctx, String account) throws Exception{
		
		String rez = null;
		StringBuffer strContent = new StringBuffer("");
	    int ch;
	    FileInputStream fis;
	    fis = ctx.openFileInput(account);

	    byte[] input = new byte[1024];

	    // Reads up to 1024 bytes at a time, and read returns how many it filled. For a 2500-byte
	    // file this gives chunks of 1024, 1024 and 452 bytes, each decoded and appended in order.
	    while( (ch = fis.read(input)) != -1){
	        strContent.append(new String(input,0,ch));
	        input = new byte[1024];
	    }

	    fis.close();
	    
	    // The result is whatever decryptLong returns for the joined text and this account.
	    rez = CryptoUtils.decryptLong(ctx, account, strContent.toString());
		
		return rez;
	}


	/**
	 * Writes one favourite element per contact in the favourites group, identified by contact id
	 * only.
	 */
	private static void writeFavourites(Addressbook aBook, XmlSerializer xmlSerializer) throws IOException {

		// write Favourites list

		Group favoriteGroup = aBook.getFavorites();
		// The contacts are copied into a new list, so the loop runs over a snapshot taken at this
		// point.
		List<AbstractContact> favourites = new ArrayList<AbstractContact>(favoriteGroup.getContacts());

		// An empty favourites group produces no favourites element at all.
		if (favourites.isEmpty()) {
		} else {

			xmlSerializer.startTag(null, "favourites");

			for (int i = 0; i < favourites.size(); i++) {
				xmlSerializer.startTag(null, "favourite");

				xmlSerializer.attribute(null, "id", Integer.toString(favourites.get(i).getId()));
				// q is the 1-based position in the list, not a value stored on the contact: with
				// three favourites the q values are 1, 2 and 3 in list order.
				xmlSerializer.attribute(null, "q", Integer.toString(i + 1));

				xmlSerializer.endTag(null, "favourite");
			}

			xmlSerializer.endTag(null, "favourites");

		}
	}

	/**
	 * Writes each group with its id, order and display name, and lists its members by contact id.
	 * Full contact details appear only in the contacts section.
	 */
	private static void writeGroups(Addressbook aBook, XmlSerializer xmlSerializer) throws IOException {

		// write Groups list

		List<Group> groups = new ArrayList<Group>(aBook.getGroupList());

		if (groups.isEmpty()) {
		} else {

			xmlSerializer.startTag(null, "groups");
			for (Group group : groups) {

				xmlSerializer.startTag(null, "group");
				xmlSerializer.attribute(null, "id", Integer.toString(group.getId()));
				// Unlike favourites, q here is the group's own order value, so gaps or repeats in
				// the stored order show up in the output unchanged.
				xmlSerializer.attribute(null, "q", Integer.toString(group.getOrder()));
				xmlSerializer.attribute(null, "display_name", group.getName());

				// Members are written in the order the group returns them, and each member element
				// carries only the id.
				List<AbstractContact> members = group.getContacts();

				for (AbstractContact contact : members) {

					xmlSerializer.startTag(null, "member");
					xmlSerializer.attribute(null, "id", Integer.toString(contact.getId()));
					xmlSerializer.endTag(null, "member");
				}

				xmlSerializer.endTag(null, "group");

			}

			xmlSerializer.endTag(null, "groups");
		}

	}

	/**
	 * Writes every contact with its optional text fields, its address fields and its communication
	 * entries, in a fixed element order. Each entry in the contact list must be an
	 * ExtendedContact.
	 */
	private static void writeContacts(Addressbook aBook, XmlSerializer xmlSerializer) throws IOException {

		// write Contacts

		List<AbstractContact> contactsList = new ArrayList<AbstractContact>(aBook.getContactList());

		if (contactsList.isEmpty()) {
		} else {

			xmlSerializer.startTag(null, "contacts");

			for (AbstractContact aContact : contactsList) {
				// A contact of any other AbstractContact subtype makes this cast throw, which
				// aborts the whole document and makes writeAddressbook return null.
				ExtendedContact contact = (ExtendedContact) aContact;

				xmlSerializer.startTag(null, "contact");

				xmlSerializer.attribute(null, "id", Integer.toString(contact.getId()));
				// TextUtils.isEmpty is true for both null and "", so a missing value and an empty
				// one both leave the attribute or element out.
				if (!TextUtils.isEmpty(contact.getType())) {
					xmlSerializer.attribute(null, "type", contact.getType());
				}

				String temp;
				temp = contact.getName();

				if (!TextUtils.isEmpty(temp)) {
					xmlSerializer.startTag(null, "display_name");
					xmlSerializer.text(temp);
					xmlSerializer.endTag(null, "display_name");
				}

				temp = contact.getTitle();
				if (!TextUtils.isEmpty(temp)) {
					xmlSerializer.startTag(null, "title");
					xmlSerializer.text(temp);
					xmlSerializer.endTag(null, "title");
				}

				temp = contact.getDepartment();
				if (!TextUtils.isEmpty(temp)) {
					xmlSerializer.startTag(null, "department");
					xmlSerializer.text(temp);
					xmlSerializer.endTag(null, "department");
				}

				temp = contact.getFirstName();
				if (!TextUtils.isEmpty(temp)) {
					xmlSerializer.startTag(null, "first_name");
					xmlSerializer.text(temp);
					xmlSerializer.endTag(null, "first_name");
				}

				temp = contact.getLastName();
				if (!TextUtils.isEmpty(temp)) {
					xmlSerializer.startTag(null, "last_name");
					xmlSerializer.text(temp);
					xmlSerializer.endTag(null, "last_name");
				}

				temp = contact.getHgFirstName();
				if (!TextUtils.isEmpty(temp)) {
					xmlSerializer.startTag(null, "hiragana_first_name");
					xmlSerializer.text(temp);
					xmlSerializer.endTag(null, "hiragana_first_name");
				}

				temp = contact.getHgLastName();
				if (!TextUtils.isEmpty(temp)) {
					xmlSerializer.startTag(null, "hiragana_last_name");
					xmlSerializer.text(temp);
					xmlSerializer.endTag(null, "hiragana_last_name");
				}

				temp = contact.getGroupId();
				if (!TextUtils.isEmpty(temp)) {

					xmlSerializer.startTag(null, "group_id");
					xmlSerializer.text(temp);
					xmlSerializer.endTag(null, "group_id");
				}

				temp = contact.getEmail();
				if (!TextUtils.isEmpty(temp)) {
					xmlSerializer.startTag(null, "email");
					xmlSerializer.text(temp);
					xmlSerializer.endTag(null, "email");
				}

				temp = contact.getWeb();
				if (!TextUtils.isEmpty(temp)) {
					xmlSerializer.startTag(null, "web");
					xmlSerializer.text(temp);
					xmlSerializer.endTag(null, "web");
				}

				// Address parts are written directly inside the contact element, with no wrapping
				// address element. A null address writes none of them.
				Address addr = contact.getAddress();
				if (addr != null) {
					temp = addr.getStreet();
					if (!TextUtils.isEmpty(temp)) {
						xmlSerializer.startTag(null, "street");
						xmlSerializer.text(temp);
						xmlSerializer.endTag(null, "street");
					}

					temp = addr.getPostalCode();
					if (!TextUtils.isEmpty(temp)) {
						xmlSerializer.startTag(null, "postal_code");
						xmlSerializer.text(temp);
						xmlSerializer.endTag(null, "postal_code");
					}

					temp = addr.getCity();
					if (!TextUtils.isEmpty(temp)) {
						xmlSerializer.startTag(null, "city");
						xmlSerializer.text(temp);
						xmlSerializer.endTag(null, "city");
					}

					temp = addr.getRegion();
					if (!TextUtils.isEmpty(temp)) {
						xmlSerializer.startTag(null, "region");
						xmlSerializer.text(temp);
						xmlSerializer.endTag(null, "region");
					}

					temp = addr.getCountry();
					if (!TextUtils.isEmpty(temp)) {
						xmlSerializer.startTag(null, "country");
						xmlSerializer.text(temp);
						xmlSerializer.endTag(null, "country");
					}

					temp = addr.getLocation();
					if (!TextUtils.isEmpty(temp)) {
						xmlSerializer.startTag(null, "location");
						xmlSerializer.text(temp);
						xmlSerializer.endTag(null, "location");
					}
				}

				String defaultNumber = contact.getDefaultNumber();
				// This flag guards each equals call below, so a null or empty default number never
				// marks any entry.
				boolean isDefaultNumber = (!TextUtils.isEmpty(defaultNumber));

				ArrayList<Communication> workPhoneList = contact.getWorkPhoneList();
				for (Communication communication : workPhoneList) {
					xmlSerializer.startTag(null, "communication");
					xmlSerializer.attribute(null, "type", "work_phone");

					// Any entry whose number equals the default gets default="true", in any list.
					// If the default is "1001" and both a work phone and an extension are "1001",
					// both are marked.
					if (isDefaultNumber && defaultNumber.equals(communication.getNumber())) {
						xmlSerializer.attribute(null, "default", "true");
					}

					if (!TextUtils.isEmpty(communication.getSource())) {
						xmlSerializer.attribute(null, "source", communication.getSource());
					}

					if (!TextUtils.isEmpty(communication.getSequence())) {
						xmlSerializer.attribute(null, "sequence", communication.getSequence());
					}

					// The number is the element's text content, written after all its attributes.
					xmlSerializer.text(communication.getNumber());
					xmlSerializer.endTag(null, "communication");
				}

				ArrayList<Communication> sipPhoneList = contact.getSipPhoneList();
				for (Communication communication : sipPhoneList) {
					xmlSerializer.startTag(null, "communication");
					xmlSerializer.attribute(null, "type", "sip");

					if (isDefaultNumber && defaultNumber.equals(communication.getNumber())) {
						xmlSerializer.attribute(null, "default", "true");
					}

					if (!TextUtils.isEmpty(communication.getSource())) {
						xmlSerializer.attribute(null, "source", communication.getSource());
					}

					if (!TextUtils.isEmpty(communication.getSequence())) {
						xmlSerializer.attribute(null, "sequence", communication.getSequence());
					}

					xmlSerializer.text(communication.getNumber());
					xmlSerializer.endTag(null, "communication");
				}

				ArrayList<Communication> homePhoneList = contact.getHomePhoneList();
				for (Communication communication : homePhoneList) {
					xmlSerializer.startTag(null, "communication");
					xmlSerializer.attribute(null, "type", "home_phone");

					if (isDefaultNumber && defaultNumber.equals(communication.getNumber())) {
						xmlSerializer.attribute(null, "default", "true");
					}

					if (!TextUtils.isEmpty(communication.getSource())) {
						xmlSerializer.attribute(null, "source", communication.getSource());
					}

					if (!TextUtils.isEmpty(communication.getSequence())) {
						xmlSerializer.attribute(null, "sequence", communication.getSequence());
					}

					xmlSerializer.text(communication.getNumber());
					xmlSerializer.endTag(null, "communication");
				}

				ArrayList<Communication> mobilePhoneList = contact.getMobilePhoneList();
				for (Communication communication : mobilePhoneList) {
					xmlSerializer.startTag(null, "communication");
					xmlSerializer.attribute(null, "type", "mobile_phone");

					if (isDefaultNumber && defaultNumber.equals(communication.getNumber())) {
						xmlSerializer.attribute(null, "default", "true");
					}

					if (!TextUtils.isEmpty(communication.getSource())) {
						xmlSerializer.attribute(null, "source", communication.getSource());
					}

					if (!TextUtils.isEmpty(communication.getSequence())) {
						xmlSerializer.attribute(null, "sequence", communication.getSequence());
					}

					xmlSerializer.text(communication.getNumber());
					xmlSerializer.endTag(null, "communication");
				}

				ArrayList<Communication> confNumberList = contact.getConfNumberList();

				for (Communication communication : confNumberList) {

					xmlSerializer.startTag(null, "communication");
					// Conference numbers are the only kind that can also carry pin1 and pin2
					// attributes.
					xmlSerializer.attribute(null, "type", "conference_number");

					if (isDefaultNumber && defaultNumber.equals(communication.getNumber())) {
						xmlSerializer.attribute(null, "default", "true");
					}

					temp = communication.getPinOne();
					if (!TextUtils.isEmpty(temp)) {
						xmlSerializer.attribute(null, "pin1", temp);
					}

					temp = communication.getPinTwo();
					if (!TextUtils.isEmpty(temp)) {
						xmlSerializer.attribute(null, "pin2", temp);
					}

					if (!TextUtils.isEmpty(communication.getSource())) {
						xmlSerializer.attribute(null, "source", communication.getSource());
					}

					if (!TextUtils.isEmpty(communication.getSequence())) {
						xmlSerializer.attribute(null, "sequence", communication.getSequence());
					}

					xmlSerializer.text(communication.getNumber());
					xmlSerializer.endTag(null, "communication");
				}

				ArrayList<Communication> extNumberList = contact.getExtNumberList();
				for (Communication communication : extNumberList) {
					xmlSerializer.startTag(null, "communication");
					xmlSerializer.attribute(null, "type", "extension_number");

					if (isDefaultNumber && defaultNumber.equals(communication.getNumber())) {
						xmlSerializer.attribute(null, "default", "true");
					}

					if (!TextUtils.isEmpty(communication.getSource())) {
						xmlSerializer.attribute(null, "source", communication.getSource());
					}

					if (!TextUtils.isEmpty(communication.getSequence())) {
						xmlSerializer.attribute(null, "sequence", communication.getSequence());
					}

					xmlSerializer.text(communication.getNumber());
					xmlSerializer.endTag(null, "communication");
				}

				// The user id, pager and Yahoo id are single optional entries. Unlike the list
				// entries, they are never checked against the default number, so they never get
				// default="true".
				Communication bwUserId = contact.getBwUserId();
				if (bwUserId != null) {
					xmlSerializer.startTag(null, "communication");
					xmlSerializer.attribute(null, "type", "bw_userid");

					if (!TextUtils.isEmpty(bwUserId.getSource())) {
						xmlSerializer.attribute(null, "source", bwUserId.getSource());
					}

					if (!TextUtils.isEmpty(bwUserId.getSequence())) {
						xmlSerializer.attribute(null, "sequence", bwUserId.getSequence());
					}

					xmlSerializer.text(bwUserId.getNumber());
					xmlSerializer.endTag(null, "communication");
				}

				Communication pager = contact.getPager();
				if (pager != null) {
					xmlSerializer.startTag(null, "communication");
					xmlSerializer.attribute(null, "type", "pager");

					if (!TextUtils.isEmpty(pager.getSource())) {
						xmlSerializer.attribute(null, "source", pager.getSource());
					}

					if (!TextUtils.isEmpty(pager.getSequence())) {
						xmlSerializer.attribute(null, "sequence", pager.getSequence());
					}

					xmlSerializer.text(pager.getNumber());
					xmlSerializer.endTag(null, "communication");
				}

				Communication yahooId = contact.getYahooId();
				if (yahooId != null) {
					xmlSerializer.startTag(null, "communication");
					xmlSerializer.attribute(null, "type", "yahoo_id");

					if (!TextUtils.isEmpty(yahooId.getSource())) {
						xmlSerializer.attribute(null, "source", yahooId.getSource());
					}

					if (!TextUtils.isEmpty(yahooId.getSequence())) {
						xmlSerializer.attribute(null, "sequence", yahooId.getSequence());
					}

					xmlSerializer.text(yahooId.getNumber());
					xmlSerializer.endTag(null, "communication");
				}

				ArrayList<Communication> otherNumberList = contact.getOtherNumberList();
				for (Communication communication : otherNumberList) {
					xmlSerializer.startTag(null, "communication");
					// For other numbers the type attribute comes from the communication itself
					// rather than a fixed name.
					xmlSerializer.attribute(null, "type", communication.getType());

					if (isDefaultNumber && defaultNumber.equals(communication.getNumber())) {
						xmlSerializer.attribute(null, "default", "true");
					}

					if (!TextUtils.isEmpty(communication.getSource())) {
						xmlSerializer.attribute(null, "source", communication.getSource());
					}

					if (!TextUtils.isEmpty(communication.getSequence())) {
						xmlSerializer.attribute(null, "sequence", communication.getSequence());
					}

					xmlSerializer.text(communication.getNumber());
					xmlSerializer.endTag(null, "communication");
				}

				// Jids are plain strings, so they get a type and possibly the default flag, but no
				// source or sequence attributes.
				ArrayList<String> jidList = contact.getJidList();
				for (String communication : jidList) {
					xmlSerializer.startTag(null, "communication");
					xmlSerializer.attribute(null, "type", "jid");

					if (isDefaultNumber && defaultNumber.equals(communication)) {
						xmlSerializer.attribute(null, "default", "true");
					}
					xmlSerializer.text(communication);
					xmlSerializer.endTag(null, "communication");
				}

				// Communication elements appear in this order: work, sip, home, mobile,
				// conference, extension, user id, pager, Yahoo id, other, then jid.
				xmlSerializer.endTag(null, "contact");

			}

			xmlSerializer.endTag(null, "contacts");
		}
	}
}
