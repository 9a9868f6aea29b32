/*
 * Turns contact storage XML into an Addressbook with a pull parser, starting either from a string
 * or from a parser already positioned inside a private data reply. The top-level method walks
 * events until the closing contact_storage tag or the end of the document. It passes each
 * recognised section start tag to a helper, which consumes events up to that section's own closing
 * tag and leaves the parser there for the caller's loop. Contacts are stored on the book first,
 * and groups and favourites refer to them only by numeric id, resolved through the book. An
 * exception in any helper aborts the whole parse; the top-level method logs it and returns what
 * was built so far.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.logger.Logger;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class contains useful methods to parse the contact store XML
 *
 */
public class ContactStoreParser {
    /**
     * Use an XML pull parser to parse the contact store XML string into an Addressbook
     * @param xmlString
     * @return the parsed address book, or an empty one if the string is empty
     */
    public static Addressbook getAddressbook(String xmlString) {
        XmlPullParser xpp = null;
        Addressbook addressbook = null;

        // A null or empty string yields a new book, and no download state is set on it here.
        if (TextUtils.isEmpty(xmlString)) {
            return new Addressbook();
        }
        try {
            // getBytes() uses the platform default charset, so this round trip changes the text
            // only when that default is not UTF-8; every Java platform must support UTF-8, so the
            // catch is not expected to run.
            xmlString = new String(xmlString.getBytes(), "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xmlString));
        } catch (Exception e) {
            Logger.logError("com.belrito.xmpp.android.core", e.getMessage(), e);
        }
        addressbook = getAddressbook(xpp);
        return addressbook;
    }

    public static  Addressbook getAddressbook(XmlPullParser xpp) {
        // Created up front so that the catch below can return a partial result.
        Addressbook addressbook = new Addressbook();
        try {
            int eventType = xpp.getEventType();
            String currentTag = xpp.getName();
            // The loop ends at the closing contact_storage tag or at the end of the document. It
            // therefore works both on a whole string, where it starts at START_DOCUMENT, and on a
            // parser that the provider in the download thread passes in mid-reply.
            while (eventType != XmlPullParser.END_DOCUMENT && ((eventType != XmlPullParser.END_TAG)
                    || !"contact_storage".equals(currentTag))) {
                eventType = xpp.next();
                currentTag = xpp.getName();
                // Only start tags are acted on; each helper returns with the parser on its
                // section's end tag, which the next iteration moves past.
                if ("addressbook".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
                    String timestamp = xpp.getAttributeValue(null, "timestamp");
                    addressbook.setTimestamp(timestamp);
                    String schemaVersion = xpp.getAttributeValue(null, "schema-version");
                    // A missing or empty schema-version means version 1 (absent gives 1, "2" gives
                    // 2); a non-numeric value throws and ends the parse in the catch.
                    Integer version = TextUtils.isEmpty(schemaVersion)? 1 : new Integer(schemaVersion);
                    addressbook.setSchemaVersion(version);
                } else if ("contacts".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
                    ArrayList<AbstractContact> contacts = parseContacts(xpp);
                    addressbook.setContactList(contacts);
                } else if ("groups".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
                    // Groups and favourites look contacts up by id in the book, so they find
                    // members only when the contacts section came earlier in the XML; ids not yet
                    // known are skipped without notice.
                    parseGroups(xpp, addressbook);
                } else if ("favourites".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
                    parseFavourites(xpp, addressbook);
                }
            }
            // Reached only when the loop finishes without an exception; a book returned from the
            // catch keeps whatever download state it was created with.
            addressbook.setDownloadState(Addressbook.LATEST_DOWNLOAD_STATE);
        } catch (Exception e) {
            Logger.logError("com.belrito.xmpp.android.core", "", e);
        }
        return addressbook;
    }

    private static  void parseFavourites(XmlPullParser xpp, Addressbook addressbook)
            throws Exception {
        // Collected into one Group that replaces the book's favourites once the closing favourites
        // tag is reached.
        Group favorites = new Group();
        int eventType = xpp.getEventType();
        String currentTag = xpp.getName();
        while (eventType != XmlPullParser.END_TAG || !"favourites".equals(currentTag)) {
            eventType = xpp.next();
            currentTag = xpp.getName();
            if ("favourite".equals(currentTag)) {
                if (eventType == XmlPullParser.START_TAG) {
                    // A missing or non-numeric id throws NumberFormatException, which aborts the
                    // whole address book parse.
                    int id = new Integer(xpp.getAttributeValue(null, "id"));
                    ExtendedContact contact = addressbook.getContactById(id);
                    // Ids with no matching contact are dropped; each match is added to the
                    // favourites group and also flagged on the contact itself.
                    if (contact != null) {
                        favorites.addContact(contact);
                        contact.setFavorite(true);
                    }
                }
            }
        }
        addressbook.setFavorites(favorites);
    }

    private static  void parseGroups(XmlPullParser xpp, Addressbook addressbook) throws Exception {
        // parseGroup handles each group start tag and returns on that group's end tag; the
        // finished list is set on the book at the closing groups tag.
        ArrayList<Group> groups = new ArrayList<Group>();
        String currentTag = xpp.getName();
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_TAG || !"groups".equals(currentTag)) {
            eventType = xpp.next();
            currentTag = xpp.getName();
            if ("group".equals(currentTag)) {
                if (eventType == XmlPullParser.START_TAG) {
                    Group group = parseGroup(xpp, addressbook);
                    groups.add(group);
                }
            }
        }
        addressbook.setGroupList(groups);
    }

    private static  Group parseGroup(XmlPullParser xpp, Addressbook addressbook) throws Exception {
        Group group = new Group();
        String currentTag = xpp.getName();
        int eventType = xpp.getEventType();
        // The id and q attributes must be integers or the parse aborts, and q becomes the group's
        // order; display_name may be absent and is then stored as null.
        int id = new Integer(xpp.getAttributeValue(null, "id"));
        group.setId(id);
        String displayName = xpp.getAttributeValue(null, "display_name");
        group.setName(displayName);
        int order = new Integer(xpp.getAttributeValue(null, "q"));
        group.setOrder(order);
        // A self-closing group reports START_TAG then END_TAG, so the loop ends after one step
        // with no members.
        while (eventType != XmlPullParser.END_TAG || !"group".equals(currentTag)) {
            eventType = xpp.next();
            currentTag = xpp.getName();
            if ("member".equals(currentTag)) {
                if (eventType == XmlPullParser.START_TAG) {
                    int memberId = new Integer(xpp.getAttributeValue(null, "id"));
                    // Member ids are resolved against the contacts already in the book; unknown
                    // ids are skipped.
                    ExtendedContact contact = addressbook.getContactById(memberId);
                    if (contact != null) {
                        group.addContact(contact);
                    }
                }
            }
        }
        return group;
    }

    private static  ArrayList<AbstractContact> parseContacts(XmlPullParser xpp) throws Exception {
        ArrayList<AbstractContact> contacts = new ArrayList<AbstractContact>();
        String currentTag = xpp.getName();
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_TAG || !"contacts".equals(currentTag)) {
            eventType = xpp.next();
            currentTag = xpp.getName();
            if ("contact".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
                ExtendedContact extendedContact = parseContact(xpp);
                // contains uses ExtendedContact's equals, so a contact equal to an earlier one is
                // dropped and the first occurrence is kept.
                if (!contacts.contains(extendedContact)) {
                    contacts.add(extendedContact);
                }
            }
        }
        return contacts;
    }

    private static  ExtendedContact parseContact(XmlPullParser xpp) throws Exception {
        ExtendedContact extendedContact = new ExtendedContact();
        String currentTag = xpp.getName();
        int eventType = xpp.getEventType();
        // The id attribute must be an integer or the parse aborts; type is optional and may be
        // null.
        int id = new Integer(xpp.getAttributeValue(null, "id"));
        extendedContact.setId(id);
        String type = xpp.getAttributeValue(null, "type");
        extendedContact.setType(type);
        // Address parts are gathered in locals and combined into one Address after the loop, so a
        // contact always gets an Address even when every part is null.
        String street = null;
        String postalCode = null;
        String city = null;
        String country = null;
        String region = null;
        String location = null;
        while (eventType != XmlPullParser.END_TAG || !"contact".equals(currentTag)) {
            eventType = xpp.next();
            currentTag = xpp.getName();
            if ("display_name".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
                // Each simple field advances the parser once: on text, the value is stored and the
                // end tag is consumed by the extra next(). An empty element yields END_TAG
                // directly and leaves the field unset. Either way the field's end tag is consumed
                // here, and elements not listed are passed over one event at a time.
                if (xpp.next() == XmlPullParser.TEXT) {
                    extendedContact.setName(xpp.getText());
                    xpp.next();
                }
            } else if ("title".equals(currentTag)
                    && eventType == XmlPullParser.START_TAG) {
                if (xpp.next() == XmlPullParser.TEXT) {
                    extendedContact.setTitle(xpp.getText());
                    xpp.next();
                }
            } else if ("department".equals(currentTag)
                    && eventType == XmlPullParser.START_TAG) {
                if (xpp.next() == XmlPullParser.TEXT) {
                    extendedContact.setDepartment(xpp.getText());
                    xpp.next();
                }
            } else if ("first_name".equals(currentTag)
                    && eventType == XmlPullParser.START_TAG) {
                if (xpp.next() == XmlPullParser.TEXT) {
                    extendedContact.setFirstName(xpp.getText());
                    xpp.next();
                }
            } else if ("last_name".equals(currentTag)
                    && eventType == XmlPullParser.START_TAG) {
                if (xpp.next() == XmlPullParser.TEXT) {
                    extendedContact.setLastName(xpp.getText());
                    xpp.next();
                }
            } else if ("hiragana_first_name".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
                if (xpp.next() == XmlPullParser.TEXT) {
                    extendedContact.setHgFirstName(xpp.getText());
                    xpp.next();
                }
            } else if ("hiragana_last_name".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
                if (xpp.next() == XmlPullParser.TEXT) {
                    extendedContact.setHgLastName(xpp.getText());
                    xpp.next();
                }
            } else if ("group_id".equals(currentTag)
                    && eventType == XmlPullParser.START_TAG) {
                if (xpp.next() == XmlPullParser.TEXT) {
                    extendedContact.setGroupId(xpp.getText());
                    xpp.next();
                }
            } else if ("email".equals(currentTag)
                    && eventType == XmlPullParser.START_TAG) {
                if (xpp.next() == XmlPullParser.TEXT) {
                    extendedContact.setEmail(xpp.getText());
                    xpp.next();
                }
            } else if ("web".equals(currentTag)
                    && eventType == XmlPullParser.START_TAG) {
                if (xpp.next() == XmlPullParser.TEXT) {
                    extendedContact.setWeb(xpp.getText());
                    xpp.next();
                }
            } else if ("street".equals(currentTag)
                    && eventType == XmlPullParser.START_TAG) {
                if (xpp.next() == XmlPullParser.TEXT) {
                    street = xpp.getText();
                    xpp.next();
                }
            } else if ("postal_code".equals(currentTag)
                    && eventType == XmlPullParser.START_TAG) {
                if (xpp.next() == XmlPullParser.TEXT) {
                    postalCode = xpp.getText();
                    xpp.next();
                }
            } else if ("city".equals(currentTag)
                    && eventType == XmlPullParser.START_TAG) {
                if (xpp.next() == XmlPullParser.TEXT) {
                    city = xpp.getText();
                    xpp.next();
                }
            } else if ("region".equals(currentTag)
                    && eventType == XmlPullParser.START_TAG) {
                if (xpp.next() == XmlPullParser.TEXT) {
                    region = xpp.getText();
                    xpp.next();
                }
            } else if ("country".equals(currentTag)
                    && eventType == XmlPullParser.START_TAG) {
                if (xpp.next() == XmlPullParser.TEXT) {
                    country = xpp.getText();
                    xpp.next();
                }
            } else if ("location".equals(currentTag)
                    && eventType == XmlPullParser.START_TAG) {
                if (xpp.next() == XmlPullParser.TEXT) {
                    location = xpp.getText();
                    xpp.next();
                }
            } else if ("communication".equals(currentTag)
                    && eventType == XmlPullParser.START_TAG) {
                // parseCommunication returns with the parser on the communication end tag, which
                // cannot end this loop because its name is not contact.
                parseCommunication(xpp, extendedContact);
            }
        }
        extendedContact.setAddress(new Address(street, postalCode, city, region, country, location));
        return extendedContact;
    }

    private static  void parseCommunication(XmlPullParser xpp, ExtendedContact extendedContact) throws Exception {
        xpp.getEventType();
        // All attributes are read while the parser is still on the communication start tag, since
        // they are no longer available after next(); for the same reason pin1 and pin2 are read
        // before advancing in the conference branch.
        String type = xpp.getAttributeValue(null, "type");
        String source = xpp.getAttributeValue(null, "source");
        String sequence = xpp.getAttributeValue(null, "sequence");
        boolean isDefault = false;
        String def = xpp.getAttributeValue(null, "default");
        // Boolean parsing treats only "true", in any letter case, as true; any other value leaves
        // the entry non-default.
        if (def != null) {
            isDefault = new Boolean(def);
        }

        // The branch chosen by type fills the number from the element text; if the element is
        // empty, the entry is not added to the contact.
        Communication communication = new Communication();
        communication.setSequence(sequence);
        communication.setSource(source);
        communication.setType(type);

        // Phone-like types are added to lists on the contact; when several entries are marked
        // default, the last one parsed becomes the default number.
        if ("work_phone".equals(type)) {
            if (xpp.next() == XmlPullParser.TEXT) {
                String number = xpp.getText();
                communication.setNumber(number);
                extendedContact.addWorkPhone(communication);
                if (isDefault) {
                    extendedContact.setDefaultNumber(number);
                }
                xpp.next();
            }
        } else if ("home_phone".equals(type)) {
            if (xpp.next() == XmlPullParser.TEXT) {
                String number = xpp.getText();
                communication.setNumber(number);
                extendedContact.addHomePhone(communication);
                if (isDefault) {
                    extendedContact.setDefaultNumber(number);
                }
                xpp.next();
            }
        } else if ("mobile_phone".equals(type)) {
            if (xpp.next() == XmlPullParser.TEXT) {
                String number = xpp.getText();
                communication.setNumber(number);
                extendedContact.addMobilePhone(communication);
                if (isDefault) {
                    extendedContact.setDefaultNumber(number);
                }
                xpp.next();
            }
        } else if ("sip".equals(type)) {
            if (xpp.next() == XmlPullParser.TEXT) {
                String number = xpp.getText();
                communication.setNumber(number);
                extendedContact.addSipPhone(communication);
                if (isDefault) {
                    extendedContact.setDefaultNumber(number);
                }
                xpp.next();
            }

        } else if ("jid".equals(type)) {
            // A jid entry stores only its text through addJid, and it can also become the default.
            if (xpp.next() == XmlPullParser.TEXT) {
                String jid = xpp.getText();
                extendedContact.addJid(jid);
                if (isDefault) {
                    extendedContact.setDefaultNumber(jid);
                }
                xpp.next();
            }

        } else if ("conference_number".equals(type)) {
            String pin1 = xpp.getAttributeValue(null, "pin1");
            String pin2 = xpp.getAttributeValue(null, "pin2");
            communication.setPinOne(pin1);
            communication.setPinTwo(pin2);
            if (xpp.next() == XmlPullParser.TEXT) {
                String number = xpp.getText();
                communication.setNumber(number);
                extendedContact.addConfNumber(communication);
                if (isDefault) {
                    extendedContact.setDefaultNumber(number);
                }
                xpp.next();
            }
        } else if ("extension_number".equals(type)) {
            if (xpp.next() == XmlPullParser.TEXT) {
                String number = xpp.getText();
                communication.setNumber(number);
                extendedContact.addExtPhone(communication);
                if (isDefault) {
                    extendedContact.setDefaultNumber(number);
                }
                xpp.next();
            }
        } else if ("yahoo_id".equals(type)) {
            // Yahoo id, bw_userid and pager go through single-value setters and ignore the default
            // attribute.
            if (xpp.next() == XmlPullParser.TEXT) {
                String number = xpp.getText();
                communication.setNumber(number);
                extendedContact.setYahooId(communication);
                xpp.next();
            }
        } else if ("bw_userid".equals(type)) {
            if (xpp.next() == XmlPullParser.TEXT) {
                String number = xpp.getText();
                communication.setNumber(number);
                extendedContact.setBwUserId(communication);
                xpp.next();
            }
        } else if ("pager".equals(type)) {
            if (xpp.next() == XmlPullParser.TEXT) {
                String number = xpp.getText();
                communication.setNumber(number);
                extendedContact.setPager(communication);
                xpp.next();
            }
        } else {
            // Any other or missing type is stored as an other phone.
            if (xpp.next() == XmlPullParser.TEXT) {
                String number = xpp.getText();
                communication.setNumber(number);
                extendedContact.addOtherPhone(communication);
                if (isDefault) {
                    extendedContact.setDefaultNumber(number);
                }
                xpp.next();
            }
        }

    }

}
