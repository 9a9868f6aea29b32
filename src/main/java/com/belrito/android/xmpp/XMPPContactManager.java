/*
 * Keeps the client's roster in step with the XMPP layer and the address book. It holds a sorted
 * list of XMPPContact objects, a JID-keyed map over the same objects, a room-id map, and an
 * Addressbook of ExtendedContact entries. Roster data from xmppManager arrives through
 * loadCachedContactList, updateContactsList, deleteContacts and updateAllContacts, while
 * presenceChanged and notifyVCardsUpdated refresh single contacts. Each roster or presence change
 * marks the matching address-book entries active when the contact is subscribed and online, and
 * can upload contacts into an address book that allows it. Compound changes to the list, map and
 * address book are made under contactMutex, and listeners are usually notified after that lock is
 * released.
 */
package com.belrito.android.xmpp;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.listener.OnContactDataChangedEventListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ResUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The XMPPContactManager object manages the contact list.
 */
public class XMPPContactManager {
    private static final String TAG = Log.getTagClient(XMPPContactManager.class);
    
    /**
     * One worker thread runs the queued roster updates one at a time, in the order they were
     * submitted, off the caller's thread.
     */
    private ExecutorService contactManagementThreadExecutor = Executors.newSingleThreadExecutor();
   
    /**
     * Keyed by the JID exactly as given by DBContact.getUserId or presenceChanged; the
     * synchronized wrapper makes only single calls atomic, so changes that must match the contacts
     * list are made under contactMutex.
     */
    protected final Map<String, XMPPContact> contactsMap = Collections.synchronizedMap(new HashMap<String, XMPPContact>());
    /**
     * Filled by handleMyRoomData whenever a contact's vCard carries a non-empty room id, and read
     * by getContactForRoom.
     */
    protected final Map<String, XMPPContact> roomMap = Collections.synchronizedMap(new HashMap<String, XMPPContact>());
    /**
     * Holds the same objects as contactsMap, sorted by XMPPContact's natural order; each path that
     * changes it sorts it again before notifying listeners.
     */
    protected final List<XMPPContact> contacts = Collections.synchronizedList(new ArrayList<XMPPContact>());
    
    /**
     * Copy-on-write lists let the notify loops iterate without a lock, and let a listener add or
     * remove listeners during a callback without breaking the loop.
     */
    protected final List<OnContactDataChangedEventListener> modificationListeners = new CopyOnWriteArrayList<OnContactDataChangedEventListener>();
    protected final List<OnContactChangedEventListener> contactChangedListeners = new CopyOnWriteArrayList<OnContactChangedEventListener>();
    /**
     * Guards changes that must span contacts, contactsMap and the addressbook reference together.
     * Java monitors are reentrant, so methods that take it can call each other.
     */
    private Object contactMutex = new Object();
    
    /**
     * Fetched once, when the object is built, so the application must already have its XmppManager
     * at that point.
     */
    private XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();
    /**
     * Not final: loadAddressbook and clearAll swap in a whole new instance, so callers of
     * getAddressbook may end up holding a replaced one.
     */
    private Addressbook addressbook = new Addressbook();
    
    /**
     * Create an instance of the XMPPContactManager.
     * 
     */
    public XMPPContactManager() {
        Log.started(TAG,"XMPPContactManager()#");
        
    }
  
    /**
     * Loads the cached contact list.
     * 
     */
    public void loadCachedContactList(Context context) {
        Log.started(TAG,"loadCashedContactList()#started");
        
        // loadContacts returns null when XMPP is not connected; in that case the current list is
        // left as it is and no listener is told anything.
        List<XMPPContact> list = loadContacts(context);
        if(list != null) {
            synchronized (contactMutex) {
                // Clearing and refilling under the lock keeps other holders of contactMutex from
                // seeing a half-filled list. contactsMap was already filled by loadContacts.
                contacts.clear();
                contacts.addAll(list);
                Collections.sort(contacts);
            }

            // Runs after the new list is in place and before listeners learn of the change.
            MockMSRPChatManager.getInstance().initChatList();
            
            notifyContactDataChanged();
            
            Log.finished(TAG,"loadCashedContactList()#finished");
        }
    }
    
    /**
     * Updates or adds the contacts for the supplied entries.
     * 
     */
    public void updateContactsList(final Collection<String> entries) {
        // Only queues the work and returns at once. The entries collection is read later on the
        // worker thread, so the caller must not change it after this call.
        contactManagementThreadExecutor.execute(new Runnable() {
            public void run() {
                
                for (String entryStr : entries) {
                    // Entries with no stored DBContact are skipped without comment.
                    DBContact listEntry = xmppManager.getContact(entryStr);
                    if (listEntry != null) {
                        updateOrAddContact(listEntry, entryStr);                        
                    }                                    
                }
                
                // One sort after the whole batch, not one after each entry.
                synchronized (contactMutex) {
                    Collections.sort(contacts);
                }                
                
                notifyContactDataChanged();
            }
        });
    }
    
    /**
     * Deletes the given entries from the contact list.
     * 
     */
    public void deleteContacts(final Collection<String> entries) {
        contactManagementThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (contactMutex) {
                    for (String uri : entries) {
                        // findContactByXmppUri lowercases the uri and strips any resource; when it
                        // finds nothing it returns null, and removing null leaves the list
                        // unchanged.
                        contacts.remove(findContactByXmppUri(uri));
                        contactsMap.remove(uri);
                    }
                    Collections.sort(contacts);
                }
                notifyContactDataChanged();
            }
        });
    }
        
    /**
    * Updates all entries.
    *    
    */
    public void updateAllContacts(ArrayList<DBContact> removedEntries) {
        // Runs on the caller's thread, unlike the two queued methods above. The full list is
        // fetched before the lock is taken. Removals happen before adds, so an entry that is both
        // removed and still stored is rebuilt as a fresh contact.
        List<DBContact> list = xmppManager.getAllContacts();
        synchronized (contactMutex) {            
            for (DBContact entry : removedEntries) {
                contacts.remove(findContactByXmppUri(entry.getUserId()));
                contactsMap.remove(entry.getUserId());
            }

            for (DBContact listEntry : list) {
                String uri = listEntry.getUserId();
                updateOrAddContact(listEntry, uri);
            }
            Collections.sort(contacts);
        }
        notifyContactDataChanged();
    }
    
    /**
     * Returns null for a room id that no vCard has reported.
     */
    public XMPPContact getContactForRoom(String roomId) {
    	return roomMap.get(roomId);
    }
    
    /**
     * Updates existing contacts.
     *                    
     */
    private void updateOrAddContact(DBContact listEntry, String uri) {
        // Callers such as updateAllContacts already hold contactMutex; the monitor is reentrant,
        // so locking again here does not block.
        synchronized (contactMutex) {
            Log.d(TAG, "updateOrAddContact");
            
            XMPPContact oldContact = contactsMap.get(uri);
            // isFirstContact becomes true only when this call brings in the first real roster
            // contact while the address book is empty. Example: empty address book, empty list,
            // new uri gives true; empty address book with one temp entry for this same uri also
            // gives true.
            boolean isFirstContact = addressbook.getContactList().isEmpty() ? true : false;

            if(oldContact == null) {
           	 	// The list is checked before the add below, so only the first contact ever added
           	 	// qualifies.
           	 	isFirstContact = isFirstContact && contacts.isEmpty() ? true : false;
                // createContactFromListEntry may itself put the contact into the address book. The
                // address book is then no longer empty, so the bulk initialisation at the end is
                // skipped.
                XMPPContact contact = createContactFromListEntry(listEntry);
                contacts.add(contact);
                contactsMap.put(uri, contact);
            } else {
           	 	// For an existing entry, it counts as first only if it is the single contact in
           	 	// the list and is still a presence-only temp placeholder.
           	 	isFirstContact = isFirstContact && contacts.size() == 1 && oldContact.isTemp() ? true : false;
                
                // Roster fields are overwritten from the stored entry, while the presence, note
                // and geolocation already on the object stay as they are.
                oldContact.setName(listEntry.getUserName());
                oldContact.setSubscriptionType(listEntry.getType());
                oldContact.setSipUri(listEntry.getSipUri());
                
                // initVCard may replace the SIP uri just set with the one from the vCard.
                initVCard(oldContact);
                
                // The lookup is done before the temp flag is cleared, so the check below uses the
                // address-book state as it was before this call.
                ArrayList<ExtendedContact> contactsByJid = addressbook.getContactsByJid(uri);
                if(oldContact.isTemp()) {
                    oldContact.setTemp(false);
                    // A placeholder that becomes a real roster entry is uploaded, with a server
                    // edit, only when the address book already has entries, none of them match
                    // this JID, upload is allowed and XMPP is connected. An empty address book is
                    // handled by the bulk path below instead.
                    if(!addressbook.getContactList().isEmpty() && (contactsByJid == null || contactsByJid.size() == 0) 
                            && addressbook.canUploadAddressBook() && ClientCommonApplication.getInstance().isXmppConnected()) {
                        addXmppContactToAdressBook(oldContact, uri, true);
                    }
                }   
                
                if (contactsByJid != null && contactsByJid.size() > 0) {
                    for (ExtendedContact extendedContact : contactsByJid) { 
                        // An address-book entry is active only when its roster contact is
                        // subscribed and not offline.
                        extendedContact.setActive(oldContact.isSubscribed() && !oldContact.isOffline());
                        Log.d(TAG, "presenceChanged for " + uri + " isSubscribed " + oldContact.isSubscribed() + " isOffline " + oldContact.isOffline());
                    } 
                    
                    // Re-sorted because the active flags feed the address-book ordering.
                    ContactUtils.sortContacts(addressbook);
                }                
            }
            
            // Runs only when the address book is still empty after this update and the contact was
            // the first one, so a full copy of the roster is made once rather than per contact.
            if(addressbook.getContactList().isEmpty() && isFirstContact && addressbook.canUploadAddressBook() && ClientCommonApplication.getInstance().isXmppConnected()) {
                initializeAddressBookFromXMPPContacts();
            }
        }
    }
    
    /**
     * Copies every roster contact into the current address book without server edits, gives it an
     * empty favorites group, then passes the same instance to loadAddressbook. Because old and new
     * address books are then the same object, loadAddressbook's upload loop skips the contacts
     * just added.
     */
    public void initializeAddressBookFromXMPPContacts() {
        synchronized (contactMutex) {   
            for (XMPPContact contact : contacts) {
                addXmppContactToAdressBook(contact, contact.getUri(), false);
            }
        }
        
        addressbook.setFavorites(new Group());
        loadAddressbook(addressbook);
    }
    
    /**
     * With edit true the new entry is also sent through xmppManager.editExtendedContact. That call
     * and the entry's construction both happen outside contactMutex.
     */
    public void addXmppContactToAdressBook(XMPPContact contact, String uri, boolean edit) {
        // Built before the lock is taken, because building it may query the vCard cache and the
        // directory request manager.
        ExtendedContact newContact = createExtendedContactFromXmppContact(contact, uri);
        synchronized (contactMutex) {
            addressbook.updateContact(newContact);
        }
        
        if(edit) {
            xmppManager.editExtendedContact(newContact, addressbook);
        }
    }
    
    public ExtendedContact createExtendedContactFromXmppContact(XMPPContact contact, String uri) {
        ExtendedContact newContact = new ExtendedContact();
        newContact.addJid(uri);
        
        String name = contact.getName();
        if (!TextUtils.isEmpty(name) && !name.equals(uri) && !name.equals(StringUtils.parseName(uri))) {
            newContact.setName(name);
        }
        
        String sipPhone = contact.getSipUri();
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        
        // When the roster has no SIP uri, the cached vCard is tried; a missing vCard leaves the
        // phone unset.
        if(TextUtils.isEmpty(sipPhone)) {
            XMPPVCard vcard = app.getXmppManager().getEntryCard(uri);
            if(vcard != null)
                sipPhone = vcard.getSipUri();
        }
        
        if (!TextUtils.isEmpty(sipPhone)) {
            newContact.createSipPhone(sipPhone);
        }
        
        // The directory lookup uses the JID as an e-mail address. An XsiException is swallowed,
        // and the entry is returned without directory data.
        if(app.getUCConfiguration().isDirectoryIntegrationEnabled()) {
            final XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
            try {
                ArrayList<ContactInfo> contactData = xsiRequestManager.getContactInfoByEmail(uri);
                ContactUtils.populateContactInformation(newContact, contactData);
            } catch (XsiException e) {}            
        }
        
        return newContact;
    }
    
    
    /**
     * Clears any information associated with the contacts and clears all listeners if
     * the clearListeners flag is set to true.
     *
     */
    public void clearAll(boolean clearListeners) {
        Log.i(TAG, "clearAll()#started");
        // Swapping in a fresh Addressbook under the lock drops all address-book entries along with
        // the roster.
        synchronized (contactMutex) {
            contactsMap.clear();
            contacts.clear();
            addressbook = new Addressbook();
        }

        // Listeners get onAddressBookLoaded before the optional clear below, so they can reload
        // from the now empty state.
        for (OnContactDataChangedEventListener listener : modificationListeners) {
            listener.onAddressBookLoaded();
        }
        
        if(clearListeners) {
        	modificationListeners.clear();
        	contactChangedListeners.clear();    
        }
        
        Log.i(TAG, "clearAll()#finished");
    }
    
    /**
     * Returns a copy of the contacts: the XMPP contacts while the address book is in its
     * initial download state, otherwise the address book contacts.
     *
     * @return a new list of the contacts.
     */
    public List<AbstractContact> getContacts() { 
        // The source depends on the address book's download state. Either way a new list is
        // returned, so callers can iterate and change it while the manager keeps updating its own
        // lists.
        return Addressbook.INITIAL_DOWNLOAD_STATE == addressbook.getDownloadState() ? new ArrayList<AbstractContact>(contacts) : new ArrayList<AbstractContact>(addressbook.getContactList());
    }
    
    public ArrayList<ParticipantData> searchParticipants(String searchString, List<ParticipantData> participants) { 
        ArrayList<ParticipantData> resultList = new ArrayList<ParticipantData>();
        
        // Both the search string and each participant name are lowercased, so this search ignores
        // case; a participant with a null name would fail here.
        String s = searchString.toLowerCase();
        
        for (ParticipantData participant : participants) {
            String name = participant.getContactName();

            if (com.welmelin.android.common.util.StringUtils.isNameContained(name.toLowerCase(),s)) {
                resultList.add(participant);
            }

        }
        
        return resultList;
    }
    
    public List<AbstractContact> search(String searchString) { 
    	// The unmodifiable wrapper sits over a fresh copy, so the search never sees concurrent
    	// changes.
    	final List<AbstractContact> searchList = Collections.unmodifiableList(getContacts());
        return search(searchList, searchString);
    }
    
    /**
     * Each contact is added at most once. The display name is tried first; only ExtendedContact
     * entries that miss there are tried against name combinations. Unlike searchParticipants,
     * nothing is lowercased here.
     */
    private List<AbstractContact> search(List<AbstractContact> searchList, String searchString) {
    	final List<AbstractContact> resultList = new ArrayList<AbstractContact>();
    	
    	for (AbstractContact contact : searchList) {
    		if (com.welmelin.android.common.util.StringUtils.isNameContained(contact.getDisplayName(), searchString)) {
    			resultList.add(contact);
    		} else if (contact instanceof ExtendedContact) {
    			ExtendedContact extContact = (ExtendedContact) contact;
    			// Example: first "Ana", last "Diaz" tests "Ana Diaz", "Diaz Ana", "Diaz, Ana", and
    			// the Hg last and first names joined with no separator.
    			if (com.welmelin.android.common.util.StringUtils.isNameContained(extContact.getFirstName() + " " + extContact.getLastName(), searchString)
    					|| com.welmelin.android.common.util.StringUtils.isNameContained(extContact.getLastName() + " " + extContact.getFirstName(), searchString)
    					|| com.welmelin.android.common.util.StringUtils.isNameContained(extContact.getLastName() + ", " + extContact.getFirstName(), searchString)
    					|| com.welmelin.android.common.util.StringUtils.isNameContained(extContact.getHgLastName() + extContact.getHgFirstName(), searchString)) {
    				resultList.add(contact);
    			}
    		}
    	}
    	
    	return resultList;
    }
    
    public List<XMPPContact> getXMPPContacts() { 
        // A read-only view of the live list, not a copy; it reflects later changes.
        return Collections.unmodifiableList(contacts);
    }
    
    public ExtendedContact findContactBySipUri(String sipUri) {
        // Looks only in the current address book; roster contacts without an address-book entry
        // are not found.
        return addressbook.getContactByNumber(sipUri);
    }
    
    public XMPPContact findContactByXmppUri(String xmppUri) {
        String uri = xmppUri.toLowerCase();
        
        // Strip away the resource if it is provided         
        if(uri.indexOf('/') != -1) {
            uri = uri.substring(0, uri.indexOf('/') != - 1 ? uri.indexOf('/') : uri.length());
        }
        
        XMPPContact contact = contactsMap.get(uri);
        
        // Verify that the contact is of type XMPPContact
        if( (contact != null)  && ((contact instanceof XMPPContact)) ) {
            return contact;
        }
        
        // Return null if the contact does not exist 
        return null;
    }

    /**
     * Deletes the contact with the supplied uri from the server roster list.
     * 
     * @param uri is the JID of the contact to delete.
     * @return whether or not the contact was deleted from the server.
     */
    public boolean deleteContactFromServer(Context context, String uri) {
        
        // Any exception from removeContact is logged and reported as false. The local list is not
        // touched here; it changes when deleteContacts runs.
        boolean isDeleted = true;
        try {
            xmppManager.removeContact(uri);
        } catch (Exception e) {
            Log.e(Log.getTagClient(getClass()), "", e);
            isDeleted = false;
        }
        
        return isDeleted;
    }

    
    /**
     * Creates contacts for all stored entries, or returns null if XMPP is not connected.
     * 
     */
    private List<XMPPContact> loadContacts(Context context) {
        Log.started(TAG,"xmppconnect loadContacts()#started");
        
        // Fetched even when the connection check below then discards it.
        ArrayList<DBContact> listEntries = xmppManager.getAllContacts();
        List<XMPPContact> list = null;
                        
        if (ClientCommonApplication.getInstance().isXmppConnected() == false) {
            Log.i(TAG, "xmppconnect loadContacts()#    USER hasn't been authenticated");
            
        } else {
            list = new ArrayList<XMPPContact>();
            if(listEntries != null) {
                for(DBContact listEntry : listEntries ) {
                    // The lock is taken per entry, so other threads may update the map between two
                    // entries.
                    synchronized (contactMutex) {
                        XMPPContact contact = createContactFromListEntry(listEntry);
                        // Only the map is filled here; the caller puts the returned list into
                        // contacts.
                        contactsMap.put(contact.getUri(), contact);
                        list.add(contact);                        
                    }
                }
            }
        } 
        
        return list;
    }
    
    /**
     * Builds a new object from the stored entry. Presence, geolocation, status and note are copied
     * from any existing contact with the same uri, so rebuilding does not lose live presence.
     */
    private XMPPContact createContactFromListEntry(DBContact listEntry) {
        Log.d(TAG, "createContactFromListEntry ");
        String displayName = listEntry.getUserName();
        String uri = listEntry.getUserId();
        XMPPContact contact = createContact(uri, displayName);
        contact.setSubscriptionType(listEntry.getType());
        contact.setSipUri(listEntry.getSipUri());
        
        initVCard(contact);
        
        // Read before the caller stores the new object under the same uri.
        final XMPPContact oldContact = contactsMap.get(uri);
        if (oldContact != null) {
            contact.setGeolocation(oldContact.getLatestGeolocation());
            contact.setXmppPresenceState(oldContact.getXmppPresenceState());
            contact.setStatus(oldContact.getStatus());
            contact.setNote(oldContact.getNote());
        } 
        
        ArrayList<ExtendedContact> contactsByJid = addressbook.getContactsByJid(uri);
        
        // With no address-book entry for this JID, and upload allowed while connected, the contact
        // is uploaded with a server edit. Otherwise any existing entries get their active flag
        // from the new contact.
        if ((contactsByJid == null || contactsByJid.size() == 0) && addressbook.canUploadAddressBook() && ClientCommonApplication.getInstance().isXmppConnected()) {
            addXmppContactToAdressBook(contact, uri, true);
           
        } else {   
            if (contactsByJid != null && contactsByJid.size() > 0) {
                for (ExtendedContact extendedContact : contactsByJid) { 
                    extendedContact.setActive(contact.isSubscribed() && !contact.isOffline());
                    Log.d(TAG, "presenceChanged for " + uri + " isSubscribed " + contact.isSubscribed() + " isOffline " + contact.isOffline());
                } 
                
                ContactUtils.sortContacts(addressbook);
            }
        }
        
        return contact;
    }
    
    private void handleMyRoomData(XMPPVCard listEntryCard, XMPPContact contact) {
        Log.d(TAG, "handleMyRoomData");
        
        // The room data is applied to every contact except the user's own account; the own account
        // is included only when MyRoom is enabled.
        if(ClientCommonApplication.getInstance().getUCConfiguration().isMyRoomEnabled() || !contact.getUri().equalsIgnoreCase(ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName())) {
            String myRoomCallId = listEntryCard.getCallId();
            
            if(!TextUtils.isEmpty(myRoomCallId)) {
                // A call id ending in a digit gets "#" appended. Example: "12345" becomes
                // "12345#", while "12345#" stays as it is.
                if(Character.isDigit(myRoomCallId.charAt(myRoomCallId.length()-1))) {
                    myRoomCallId += "#";
                }
            }
            
            contact.setMyRoomCallId(myRoomCallId);
            
            String roomId = listEntryCard.getRoomId();
            contact.setMyRoomId(roomId);
            
            if(!TextUtils.isEmpty(roomId)) {
                // Only non-empty room ids are mapped.
                roomMap.put(roomId, contact);
            }
            
            // A chat found under the room id is refreshed so its display picks up the new room
            // data.
            if(MockMSRPChatManager.getInstance().findChatByXmppUri(roomId) != null) {
                MockMSRPChatManager.getInstance().notifyChatChanged();
            }
        }
    }
    
    /**
     * Uses the current vCard, falling back to the last stored one. The contact is updated only
     * when that card differs from the one it holds; it then notifies contact listeners at once and
     * returns true, which callers use to decide on a list-wide notification.
     */
    private boolean initVCard(XMPPContact contact) {
        boolean isUpdated = false;
        if(contact != null) {            
            Log.d(TAG, "initVCard " + contact.getUri());
            XMPPVCard listEntryCard = xmppManager.getEntryCard(contact.getUri());
            if(listEntryCard == null) {
            	listEntryCard = xmppManager.loadLastEntryCard(contact.getUri());
            }
            if(listEntryCard != null && !listEntryCard.equals(contact.getvCard())) {
                // The vCard's SIP uri overrides whatever the roster entry supplied.
                contact.setSipUri(listEntryCard.getSipUri());
                contact.setvCard(listEntryCard);
                
                handleMyRoomData(listEntryCard, contact);
                
                isUpdated = true;
                notifyContactChanged(contact);
            }
        }
        
        return isUpdated;
    }
    
    /**
     * Returns a new XMPPContact object created with the displayName and uri supplied. 
     * 
     * @param uri is the JID (Jabber ID) of the contact (username@host).
     * @param displayName is the nick name of the contact.
     * @return the XMPPContact instance created.
     */
    private XMPPContact createContact(String uri, String displayName) {
        final XMPPContact contact = ContactUtils.createXMPPContact(uri, displayName);
        return contact;
    }
    
    /**
     * Returns an XMPPContact object for the given participant created with the uri supplied,
     * which is also used as the display name. 
     * 
     * @param uri is the JID (Jabber ID) of the contact (username@host).
     * @return the XMPPContact instance created.
     */
    public XMPPContact createContactFromParticipant(String uri) {
        // The uri doubles as the display name, so the contact shows its JID.
        final XMPPContact contact = createContact(uri, uri);        
        return contact;
    }
    
    /**
     * Notifies all registered listeners that the contact data has changed.
     */
    public void notifyContactDataChanged() {
        // Iterates a copy-on-write list, so listeners may unregister during the callback.
        for (OnContactDataChangedEventListener listener : modificationListeners) {
            listener.onContactDataChanged();
        }
    }

    /**
     * Notifies all registered listeners of the UPDATED contact modification event.
     *
     * @param contact the contact which was changed.
     */
    public void notifyContactChanged(XMPPContact contact) {
        for (OnContactChangedEventListener listener : contactChangedListeners) {
            listener.onContactChanged(contact);
        }
    }
    
     /**
     * Notifies all registered listeners of the UPDATED contact modification event.
     *
     * @param contact the contact which was changed.
     */
    public void notifyContactChanged(ExtendedContact contact) {
        for (OnContactChangedEventListener listener : contactChangedListeners) {
            listener.onContactChanged(contact);
        }
    }
    
    /**
     * Adds a contact modification listener.
     *
     * @param listener the modification listener.
     */
    public void addContactModificationListener(OnContactDataChangedEventListener listener) {
        // Null and duplicate listeners are ignored, so each listener is called at most once per
        // event.
        if(listener != null) {
            if(!modificationListeners.contains(listener)) {
                modificationListeners.add(listener);
            }
        }
    }
    
    /**
     * Removes a registered modification listener from the set of listeners.
     *
     * @param listener the listener which is to be removed. 
     */
    public void removeContactModificationListener(OnContactDataChangedEventListener listener) {
        if(listener != null) {
            modificationListeners.remove(listener);
        }
    }
    
    /**
     * Adds a OnContactChangedEventListener to receive contact change notifications.
     * 
     * @param listener is the OnContactChangedEventListener to be added. 
     */
    public void addContactChangedEventListener(OnContactChangedEventListener listener) {
    	Log.i(TAG, "addContactChangedEventListener()#started listener=" + listener);
        if(listener != null)
            if(!contactChangedListeners.contains(listener)) {
                contactChangedListeners.add(listener);
            }
        
        Log.i(TAG, "addContactChangedEventListener()#finished");
    }
    
    /**
     * Removes a OnContactChangedEventListener from receiving contact change notifications.
     * 
     * @param listener is the OnContactChangedEventListener to be removed.
     */
    public void removeContactChangedEventListener(OnContactChangedEventListener listener) {
        if(listener != null)
            contactChangedListeners.remove(listener);        
    }
    
    /**
     * @param userId is the Jabber Id (JID) of the entry, in the form : username@domain
     * @param presence the new presence of the entry. <strong>WARNING:</strong> We assume presence is never null.
     * 
     * Updates the presence of the given entry and marks it as updated if it's necessary.  
     */    
    public void presenceChanged(String userId, Presence presence, boolean isMUCSuported) {
        // Presences carrying an error are skipped
        if (presence.getError() == null) {
            // A placeholder used only when the JID is not yet in the roster. It is flagged temp so
            // a later roster entry for the JID replaces its role, as updateOrAddContact does.
            XMPPContact temp = new XMPPContact();
            synchronized (contactMutex) {
                XMPPContact contact = contactsMap.get(userId);
                if (contact != null) {
                    temp = contact;
                } else {
                    temp.setTemp(true);
                }
    
                int presenceMode;
                // A presence with no mode counts as available.
                if (presence.getMode() == null) {
                    presenceMode = Presence.Mode.available.ordinal();
                } else {
                    presenceMode = presence.getMode().ordinal();
                }
                
                String presenceType;
                if (presence.getType() == null) {
                    presenceType = null;
                } else {
                    presenceType = presence.getType().name();
                }
    
                // An unavailable presence gets the fixed state -1000, the same value
                // clearPresenceInformation writes. Any other presence is computed by ResUtils from
                // priority, type and mode.
                int presenceState = presence.getType() == Presence.Type.unavailable ? -1000 : ResUtils.getPresenceState(presence.getPriority(), presenceType, presenceMode);
                // getStatus cuts the status text to 160 characters.
                String presenceStatus = getStatus(presence.getStatus());
    
                GeoLocation geolocation = null;
                // Only the first geoloc extension is used, and it must be a DefaultPacketExtension
                // for the cast to succeed.
                for (PacketExtension extension : presence.getExtensions()) {
                    if (extension.getElementName().equals("geoloc")) {
                        geolocation = new GeoLocation((DefaultPacketExtension) extension);
                        break;
                    }
                }
                
                String oldNote = temp.getNote();
                boolean presenceEqual = temp.getXmppPresenceState() == presenceState;
                // Null and empty notes count as equal. Example: old note null with new status ""
                // is no change, while old "busy" with new "" is a change.
                boolean noteEqual = (TextUtils.isEmpty(presenceStatus) && TextUtils.isEmpty(oldNote)) || oldNote != null && oldNote.equals(presenceStatus);
                GeoLocation oldGeolocation = temp.getLatestGeolocation();
                boolean tempGeolocation = (geolocation == null && oldGeolocation == null) || geolocation != null && geolocation.equals(oldGeolocation);
                // The placeholder has no uri yet, so a presence for an unknown JID always takes
                // the update path.
                boolean isTemp = TextUtils.isEmpty(temp.getUri());
                
                if (!presenceEqual || !noteEqual || !tempGeolocation || isTemp) {
                   
                    temp.setNote(presenceStatus);
                    temp.setGeolocation(geolocation);
                    temp.setXmppPresenceState(presenceState);
                    
                   
                    Log.d(TAG, "presenceChanged for " + userId + " to " + presenceType + " " + presenceMode);
                    
                    if (isTemp) {
                        // The placeholder is registered under userId exactly as given, not
                        // lowercased.
                        temp.setUri(userId);
                        contactsMap.put(userId, temp);
                        contacts.add(temp);
                    }
                    
                    Collections.sort(contacts);
                    
                    // This local list of address-book entries hides the contacts field for the
                    // rest of the block.
                    ArrayList<ExtendedContact> contacts = addressbook.getContactsByJid(userId);
                    
                    if (contacts != null) {
                        for (ExtendedContact extendedContact : contacts) { 
                            extendedContact.setActive(temp.isSubscribed() && !temp.isOffline());
                            Log.d(TAG, "presenceChanged for " + userId + " isSubscribed " + temp.isSubscribed() + " isOffline " + temp.isOffline());
                        } 
                    }
                    
                    ContactUtils.sortContacts(addressbook);
                }
                else {
                    // With nothing changed, the method returns without notifying anyone.
                    return;
                }
            }
    
            // Notifications run after the lock is released, so listeners can call back into the
            // manager.
            notifyContactDataChanged();
            notifyContactChanged(temp);
        } 
    }
    
    private String getStatus(String status) {
        // Example: a 200-character status keeps its first 160 characters; null or shorter text is
        // returned unchanged.
        return status != null && status.length() > 160 ? status.substring(0, 160) : status;
    }
    
    /**
     * Notifies that the vcards contained the userId are updated. 
     * 
     * @param userId is the Jabber Id (JID) of the contact that contains the updated vcard.
     *                For example: username@example.org
     */
    public void notifyVCardsUpdated(String userId) {
        Log.d(TAG, "notifyVCardsUpdated " + userId);
        // Unknown JIDs are ignored. The list-wide notification fires only when initVCard actually
        // changed the contact, because initVCard already notified that contact's listeners.
        XMPPContact contact = contactsMap.get(userId);
        if(contact != null) {
            if(initVCard(contact)) {
                notifyContactDataChanged();
            }
        }
    }
            
    public XMPPContact createTempXmppContact(ExtendedContact contact) {
    	XMPPContact xmppContact = new XMPPContact();
    	// The first JID becomes the uri, so the contact must have at least one JID. The result is
    	// not added to the manager's list or maps.
    	xmppContact.setUri(contact.getJidList().get(0));
    	if (TextUtils.isEmpty(contact.getDisplayName())) {
    		xmppContact.setName(xmppContact.getUri());
    	} else {
    		xmppContact.setName(contact.getDisplayName());
    	}
    	
    	return xmppContact;
    }
    
    /**
     * When upload is allowed, each incoming entry first gets its active flag from the roster
     * contact under its first JID. Where the display names differ, the roster entry is renamed on
     * the server to the address-book name.
     */
    public void loadAddressbook(Addressbook addressbook) {
        synchronized (contactMutex) {
            if (addressbook.canUploadAddressBook()) {
                for (AbstractContact contact : addressbook.getContactList()) {
                    ExtendedContact extContact = (ExtendedContact) contact;
                    if (!extContact.getJidList().isEmpty()) {
                        XMPPContact xmppContact = contactsMap.get(extContact.getJidList().get(0));
                        if (xmppContact != null) {
                            extContact.setActive(xmppContact.isSubscribed() && !xmppContact.isOffline());
                            if (!extContact.getDisplayName().equals(xmppContact.getName())) {
                                xmppManager.renameContact(xmppContact.getUri(), extContact.getDisplayName());
                            }
                        }
                    }
                }
            }
            
            // The previous address book is kept so contacts it already had are not uploaded again.
            Addressbook oldAddressbook = this.addressbook;
            
            this.addressbook = addressbook;
            
            if(addressbook.canUploadAddressBook()) {
                for (XMPPContact contact : contacts) {
                    String uri = contact.getUri();
                    // A roster contact is uploaded with a server edit only when neither the new
                    // nor the old address book has its JID, XMPP is connected and the contact is
                    // not a presence-only placeholder.
                    if (this.addressbook.getContactsByJid(uri) == null && ClientCommonApplication.getInstance().isXmppConnected() && !contact.isTemp() && oldAddressbook.getContactsByJid(uri) == null) {
                        addXmppContactToAdressBook(contact, uri, true);
                    }
                }            
            }
      
            ContactUtils.sortContacts(addressbook);
        } 
        
        // onAddressBookLoaded fires outside the lock for every load, including those where upload
        // is not allowed.
        for (OnContactDataChangedEventListener listener : modificationListeners) {
            listener.onAddressBookLoaded();
        }
        
        // When the new address book does not allow uploads, a background toast shows the schema
        // error.
        if(addressbook.canUploadAddressBook() == false) {
            BackgroundToast.show(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
        }
    }

    public void clearPresenceInformation() {
        synchronized (contactMutex) {

            // Every contact is reset to state -1000 with an empty note, and each is announced
            // while contactMutex is held, so these listeners run under the lock.
            for (XMPPContact contact : contacts) {
                contact.setXmppPresenceState(-1000);
                contact.setNote("");
                notifyContactChanged(contact);
            }
            
            notifyContactDataChanged();
        } 
    }
    
    /**
     * Returns the instance current at call time; loadAddressbook or clearAll may replace it later.
     */
    public Addressbook getAddressbook() {
        return addressbook;
    }
}
