/*
 * Keeps the user's chat list in memory, newest activity first, and ties it to the stored history
 * reached through the application's XmppManager. Chats are found by bare XMPP address. Every
 * change to a chat ends in notifyChatChanged, which re-sorts the list in place and tells the
 * registered views; new history messages go to a separate set of listeners. Read state is cleared
 * locally, mirrored in notificationUris and, when the push channel for chat is connected, sent to
 * the UmsManager store, whose change log also fills in messages missed offline. The single
 * instance from getInstance also holds the rooms to join again after a reconnection, the own
 * room's id and pending join request, and a five-minute cache of the server's rooms.
 */
package com.belrito.android.common.chat;

import android.text.TextUtils;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.listener.OnChatHistoryChangedEventListener;
import com.belrito.android.common.listener.OnOwnRoomEventListener;
import com.belrito.android.common.listener.OnRoomListRetrievedListener;
import com.belrito.android.common.listener.UMSMessageSyncListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.OnChatBeanDataChangedEventListener;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.ums.UmsManager;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.util.ContactUtils;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.HostedRoom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chats of the user (one-to-one and rooms): the chat list, the chat shown, the unread
 * state, the history kept through XmppManager, the user's own room, the rooms of the
 * server, and the messages missed while offline (UMS change log).
 */
public class MockMSRPChatManager {

    private static final String TAG = Log.getTagClient(MockMSRPChatManager.class);

    /** The rooms list of the server is fetched again when older than this. */
    private static final long ROOMS_MAX_AGE_MS = 5 * 60 * 1000;
    /**
     * System message type written when a screen share ends; it is passed unchanged to
     * createMessage for rooms and one-to-one chats alike.
     */
    private static final int SYSTEM_TYPE_SHARE_ENDED = 5;
    /**
     * Values of a change-log entry's m_type that storeChangeLog handles; an entry of any other
     * type is skipped, though it still moves the cursor.
     */
    private static final String UMS_TYPE_CHAT = "chat";
    private static final String UMS_TYPE_GROUP_CHAT = "groupchat";

    /**
     * Set once by the synchronized getInstance and never reset, so clear() is the way a new
     * session starts empty.
     */
    private static MockMSRPChatManager instance;

    /**
     * Iteration over this list sees a snapshot, so the loops here keep running while other threads
     * add or remove. Structural edits that must not interleave with the in-place sort take the
     * list's own lock.
     */
    private final CopyOnWriteArrayList<ChatBean> chatList = new CopyOnWriteArrayList<ChatBean>();
    /**
     * Rooms that were joined when the connection dropped; restorePendingChatBeans asks to join
     * each of them again.
     */
    private final CopyOnWriteArrayList<GroupChatBean> pendingChatBeans = new CopyOnWriteArrayList<GroupChatBean>();
    /**
     * Session ids of chats with an unseen message, one entry per chat however many messages it
     * has; its size is the count returned by getNotificationUrisSize.
     */
    private final Set<String> notificationUris = Collections.synchronizedSet(new HashSet<String>());

    /**
     * addIfAbsent on these listener lists keeps a listener that registers twice from being called
     * twice.
     */
    private final CopyOnWriteArrayList<OnChatBeanDataChangedEventListener> chatModificationListeners =
            new CopyOnWriteArrayList<OnChatBeanDataChangedEventListener>();
    private final CopyOnWriteArrayList<OnChatHistoryChangedEventListener> chatHistoryListeners =
            new CopyOnWriteArrayList<OnChatHistoryChangedEventListener>();
    private final CopyOnWriteArrayList<OnOwnRoomEventListener> ownRoomListeners =
            new CopyOnWriteArrayList<OnOwnRoomEventListener>();
    private final CopyOnWriteArrayList<OnRoomListRetrievedListener> roomsListListeners =
            new CopyOnWriteArrayList<OnRoomListRetrievedListener>();

    /**
     * These are read and written from several threads without a lock. Readers see the latest write
     * of each field, but no two of them change together.
     */
    private volatile ChatBean currentChat;
    private volatile String ownRoomId;
    private volatile RoomBridgeData myRoomInfoData;
    private volatile boolean joinOwnRoomOnConnected;
    private volatile ArrayList<HostedRoom> latestRooms;
    private volatile long latestRoomsTime;
    /**
     * Cursor sent with each change-log request; storeChangeLog raises it to the newest timestamp
     * seen, and clear() puts it back to 0.
     */
    private volatile long lastChangeLogTimestamp;
    /**
     * The last seen name display settings, joined into one string; it is only read and written
     * under synchronized(this).
     */
    private String contactDisplaySettings;

    /**
     * Lazily builds the single instance; synchronized so that two first callers cannot create two
     * instances.
     */
    public static synchronized MockMSRPChatManager getInstance() {
        if (instance == null) {
            instance = new MockMSRPChatManager();
        }
        return instance;
    }

    private MockMSRPChatManager() {
    }

    /**
     * Looked up on each call rather than kept, so it always follows the manager the application
     * holds at that time.
     */
    private static XmppManager xmppManager() {
        return ClientCommonApplication.getInstance().getXmppManager();
    }

    // ------------------------------------------------------------------ chat list

    /** The live chat list, newest activity first. */
    public List<ChatBean> getChatListInstance() {
        // The live list is returned, not a copy: callers see re-sorts and removals as they happen.
        return chatList;
    }

    /**
     * Strips any resource from the address and compares the bare part to each chat's session id,
     * ignoring case, so a full JID with a resource finds the chat of its bare JID. The first match
     * in list order wins; a null input or no match gives null.
     */
    public ChatBean findChatByXmppUri(String uri) {
        if (uri == null) {
            return null;
        }
        String bare = StringUtils.parseBareAddress(uri);
        for (ChatBean chat : chatList) {
            if (bare.equalsIgnoreCase(chat.getSessionId())) {
                return chat;
            }
        }
        return null;
    }

    /** Fills the chat list from the stored history: one chat per correspondent and per stored room. */
    public void initChatList() {
        // Messages are grouped by user id in a LinkedHashMap, so correspondents keep the order in
        // which loadAllMessages returned them. Messages without a user id are dropped.
        XmppManager xmpp = xmppManager();
        Map<String, List<DBMessage>> byUser = new LinkedHashMap<String, List<DBMessage>>();
        List<DBMessage> all = xmpp.loadAllMessages();
        if (all != null) {
            for (DBMessage message : all) {
                String user = message.getUserId();
                if (TextUtils.isEmpty(user)) {
                    continue;
                }
                List<DBMessage> list = byUser.get(user);
                if (list == null) {
                    list = new ArrayList<DBMessage>();
                    byUser.put(user, list);
                }
                list.add(message);
            }
        }
        for (Map.Entry<String, List<DBMessage>> entry : byUser.entrySet()) {
            // A correspondent that already has a chat is skipped, so calling this again adds no
            // duplicates and leaves the existing chat's state alone.
            if (findChatByXmppUri(entry.getKey()) != null) {
                continue;
            }
            SingleChatBean chat = new SingleChatBean(entry.getKey(), contactFor(entry.getKey()));
            // Every message goes through setLastMessage in stored order, and each unread one calls
            // setHaveNewMessage; three unread received messages make three calls.
            for (DBMessage message : entry.getValue()) {
                chat.setLastMessage(message);
                if (isUnread(message)) {
                    chat.setHaveNewMessage();
                }
            }
            chatList.add(chat);
        }
        ArrayList<XmppRoom> rooms = xmpp.getArchivedRooms();
        if (rooms != null) {
            for (XmppRoom room : rooms) {
                // A room without a JID cannot be matched by findChatByXmppUri and is skipped, as
                // is a room that already has a chat.
                if (room.getRoomJid() == null || findChatByXmppUri(room.getRoomJid()) != null) {
                    continue;
                }
                GroupChatBean chat = new GroupChatBean(room, null, xmpp.getGuestsForRoom(room.getRoomJid()));
                ArrayList<DBMessage> history = xmpp.getLocalRoomHistory(room.getRoomJid());
                if (history != null) {
                    for (DBMessage message : history) {
                        chat.setLastMessage(message);
                    }
                }
                chatList.add(chat);
            }
        }
        // The list is sorted and the views told once, after all chats are added, rather than once
        // per chat.
        notifyChatChanged();
    }

    /** A new one-to-one chat with the contact, on the given smack chat. */
    public ChatBean createChatBean(XMPPContact contact, Chat chat) {
        // The session id is the bare address of the contact's URI, the same form findChatByXmppUri
        // compares against.
        SingleChatBean chatBean = new SingleChatBean(StringUtils.parseBareAddress(contact.getUri()), contact);
        chatBean.setChat(chat);
        // Only the newest stored message, the last one of the loaded history, becomes the chat's
        // last message.
        List<DBMessage> history = xmppManager().loadMessages(chatBean.getSessionId());
        if (history != null && !history.isEmpty()) {
            chatBean.setLastMessage(history.get(history.size() - 1));
        }
        // addIfAbsent relies on ChatBean equality, so a chat equal to one already listed is not
        // added twice.
        chatList.addIfAbsent(chatBean);
        notifyChatChanged();
        // The chat returned is looked up by session id after the re-sort, so it is the one the
        // list holds for that id, which can be an older chat rather than the new bean.
        return findChatByXmppUri(chatBean.getSessionId());
    }

    /** The chat with the contact, opened if there is none yet. */
    public ChatBean retrieveContactChat(XMPPContact contact, Chat chat) {
        // A contact without a URI can be neither matched nor given a session id, so no chat is
        // opened.
        if (contact == null || contact.getUri() == null) {
            return null;
        }
        ChatBean chatBean = findChatByXmppUri(contact.getUri());
        if (chatBean == null) {
            return createChatBean(contact, chat);
        }
        // A smack chat is attached only to a chat that has none yet; an existing one is never
        // replaced.
        if (chat != null && chatBean.getChat() == null) {
            chatBean.setChat(chat);
        }
        return chatBean;
    }

    /** The chat of a room just joined or created; an existing chat of the room takes the new room. */
    public GroupChatBean createGroupChatBean(XmppRoom room) {
        if (room == null || room.getRoomJid() == null) {
            return null;
        }
        // Reusing an existing GroupChatBean keeps its place and counters. A one-to-one chat with
        // the same address is not reused, and a new group chat is added beside it.
        ChatBean existing = findChatByXmppUri(room.getRoomJid());
        GroupChatBean chatBean;
        if (existing instanceof GroupChatBean) {
            chatBean = (GroupChatBean) existing;
            chatBean.updateRoom(room, null);
        } else {
            chatBean = new GroupChatBean(room, xmppManager().getGuestsForRoom(room.getRoomJid()));
            // Listeners are set up only when the room already has a smack chat to attach them to.
            if (room.getChat() != null) {
                chatBean.initListeners();
            }
            chatList.add(chatBean);
        }
        notifyChatChanged();
        return chatBean;
    }

    public void closeChat(ChatBean chatBean) {
        if (chatBean == null) {
            return;
        }
        // Removed under the list lock, so entries cannot shift while notifyChatChanged is
        // comparing indexes.
        synchronized (chatList) {
            chatList.remove(chatBean);
        }
        // The chat's unread entry and the current-chat pointer go with it, so no count or view
        // keeps pointing at a removed chat.
        notificationUris.remove(chatBean.getSessionId());
        if (chatBean.equals(currentChat)) {
            currentChat = null;
        }
        // Closing a room chat also calls leaveRoom on it.
        if (chatBean instanceof GroupChatBean) {
            ((GroupChatBean) chatBean).leaveRoom();
        }
        notifyChatChanged();
    }

    /**
     * Only a one-to-one chat is closed; an address that belongs to a room is left alone.
     */
    public void closeContactChat(String uri) {
        ChatBean chatBean = findChatByXmppUri(uri);
        if (chatBean instanceof SingleChatBean) {
            closeChat(chatBean);
        }
    }

    /** Leaves the room, forgets it and its stored copy. */
    public void removeGroupChat(ChatBean chatBean) {
        if (!(chatBean instanceof GroupChatBean)) {
            return;
        }
        GroupChatBean groupChat = (GroupChatBean) chatBean;
        // The room is dropped from the pending set first, so a later reconnection does not join it
        // again. The chat is then closed, and the stored room is deleted by its session id.
        pendingChatBeans.remove(groupChat);
        closeChat(groupChat);
        xmppManager().deleteRoom(groupChat.getSessionId());
    }

    /** True when the user is in at least one room. */
    public boolean hasGroupChats() {
        // A room chat counts only while its smack chat reports joined; stored rooms that were
        // never joined do not count.
        for (ChatBean chat : chatList) {
            if (isJoinedGroupChat(chat)) {
                return true;
            }
        }
        return false;
    }

    public boolean isJoinedGroupChat(ChatBean chatBean) {
        if (!(chatBean instanceof GroupChatBean)) {
            return false;
        }
        XmppRoom room = ((GroupChatBean) chatBean).getXmppRoom();
        // A room with no smack chat is treated as not joined.
        return room != null && room.getChat() != null && room.getChat().isJoined();
    }

    /** The XMPP session is gone: the chats lose their smack chats and rooms. */
    public void clearChats() {
        // The chats stay in the list with their state; only their smack chats are dropped and the
        // room listeners cleared.
        for (ChatBean chat : chatList) {
            chat.setChat(null);
            if (chat instanceof GroupChatBean) {
                ((GroupChatBean) chat).clearListeners();
            }
        }
        notifyChatChanged();
    }

    /** Forgets every chat of the session (logout, new login). */
    public void clear() {
        // Every session field goes back to its starting value, including the change-log cursor, so
        // the next change-log request after a new login sends 0.
        synchronized (chatList) {
            chatList.clear();
        }
        pendingChatBeans.clear();
        notificationUris.clear();
        currentChat = null;
        ownRoomId = null;
        myRoomInfoData = null;
        joinOwnRoomOnConnected = false;
        latestRooms = null;
        latestRoomsTime = 0;
        lastChangeLogTimestamp = 0;
        notifyChatChanged();
    }

    public ChatBean getCurrentChat() {
        return currentChat;
    }

    public void setCurrentChat(ChatBean chatBean) {
        currentChat = chatBean;
    }

    /** Refreshes the chat titles when the user changed how names are shown. */
    public void checkContactDisplaySettingsChanged() {
        // The three name settings are joined into one key of the form order/sort/flag, so a change
        // in any one of them makes the key differ.
        String settings = UCSharedPreference.getNameDisplayOrder() + "/" + UCSharedPreference.getNameSortOrder()
                + "/" + ContactUtils.isDisplayByLastName();
        boolean changed;
        synchronized (this) {
            // The first call only records the key, since there is nothing earlier to compare it
            // with. Compare and store happen as one step under the lock, so two callers cannot
            // both report the same change.
            changed = contactDisplaySettings != null && !contactDisplaySettings.equals(settings);
            contactDisplaySettings = settings;
        }
        if (changed) {
            notifyChatChanged();
        }
    }

    // ------------------------------------------------------------------ listeners

    public void addChatModificationListener(OnChatBeanDataChangedEventListener listener) {
        chatModificationListeners.addIfAbsent(listener);
    }

    public void removeChatModificationListener(OnChatBeanDataChangedEventListener listener) {
        chatModificationListeners.remove(listener);
    }

    public void addChatHistoryChangedListener(OnChatHistoryChangedEventListener listener) {
        chatHistoryListeners.addIfAbsent(listener);
    }

    public void removeChatHistoryChangedListener(OnChatHistoryChangedEventListener listener) {
        chatHistoryListeners.remove(listener);
    }

    public void addOwnRoomListener(OnOwnRoomEventListener listener) {
        ownRoomListeners.addIfAbsent(listener);
    }

    public void removeOwnRoomListener(OnOwnRoomEventListener listener) {
        ownRoomListeners.remove(listener);
    }

    public void addRoomListRetrievedListener(OnRoomListRetrievedListener listener) {
        roomsListListeners.addIfAbsent(listener);
    }

    public void removeRoomsListRetrievedListener(OnRoomListRetrievedListener listener) {
        roomsListListeners.remove(listener);
    }

    /** Sorts the list (newest first) and tells the chat views. */
    public void notifyChatChanged() {
        // Builds the sorted order from a snapshot, then moves entries within the live list one
        // index at a time; after step i, positions 0 to i match the sorted array. Example: list
        // A,B,C sorts to C,A,B. At index 0 the list holds A, so C is inserted, giving C,A,B,C, and
        // its last copy is removed, giving C,A,B; indexes 1 and 2 then already match.
        synchronized (chatList) {
            ChatBean[] sorted = chatList.toArray(new ChatBean[0]);
            // The order comes from ChatBean's own compareTo.
            Arrays.sort(sorted);
            for (int i = 0; i < sorted.length; i++) {
                if (chatList.get(i) != sorted[i]) {
                    // moved up in two steps (List.sort needs API 24): listed twice for a moment, never missing
                    chatList.add(i, sorted[i]);
                    chatList.remove(chatList.lastIndexOf(sorted[i]));
                }
            }
        }
        // Listeners run after the lock is released, on the caller's thread.
        for (OnChatBeanDataChangedEventListener listener : chatModificationListeners) {
            listener.onChatBeanDataChanged();
        }
    }

    /**
     * The chat passed on can be null when addChatRecord finds no chat for the address.
     */
    public void notifyChatHistoryChanged(ChatBean chatBean, DBMessage message) {
        for (OnChatHistoryChangedEventListener listener : chatHistoryListeners) {
            listener.onChatHistoryChanged(chatBean, message);
        }
    }

    public void notifyScreenSharingInfoReceived(ChatBean chatBean) {
        for (OnChatBeanDataChangedEventListener listener : chatModificationListeners) {
            listener.onScreenSharingInfoReceived(chatBean);
        }
    }

    /** Puts "sharing stopped" in the chat's history. */
    public void notifyScreenSharingStopped(ChatBean chatBean) {
        // A null chat is ignored and nothing is stored.
        if (chatBean == null) {
            return;
        }
        DBMessage message;
        // A room's message is archived with the room's history and set as the last message here,
        // while a one-to-one message goes through addChatRecordNoNotify, which does both. Either
        // way, both listener sets are told once at the end.
        if (chatBean instanceof GroupChatBean) {
            message = xmppManager().createMessage("", chatBean.getSessionId(), true, null, null, true,
                    SYSTEM_TYPE_SHARE_ENDED, true);
            xmppManager().archiveMessageForRoom(message, chatBean.getSessionId());
            chatBean.setLastMessage(message);
        } else {
            message = addChatRecordNoNotify(chatBean.getSessionId(), true, "", null, true, null,
                    SYSTEM_TYPE_SHARE_ENDED, true);
        }
        notifyChatChanged();
        notifyChatHistoryChanged(chatBean, message);
    }

    // ------------------------------------------------------------------ history

    /** Stores a message of a one-to-one chat and shows it in the open chat. */
    public DBMessage addChatRecord(String uri, boolean isReceived, String body, String msgId, boolean isSystem,
                                   Date date, int systemType, boolean read) {
        // The message is stored first; history listeners are then told, with the chat found for
        // the address, or null when there is none.
        DBMessage message = addChatRecordNoNotify(uri, isReceived, body, msgId, isSystem, date, systemType, read);
        notifyChatHistoryChanged(findChatByXmppUri(uri), message);
        return message;
    }

    /** Stores a message of a one-to-one chat. */
    public DBMessage addChatRecordNoNotify(String uri, boolean isReceived, String body, String msgId,
                                           boolean isSystem, Date date, int systemType, boolean read) {
        XmppManager xmpp = xmppManager();
        // The message is built and archived even when no chat is listed for the address; a chat's
        // last message is updated only when one is found.
        DBMessage message = xmpp.createMessage(body, uri, isReceived, date, msgId, isSystem, systemType, read);
        xmpp.archiveMessage(message);
        ChatBean chatBean = findChatByXmppUri(uri);
        if (chatBean != null) {
            chatBean.setLastMessage(message);
        }
        return message;
    }

    public List<DBMessage> getChatHistory(ChatBean chatBean) {
        List<DBMessage> history = xmppManager().loadMessages(chatBean.getSessionId());
        // A missing history comes back as a new empty list, so callers can iterate without a null
        // check.
        return history == null ? new ArrayList<DBMessage>() : history;
    }

    public List<DBMessage> getChatRoomHistory(ChatBean chatBean) {
        List<DBMessage> history = xmppManager().getLocalRoomHistory(chatBean.getSessionId());
        return history == null ? new ArrayList<DBMessage>() : history;
    }

    // ------------------------------------------------------------------ read state and notifications

    /** The user has seen the chat: its messages become read here and on the message store. */
    public void markMessagesAsReadForChat(ChatBean chatBean, List<DBMessage> messages) {
        if (chatBean == null) {
            return;
        }
        // A null message list is treated as empty. The store call marks room or one-to-one
        // messages according to the chat's type and returns the ids it marked.
        List<DBMessage> list = messages == null ? new ArrayList<DBMessage>() : messages;
        ArrayList<String> readIds = chatBean instanceof GroupChatBean
                ? xmppManager().markRoomMessagesAsRead(chatBean.getSessionId(), list)
                : xmppManager().markMessagesAsRead(chatBean.getSessionId(), list);
        // Unread state is judged before the count and the notification entry are cleared; judged
        // afterwards, it would always be false and the system notification would stay.
        boolean hadUnread = chatBean.getNewMessageCount() > 0 || notificationUris.contains(chatBean.getSessionId());
        chatBean.clearNewMessageCount();
        notificationUris.remove(chatBean.getSessionId());
        // The list is re-sorted and the views told only when something was unread, so reopening an
        // already read chat causes no refresh.
        if (hadUnread) {
            ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead(chatBean.getSessionId());
            notifyChatChanged();
        }
        // Ids go to the message store only when some were marked; an empty result sends nothing.
        if (readIds != null && !readIds.isEmpty()) {
            sendReadToMessageStore(readIds);
        }
    }

    public void markAllChatsAsRead() {
        // Ids from every chat are gathered and sent in one request rather than one per chat.
        ArrayList<String> readIds = new ArrayList<String>();
        for (ChatBean chat : chatList) {
            ArrayList<String> ids = markChatReadLocally(chat);
            if (ids != null) {
                readIds.addAll(ids);
            }
        }
        notificationUris.clear();
        notifyChatChanged();
        if (!readIds.isEmpty()) {
            sendReadToMessageStore(readIds);
        }
    }

    /** All messages were read on another device. */
    public void handleAllChatsAsReadPushNotification() {
        // This does the same local marking as markAllChatsAsRead, but the returned ids are
        // discarded, so nothing is sent to the message store.
        for (ChatBean chat : chatList) {
            markChatReadLocally(chat);
        }
        notificationUris.clear();
    }

    /** One message was read on another device. */
    public void markMessageAsRead(String msgId) {
        XmppManager xmpp = xmppManager();
        // The message is fetched before it is marked, so isUnread below still sees its old status;
        // fetched afterwards, it would look read and the chat's count would not drop.
        DBMessage message = xmpp.getMessageByID(msgId);
        xmpp.markMessageAsRead(msgId);
        ChatBean chatBean = message == null ? null : findChatByXmppUri(message.getUserId());
        // An id unknown to the store, or a message that was already read, changes no counter.
        if (chatBean != null && isUnread(message)) {
            chatBean.setMessageRead();
            // The chat's notification is removed only when its last unread message is read; with
            // two unread, the first read leaves it in place.
            if (chatBean.getNewMessageCount() == 0) {
                notificationUris.remove(chatBean.getSessionId());
                ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead(chatBean.getSessionId());
            }
            notifyChatChanged();
        }
    }

    public void addNotificationUri(String uri) {
        if (uri != null) {
            notificationUris.add(uri);
        }
    }

    public void removeNotificationUri(String uri) {
        notificationUris.remove(uri);
    }

    /** The number of chats with a message the user has not seen. */
    public int getNotificationUrisSize() {
        return notificationUris.size();
    }

    private ArrayList<String> markChatReadLocally(ChatBean chat) {
        chat.clearNewMessageCount();
        return chat instanceof GroupChatBean
                ? xmppManager().markRoomMessagesAsRead(chat.getSessionId(), getChatRoomHistory(chat))
                : xmppManager().markMessagesAsRead(chat.getSessionId(), getChatHistory(chat));
    }

    /**
     * Only received, non-system messages whose delivery status is not READ_STATUS count as unread;
     * sent and system messages never do.
     */
    private static boolean isUnread(DBMessage message) {
        return message.isReceived() && !message.isSystem() && message.getDeliveryStatus() != DBMessage.READ_STATUS;
    }

    private void sendReadToMessageStore(final ArrayList<String> msgIds) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Nothing is sent or queued while the push channel for chat is not connected. A failure is
        // only logged, so the local read state stays even when the store did not get it.
        if (!app.arePNForChatConnected()) {
            return;
        }
        try {
            app.getPushNotificationsManager().getUmsManager().markMessagesAsRead(
                    UCSharedPreference.getUmsRegistrationId(), msgIds, null);
        } catch (Exception e) {
            Log.e(TAG, "Read state not sent to the message store", e);
        }
    }

    // ------------------------------------------------------------------ messages missed while offline (UMS)

    public void getUMSMessageChangeLog() {
        // The same fetch, with no listener to tell when it ends.
        getUMSMessageChangeLog(null);
    }

    /** Fetches the messages sent and received since the last fetch and adds them to the chats. */
    public void getUMSMessageChangeLog(final UMSMessageSyncListener listener) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // With no push channel, the listener is told at once, so a caller waiting on it is not
        // left waiting.
        if (!app.arePNForChatConnected()) {
            synced(listener);
            return;
        }
        boolean sent = false;
        try {
            UmsManager ums = app.getPushNotificationsManager().getUmsManager();
            // The request starts from lastChangeLogTimestamp. The callback stores the result only
            // when rc is 0 and the data is a List, and tells the listener in every case.
            sent = ums.getMessageChangeLog(UCSharedPreference.getUmsRegistrationId(), lastChangeLogTimestamp,
                    new UmsManager.IGenericResult() {
                        @Override
                        public void onRequestFinished(int rc, UmsManager.Status status, Object data) {
                            if (rc == 0 && data instanceof List) {
                                storeChangeLog((List<?>) data);
                            } else {
                                Log.w(TAG, "Message change log not fetched: " + rc);
                            }
                            synced(listener);
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "Message change log not fetched", e);
        }
        // When the request was not accepted, by returning false or by throwing, the listener is
        // told here instead of in the callback.
        if (!sent) {
            synced(listener);
        }
    }

    private void synced(UMSMessageSyncListener listener) {
        if (listener != null) {
            listener.onMessageLogSynced();
        }
    }

    private void storeChangeLog(List<?> data) {
        // Entries that are not UmsManager.Message are ignored; the rest are sorted by Message's
        // own order before use.
        ArrayList<UmsManager.Message> messages = new ArrayList<UmsManager.Message>();
        for (Object item : data) {
            if (item instanceof UmsManager.Message) {
                messages.add((UmsManager.Message) item);
            }
        }
        Collections.sort(messages);
        XmppManager xmpp = xmppManager();
        boolean changed = false;
        for (UmsManager.Message m : messages) {
            // The cursor moves for every entry, before any skip, so an entry that lacks an id,
            // type or peer does not hold it back.
            lastChangeLogTimestamp = Math.max(lastChangeLogTimestamp, m.getLatestTimestamp());
            if (TextUtils.isEmpty(m.m_msgid) || m.m_type == null) {
                continue;
            }
            // The peer is the other side: the recipient of a message the user sent, the sender
            // otherwise. It is cut to the bare address and lower-cased with Locale.US, so it
            // matches session ids whatever the device locale.
            String peer = m.m_isSender ? m.m_to : m.m_from;
            if (TextUtils.isEmpty(peer)) {
                continue;
            }
            peer = StringUtils.parseBareAddress(peer).toLowerCase(Locale.US);
            // A message the user sent counts as read, as does one the log flags as read.
            boolean read = m.m_isSender || m.m_read;
            // An id already stored is not added again; only its read state can change, from unread
            // to read and never back.
            if (xmpp.hasMessageByID(m.m_msgid)) {
                if (read) {
                    xmpp.markMessageAsRead(m.m_msgid);
                }
                continue;
            }
            // m_stamp is used when it is positive, and the entry's created timestamp otherwise.
            Date date = new Date(m.m_stamp > 0 ? m.m_stamp : m.getCreatedTimestamp());
            if (UMS_TYPE_CHAT.equals(m.m_type)) {
                // A one-to-one message with no chat yet opens one for the peer, with a known
                // contact or one built from the address.
                ChatBean chat = findChatByXmppUri(peer);
                if (chat == null) {
                    chat = createChatBean(contactFor(peer), null);
                }
                // Stored as a non-system message of system type 0; the chat's last message is set
                // inside addChatRecordNoNotify.
                addChatRecordNoNotify(peer, !m.m_isSender, m.m_body, m.m_msgid, false, date, 0, read);
                if (!read) {
                    // Each unread message bumps the chat and shows a notification, so two missed
                    // messages from one peer show it twice.
                    chat.setHaveNewMessage();
                    ClientCommonApplication.getInstance().getAppNotificationManager().showXMPPMessageNotification(chat);
                }
                changed = true;
            } else if (UMS_TYPE_GROUP_CHAT.equals(m.m_type)) {
                // A room message is kept only when a room chat for that address is already listed;
                // otherwise it is dropped, though the cursor has still moved past it.
                ChatBean chat = findChatByXmppUri(peer);
                if (chat instanceof GroupChatBean) {
                    DBMessage message = xmpp.createMessage(m.m_body, peer, !m.m_isSender, date, m.m_msgid, false, 0, read);
                    xmpp.archiveMessageForRoom(message, peer);
                    chat.setLastMessage(message);
                    if (!read) {
                        chat.setHaveNewMessage();
                    }
                    changed = true;
                }
            }
        }
        // The list is re-sorted and the views told once at the end, and only if a message was
        // added.
        if (changed) {
            notifyChatChanged();
        }
    }

    /**
     * Looks the address up in the contact manager and falls back to a contact built from the
     * address when it is unknown.
     */
    private static XMPPContact contactFor(String jid) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        XMPPContact contact = app.getXmppContactManager().findContactByXmppUri(jid);
        return contact != null ? contact : app.getXmppContactManager().createContactFromParticipant(jid);
    }

    // ------------------------------------------------------------------ pending rooms (rejoined after a reconnection)

    public void addPendingChatBean(GroupChatBean chatBean) {
        pendingChatBeans.addIfAbsent(chatBean);
    }

    public void removePendingChatBean(GroupChatBean chatBean) {
        pendingChatBeans.remove(chatBean);
    }

    public ArrayList<GroupChatBean> getPendingChatBeans() {
        // Returns a copy, so callers can iterate over it or change it without touching the pending
        // set.
        return new ArrayList<GroupChatBean>(pendingChatBeans);
    }

    public void clearPendingChatBeans() {
        pendingChatBeans.clear();
    }

    /** The connection was lost: the rooms the user is in are to be joined again. */
    public void storePendingChatBeans() {
        // Only rooms whose smack chat still reports joined are added; addIfAbsent keeps a room
        // from being listed twice across repeated drops.
        for (ChatBean chat : chatList) {
            if (isJoinedGroupChat(chat)) {
                pendingChatBeans.addIfAbsent((GroupChatBean) chat);
            }
        }
    }

    /** The connection is back: joins the rooms again (each is resumed when joined). */
    public void restorePendingChatBeans() {
        // Each join is requested by session id; the entries stay in the pending set until
        // something removes them.
        for (GroupChatBean chat : pendingChatBeans) {
            xmppManager().joinGroupChat(chat.getSessionId());
        }
        // A join of the own room that was requested while offline is also done now, if the room's
        // id is known.
        joinOwnRoomIfRequested();
    }

    // ------------------------------------------------------------------ own room (My Room)

    public String getOwnRoomId() {
        return ownRoomId;
    }

    public void setOwnRoomId(String roomId) {
        ownRoomId = roomId;
    }

    public RoomBridgeData getMyRoomInfoData() {
        RoomBridgeData data = myRoomInfoData;
        // Callers never get null: an empty RoomBridgeData is made when none is set, and it is not
        // stored.
        return data == null ? new RoomBridgeData() : data;
    }

    public void setMyRoomInfoData(RoomBridgeData data) {
        myRoomInfoData = data;
    }

    /** The own room id is known: the views showing it are told, and a requested join is done. */
    public void onOwnRoomIdRetrieved() {
        for (OnRoomListRetrievedListener listener : roomsListListeners) {
            listener.onOwnRoomIdRetrieved();
        }
        joinOwnRoomIfRequested();
    }

    /** The user asked to join his room while XMPP was connecting: it is joined once connected. */
    public void setJoinOwnRoomOnConnected() {
        joinOwnRoomOnConnected = true;
    }

    private void joinOwnRoomIfRequested() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // All three conditions must hold: a pending request, a live XMPP connection and a known
        // own room id. The flag is cleared before joining, so the two callers,
        // onOwnRoomIdRetrieved and restorePendingChatBeans, do not join twice in a row.
        if (joinOwnRoomOnConnected && app.isXmppConnected() && !TextUtils.isEmpty(ownRoomId)) {
            joinOwnRoomOnConnected = false;
            xmppManager().joinOwnRoom();
        }
    }

    public boolean isOwnRoomJoined() {
        // A missing id, or a room with no listed chat, reads as not joined.
        return !TextUtils.isEmpty(ownRoomId) && isJoinedGroupChat(findChatByXmppUri(ownRoomId));
    }

    /** Someone (the user or a guest) came into the own room. */
    public void notifyOwnRoomJoined(GroupChatBean chatBean, String occupant) {
        // The occupant is only logged; listeners get the chat but not who joined.
        Log.d(TAG, "own room joined by " + occupant);
        for (OnOwnRoomEventListener listener : ownRoomListeners) {
            listener.onOwnRoomJoined(chatBean);
        }
    }

    /** Someone (the user or a guest) left the own room. */
    public void notifyOwnRoomLeft(String occupant) {
        Log.d(TAG, "own room left by " + occupant);
        for (OnOwnRoomEventListener listener : ownRoomListeners) {
            listener.onOwnRoomLeft();
        }
    }

    // ------------------------------------------------------------------ rooms of the server

    public void setLatestRooms(Collection<HostedRoom> rooms) {
        // The rooms are copied into a new list, an empty one for null, so later changes to the
        // caller's collection do not reach search. The time is stamped for shouldDownloadRooms.
        latestRooms = rooms == null ? new ArrayList<HostedRoom>() : new ArrayList<HostedRoom>(rooms);
        latestRoomsTime = System.currentTimeMillis();
        for (OnRoomListRetrievedListener listener : roomsListListeners) {
            listener.onRoomListRetrieved();
        }
    }

    public boolean shouldDownloadRooms() {
        // True when the rooms were never fetched or are older than five minutes: after a fetch at
        // time t, it is still false at t plus 300000 ms and true at t plus 300001 ms.
        return latestRooms == null || System.currentTimeMillis() - latestRoomsTime > ROOMS_MAX_AGE_MS;
    }

    /** The rooms whose name or address contains the text, ignoring case. */
    public ArrayList<HostedRoom> search(String text) {
        ArrayList<HostedRoom> result = new ArrayList<HostedRoom>();
        // Read once into a local, so a concurrent setLatestRooms cannot swap the list in the
        // middle of the loop.
        ArrayList<HostedRoom> rooms = latestRooms;
        if (rooms == null || text == null) {
            return result;
        }
        // The search text is trimmed and lower-cased with the default locale, the same locale used
        // for the room fields below.
        String needle = text.trim().toLowerCase(Locale.getDefault());
        for (HostedRoom room : rooms) {
            // A room with a null name or JID is still checked against its other field.
            String name = room.getName() == null ? "" : room.getName().toLowerCase(Locale.getDefault());
            String jid = room.getJid() == null ? "" : room.getJid().toLowerCase(Locale.getDefault());
            if (name.contains(needle) || jid.contains(needle)) {
                result.add(room);
            }
        }
        return result;
    }
}
