/*
 * Integration tests that log an XmppClient in to a local XMPP test server and check login, the
 * user's own room, contact subscription and presence, chat history, address book storage, group
 * chats, guest requests and custom presence rules. setUp creates a fresh account and client per
 * test and tearDown logs the client out. Other users, and a second session of the same user, are
 * plain Smack connections built by farEnd. Conditions that depend on the app are polled with
 * client.await, which also delivers the service's commands; several tests log in twice with a new
 * XmppClient to check what the server kept between sessions.
 */
package com.belrito.xmpp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belrito.host.ProsodyServer;

import com.belrito.xmpp.android.core.CustomPresenceRule;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The XMPP layer (XMPPConnector + XMPPCommunicationService) against the prosody test server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmppLayerTest {

    private XmppClient client;
    private String alice;

    @Before
    public void setUp() throws Exception {
        // The returned name is used as the login, and every test uses "pw-" plus that name as its
        // password, as farEnd does.
        alice = ProsodyServer.addUser("alice");
        // A new client per test also resets the connector singleton, so no session state carries
        // over between tests.
        client = new XmppClient();
    }

    @After
    public void tearDown() {
        // logout does nothing when the client is not connected, so tests whose login failed still
        // tear down quickly.
        client.logout();
    }

    /** A far end: another user logged in with plain smack. */
    private static XMPPConnection farEnd(String user) throws Exception {
        ConnectionConfiguration cc = new ConnectionConfiguration(ProsodyServer.HOST, ProsodyServer.port(), ProsodyServer.DOMAIN);
        // Security disabled, so the far end connects to the test server without TLS.
        cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection con = new XMPPConnection(cc);
        con.connect();
        // Resource "far" differs from the client's "uc", so a farEnd for alice runs as a second
        // session beside the client.
        con.login(user, "pw-" + user, "far");
        return con;
    }

    @Test
    public void logsInWithGoodCredentials() throws Exception {
        client.login(alice, "pw-" + alice);
        assertTrue(client.events.toString(), client.has("onLoginSuccsessfull"));
        assertTrue(client.connector.getAppState().isConnected());
    }

    @Test
    public void wrongPasswordFailsLogin() throws Exception {
        client.login(alice, "wrong");
        assertTrue(client.events.toString(), client.has("onLoginFailed"));
        assertFalse(client.connector.getAppState().isConnected());
    }

    @Test
    public void myRoomCreatedAtFirstLoginIsFoundAtTheNext() throws Exception {
        client.myRoomEnabled = true;
        client.login(alice, "pw-" + alice);
        // The own room id comes with onOwnVCardRetrieved, after the login callback, so it is
        // waited for separately.
        client.await("my room created", () -> client.ownRoomId != null);
        String myRoom = client.ownRoomId;
        assertTrue(myRoom, myRoom.contains("-myroom-"));
        client.logout();

        // A new client means a new connector; the second login must find the room on the server,
        // and the same id proves it reused rather than recreated it.
        client = new XmppClient();
        client.myRoomEnabled = true;
        client.login(alice, "pw-" + alice);
        client.await("my room found", () -> client.ownRoomId != null);
        assertEquals(myRoom, client.ownRoomId);
    }

    @Test
    public void addedContactAcceptsAndItsStatusTextArrives() throws Exception {
        String bob = ProsodyServer.addUser("bob");
        final String bobJid = bob + "@" + ProsodyServer.DOMAIN;
        XMPPConnection far = farEnd(bob);
        // accept_all makes bob's side accept alice's subscription request without the test
        // answering it.
        far.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        client.login(alice, "pw-" + alice);

        client.connector.addContact(bobJid, "Bob");
        // Subscription is complete once the stored contact's type is "to" or "both", the types in
        // which alice receives bob's presence.
        client.await("subscription accepted", () -> {
            DBContact contact = client.connector.getDbUser(alice, bobJid);
            return contact != null && ("to".equals(contact.getType()) || "both".equals(contact.getType()));
        });
        // Available in do-not-disturb mode with priority 60 and the status text the client must
        // receive.
        Presence meeting = new Presence(Presence.Type.available, "In a meeting", 60, Presence.Mode.dnd);
        far.sendPacket(meeting);
        client.await("status text", () -> {
            for (Presence p : client.presences) {
                // Matched by prefix because the sender carries bob's resource ("far") after the
                // bare JID.
                if (p.getFrom() != null && p.getFrom().startsWith(bobJid) && "In a meeting".equals(p.getStatus())) {
                    return true;
                }
            }
            return false;
        });
        // The name given to addContact is what the contact database keeps.
        assertEquals("Bob", client.connector.getDbUser(alice, bobJid).getUserName());
        far.disconnect();
    }

    @Test
    public void messagesBothWaysAreStoredAsHistory() throws Exception {
        String bob = ProsodyServer.addUser("bob");
        String bobJid = bob + "@" + ProsodyServer.DOMAIN;
        XMPPConnection far = farEnd(bob);
        final LinkedBlockingQueue<Message> atBob = new LinkedBlockingQueue<Message>();
        // Bob's side queues every incoming message and answers "pong" in the same chat; the send
        // failure is rethrown unchecked because the listener cannot throw checked exceptions.
        far.getChatManager().addChatListener((chat, local) -> chat.addMessageListener((c, m) -> {
            atBob.add(m);
            try {
                c.sendMessage("pong");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        client.login(alice, "pw-" + alice);

        // as SingleChatFragment sends and XMPPMessageUIListener stores, through XmppManager
        MessageListener incoming = (chat, m) -> client.connector.archiveMessage(alice, client.connector.createDBMessage(
                m.getMsgId(), m.getBody(), m.getFrom(), true, new Date(), false, 0, false));
        // The chat's listener archives each reply with the fourth argument true, so it is stored
        // as received; the ping is archived below with false.
        Chat chat = client.connector.getAppState().getChatManager().createChat(bobJid, incoming);
        // An id chosen up front lets the test find the same message at bob's side and in the
        // archive.
        String msgId = UUID.randomUUID().toString();
        Message ping = new Message();
        ping.setBody("ping");
        ping.setMsgId(msgId);
        chat.sendMessage(ping);
        client.connector.archiveMessage(alice, client.connector.createDBMessage(msgId, "ping", bobJid, false, new Date(), false, 0, true));

        // Waits up to 10 seconds for the ping at bob and checks the chosen id arrived with it.
        assertEquals(msgId, atBob.poll(10, TimeUnit.SECONDS).getMsgId());
        // Two rows means the ping archived here and the pong archived by the listener once bob's
        // reply came in.
        client.await("reply stored", () -> client.connector.loadMessagesForChat(alice, bobJid).size() == 2);
        List<DBMessage> history = client.connector.loadMessagesForChat(alice, bobJid);
        // Row order is not relied on: the ping is picked by body and the pong sits at the other
        // index, 1 minus the ping's, so a ping at index 1 puts the pong at 0.
        DBMessage sent = "ping".equals(history.get(0).getMessage()) ? history.get(0) : history.get(1);
        DBMessage received = history.get(1 - history.indexOf(sent));
        assertEquals(msgId, sent.getMsgId());
        assertFalse(sent.isReceived());
        assertEquals("pong", received.getMessage());
        assertTrue(received.isReceived());
        assertEquals(DBMessage.UNDELIVERED_STATUS, received.getDeliveryStatus());
        assertTrue(client.connector.hasMessageByID(alice, msgId));
        // Marking the whole history as read returns exactly one id, the pong's; the sent ping is
        // not among the returned ids.
        assertEquals(Arrays.asList(received.getMsgId()), client.connector.markMessagesAsRead(alice, bobJid, history));
        far.disconnect();
    }

    @Test
    public void addressBookUploadedByOneLoginIsDownloadedByTheNext() throws Exception {
        client.login(alice, "pw-" + alice);
        // A new account's address book arrives empty through onAddressbookLoaded, some time after
        // the login callback.
        client.await("address book", () -> client.addressbook != null);
        Addressbook addressbook = client.addressbook;
        assertTrue(addressbook.getContactList().isEmpty());

        // as ContactTask adds a contact
        ExtendedContact carol = new ExtendedContact();
        carol.setFirstName("Carol");
        carol.setLastName("Jones");
        carol.createWorkPhone("+15550123");
        addressbook.updateContact(carol);
        // The contact goes into the loaded book first, and the connector is then given both the
        // contact and that book.
        client.connector.editExtendedContact(carol, addressbook);

        // another device of Alice sees the upload in the private storage
        String aliceJid = alice + "@" + ProsodyServer.DOMAIN;
        XMPPConnection otherDevice = farEnd(alice);
        // Reads alice's private XML storage through her second session, independently of the app's
        // own code.
        PrivateDataManager storage = new PrivateDataManager(otherDevice, aliceJid);
        client.await("upload", () -> {
            // Polled because the upload finishes after editExtendedContact returns; done once the
            // stored element parses as an Addressbook holding the one contact.
            Object stored = storage.getPrivateData("contact_storage", "bsft-private-storage");
            return stored instanceof Addressbook && ((Addressbook) stored).getContactList().size() == 1;
        });
        otherDevice.disconnect();
        client.logout();

        // the next login on a device without the cached copy
        client = new XmppClient();
        // The local copy is a file named after the JID; assertTrue checks it existed, and deleting
        // it plus clearing the default preferences leaves the server as the only source.
        assertTrue(client.app.deleteFile(aliceJid));
        client.app.getSharedPreferences(client.app.getPackageName() + "_preferences", 0).edit().clear().commit();
        client.login(alice, "pw-" + alice);
        // The single contact must come back with its name and work phone, which is the priority
        // number as the only number set.
        client.await("download", () -> client.addressbook != null && client.addressbook.getContactList().size() == 1);
        ExtendedContact downloaded = (ExtendedContact) client.addressbook.getContactList().get(0);
        assertEquals("Carol Jones", downloaded.getDisplayName());
        assertEquals("+15550123", downloaded.getPriorityNumber());
    }

    @Test
    public void groupChatIsCreatedAndBothExchangeAMessage() throws Exception {
        String bob = ProsodyServer.addUser("bob");
        String bobJid = bob + "@" + ProsodyServer.DOMAIN;
        XMPPConnection far = farEnd(bob);
        final LinkedBlockingQueue<String> invitations = new LinkedBlockingQueue<String>();
        // Collects the room address of each invitation bob receives in a jabber:x:conference
        // extension; the listener runs off the test thread, hence the blocking queue.
        far.addPacketListener((Packet p) -> invitations.add(
                ((GroupChatInvitation) p.getExtension("x", "jabber:x:conference")).getRoomAddress()),
                new PacketExtensionFilter("x", "jabber:x:conference"));
        client.login(alice, "pw-" + alice);

        // Empty name and bob as the only invitee; the room arrives through onGroupChatRoomCreated.
        client.connector.createGroupChat("", new ArrayList<String>(Arrays.asList(bobJid)));
        client.await("room created", () -> client.room != null);
        String roomJid = invitations.poll(10, TimeUnit.SECONDS);
        assertEquals(client.room.getRoomJid(), roomJid);
        // The invited room address must match the created room and carry "-unique-" in its name.
        assertTrue(roomJid.contains("-unique-"));
        // Storing the room happens later than the callback, so it has its own wait.
        client.await("room stored", () -> client.connector.getRoom(roomJid) != null);
        assertEquals("add_hoc_room_type", client.connector.getRoom(roomJid).getRoomType());

        MultiUserChat atBob = new MultiUserChat(far, roomJid);
        // Bob joins under the nick "bob" before alice sends, so he receives her message in the
        // room.
        atBob.join("bob");
        client.room.getChat().sendMessage("hello room");
        assertEquals("hello room", nextBody(atBob, "hello room"));
        atBob.sendMessage("hello alice");
        assertEquals("hello alice", nextBody(client.room.getChat(), "hello alice"));
        far.disconnect();
    }

    @Test
    public void guestRequestIsAcceptedByTheRoomOwner() throws Exception {
        String guest = ProsodyServer.addUser("guest");
        XMPPConnection web = farEnd(guest);
        client.login(alice, "pw-" + alice);
        client.connector.createGroupChat("", new ArrayList<String>());
        client.await("room created", () -> client.room != null);
        final String roomJid = client.room.getRoomJid();

        // A raw IQ carrying the guest element with first and last name only, no timeout.
        IQ request = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<guest xmlns=\"urn:xmpp:belrito:guestclient\"><firstname>Gina</firstname><lastname>Webb</lastname></guest>";
            }
        };
        request.setType(IQ.Type.SET);
        request.setTo(roomJid);
        // getPacketID fixes the id before sending, and the collector exists before the request
        // goes out, so an early answer cannot be missed.
        PacketCollector answers = web.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        web.sendPacket(request);
        client.await("guest request", () -> client.guest != null);
        assertEquals("Gina Webb", client.guest.getDisplayName());
        assertEquals(roomJid, client.guest.getRoomID());
        // The request carries no timeout element, yet the parsed request reports 60.
        assertEquals(60, client.guest.getTimeout());

        client.connector.acceptRoomGuestClientRequest(client.guest);
        final Packet[] answer = new Packet[1];
        // pollResult does not block; the one-element array carries the answer out of the lambda
        // for the checks below.
        client.await("answer to the guest", () -> (answer[0] = answers.pollResult()) != null);
        assertEquals(IQ.Type.RESULT, ((IQ) answer[0]).getType());
        // An accepted request is answered with a RESULT IQ whose payload has status 1.
        assertTrue(answer[0].toXML(), answer[0].toXML().contains("<status>1</status>"));
        web.disconnect();
    }

    private static String nextBody(MultiUserChat room, String body) {
        // Reads room messages until one has the wanted body, each read waiting up to 10 seconds; a
        // null read ends the loop and returns null, which fails the caller's assertEquals.
        for (Message m = room.nextMessage(10000); m != null; m = room.nextMessage(10000)) {
            if (body.equals(m.getBody())) {
                return body;
            }
        }
        return null;
    }

    @Test
    public void customPresenceRuleIsSetAndReadBack() throws Exception {
        client.login(alice, "pw-" + alice);
        // configure enabled custom presence rules; this checks the connector kept that setting
        // after login.
        assertTrue(client.connector.getConfig().isCPREnabled());

        client.connector.setCustomPresenceRulesRequest(new ArrayList<CustomPresenceRule>(Arrays.asList(
                rule("away", "forwardtonumber", "+15550199"))));
        // The fetch is sent straight after the upload; the rules come back through
        // onCustomPresenceRulesDataReceived.
        client.connector.getCustomPresenceRulesRequest();
        client.await("rules", () -> client.rules != null);
        assertEquals(1, client.rules.size());
        assertEquals("away", client.rules.get(0).getPresenceState());
        assertEquals("forwardtonumber", client.rules.get(0).getAction());
        assertEquals("+15550199", client.rules.get(0).getParam());
    }

    @Test
    public void forwardingRuleWithoutNumberIsRefused() throws Exception {
        client.login(alice, "pw-" + alice);
        client.connector.setCustomPresenceRulesRequest(new ArrayList<CustomPresenceRule>(Arrays.asList(
                rule("dnd", "forwardtonumber", null))));
        // A forwarding rule whose number param is null is refused, reported as
        // onCustomPresenceRulesDataUploadFailed.
        client.await("refusal", () -> client.has("onCustomPresenceRulesDataUploadFailed"));
    }

    private static CustomPresenceRule rule(String state, String action, String param) {
        CustomPresenceRule rule = new CustomPresenceRule();
        rule.setPresenceState(state);
        rule.setAction(action);
        rule.setParam(param);
        return rule;
    }
}
