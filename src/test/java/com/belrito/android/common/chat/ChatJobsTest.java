package com.belrito.android.common.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toolbar;

import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.ContactGroupActivity;
import com.belrito.android.common.activity.EditIMMessageActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.PresenceEditActivity;
import com.belrito.android.common.activity.PresenceRulesActivity;
import com.belrito.android.common.cropping.CropImageActivity;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.fragments.ViewContactFragment;
import com.belrito.android.common.view.ContactFilterItem;
import com.belrito.host.ProsodyServer;
import com.belrito.standin.ShadowTPJniManager;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.tab.ContactTabFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Contacts, presence, chat and rooms jobs (issue 9) from the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /** Rooms as the config enables them with My Room's guest client and the project rooms. */
    private static final String ROOMS = "<rooms enabled=\"true\"><myroom enabled=\"true\"><guest-client-support enabled=\"true\">"
            + "<guest-client-url>http://127.0.0.1/guest</guest-client-url></guest-client-support></myroom>"
            + "<projectrooms enabled=\"true\"/><conference-bridge autodetect=\"true\"/></rooms>";

    private SignedIn s;
    private String bob;
    private String bobJid;
    private XMPPConnection far;

    @Before
    public void setUp() throws Exception {
        s = new SignedIn();
        bob = ProsodyServer.addUser("bob");
        bobJid = bob + "@" + ProsodyServer.DOMAIN;
        far = SignedIn.farEnd(bob);
    }

    @After
    public void tearDown() throws Exception {
        far.disconnect();
        s.stop();
    }

    /** Alice's other device: Bob in her roster (both ways) and her address book, Carol in the address book only. */
    private void seedContacts() throws Exception {
        XMPPConnection other = SignedIn.farEnd(s.xmppUser);
        other.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        far.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        other.getRoster().createEntry(bobJid, "Bob", null);
        far.getRoster().createEntry(s.jid, "Alice", null);
        Addressbook book = new Addressbook();
        book.updateContact(contact("Bob", "Brown", bobJid, "+15550111"));
        book.updateContact(contact("Carol", "Jones", null, "+15550123"));
        new PrivateDataManager(other, s.jid).setPrivateData(book);
        long end = System.currentTimeMillis() + 10000;
        while (other.getRoster().getEntry(bobJid) == null
                || other.getRoster().getEntry(bobJid).getType() != org.jivesoftware.smack.packet.RosterPacket.ItemType.both) {
            assertTrue("roster", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        other.disconnect();
    }

    private static ExtendedContact contact(String first, String last, String jid, String number) {
        ExtendedContact c = new ExtendedContact();
        c.setFirstName(first);
        c.setLastName(last);
        if (jid != null) {
            c.addJid(jid);
        }
        c.createHomePhone(number);
        return c;
    }

    @Test
    public void contactsTabShowsContactsWithPresenceAndFiltersOnline() throws Exception {
        seedContacts();
        far.sendPacket(new Presence(Presence.Type.available, "At my desk", 10, Presence.Mode.available));
        s.login();
        MainActivity main = s.main().get();
        s.await("contacts", () -> SignedIn.texts(main).contains("Carol Jones") && SignedIn.texts(main).contains("At my desk"));
        assertTrue(SignedIn.texts(main).contains("Bob Brown"));

        ((Spinner) main.findViewById(R.id.contactFilterSpinner)).setSelection(1); // Online
        s.await("online only", () -> !SignedIn.texts(main).contains("Carol Jones"));
        assertTrue(SignedIn.texts(main).contains("Bob Brown"));
        ((Spinner) main.findViewById(R.id.contactFilterSpinner)).setSelection(0); // All
        s.await("all", () -> SignedIn.texts(main).contains("Carol Jones"));
    }

    @Test
    public void addImContactUploadsAddressBookAndSubscribes() throws Exception {
        ConcurrentLinkedQueue<Presence> atBob = presences(far);
        s.login();
        MainActivity main = s.main().get();
        main.onAddContact(ContactAddFragment.ACTION_ADD_IM);
        ContactAddActivity add = s.started(ContactAddActivity.class);
        EditText name = edit(add, R.id.display_name_layout);
        EditText address = edit(add, R.id.chat_id_layout);

        add.findViewById(R.id.ok).performClick();
        assertEquals(add.getString(R.string.please_input_contact_information), ShadowToast.getTextOfLatestToast());
        address.setText("bob@@localhost");
        add.findViewById(R.id.ok).performClick();
        assertEquals(add.getString(R.string.invalidcontactname), ShadowToast.getTextOfLatestToast());

        name.setText("Bob Brown");
        address.setText(bobJid);
        add.findViewById(R.id.ok).performClick();
        s.await("added", add::isFinishing);
        s.await("subscription request", () -> atBob.stream().anyMatch(p -> p.getType() == Presence.Type.subscribe));
        s.await("listed", () -> SignedIn.texts(main).contains("Bob Brown"));
        XMPPConnection other = SignedIn.farEnd(s.xmppUser);
        PrivateDataManager storage = new PrivateDataManager(other, s.jid);
        s.await("uploaded", () -> {
            Object book = storage.getPrivateData("contact_storage", "bsft-private-storage");
            return book instanceof Addressbook && ((Addressbook) book).getContactsByJid(bobJid) != null;
        });
        other.disconnect();
    }

    @Test
    public void editRemoveFavouriteGroupAndGroupChat() throws Exception {
        seedContacts();
        LinkedBlockingQueue<String> invitations = new LinkedBlockingQueue<String>();
        far.addPacketListener(p -> invitations.add(((GroupChatInvitation) p.getExtension("x", "jabber:x:conference"))
                .getRoomAddress()), new PacketExtensionFilter("x", "jabber:x:conference"));
        s.login();
        MainActivity main = s.main().get();
        s.await("contacts", () -> SignedIn.texts(main).contains("Carol Jones"));

        s.click(main, "Carol Jones");
        ViewContactFragment card = (ViewContactFragment) main.getSupportFragmentManager().findFragmentByTag("CONTACT_DETAIL_FRAGMENT_TAG");
        card.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        ContactAddActivity edit = s.started(ContactAddActivity.class);
        edit(edit, R.id.display_name_layout).setText("Carol Smith");
        edit.findViewById(R.id.ok).performClick();
        s.await("edited", edit::isFinishing);
        main.onBackPressed();
        s.idle();
        s.await("renamed", () -> SignedIn.texts(main).contains("Carol Smith"));

        s.click(main, "Bob Brown");
        card = (ViewContactFragment) main.getSupportFragmentManager().findFragmentByTag("CONTACT_DETAIL_FRAGMENT_TAG");
        card.getView().findViewById(R.id.favorite_layout).findViewById(R.id.action_button).performClick();
        Addressbook book = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook();
        s.await("favourite", () -> book.getFavorites().getContacts().size() == 1);
        main.onBackPressed();
        s.idle();

        s.click(main, "Carol Smith");
        card = (ViewContactFragment) main.getSupportFragmentManager().findFragmentByTag("CONTACT_DETAIL_FRAGMENT_TAG");
        card.onOptionsItemSelected(new RoboMenuItem(R.id.remove));
        s.clickDialog(main.getString(R.string.ok));
        s.await("removed", () -> !SignedIn.texts(main).contains("Carol Smith"));

        main.onCreateNewGroup();
        ContactGroupActivity group = s.started(ContactGroupActivity.class);
        ((EditText) SignedIn.views(group.getWindow().getDecorView(), EditText.class).get(0)).setText("Team");
        s.click(group, "Bob Brown");
        group.findViewById(android.R.id.button1).performClick();
        s.await("group", () -> book.findGroupByName("Team") != null && SignedIn.texts(main).contains("Team"));
        main.onStartGroupChat(book.findGroupByName("Team"));
        s.await("invitation", () -> !invitations.isEmpty());
        assertTrue(invitations.peek().contains("-unique-"));

        XMPPConnection other = SignedIn.farEnd(s.xmppUser);
        PrivateDataManager storage = new PrivateDataManager(other, s.jid);
        s.await("uploaded", () -> {
            Addressbook stored = (Addressbook) storage.getPrivateData("contact_storage", "bsft-private-storage");
            return stored.getContactList().size() == 1 && stored.getFavorites().getContacts().size() == 1
                    && stored.findGroupByName("Team") != null;
        });
        other.disconnect();
    }

    @Test
    public void subscriptionRequestsAreAcceptedAndDeclinedFromTheDialog() throws Exception {
        String carol = ProsodyServer.addUser("carol");
        XMPPConnection carolCon = SignedIn.farEnd(carol);
        ConcurrentLinkedQueue<Presence> atBob = presences(far);
        ConcurrentLinkedQueue<Presence> atCarol = presences(carolCon);
        s.login();
        MainActivity main = s.main().get();

        far.sendPacket(subscribe(s.jid));
        s.await("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(SignedIn.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains(bob));
        s.clickDialog(main.getString(R.string.accept));
        s.await("accepted", () -> atBob.stream().anyMatch(p -> p.getType() == Presence.Type.subscribed));

        carolCon.sendPacket(subscribe(s.jid));
        s.await("second dialog", () -> ShadowDialog.getLatestDialog().isShowing()
                && SignedIn.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains(carol));
        s.clickDialog(main.getString(R.string.decline));
        s.await("declined", () -> atCarol.stream().anyMatch(p -> p.getType() == Presence.Type.unsubscribed));
        carolCon.disconnect();
    }

    @Test
    public void contactCardShowsDetailsAndStartsChatAndCall() throws Exception {
        seedContacts();
        far.sendPacket(new Presence(Presence.Type.available, "In a meeting", 10, Presence.Mode.dnd));
        s.login();
        MainActivity main = s.main().get();
        s.await("contacts", () -> SignedIn.texts(main).contains("Bob Brown"));
        s.click(main, "Bob Brown");
        s.await("card", () -> SignedIn.texts(main).contains("In a meeting"));
        assertTrue(SignedIn.texts(main.getWindow().getDecorView()).containsAll(Arrays.asList("Bob Brown", "+15550111", bobJid, main.getString(R.string.presence_state_busy))));

        s.click(main, main.getString(R.string.chat));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG").isVisible());
        assertTrue(SignedIn.texts(main).contains("Bob Brown"));
        main.onBackPressed();
        s.idle();
        s.click(main, main.getString(R.string.text_call));
        s.clickDialog("VoIP");
        s.await("call", () -> ShadowTPJniManager.findCall("15550111") >= 0);
    }

    @Test
    public void directorySearchListsMatchesAndShowsEmptyResult() throws Exception {
        s.login();
        MainActivity main = s.main().get();
        Spinner filter = (Spinner) main.findViewById(R.id.contactFilterSpinner);
        for (int i = 0; i < filter.getAdapter().getCount(); i++) {
            if (((ContactFilterItem) filter.getAdapter().getItem(i)).getItemId() == ContactTabFragment.FILTER_GLOBAL) {
                filter.setSelection(i);
            }
        }
        s.idle();
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.main_tool_bar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        search.setQuery("ann", false);
        s.await("matches", () -> SignedIn.texts(main).contains("Anna Berg"));
        assertTrue(SignedIn.texts(main.getWindow().getDecorView()).containsAll(Arrays.asList(
                "Hannah Fischer", "Johanna Lind", "+15550104")));
        search.setQuery("zzz", false);
        s.await("no match", () -> SignedIn.texts(main).contains(main.getString(R.string.no_match)));
        assertFalse(SignedIn.texts(main).contains("Anna Berg"));
    }

    @Test
    public void ownPresenceStatusTextAndAvatarReachTheOtherUser() throws Exception {
        s.server.stop();
        s = new SignedIn("<server-presence-aggregation enabled=\"true\"/>", "<server-presence-aggregation enabled=\"false\"/>");
        seedContacts();
        ConcurrentLinkedQueue<Presence> atBob = presences(far);
        s.login();
        MainActivity main = s.main().get();
        s.tap(main.findViewById(R.id.own_message));
        PresenceEditActivity edit = s.started(PresenceEditActivity.class);
        edit.findViewById(R.id.busy).performClick();
        s.await("busy", () -> atBob.stream().anyMatch(p -> p.getFrom().startsWith(s.jid) && p.getMode() == Presence.Mode.dnd));

        edit.findViewById(R.id.message).performClick();
        Intent request = shadowOf(edit).peekNextStartedActivityForResult().intent;
        EditIMMessageActivity message = s.started(EditIMMessageActivity.class);
        ((EditText) message.findViewById(R.id.edit_im_message)).setText("Lunch break");
        message.findViewById(R.id.ok).performClick();
        shadowOf(edit).receiveResult(request, shadowOf(message).getResultCode(), shadowOf(message).getResultIntent());
        s.await("status text", () -> atBob.stream().anyMatch(p -> p.getFrom().startsWith(s.jid)
                && "Lunch break".equals(p.getStatus()) && p.getMode() == Presence.Mode.dnd));

        edit.findViewById(R.id.avatar).performClick();
        s.clickDialog(edit.getString(R.string.avatar_menu_choose_existing_photo));
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        Bitmap avatar = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(Color.RED);
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("cropped_bitmap", avatar));
        VCard card = new VCard();
        s.await("avatar", () -> {
            card.load(far, s.jid);
            return card.getAvatar() != null;
        });
    }

    @Test
    public void customPresenceRuleIsSetAndReadBack() throws Exception {
        s.server.stop();
        s = new SignedIn("<presence><server", "<presence><presence-rules enabled=\"true\"/><server");
        s.login();
        MainActivity main = s.main().get();
        s.tap(main.findViewById(R.id.own_message));
        PresenceEditActivity edit = s.started(PresenceEditActivity.class);
        edit.findViewById(R.id.configure).performClick();
        PresenceRulesActivity rules = s.started(PresenceRulesActivity.class);
        rules.findViewById(R.id.away).performClick();
        s.idle();
        s.await("rules loaded", () -> rules.findViewById(R.id.presence_configure).isShown());
        rules.findViewById(R.id.forward_to_voicemail).performClick();
        s.await("rule set", () -> rules.findViewById(R.id.presence_configure).isShown());
        rules.finish();

        edit.findViewById(R.id.configure).performClick();
        PresenceRulesActivity again = s.started(PresenceRulesActivity.class);
        again.findViewById(R.id.away).performClick();
        s.await("rule read back", () -> again.findViewById(R.id.presence_configure).isShown()
                && ((Checkable) again.findViewById(R.id.forward_to_voicemail)).isChecked());
        assertFalse(((Checkable) again.findViewById(R.id.none)).isChecked());
    }

    @Test
    public void oneToOneChatBothWaysWithTypingHistoryAndDelete() throws Exception {
        s.server.stop();
        String chatOn = "<chat enabled=\"true\" type=\"xmpp\"/>";
        s = new SignedIn(chatOn, chatOn + "<is-composing><chat enabled=\"true\"/></is-composing>");
        seedContacts();
        ConcurrentLinkedQueue<Message> atBob = new ConcurrentLinkedQueue<Message>();
        far.addPacketListener(p -> atBob.add((Message) p), new PacketTypeFilter(Message.class));
        s.login();
        MainActivity main = s.main().get();
        s.await("contacts", () -> SignedIn.texts(main).contains("Bob Brown"));
        s.click(main, "Bob Brown");
        s.click(main, main.getString(R.string.chat));

        EditText text = (EditText) SignedIn.shown(main, R.id.edit_chat_msg);
        text.setText("Hello Bob");
        SignedIn.shown(main, R.id.btn_chat_send).performClick();
        s.await("message sent", () -> atBob.stream().anyMatch(m -> "Hello Bob".equals(m.getBody()))
                && text.length() == 0 && SignedIn.texts(main).contains("Hello Bob"));
        text.setText("Are you");
        s.await("typing sent", () -> atBob.stream().anyMatch(m -> m.toXML().contains("composing")));
        text.setText("");

        // Bob answers the resource that wrote to him (Alice's presence priority is below zero)
        String alice = atBob.stream().filter(m -> "Hello Bob".equals(m.getBody())).findFirst().get().getFrom();
        Message typing = new Message(alice, Message.Type.chat);
        typing.addExtension(new DefaultPacketExtension("composing", "http://jabber.org/protocol/chatstates"));
        far.sendPacket(typing);
        s.await("typing shown", () -> SignedIn.texts(main).contains("typing"));
        Message reply = new Message(alice, Message.Type.chat);
        reply.setBody("Hi Alice");
        far.sendPacket(reply);
        s.await("message received", () -> SignedIn.texts(main).contains("Hi Alice"));

        main.onBackPressed();
        s.idle();
        s.click(main, main.getString(R.string.chat));
        s.await("history", () -> SignedIn.texts(main).contains("Hello Bob") && SignedIn.texts(main).contains("Hi Alice"));

        ((Toolbar) SignedIn.shown(main, R.id.tool_bar)).getMenu().performIdentifierAction(R.id.delete_chat, 0);
        s.clickDialog(main.getString(R.string.ok));
        if (ShadowDialog.getLatestDialog().isShowing()) { // leaving the conversation
            s.clickDialog(main.getString(R.string.ok));
        }
        s.await("deleted", () -> MockMSRPChatManager.getInstance().findChatByXmppUri(bobJid) == null);
    }

    @Test
    public void chatListCountsUnreadMarksAllReadAndOpensAChat() throws Exception {
        seedContacts();
        s.login();
        MainActivity main = s.main().get();
        s.await("contacts", () -> SignedIn.texts(main).contains("Bob Brown"));
        main.switchToChatTab();
        s.idle();
        String alice = s.jid + "/" + XMPPConnector.getInstance(s.app).getConfig().getResource();
        int unread = 0;
        for (String body : Arrays.asList("Are you there?", "Call me")) {
            Message m = new Message(alice, Message.Type.chat);
            m.setBody(body);
            far.sendPacket(m);
            String title = "Bob Brown (" + ++unread + ")";
            s.await("unread", () -> SignedIn.texts(main).contains(title) && SignedIn.texts(main).contains(body));
        }

        ((Toolbar) main.findViewById(R.id.main_tool_bar)).getMenu().performIdentifierAction(R.id.mark_all_read, 0);
        s.await("all read", () -> !SignedIn.texts(main).contains("Bob Brown (") && SignedIn.texts(main).contains("Call me"));

        s.click(main, "Call me");
        s.await("chat open", () -> SignedIn.texts(main).contains("Are you there?"));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG").isVisible());
    }

    @Test
    public void groupChatWithParticipantsMessagesParticipantsAndLeave() throws Exception {
        seedContacts();
        LinkedBlockingQueue<String> invitations = new LinkedBlockingQueue<String>();
        far.addPacketListener(p -> invitations.add(((GroupChatInvitation) p.getExtension("x", "jabber:x:conference"))
                .getRoomAddress()), new PacketExtensionFilter("x", "jabber:x:conference"));
        s.login();
        MainActivity main = s.main().get();
        s.await("contacts", () -> SignedIn.texts(main).contains("Bob Brown"));
        MainActivity.startGroupChat(new ArrayList<String>(Arrays.asList(bobJid)));
        s.await("invitation", () -> !invitations.isEmpty());
        MultiUserChat atBob = new MultiUserChat(far, invitations.peek());
        atBob.join("Bob");
        s.await("chat shown", () -> SignedIn.views(main.getWindow().getDecorView(), View.class).stream()
                .anyMatch(v -> v.getId() == R.id.edit_chat_msg));
        ((EditText) SignedIn.shown(main, R.id.edit_chat_msg)).setText("Hello team");
        SignedIn.shown(main, R.id.btn_chat_send).performClick();
        assertEquals("Hello team", nextBody(atBob, "Hello team"));
        atBob.sendMessage("Hi from Bob");
        s.await("message received", () -> SignedIn.texts(main).contains("Hi from Bob"));

        Toolbar bar = (Toolbar) SignedIn.shown(main, R.id.tool_bar);
        bar.getMenu().performIdentifierAction(R.id.action_participants_view, 0);
        s.await("participants", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(SignedIn.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Bob Brown"));
        ShadowDialog.getLatestDialog().dismiss();
        bar.getMenu().performIdentifierAction(R.id.leave_conversation, 0);
        s.idle();
        if (ShadowDialog.getLatestDialog().isShowing()) {
            s.clickDialog(main.getString(R.string.ok));
        }
        s.await("left", () -> !atBob.getOccupants().hasNext() || occupants(atBob).size() == 1);
    }

    @Test
    public void roomSearchListsHostedRoomsAndJoinsOne() throws Exception {
        s.server.stop();
        s = new SignedIn("<rooms enabled=\"true\"/>", ROOMS);
        MultiUserChat room = new MultiUserChat(far, "design-" + bob + "@conference." + ProsodyServer.DOMAIN);
        room.create("Bob");
        Form form = room.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", "Design review");
        form.setAnswer("muc#roomconfig_publicroom", true);
        room.sendConfigurationForm(form);
        s.login();
        MainActivity main = s.main().get();
        s.click(main, main.getString(R.string.project_rooms));
        EditText search = (EditText) SignedIn.shown(main, R.id.search_chat_rooms_editfield);
        search.setText("design");
        s.await("found", () -> SignedIn.texts(main).contains("Design review"));
        search.setText("nothing like it");
        s.await("filtered out", () -> !SignedIn.texts(main).contains("Design review"));
        search.setText("design");
        s.await("found again", () -> SignedIn.texts(main).contains("Design review"));
        s.click(main, "Design review");
        s.await("joined", () -> occupants(room).size() == 2);
    }

    @Test
    public void myRoomCreatedJoinedBridgeShownGuestLinkCopiedAndResetGuestsAcceptedAndRejected() throws Exception {
        s.server.stop();
        s = new SignedIn("<rooms enabled=\"true\"/>", ROOMS);
        s.login();
        MainActivity main = s.main().get();
        MockMSRPChatManager rooms = MockMSRPChatManager.getInstance();
        s.await("own room created", () -> rooms.getOwnRoomId() != null);
        s.click(main, main.getString(R.string.join_room));
        s.await("own room joined", rooms::isOwnRoomJoined);
        String ownRoom = rooms.getOwnRoomId();
        assertTrue(ownRoom, ownRoom.contains("-myroom-"));
        assertTrue(MultiUserChat.getRoomInfo(far, ownRoom).isPersistent());
        s.idle();
        // the meet-me bridge of the account (Xsi): dial-in number, conference id, moderator and security pins
        s.await("bridge details", () -> SignedIn.texts(main.getWindow().getDecorView()).containsAll(Arrays.asList("+15550700", "447101", "552211", "9090")));

        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        Toolbar bar = (Toolbar) main.findViewById(R.id.main_tool_bar);
        s.await("guest link options", () -> bar.getMenu().findItem(R.id.copy_guest_link) != null
                && bar.getMenu().findItem(R.id.copy_guest_link).isVisible());
        bar.getMenu().performIdentifierAction(R.id.copy_guest_link, 0);
        s.await("link copied", () -> clipboard.hasPrimaryClip()
                && clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("http://127.0.0.1/guest?join="));
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        bar.getMenu().performIdentifierAction(R.id.reset_guest_link, 0);
        s.await("link reset", () -> {
            bar.getMenu().performIdentifierAction(R.id.copy_guest_link, 0);
            s.idle();
            return !link.equals(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        });

        // web guests ask to enter (the server passes their requests to the owner): one accepted, one rejected
        NotificationManager notes = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String[] guest : new String[][] {{"Gina", "1", "guest_accept"}, {"Hugo", "2", "guest_decline"}}) {
            GuestIQ request = new GuestIQ();
            request.setType(IQ.Type.SET);
            request.setTo(ownRoom);
            request.setFirstName(guest[0]);
            request.setLastName("Webb");
            PacketCollector answers = far.createPacketCollector(new PacketIDFilter(request.getPacketID()));
            far.sendPacket(request);
            ListView list = (ListView) main.findViewById(R.id.participantList);
            s.await("request shown", () -> row(list, guest[0] + " Webb") != null && shadowOf(notes).getAllNotifications()
                    .stream().anyMatch(n -> shadowOf(n).getContentText().toString().startsWith(guest[0] + " Webb")));
            row(list, guest[0] + " Webb").findViewById(main.getResources().getIdentifier(guest[2], "id", main.getPackageName())).performClick();
            Packet[] answer = new Packet[1];
            s.await("answer to the guest", () -> (answer[0] = answers.pollResult()) != null);
            assertTrue(answer[0].toXML(), answer[0].toXML().contains("<status>" + guest[1] + "</status>"));
            s.await("request gone", () -> row(list, guest[0] + " Webb") == null);
        }
    }

    /** The row of the list holding the text (rows are made by the adapter: the list is not laid out here). */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (SignedIn.texts(row).contains(text)) {
                return row;
            }
        }
        return null;
    }

    private static List<String> occupants(MultiUserChat room) {
        List<String> list = new ArrayList<String>();
        room.getOccupants().forEachRemaining(list::add);
        return list;
    }

    private static String nextBody(MultiUserChat room, String body) {
        for (Message m = room.nextMessage(10000); m != null; m = room.nextMessage(10000)) {
            if (body.equals(m.getBody())) {
                return body;
            }
        }
        return null;
    }

    private static ConcurrentLinkedQueue<Presence> presences(XMPPConnection con) {
        ConcurrentLinkedQueue<Presence> received = new ConcurrentLinkedQueue<Presence>();
        con.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
        con.addPacketListener(p -> received.add((Presence) p), new PacketTypeFilter(Presence.class));
        return received;
    }

    private static Presence subscribe(String to) {
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(to);
        return subscribe;
    }

    private static EditText edit(Activity activity, int layout) {
        return (EditText) activity.findViewById(layout).findViewById(R.id.phone_number_edit);
    }
}
