/*
 * Process-wide entry point the app uses for XMPP work. It never drives a connection itself: it
 * packs each command into an Intent for XMPPCommunicationService, builds the
 * ConnectionConfigurations that service uses, and answers local questions from ChatDbAdapter and
 * the preferences. One instance, built on the application context by getInstance, holds the
 * UserConfiguration, AppState and ListenersHolder that other code reads through the getters. Its
 * constructor registers the IQ providers for UniqueIQ, GuestIQ and CustomPresenceRulesIQ, so
 * getInstance has to run before such IQs arrive for them to be parsed as these classes.
 */
package com.belrito.xmpp.android.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridge;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridgeChangeListener;
import com.belrito.xmpp.android.core.util.AppState;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.core.util.UserConfiguration;
import com.belrito.xmpp.android.database.ChatDbAdapter;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.AddressbookManager;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.belrito.xmpp.android.service.XMPPCommunicationService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket.ItemStatus;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Front of the XMPP layer: holds the user configuration, the session state and the listeners, sends the
 * commands to XMPPCommunicationService (which owns the connection) and keeps the local history and
 * contacts through ChatDbAdapter.
 */
public class XMPPConnector {

    private static final String TAG = Log.getTagClient(XMPPConnector.class);
    private static final int DEFAULT_PORT = 5222;
    /**
     * Sentinel presence state for invisible. isInInvisibleState compares the saved state with it,
     * and sendPresence sends an invisible presence instead of a normal one.
     */
    private static final int STATUS_INVISIBLE = -500;

    /**
     * Set once by getInstance under the class lock, then kept for the life of the process.
     */
    private static XMPPConnector instance;

    private final Context ctx;
    /**
     * Replaced as a whole by setConfig. Methods read it at call time, so a new config applies to
     * the next command or query.
     */
    private UserConfiguration config = new UserConfiguration();
    private final AppState appState = new AppState();
    private final ListenersHolder holder = new ListenersHolder();
    private final AddressbookManager addressbookManager;
    private final ChatDbAdapter db;
    /**
     * The single listener for call bridge data, read back through getCallBridgeListener.
     */
    private MyRoomCallBridgeChangeListener callBridgeListener;

    /**
     * Prefers the application context, so the singleton does not hold on to a short-lived context.
     * Once the instance exists, the ctx of later calls is ignored.
     */
    public static synchronized XMPPConnector getInstance(Context ctx) {
        if (instance == null) {
            instance = new XMPPConnector(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
        }
        return instance;
    }

    private XMPPConnector(Context ctx) {
        this.ctx = ctx;
        addressbookManager = new AddressbookManager(ctx);
        db = new ChatDbAdapter(ctx);
        // loads smack's startup classes in their order (ServiceDiscoveryManager before the managers needing it)
        SmackConfiguration.getVersion();
        // Providers are keyed by element name and namespace, matching each class's ELEMENT and
        // NAMESPACE constants. ProviderManager is global, so registering once here covers every
        // connection the service opens.
        ProviderManager providers = ProviderManager.getInstance();
        providers.addIQProvider(UniqueIQ.ELEMENT, UniqueIQ.NAMESPACE, new UniqueIQ.Provider());
        providers.addIQProvider(GuestIQ.ELEMENT, GuestIQ.NAMESPACE, new GuestIQ.Provider());
        providers.addIQProvider(CustomPresenceRulesIQ.ELEMENT, CustomPresenceRulesIQ.NAMESPACE,
                new CustomPresenceRulesIQ.Provider());
    }

    public UserConfiguration getConfig() {
        return config;
    }

    public void setConfig(UserConfiguration config) {
        this.config = config;
    }

    public AppState getAppState() {
        return appState;
    }

    public ListenersHolder getHolder() {
        return holder;
    }

    public AddressbookManager getAddressbookManager() {
        return addressbookManager;
    }

    public MyRoomCallBridgeChangeListener getCallBridgeListener() {
        return callBridgeListener;
    }

    // ----------------------------------------------------------------- connections

    /** The ways to reach the server, best first: the SRV records of the domain (if enabled), then host and port. */
    public ArrayList<ConnectionConfiguration> getAllConnections() {
        ArrayList<ConnectionConfiguration> connections = new ArrayList<ConnectionConfiguration>();
        // With SRV enabled, the first entry is built from the service domain alone, so Smack looks
        // up its SRV records. The host and port entry is always added last as the fallback. With
        // SRV off the list has just that one entry.
        if (config.isSrvEnabled()) {
            connections.add(configure(new ConnectionConfiguration(config.getService())));
        }
        connections.add(createConnectionForHost(config.getHost(), config.getPort()));
        return connections;
    }

    public ConnectionConfiguration createConnectionForHost(String host, int port) {
        // A port of zero or less falls back to 5222, so host with port 0 gives host:5222. The
        // configured service name is passed with it, so the XMPP domain stays the configured one
        // even when host is an address.
        return configure(new ConnectionConfiguration(host, port > 0 ? port : DEFAULT_PORT, config.getService()));
    }

    private ConnectionConfiguration configure(ConnectionConfiguration cc) {
        // SSL enabled makes TLS required; otherwise TLS is used when the server offers it but is
        // not demanded.
        cc.setSecurityMode(config.isSslEnabled() ? SecurityMode.required : SecurityMode.enabled);
        cc.setSelfSignedCertificateEnabled(config.isSelfSignedCertificateEnabled());
        cc.setSASLAuthenticationEnabled(config.isSaslEnabled());
        // the service sends the first presence itself, with the user's state as priority
        cc.setSendPresence(false);
        return cc;
    }

    public XMPPConnection prepareConnection(ConnectionConfiguration cc) {
        return new XMPPConnection(cc);
    }

    // ----------------------------------------------------------------- presence state

    public String getCurrentUserStatusKey() {
        // The preference key is scoped to the own JID, so each account keeps its own saved state.
        return config.getOwnJid() + "_key_status";
    }

    public String getCurrentUserVCardKey() {
        return config.getOwnJid() + "_key_vcard";
    }

    /** The user's presence state (ContactStatus code) as saved in the preferences. */
    public int getMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Gives 0 when nothing is saved yet, and getModeForStatus maps 0 to available.
        return prefs.getInt(getCurrentUserStatusKey(), 0);
    }

    /**
     * Maps a show string to a Presence.Mode by enum name, so "away" gives away. A null or unknown
     * name such as "busy" makes valueOf throw, and the catch falls back to available.
     */
    public Presence.Mode getMode(String show) {
        try {
            return Presence.Mode.valueOf(show);
        } catch (Exception e) {
            return Presence.Mode.available;
        }
    }

    /**
     * Folds the numeric state into a Presence mode. Each listed code becomes dnd (e.g. 58). -100
     * and -30 become away. Anything else is available, 0 included.
     */
    private static Presence.Mode getModeForStatus(int status) {
        switch (status) {
            case -75: case 58: case 60: case 78: case 80: case 98: case 100: case 108: case 110:
                return Presence.Mode.dnd;
            case -100: case -30:
                return Presence.Mode.away;
            default:
                return Presence.Mode.available;
        }
    }

    public boolean isInInvisibleState() {
        return getMode() == STATUS_INVISIBLE;
    }

    // ----------------------------------------------------------------- commands to the service

    private void send(int command, Object... extras) {
        Intent intent = new Intent(ctx, XMPPCommunicationService.class);
        intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_EXTRA, command);
        // extras are read as key, value pairs: each even slot must hold a String key and the next
        // slot its value, so the count must be even. A null value, or a value of any other type,
        // adds no extra.
        for (int i = 0; i < extras.length; i += 2) {
            String key = (String) extras[i];
            Object value = extras[i + 1];
            if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value instanceof String) {
                intent.putExtra(key, (String) value);
            } else if (value instanceof ArrayList) {
                // Lists such as participants or presence rules go in this branch; a Presence.Mode
                // enum from sendPresence and a GuestIQ go in the Serializable one below.
                intent.putExtra(key, (Serializable) value);
            } else if (value instanceof Serializable) {
                intent.putExtra(key, (Serializable) value);
            }
        }
        // Hands the Intent to the service, which runs the command later, so none of the command
        // methods can return its outcome.
        ctx.startService(intent);
    }

    public void sendXmppStart(int mode, String status, boolean isReconnect) {
        // State flips to CONNECTING before the intent is sent, so code checking AppState sees it
        // at once, before the service has begun.
        appState.setState(AppState.CONNECTING);
        send(XMPPCommunicationService.XMPP_COMMAND_START, XMPPCommunicationService.XMPP_COMMAND_PRIORITY_EXTRA, mode,
                XMPPCommunicationService.XMPP_COMMAND_STATUS_EXTRA, status,
                XMPPCommunicationService.XMPP_COMMAND_RECONNECT_EXTRA, isReconnect);
    }

    public void sendXmppStop() {
        send(XMPPCommunicationService.XMPP_COMMAND_STOP);
    }

    /** Sends the saved presence state again with the latest free text. */
    public void sendPresence() {
        // Re-sends without marking the change as manual or the text as new.
        sendPresence(getMode(), config.getLatestFreeText(), false, false);
    }

    public void sendPresence(int status, String message, boolean manual, boolean newFreeText) {
        // Invisible takes a short path: only the command is sent, with no state, mode or text
        // extras.
        if (status == STATUS_INVISIBLE) {
            send(XMPPCommunicationService.XMPP_COMMAND_SEND_INVISIBLE_PRESENCE);
            return;
        }
        // The numeric state goes as priority, with its folded mode beside it: status -30 sends
        // priority -30 with mode away.
        send(XMPPCommunicationService.XMPP_COMMAND_SEND_PRESENCE,
                XMPPCommunicationService.XMPP_COMMAND_PRIORITY_EXTRA, status,
                XMPPCommunicationService.XMPP_COMMAND_MODE_EXTRA, getModeForStatus(status),
                XMPPCommunicationService.XMPP_COMMAND_MANUAL_EXTRA, manual,
                XMPPCommunicationService.XMPP_COMMAND_STATUS_EXTRA, message,
                XMPPCommunicationService.XMPP_COMMAND_NEW_STATUS_EXTRA, newFreeText);
    }

    public void addContact(String jid, String name) {
        send(XMPPCommunicationService.XMPP_COMMAND_ADD_BUDDY, XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, jid,
                XMPPCommunicationService.XMPP_COMMAND_USER_NAME_EXTRA, name);
    }

    public void removeContact(String jid) {
        send(XMPPCommunicationService.XMPP_COMMAND_REMOVE_BUDDY, XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, jid);
    }

    public void renameContact(String owner, String jid, String name) {
        // The local name changes first, so the stored contact shows it at once while the server
        // rename happens later in the service.
        openDb().renameContact(owner, jid, name);
        send(XMPPCommunicationService.XMPP_COMMAND_RENAME_BUDDY, XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, jid,
                XMPPCommunicationService.XMPP_COMMAND_USER_NAME_EXTRA, name);
    }

    public void sendSubscribe(String jid) {
        send(XMPPCommunicationService.XMPP_COMMAND_SUBSCRIBE_TO_BUDDY, XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, jid);
    }

    public void sendUnsubscribe(String jid) {
        send(XMPPCommunicationService.XMPP_COMMAND_UNSUBSCRIBE_TO_BUDDY, XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, jid);
    }

    public void sendSubscribeAccepted(String jid) {
        send(XMPPCommunicationService.XMPP_COMMAND_REPLY_SUBSCRIBED_TO_BUDDY, XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, jid);
    }

    public void sendSubscribeRejected(String jid) {
        send(XMPPCommunicationService.XMPP_COMMAND_REPLY_UNSUBSCRIBED_TO_BUDDY, XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, jid);
    }

    public void updateOwnSipUri(String sipUri) {
        send(XMPPCommunicationService.XMPP_COMMAND_UPDATE_SIP_URI, XMPPCommunicationService.XMPP_COMMAND_SIP_URI_EXTRA, sipUri);
    }

    public void updateOwnAvatar(String base64Avatar) {
        send(XMPPCommunicationService.XMPP_COMMAND_UPDATE_AVATAR, XMPPCommunicationService.XMPP_COMMAND_AVATAR_URI_EXTRA, base64Avatar);
    }

    public void updateOwnMyRoomNumber(RoomBridgeData data) {
        send(XMPPCommunicationService.XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER, XMPPCommunicationService.XMPP_COMMAND_MY_ROOM_DATA_EXTRA, data);
    }

    public void updateOwnMyRoomId(String roomId) {
        send(XMPPCommunicationService.XMPP_COMMAND_UPDATE_MY_ROOM_ID, XMPPCommunicationService.XMPP_COMMAND_MY_ROOM_ID_EXTRA, roomId);
    }

    public void updateRoomInfo(String roomJid) {
        send(XMPPCommunicationService.XMPP_COMMAND_UPDATE_ROOM_INFO, XMPPCommunicationService.XMPP_COMMAND_ROOM_ID_EXTRA, roomJid);
    }

    /** Creates a room (a new unique one when roomJid is empty) and invites the participants. */
    public void createGroupChat(String roomJid, ArrayList<String> participants) {
        // participants travels as a Serializable ArrayList extra; an empty roomJid asks for a new
        // unique room.
        send(XMPPCommunicationService.XMPP_COMMAND_CREATE_GROUP_CHAT, XMPPCommunicationService.XMPP_COMMAND_ROOM_ID_EXTRA, roomJid,
                XMPPCommunicationService.XMPP_COMMAND_USER_LIST_EXTRA, participants);
    }

    /** Declines the invitation to the room; inviter is who gets the decline. */
    public void declineGroupChat(String roomJid, String inviter) {
        send(XMPPCommunicationService.XMPP_COMMAND_DECLINE_GROUP_CHAT, XMPPCommunicationService.XMPP_COMMAND_ROOM_ID_EXTRA, roomJid,
                XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, inviter);
    }

    public void joinGroupChat(String roomJid) {
        send(XMPPCommunicationService.XMPP_COMMAND_JOIN_GROUP_CHAT, XMPPCommunicationService.XMPP_COMMAND_ROOM_ID_EXTRA, roomJid);
    }

    public void retrieveRoomsList() {
        send(XMPPCommunicationService.XMPP_COMMAND_RETRIEVE_ROOM_LIST);
    }

    public void ping() {
        send(XMPPCommunicationService.XMPP_COMMAND_PING);
    }

    public void getCallBridgePrivateStorageData(MyRoomCallBridgeChangeListener listener) {
        // The listener is stored before the command is sent, so it is in place when the data comes
        // back. The field holds one listener, so a later call replaces an earlier one.
        callBridgeListener = listener;
        send(XMPPCommunicationService.XMPP_COMMAND_GET_MY_ROOM_CALL_BRIDGE_DATA);
    }

    public void setCallBridgePrivateStorageData(MyRoomCallBridge bridge) {
        // The bridge travels as its XML text, not as an object.
        send(XMPPCommunicationService.XMPP_COMMAND_SET_MY_ROOM_CALL_BRIDGE_DATA,
                XMPPCommunicationService.XMPP_COMMAND_MY_ROOM_CALL_BRIDGE_EXTRA, bridge.toXML());
    }

    /** Asks for the guest link data of the room; action comes back with it. */
    public void getRoomGuestClientLinkData(String roomJid, int action) {
        send(XMPPCommunicationService.XMPP_COMMAND_GET_ROOM_GUEST_LINK_DATA, XMPPCommunicationService.XMPP_COMMAND_ROOM_ID_EXTRA, roomJid,
                XMPPCommunicationService.XMPP_COMMAND_GUEST_LINK_ACTION_EXTRA, action);
    }

    public void resetRoomGuestClientLinkData(String roomJid) {
        send(XMPPCommunicationService.XMPP_COMMAND_RESET_ROOM_GUEST_LINK_DATA, XMPPCommunicationService.XMPP_COMMAND_ROOM_ID_EXTRA, roomJid);
    }

    public void acceptRoomGuestClientRequest(GuestIQ iq) {
        send(XMPPCommunicationService.XMPP_COMMAND_ACCEPT_ROOM_GUEST_CLIENT_JOIN, XMPPCommunicationService.XMPP_COMMAND_GUEST_IQ_EXTRA, iq);
    }

    public void rejectRoomGuestClientRequest(GuestIQ iq) {
        send(XMPPCommunicationService.XMPP_COMMAND_REJECT_ROOM_GUEST_CLIENT_JOIN, XMPPCommunicationService.XMPP_COMMAND_GUEST_IQ_EXTRA, iq);
    }

    public void getCustomPresenceRulesRequest() {
        send(XMPPCommunicationService.XMPP_COMMAND_GET_CUSTOM_PRESENCE_RULES);
    }

    public void setCustomPresenceRulesRequest(ArrayList<CustomPresenceRule> rules) {
        // The rules go as one Serializable extra; CustomPresenceRule implements Serializable, so
        // the list can be put into the Intent whole.
        send(XMPPCommunicationService.XMPP_COMMAND_SET_CUSTOM_PRESENCE_RULES,
                XMPPCommunicationService.XMPP_COMMAND_CUSTOM_PRESENCE_RULES_EXTRA, rules);
    }

    public void startBGModeRequest() {
        send(XMPPCommunicationService.XMPP_COMMAND_START_BG_MODE);
    }

    public void stopBGModeRequest() {
        send(XMPPCommunicationService.XMPP_COMMAND_STOP_BG_MODE);
    }

    // ----------------------------------------------------------------- address book

    public void editExtendedContact(ExtendedContact contact, Addressbook addressbook) {
        addressbookManager.editContact(contact, addressbook);
    }

    public void removeExtendedContact(ExtendedContact contact, Addressbook addressbook) {
        addressbookManager.removeContact(contact, addressbook);
    }

    public void editGroup(Group group, Addressbook addressbook) {
        addressbookManager.editGroup(group, addressbook);
    }

    public void removeGroup(Group group, Addressbook addressbook) {
        addressbookManager.removeGroup(group, addressbook);
    }

    // ----------------------------------------------------------------- roster and vCards in the database

    private synchronized ChatDbAdapter openDb() {
        return db.open();
    }

    private static String subscriptionType(RosterEntry entry) {
        ItemType type = entry.getType();
        // A pending outgoing request without an established subscription (type none or from) is
        // stored as requested, so it can be told apart from a plain none. Every other entry stores
        // the type's name, e.g. both or to.
        if ((ItemType.none.equals(type) || ItemType.from.equals(type)) && ItemStatus.SUBSCRIPTION_PENDING.equals(entry.getStatus())) {
            return XMPPCommunicationService.EXTENDED_CONTACT_XMPPSUBSCRIPTIONTYPE_REQUESTED;
        }
        return type.name();
    }

    private void saveEntry(RosterEntry entry) {
        DBContact contact = new DBContact();
        // JIDs are stored lower-cased. saveRooster and deleteEntries lower-case too, so matches do
        // not depend on the case the server used.
        contact.setUserId(entry.getUser().toLowerCase());
        contact.setUserName(entry.getName());
        // The status is null when no request is pending, and null is stored as it is.
        contact.setStatus(entry.getStatus() == null ? null : entry.getStatus().toString());
        contact.setType(subscriptionType(entry));
        openDb().saveContact(config.getUser(), contact);
    }

    /** Stores the roster as the contacts of the user; returns the stored contacts no longer in it (removed). */
    public ArrayList<DBContact> saveRooster(Roster roster) {
        // Collects the lower-cased JIDs of the current roster, so the second pass can tell which
        // stored contacts left it. Example: a roster with a@x and B@x against stored a@x, b@x and
        // c@x deletes only c@x and returns it.
        HashSet<String> users = new HashSet<String>();
        for (RosterEntry entry : roster.getEntries()) {
            saveEntry(entry);
            users.add(entry.getUser().toLowerCase());
        }
        ArrayList<DBContact> removed = new ArrayList<DBContact>();
        // All entries are saved before this sweep, so no contact still in the roster can be
        // removed by it.
        for (DBContact contact : openDb().getAllContacts(config.getUser())) {
            if (!users.contains(contact.getUserId())) {
                openDb().deleteContact(config.getUser(), contact.getUserId());
                removed.add(contact);
            }
        }
        return removed;
    }

    public void addRosterEntries(List<RosterEntry> entries, Roster roster) {
        // Only saves or updates entries; unlike saveRooster it deletes nothing.
        for (RosterEntry entry : entries) {
            saveEntry(entry);
        }
    }

    public void deleteEntries(Collection<String> jids) {
        for (String jid : jids) {
            openDb().deleteContact(config.getUser(), jid.toLowerCase());
        }
    }

    /**
     * jid is passed as given, not lower-cased, so it should already be in the stored lower-case
     * form.
     */
    public void updateSubscribtionType(String jid, String type) {
        openDb().updateSubscribeType(config.getUser(), jid, type);
    }

    public ArrayList<DBContact> loadDbContacts(String owner) {
        return openDb().getAllContacts(owner);
    }

    public DBContact getDbUser(String owner, String jid) {
        return openDb().getContact(owner, jid);
    }

    public XMPPVCard getVCard(String jid) {
        return openDb().getVCardInfo(jid);
    }

    public void updateVCard(String jid, XMPPVCard vCard, byte[] avatar) {
        openDb().saveVCard(jid, vCard, avatar);
    }

    public byte[] getAvatar(String jid) {
        return openDb().getAvatar(jid);
    }

    // ----------------------------------------------------------------- chat history

    /** A message of the one-to-one history; read marks it read (incoming) or sent (outgoing). */
    public DBMessage createDBMessage(String id, String text, String jid, boolean incoming, Date date,
            boolean isSystem, int systemType, boolean read) {
        DBMessage message = new DBMessage();
        message.setMsgId(id);
        message.setMessage(text);
        // Only the bare JID is kept, so messages from any resource of one contact share a history:
        // a@x/phone becomes a@x.
        message.setUserId(StringUtils.parseBareAddress(jid));
        message.setReceived(incoming);
        // A null date stamps the message with the current time, in milliseconds.
        message.setArchivedTime((date == null ? new Date() : date).getTime());
        message.setSystem(isSystem);
        message.setSystemType(systemType);
        // Only two statuses are set here: read gives READ_STATUS, otherwise UNDELIVERED_STATUS.
        message.setDeliveryStatus(read ? DBMessage.READ_STATUS : DBMessage.UNDELIVERED_STATUS);
        return message;
    }

    public void archiveMessage(String owner, DBMessage message) {
        openDb().createMessage(owner, message);
    }

    public List<DBMessage> loadMessagesForChat(String owner, String jid) {
        return openDb().getAllMessagesForUser(owner, jid);
    }

    public List<DBMessage> loadAllMessages(String owner) {
        return openDb().getAllMessagesForUsers(owner);
    }

    /** Marks the whole history with jid read; returns the ids of the messages that were unread. */
    public ArrayList<String> markMessagesAsRead(String owner, String jid, List<DBMessage> messages) {
        // The list passed in is updated in memory first, so a caller holding it matches the
        // database without reloading it.
        for (DBMessage message : messages) {
            message.setDeliveryStatus(DBMessage.READ_STATUS);
        }
        return openDb().flagAllRead(owner, jid);
    }

    public void markMessageAsRead(String owner, String msgId) {
        openDb().flagRead(owner, msgId);
    }

    public ArrayList<String> markRoomMessagesAsRead(String owner, String roomJid, List<DBMessage> messages) {
        for (DBMessage message : messages) {
            message.setDeliveryStatus(DBMessage.READ_STATUS);
        }
        // Same as markMessagesAsRead but for one room's history; the ids returned come from the
        // database flagging.
        return openDb().flagAllReadForRoom(owner, roomJid);
    }

    public void clearHistory(String owner, String jid) {
        openDb().deleteMessages(owner, jid);
    }

    public boolean hasMessageByID(String owner, String msgId) {
        return openDb().hasMessageByID(owner, msgId);
    }

    public DBMessage getMessageByID(String owner, String msgId) {
        return openDb().getMessageByID(owner, msgId);
    }

    public void clearSystemMessages(String owner) {
        openDb().deleteAllSystemMessages(owner);
    }

    public void clearRoomSystemMessages(String owner, String roomJid) {
        openDb().deleteSystemRoomMessages(owner, roomJid);
    }

    public void initDatabaseEncryption(String packageName) {
        db.initDatabaseEncryption(packageName);
    }

    /** The chat of this session with jid (any resource), or null. */
    public Chat getActiveChat(String jid) {
        // Compares the bare address of each chat partner with jid, ignoring case, so jid must be
        // bare. a@x finds a chat with A@x/phone, but a@x/phone finds nothing.
        for (Chat chat : appState.getActiveChats()) {
            if (StringUtils.parseBareAddress(chat.getParticipant()).equalsIgnoreCase(jid)) {
                return chat;
            }
        }
        return null;
    }

    // ----------------------------------------------------------------- rooms

    public void archiveMessageForRoom(String owner, DBMessage message, String roomJid) {
        openDb().createRoomMessage(owner, message, roomJid);
    }

    public void deleteMessagesForRoom(String owner, String roomJid) {
        openDb().deleteRoomMessages(owner, roomJid);
    }

    public void deleteRoom(String owner, String roomJid) {
        openDb().deleteRoom(owner, roomJid);
    }

    public ArrayList<DBMessage> getLocalRoomHistory(String owner, String roomJid) {
        return openDb().getAllUnreadMessagesForRoom(owner, roomJid);
    }

    public ArrayList<XmppRoom> getArchivedRooms(String owner) {
        return openDb().getAllRooms(owner);
    }

    public void updateRoom(String roomJid, String name, String type) {
        // updateRoom and getRoom take the owner from the current config rather than a parameter,
        // so they act on the logged-in user's rooms.
        openDb().editRoom(config.getUser(), roomJid, name, type);
    }

    public XmppRoom getRoom(String roomJid) {
        return openDb().getRoom(config.getUser(), roomJid);
    }

    public HashMap<String, ArrayList<String>> getGuestsForRoom(String owner, String roomJid) {
        return openDb().getAllGuestsForRoom(owner, roomJid);
    }

    public void addGuestForRoom(String owner, String roomJid, String guestJid, String name, String lastName) {
        openDb().createRoomGuest(owner, roomJid, guestJid, name, lastName);
    }
}
