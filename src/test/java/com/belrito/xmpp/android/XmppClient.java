/*
 * Runs the app's XMPP connector inside a Robolectric test and exposes what its listeners deliver
 * to the test. The constructor clears the connector's static instance so this client gets its own
 * connector, then registers itself as core-event, subscription and roster listener. configure
 * hands a UserConfiguration to the connector, login sends the start command, and await feeds the
 * resulting started-service intents to one lazily built XMPPCommunicationService until a condition
 * holds. Most callbacks append a name-prefixed string to events, some also keep the object they
 * carry, and the presence callbacks fill presences instead.
 */
package com.belrito.xmpp.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belrito.host.ProsodyServer;
import com.belrito.xmpp.android.core.CoreEventsListener;
import com.belrito.xmpp.android.core.CustomPresenceRule;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.RosterListenerEx;
import com.belrito.xmpp.android.core.SubscribtionListener;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.core.util.UserConfiguration;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.service.XMPPCommunicationService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's XMPP layer as the program joins it (XMPPConnector sending its commands to
 * XMPPCommunicationService), logged in to the test server, with every event it reports recorded.
 * The test plays the system: it hands the started-service intents to the service and runs the main looper.
 */
class XmppClient implements CoreEventsListener, SubscribtionListener, RosterListenerEx {

    final Application app = RuntimeEnvironment.getApplication();
    final XMPPConnector connector;
    /**
     * Copy-on-write, so has can iterate a snapshot while a callback appends; each entry starts
     * with the callback's name, which is what has matches on.
     */
    final List<String> events = new CopyOnWriteArrayList<String>();
    final List<Presence> presences = new CopyOnWriteArrayList<Presence>();
    /**
     * Set by callbacks and polled by await conditions; volatile so a write made on the delivering
     * thread is seen by the polling test thread. Each stays null until its callback arrives.
     */
    volatile Addressbook addressbook;
    volatile XmppRoom room;
    volatile ArrayList<CustomPresenceRule> rules;
    volatile GuestIQ guest;
    volatile String ownRoomId;
    /**
     * Read only in configure, so a test must set it before calling login for it to take effect.
     */
    boolean myRoomEnabled;
    /**
     * Created on the first intent await finds and reused afterwards, so all commands of this
     * client reach one service instance.
     */
    private XMPPCommunicationService service;
    /**
     * Pre-incremented per delivered intent, giving the service start ids 1, 2, 3 and so on.
     */
    private int startId;

    XmppClient() throws Exception {
        // The static instance field is nulled by reflection so the getInstance call below does not
        // hand back the connector built for an earlier client in this JVM.
        Field instance = XMPPConnector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // XMPP_TEST_LOG in the environment routes Robolectric's log to stdout and turns on app
        // logging; configure reads the same variable to log packets.
        if (System.getenv("XMPP_TEST_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            com.belrito.android.utils.Log.enableLogging();
        }
        connector = XMPPConnector.getInstance(app);
        connector.initDatabaseEncryption(app.getPackageName());
        // Listeners go on this client's own connector, so events reflect only this client's
        // session.
        connector.getHolder().addCoreEventsListener(this);
        connector.getHolder().addSubscribtionListener(this);
        connector.getHolder().addRosterListener(this);
    }

    /** Fills the configuration the way XmppManager.loginXmpp does, for an account of the test server. */
    UserConfiguration configure(String user, String password) throws Exception {
        UserConfiguration config = new UserConfiguration();
        config.setHost(ProsodyServer.HOST);
        config.setPort(ProsodyServer.port());
        config.setService(ProsodyServer.DOMAIN);
        config.setUser(user);
        config.setPassword(password);
        config.setResource("uc");
        config.setSaslEnabled(true);
        config.setTimeout(3000);
        config.setGroupChatEnabled(true);
        config.setMyRoomEnabled(myRoomEnabled);
        config.setRoomHistorySize(10);
        config.setCPREnabled(true);
        config.setShouldLogPackets(System.getenv("XMPP_TEST_LOG") != null);
        // The config must be set before login sends the start command, which is why login calls
        // configure first.
        connector.setConfig(config);
        return config;
    }

    void login(String user, String password) throws Exception {
        configure(user, password);
        // Cleared first so a login event left over from an earlier login of the same client cannot
        // satisfy the wait.
        events.clear();
        connector.sendXmppStart(-10, "", false);
        // Either outcome ends the wait, so a wrong password returns promptly and the test decides
        // which one it expected; only a missing reply runs into the 20 second timeout.
        await("login", () -> has("onLoginSuccsessfull") || has("onLoginFailed"));
    }

    void logout() {
        // A client that never connected (for example after a failed login) gets no onDisconnect,
        // so waiting for it would only time out.
        if (connector.getAppState().isConnected()) {
            connector.sendXmppStop();
            await("logout", () -> has("onDisconnect"));
        }
    }

    /**
     * Prefix match, so has("onLoginFailed") finds the entry whatever reason text record appended
     * after the name.
     */
    boolean has(String event) {
        for (String e : events) {
            if (e.startsWith(event)) {
                return true;
            }
        }
        return false;
    }

    /** Delivers the commands sent to the service and runs the main looper until the condition holds. */
    void await(String what, Callable<Boolean> condition) {
        // Deadline 20000 ms from now; each round sleeps at least 20 ms, so there are at most about
        // a thousand rounds.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                Intent intent;
                // All queued started-service intents are delivered in order before the looper
                // runs, since work run on the looper may start more services that the next round
                // picks up.
                while ((intent = shadowOf(app).getNextStartedService()) != null) {
                    if (service == null) {
                        service = Robolectric.buildService(XMPPCommunicationService.class).create().get();
                    }
                    service.onStartCommand(intent, 0, ++startId);
                }
                // Runs the tasks queued on the main looper so far, then checks the condition.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // The pause leaves time for work outside the main looper, such as network traffic,
                // between rounds.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // A condition that throws, or an interrupted sleep, fails at once with what as message
            // instead of being retried.
            throw new AssertionError(what, e);
        }
        // Reached only after the deadline; the message lists every recorded event to show how far
        // the flow got.
        assertTrue("timed out waiting for " + what + "; events: " + events, false);
    }

    private void record(String event) {
        events.add(event);
    }

    public void onLoginSuccsessfull(boolean isReconnect) {
        record("onLoginSuccsessfull");
    }

    public void onLoginFailed(String reason, Throwable exception, boolean isReconnect) {
        record("onLoginFailed " + reason);
    }

    public void onConnectionLost() {
        record("onConnectionLost");
    }

    public void onConnectionUnauthorised(Exception exception) {
        record("onConnectionUnauthorised");
    }

    public void onDisconnect() {
        record("onDisconnect");
    }

    public void onNewChat() {
        record("onNewChat");
    }

    public void onRosterRetrieved(ArrayList<DBContact> removedEntries) {
        record("onRosterRetrieved");
    }

    public void onVCardRetrieved(String jid) {
        record("onVCardRetrieved " + jid);
    }

    public void onOwnVCardRetrieved(String ownSipUri, byte[] avatar, String ownRoomId, RoomBridgeData roomData) {
        // Stored before recording, so a waiter that sees the entry can also read the id.
        this.ownRoomId = ownRoomId;
        record("onOwnVCardRetrieved " + ownRoomId);
    }

    public void onAvatarUpdated() {
        record("onAvatarUpdated");
    }

    public void onAddressbookLoaded(Addressbook addressbook) {
        // Kept for tests, which read its contacts; the entry records only their count.
        this.addressbook = addressbook;
        record("onAddressbookLoaded " + addressbook.getContactList().size());
    }

    public void onGroupChatInvitationReceived(String room, String inviter, String password) {
        record("onGroupChatInvitationReceived " + room);
    }

    public void onGroupChatRoomCreated(XmppRoom room) {
        // Stored before recording, like the other kept objects, for tests that wait on room being
        // set.
        this.room = room;
        record("onGroupChatRoomCreated " + room.getRoomJid());
    }

    public void onGroupChatRoomJoinFailed(String room, boolean isRegistrationRequired) {
        record("onGroupChatRoomJoinFailed " + room);
    }

    public void onRoomsRetrieved(Collection<HostedRoom> rooms) {
        record("onRoomsRetrieved");
    }

    public void onRoomInfoUpdated(XmppRoom room) {
        record("onRoomInfoUpdated");
    }

    public void onRoomsGuestLinkDataRetrieved(String guestLinkData, String roomJid, int action) {
        record("onRoomsGuestLinkDataRetrieved " + guestLinkData);
    }

    public void onGuestClientRequestReceived(GuestIQ iq) {
        // Kept for the test to read and to pass back to the connector when accepting.
        guest = iq;
        record("onGuestClientRequestReceived");
    }

    public void onCustomPresenceRulesDataReceived(ArrayList<CustomPresenceRule> rules) {
        // The recorded entry carries the count; the list itself is kept for field checks.
        this.rules = rules;
        record("onCustomPresenceRulesDataReceived " + rules.size());
    }

    public void onCustomPresenceRulesDataUploadFailed() {
        record("onCustomPresenceRulesDataUploadFailed");
    }

    public void onSubscribeRequested(String jid) {
        record("onSubscribeRequested " + jid);
    }

    public void onSubscribeHandledElsewhere(String jid) {
        record("onSubscribeHandledElsewhere " + jid);
    }

    public void onSubscribeFailed(String jid) {
        record("onSubscribeFailed " + jid);
    }

    public void onUnSubscribeFailed(String jid) {
        record("onUnSubscribeFailed " + jid);
    }

    public void onUnSubscribeRequested(String jid) {
        record("onUnSubscribeRequested " + jid);
    }

    public void entriesAdded(Collection<String> addresses) {
        record("entriesAdded " + addresses);
    }

    public void entriesUpdated(Collection<String> addresses) {
        record("entriesUpdated " + addresses);
    }

    public void entriesDeleted(Collection<String> addresses) {
        record("entriesDeleted " + addresses);
    }

    /**
     * Presences are not put into events; tests search this list by sender and status text instead.
     */
    public void presenceChanged(Presence presence) {
        presences.add(presence);
    }

    /**
     * The MUC-aware overload is collected the same way, so both paths end in one list.
     */
    public void presenceChanged(Presence presence, boolean isMUCSupported) {
        presences.add(presence);
    }
}
