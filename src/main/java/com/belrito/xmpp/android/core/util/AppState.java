/*
 * Shared holder for the XMPP session's connection state, the Smack ChatManager, the chats that
 * manager reports and a map of contacts' vCards keyed by JID. It registers itself as the chat
 * listener, so chatCreated fills the chat list and counts incoming chats. All members except the
 * state are synchronized on this object. clearAppState detaches from the manager and resets
 * everything for the next session.
 */
package com.belrito.xmpp.android.core.util;

import com.belrito.xmpp.android.core.XMPPVCard;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;

/**
 * State of the XMPP session: 1000 offline, 2000 connected, 3000 logged in, 4000 connecting,
 * 5000 unauthorised, 6000 redirecting; the chat manager with the chats it holds, and the contacts' vCards.
 */
public class AppState implements ChatManagerListener {

    public static final int OFFLINE = 1000;
    public static final int CONNECTED = 2000;
    public static final int LOGGED_IN = 3000;
    public static final int CONNECTING = 4000;
    public static final int UNAUTHORISED = 5000;
    public static final int REDIRECTING = 6000;

    /**
     * Volatile so the state can be read and set without taking the lock the other members use.
     */
    private volatile int state = OFFLINE;
    private ChatManager chatManager;
    private final ArrayList<Chat> activeChats = new ArrayList<Chat>();
    private int newChats;
    private HashMap<String, XMPPVCard> contactVCards = new HashMap<String, XMPPVCard>();

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * True only once logged in; CONNECTED alone returns false.
     */
    public boolean isConnected() {
        return state == LOGGED_IN;
    }

    public synchronized ChatManager getChatManager() {
        return chatManager;
    }

    /**
     * Registers as listener only for a manager that differs from the current one, so setting the
     * same manager twice neither adds a second listener nor clears the chat list.
     */
    public synchronized void setChatManager(ChatManager chatManager) {
        if (this.chatManager != chatManager) {
            activeChats.clear();
            newChats = 0;
            chatManager.addChatListener(this);
        }
        this.chatManager = chatManager;
    }

    @Override
    public synchronized void chatCreated(Chat chat, boolean createdLocally) {
        activeChats.add(chat);
        if (!createdLocally) {
            newChats++;
        }
    }

    /** A copy of the chats of this session. */
    public synchronized ArrayList<Chat> getActiveChats() {
        // Returns a copy, so callers can iterate without holding the lock while new chats arrive.
        return new ArrayList<Chat>(activeChats);
    }

    /** Number of chats the other side opened in this session. */
    public synchronized int getNewChatsSize() {
        return newChats;
    }

    /**
     * Stores the caller's map itself; later additions go into that same map.
     */
    public synchronized void setContactVCards(HashMap<String, XMPPVCard> contactVCards) {
        this.contactVCards = contactVCards;
    }

    public synchronized void addContactVCard(String jid, XMPPVCard vCard) {
        contactVCards.put(jid, vCard);
    }

    public synchronized XMPPVCard getVCard(String jid) {
        return contactVCards.get(jid);
    }

    /**
     * The listener is removed before the manager is dropped, so the old manager's later chats no
     * longer land here.
     */
    public synchronized void clearAppState() {
        if (chatManager != null) {
            chatManager.removeChatListener(this);
        }
        chatManager = null;
        activeChats.clear();
        newChats = 0;
        // Replaces the map rather than clearing it, so a map passed earlier to setContactVCards
        // keeps its entries.
        contactVCards = new HashMap<String, XMPPVCard>();
    }
}
