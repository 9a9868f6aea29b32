/*
 * Keeps four separate listener lists (core events, subscriptions, roster, chat manager) behind one
 * lock: every add, remove and get is synchronized on the holder. Adding ignores a listener already
 * present, and removing an absent one does nothing. Each getter returns a fresh snapshot, so
 * dispatch can loop over it while listeners add or remove themselves, without a
 * ConcurrentModificationException.
 */
package com.belrito.xmpp.android.core;

import java.util.ArrayList;

import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.RosterListener;

/** The listeners the XMPP service reports to; the getters give copies safe to iterate. */
public class ListenersHolder {

    private final ArrayList<CoreEventsListener> coreEventsListeners = new ArrayList<CoreEventsListener>();
    private final ArrayList<SubscribtionListener> subscriptionListeners = new ArrayList<SubscribtionListener>();
    private final ArrayList<RosterListener> rosterListeners = new ArrayList<RosterListener>();
    private final ArrayList<ChatManagerListener> chatManagerListeners = new ArrayList<ChatManagerListener>();

    public synchronized void addCoreEventsListener(CoreEventsListener listener) {
        add(coreEventsListeners, listener);
    }

    public synchronized void removeCoreEventsListener(CoreEventsListener listener) {
        coreEventsListeners.remove(listener);
    }

    /**
     * The copy is made under the lock; later changes to the holder do not show in a list already
     * returned.
     */
    public synchronized ArrayList<CoreEventsListener> getCoreEventsListeners() {
        return new ArrayList<CoreEventsListener>(coreEventsListeners);
    }

    public synchronized void addSubscribtionListener(SubscribtionListener listener) {
        add(subscriptionListeners, listener);
    }

    public synchronized void removeSubscribtionListener(SubscribtionListener listener) {
        subscriptionListeners.remove(listener);
    }

    public synchronized ArrayList<SubscribtionListener> getSubscriptionListeners() {
        return new ArrayList<SubscribtionListener>(subscriptionListeners);
    }

    public synchronized void addRosterListener(RosterListener listener) {
        add(rosterListeners, listener);
    }

    public synchronized void removeRosterListener(RosterListener listener) {
        rosterListeners.remove(listener);
    }

    public synchronized ArrayList<RosterListener> getRosterListeners() {
        return new ArrayList<RosterListener>(rosterListeners);
    }

    public synchronized void addChatManagerListener(ChatManagerListener listener) {
        add(chatManagerListeners, listener);
    }

    public synchronized void removeChatManagerListener(ChatManagerListener listener) {
        chatManagerListeners.remove(listener);
    }

    public synchronized ArrayList<ChatManagerListener> getChatManagerListeners() {
        return new ArrayList<ChatManagerListener>(chatManagerListeners);
    }

    /**
     * The duplicate check goes through contains, so it uses equals. Adding the same listener twice
     * leaves one entry and one callback per event. Callers already hold the holder's lock, which
     * the plain list itself lacks.
     */
    private static <T> void add(ArrayList<T> list, T listener) {
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }
}
