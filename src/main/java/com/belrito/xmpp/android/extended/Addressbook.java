/*
 * Keeps an in-memory address book of contacts and groups, stored as Smack private data whose XML
 * comes from ContactStoreWriter. Contacts sit in a list and an id map, with secondary indexes by
 * jid, by the last four characters of each phone number, and a list of contacts that have no jid.
 * updateContact and removeContact keep those indexes in step, and setContactList rebuilds them
 * all. New contacts and groups get negative temporary ids, which updateTempContact and
 * updateTempGroup later swap for random positive ids.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.MatchType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.jivesoftware.smackx.packet.PrivateData;

public class Addressbook implements PrivateData {

    /**
     * Phone numbers are indexed by at most their last four characters: "+15551234567" is filed
     * under "4567", while "123" is filed under itself.
     */
    private static final int NUMBERS_MAP_KEY_LENGTH = 4;
    public static final int CURRENT_SUPPORTED_VERSION = 5;
    public static final int MINIMAL_SUPPORTED_VERSION = 3;

    /**
     * Values for downloadState; only LATEST_DOWNLOAD_STATE lets canUploadAddressBook return true.
     */
    public static int INITIAL_DOWNLOAD_STATE = 0;
    public static int FAILED_DOWNLOAD_STATE = 1;
    public static int LATEST_DOWNLOAD_STATE = 2;

    private static final int TEMP_CONTACT_BASE_ID = -10;
    /**
     * Temporary ids start at -10 and go down by one per generateTempId call, so they cannot
     * collide with permanent ids, which lie between 1 and 1000000.
     */
    private int currentTempId = TEMP_CONTACT_BASE_ID;

    private ArrayList<AbstractContact> contactList;
    /**
     * Indexes the same contacts as contactList by id; every mutator must keep both in step.
     */
    private HashMap<Integer, ExtendedContact> contactMap;

    /**
     * Maps a jid to every contact listing it; removal drops a key once its list becomes empty, so
     * lookups return null rather than an empty list.
     */
    private HashMap<String, ArrayList<ExtendedContact>> jidMap;

    /**
     * Keyed by the last four number characters; lists may be left empty after
     * removeFromNumbersMap, which getContactByNumber treats as no match.
     */
    private HashMap<String, ArrayList<ExtendedContact>> numbersMap;

    private ArrayList<ExtendedContact> nonXmppContacts;

    private ArrayList<Group> groupList;
    private HashMap<Integer, Group> groupMap;
    private Group favorites;

    private String timestamp;

    private int version;

    private int downloadState;

    public Addressbook() {

        this.contactList = new ArrayList<AbstractContact>();
        this.contactMap = new HashMap<Integer, ExtendedContact>();

        this.jidMap = new HashMap<String, ArrayList<ExtendedContact>>();

        this.numbersMap = new HashMap<String, ArrayList<ExtendedContact>>();

        // holds those contacts that do not have any jid
        this.nonXmppContacts = new ArrayList<ExtendedContact>();

        this.groupList = new ArrayList<Group>();
        this.groupMap = new HashMap<Integer, Group>();
        this.favorites = new Group();

        // Default timestamp at the epoch, so any generated timestamp is later.
        this.timestamp = "1970-01-01T00:00:00";
        this.version = MINIMAL_SUPPORTED_VERSION;
        this.downloadState = INITIAL_DOWNLOAD_STATE;
    }

    public int getDownloadState() {
        return this.downloadState;
    }

    public void setDownloadState(int state) {
        this.downloadState = state;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getSchemaVersion() {
        return this.version;
    }

    public void setSchemaVersion(int version) {
        // Clamps old schemas up to the minimum: 2 becomes 3, while 7 is kept as is.
        if (version < Addressbook.MINIMAL_SUPPORTED_VERSION) {
            this.version = Addressbook.MINIMAL_SUPPORTED_VERSION;
        } else {
            this.version = version;
        }

    }

    public ArrayList<AbstractContact> getContactList() {
        return this.contactList;
    }

    public ArrayList<Group> getGroupList() {
        return this.groupList;
    }

    public Group getFavorites() {
        return this.favorites;
    }

    public ExtendedContact getContactById(final int id) {
        return this.contactMap.get(id);
    }

    /**
     * Moves a contact from a temporary to a permanent id and re-keys contactMap; contactList holds
     * the same object, so it needs no change. An unknown id is ignored.
     */
    public void updateTempContact(Integer id) {
        final ExtendedContact contact = this.contactMap.get(id);
        this.contactMap.remove(id);
        if (contact == null) {
            return;
        }
        // The contact leaves favorites before its id changes and is added back afterwards.
        if (contact.isFavorite()) {
            favorites.removeContact(contact);
        }
        contact.setId(generatePermanentId());
        this.contactMap.put(contact.getId(), contact);
        if (contact.isFavorite()) {
            favorites.addContact(contact);
        }
    }

    /**
     * Inserts or replaces a contact and refreshes every index. For a known id, the old version's
     * jid entries are dropped first. A contact with a default id gets the next temporary id, e.g.
     * -10. It is then appended to contactList and reindexed by jid, favorites, custom groups and
     * numbers.
     */
    public void updateContact(ExtendedContact contact) {
        ExtendedContact oldContact = null;
        if (this.contactMap.containsKey(contact.getId())) {
            oldContact = this.contactMap.get(contact.getId());
            // Removes by equality with the incoming object, not with oldContact.
            this.contactList.remove(contact);
            if (oldContact != null) {
                removeFromJidMap(oldContact);
            }
        }
        // The temporary id is assigned before the contactMap insert, so a new contact is keyed by
        // its negative id.
        if (contact.hasDefaultId()) {
            contact.setId(generateTempId());
        }
        this.contactList.add(contact);
        this.contactMap.put(contact.getId(), contact);

        this.handleContactByJid(contact);

        // Removing first and re-adding only favorites means a contact that is no longer a favorite
        // drops out of the favorites group.
        this.favorites.removeContact(contact);
        if (contact.isFavorite()) {
            this.favorites.addContact(contact);
        }

        this.updateContactCustomGroups(contact);
        // The old numbers are unindexed before the new ones are added, so a number the contact
        // keeps ends up indexed again.
        if (oldContact != null){
            removeFromNumbersMap(oldContact);
        }
        addToNumbersMap(contact);
    }

    /**
     * Groups that already hold an equal contact get this instance in its place, moved to the end
     * of the group's list; other groups are untouched.
     */
    public void updateContactCustomGroups(ExtendedContact contact) {
        for (Group group : groupList) {
            List<AbstractContact> contacts = group.getContacts();
            if (contacts.contains(contact)) {
                contacts.remove(contact);
                contacts.add(contact);
            }
        }
    }

    /**
     * A contact with no jid goes to nonXmppContacts. Otherwise it joins each jid's list, and
     * remove-then-add keeps a single, current instance per list.
     */
    private void handleContactByJid(ExtendedContact contact) {
        ArrayList<String> jidList = contact.getJidList();
        if (jidList.isEmpty()) {
            nonXmppContacts.remove(contact);
            nonXmppContacts.add(contact);
        }
        else {
            for (String jid : jidList) {
                if (this.jidMap.containsKey(jid)) {
                    this.jidMap.get(jid).remove(contact);
                    this.jidMap.get(jid).add(contact);
                } else {
                    ArrayList<ExtendedContact> jidContactList = new ArrayList<ExtendedContact>();
                    jidContactList.add(contact);
                    this.jidMap.put(jid, jidContactList);
                }
            }
        }
    }

    /**
     * Unindexes a contact by the jids of the given instance and also takes it out of
     * nonXmppContacts.
     */
    private void removeFromJidMap(ExtendedContact contact) {
        nonXmppContacts.remove(contact);
        for (String jid : contact.getJidList()) {
            ArrayList<ExtendedContact> jidArray = this.jidMap.get(jid);
            if (jidArray != null) {
                jidArray.remove(contact);
                if (jidArray.isEmpty()) {
                    this.jidMap.remove(jid);
                }
            }
        }
    }

    /**
     * Removes the contact from the list and map, favorites, every custom group, the jid index and
     * the number index, using the jids and numbers of the instance passed in.
     */
    public void removeContact(ExtendedContact contact) {
        if (this.contactMap.containsKey(contact.getId())) {
            this.contactList.remove(contact);
            this.contactMap.remove(contact.getId());
        }
        if (contact.isFavorite()) {
            this.favorites.removeContact(contact);
        }
        for (Group group : this.groupList) {
            group.removeContact(contact);
        }

        ArrayList<String> jidList = contact.getJidList();
        if (jidList.isEmpty()) {
            nonXmppContacts.remove(contact);
        }
        else {
            for (String removedJID : jidList) {
                ArrayList<ExtendedContact> jidArray = this.jidMap.get(removedJID);
                if (jidArray != null && !jidArray.isEmpty()) {
                    jidArray.remove(contact);
                    if (jidArray.isEmpty()) {
                        this.jidMap.remove(removedJID);
                    }
                }
            }
        }
        removeFromNumbersMap(contact);
    }

    /**
     * Gives a temporary group a permanent id, re-sorts the list and re-keys groupMap; an unknown
     * id is ignored.
     */
    public void updateTempGroup(Integer id) {
        final Group group = this.groupMap.get(id);
        this.groupMap.remove(id);
        if (group == null) {
            return;
        }
        this.groupList.remove(group);
        group.setId(generatePermanentId());
        this.groupList.add(group);
        sortGroups();
        this.groupMap.put(group.getId(), group);
    }

    public void updateGroup(Group group) {
        Group oldGroup = this.groupMap.get(group.getId());
        if (this.groupMap.containsKey(group.getId())) {
            this.groupList.remove(oldGroup);
        }
        // An order of -1 means unset: it takes the old group's order, or 0 for a group not seen
        // before.
        if (group.getOrder() == -1) {
            if (oldGroup != null) {
                group.setOrder(oldGroup.getOrder());
            } else {
                group.setOrder(0);
            }
        }
        // For a group not in the map, the existing groups are renumbered 1, 2, 3 in list order,
        // leaving 0 for an unset order; with groups A and B, they become 1 and 2.
        if (oldGroup == null) {
            for (int i = 0; i < this.groupList.size(); i++) {
                this.groupList.get(i).setOrder((i + 1));
            }
        }
        if (group.isNewGroup()) {
            group.setId(generateTempId());
        }
        this.groupList.add(group);
        sortGroups();
        this.groupMap.put(group.getId(), group);
    }

    private void sortGroups() {
        Collections.sort(this.groupList);
    }

    /**
     * Returns the first group whose name equals the given one exactly, case-sensitively, or null.
     */
    public Group findGroupByName(String name) {
        Group result = null;
        for (Group group : this.groupList) {
            if (group.getName().equals(name)) {
                result = group;
                break;
            }
        }
        return result;
    }

    public void removeGroup(Group group) {
        if (this.groupMap.containsKey(group.getId())) {
            this.groupList.remove(group);
            this.groupMap.remove(group.getId());
        }
    }

    public ArrayList<ExtendedContact> getContactsByJid(String jid) {
        return this.jidMap.get(jid);
    }

    /**
     * Narrows candidates by the four-character key, then compares the full numbers with
     * libphonenumber. The first contact with any number giving EXACT_MATCH or NSN_MATCH is
     * returned. For example, "0301234567" looks only at contacts filed under "4567".
     */
    public ExtendedContact getContactByNumber(String number) {
        if (TextUtils.isEmpty(number))
            return null;
        String key = number;
        int length = key.length();

        if (length > NUMBERS_MAP_KEY_LENGTH){
            key = key.substring(length - NUMBERS_MAP_KEY_LENGTH);
        }

        ArrayList<ExtendedContact> similarContacts = this.numbersMap.get(key);
        if (similarContacts != null){
            if (similarContacts.isEmpty()){
                return null;
            }

            // Takes the same lock as removeFromNumbersMap for this list.
            synchronized (similarContacts) {
                for (ExtendedContact contact : similarContacts){
                    for (Communication communication : contact.getAllNumbers()) {
                        String number1 = communication.getNumber();
                        MatchType matchType = PhoneNumberUtil.getInstance().isNumberMatch(number, number1);

                        if (MatchType.EXACT_MATCH.equals(matchType) || MatchType.NSN_MATCH.equals(matchType)) {
                            return contact;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unlike getContactByNumber, this matches exact strings only, so "+49301234567" does not find
     * a contact stored as "0301234567".
     */
    public ExtendedContact getNonXmppContactByNumber(String number) {
        if (TextUtils.isEmpty(number)){
            return null;
        }
        for (ExtendedContact contact : nonXmppContacts) {
            for (Communication communication : contact.getAllNumbers()) {
                if (number.equals(communication.getNumber())) {
                    return contact;
                }
            }
        }

        return null;
    }

    public Group getGroupById(int id) {
        return this.groupMap.get(id);
    }

    /**
     * Keeps the given list and rebuilds the id, jid, non-jid and number indexes from it; each
     * element must be an ExtendedContact or the cast throws. Favorites and groups are not touched.
     */
    public void setContactList(ArrayList<AbstractContact> contactList) {
        this.contactList = contactList;
        this.contactMap = new HashMap<Integer, ExtendedContact>();

        this.nonXmppContacts = new ArrayList<ExtendedContact>();

        this.jidMap = new HashMap<String, ArrayList<ExtendedContact>>();

        this.numbersMap = new HashMap<String, ArrayList<ExtendedContact>>();

        for (AbstractContact contact : contactList) {
            this.contactMap.put(contact.getId(), (ExtendedContact)contact);
            this.handleContactByJid((ExtendedContact)contact);
            addToNumbersMap((ExtendedContact) contact);
        }
    }

    private void addToNumbersMap(ExtendedContact contact){
        for (Communication communication : contact.getAllNumbers()){
            String number = communication.getNumber();
            if (TextUtils.isEmpty(number))
                continue;
            int length = number.length();
            if (length > Addressbook.NUMBERS_MAP_KEY_LENGTH){
                number = number.substring(length - Addressbook.NUMBERS_MAP_KEY_LENGTH);
            }

            ArrayList<ExtendedContact> similarContacts = this.numbersMap.get(number);
            if (similarContacts == null){
                similarContacts = new ArrayList<ExtendedContact>();
                this.numbersMap.put(number, similarContacts);
            }
            // A contact appears once per key even when two of its numbers share the last four
            // characters.
            if (!similarContacts.contains(contact)){
                similarContacts.add(contact);
            }
        }
    }

    /**
     * Only removes the contact from each key's list; empty lists stay in the map.
     */
    private void removeFromNumbersMap(ExtendedContact contact){
        for (Communication communication : contact.getAllNumbers()){
            String number = communication.getNumber();
            if (TextUtils.isEmpty(number))
                continue;
            if (number.length() > Addressbook.NUMBERS_MAP_KEY_LENGTH){
                number = number.substring(number.length() - Addressbook.NUMBERS_MAP_KEY_LENGTH);
            }

            ArrayList<ExtendedContact> similarContacts = this.numbersMap.get(number);
            if (similarContacts != null) {
                synchronized (similarContacts){
                    similarContacts.remove(contact);
                }
            }
        }
    }

    /**
     * Sorts the given list in place and rebuilds groupMap from it.
     */
    public void setGroupList(ArrayList<Group> groupList) {
        this.groupList = groupList;
        Collections.sort(this.groupList);
        this.groupMap = new HashMap<Integer, Group>();
        for (Group group : groupList) {
            this.groupMap.put(group.getId(), group);
        }
    }

    public void setFavorites(Group favorites) {
        this.favorites = favorites;
    }

    /**
     * Element name and namespace under which this object is kept as private XML; toXML serialises
     * it with its current timestamp.
     */
    @Override
    public String getElementName() {
        return "contact_storage";
    }

    @Override
    public String getNamespace() {
        return "bsft-private-storage";
    }

    @Override
    public String toXML() {
        return ContactStoreWriter.writeAddressbook(this, this.timestamp);
    }

    /**
     * Post-decrement returns the current value first: -10, then -11, and so on.
     */
    private int generateTempId() {
        return this.currentTempId--;
    }

    /**
     * Draws ids from 1 to 1000000 until one is free in both maps, since contacts and groups share
     * one id space.
     */
    private int generatePermanentId() {
        Random rand = new Random();
        Integer id;
        do {
            id = rand.nextInt(1000000) + 1;
        }
        while (this.contactMap.containsKey(id) || this.groupMap.containsKey(id));

        return id;
    }

    /**
     * Sorts the main list, favorites and each custom group in place with the same comparator.
     */
    public void sortContacts(Comparator<AbstractContact> comparator) {
        Collections.sort(this.getContactList(), comparator);
        Collections.sort(this.favorites.getContacts(), comparator);
        for (Group group : this.groupList) {
            Collections.sort(group.getContacts(), comparator);
        }
    }

    /**
     * For example, schema version 6 blocks uploads even after the latest download, as does any
     * download state other than latest.
     */
    public boolean canUploadAddressBook() {
        return ((this.version <= CURRENT_SUPPORTED_VERSION) &&
                this.downloadState == LATEST_DOWNLOAD_STATE);
    }

}
