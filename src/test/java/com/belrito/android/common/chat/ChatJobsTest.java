/*
 * Drives the Android client end to end under Robolectric against a live XMPP server. Each test
 * signs Alice in through the login page, acts on the app's own screens, and checks the result in
 * two places: the shown views, and either the Smack connection far (logged in as Bob) or a second
 * connection opened as Alice herself. setUp creates the accounts and connects far; tearDown
 * disconnects it, finishes the screens and closes the app. Each test seeds contacts or rewrites
 * the config before calling signIn. The private helpers at the end poll with await, pick up new
 * activities with started, and tap texts or adapter rows with click.
 */
package com.belrito.android.common.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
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
import com.belrito.host.AppHost;
import com.belrito.standin.ShadowTPJniManager;
import com.belrito.testsupport.SignedInApp;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.tab.ContactTabFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Contacts, presence, chat and rooms jobs from the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * Domain part of every bare JID built in this class; it is also the suffix of the conference
     * service in the room search test.
     */
    private static final String DOMAIN = "localhost";
    /** Rooms as the config enables them with My Room's guest client and meet-me bridge, and the project rooms. */
    private static final String ROOMS = "<rooms enabled=\"true\"><myroom enabled=\"true\"><guest-client-support enabled=\"true\">"
            + "<guest-client-url>http://127.0.0.1/guest</guest-client-url></guest-client-support></myroom>"
            + "<projectrooms enabled=\"true\"/><conference-bridge autodetect=\"true\"/></rooms>";

    /**
     * Harness for the running app; it provides the host, the account helpers, configure and the
     * polling loop that await wraps.
     */
    private SignedInApp app;
    /**
     * Drives the activity stack as the tests use it: the top activity and dialog, clicks by text,
     * typing, and follow() to run pending work.
     */
    private AppHost host;
    /**
     * Alice's account name without the domain; jid appends DOMAIN to it.
     */
    private String xmppUser;
    private String jid;
    /**
     * Bob's name as addXmppUser returned it; the tests build JIDs and match dialog text with this
     * value, not with the literal passed in.
     */
    private String bob;
    private String bobJid;
    /**
     * Smack connection logged in as Bob. It is opened last in setUp and closed first in tearDown.
     */
    private XMPPConnection far;

    /** The app on its login page with a fresh XMPP account for Alice; Bob online. Each test signs in itself. */
    @Before
    public void setUp() throws Exception {
        // Leaves the app on its login page; each test finishes the login through signIn.
        app = SignedInApp.start();
        host = app.host;
        xmppUser = app.freshXmppAccount();
        jid = xmppUser + "@" + DOMAIN;
        bob = SignedInApp.addXmppUser("bob");
        bobJid = bob + "@" + DOMAIN;
        // SmackConfiguration is static, so the 15 s reply timeout applies to every connection in
        // the process, the app's and the far ends', until tearDown sets it back.
        SmackConfiguration.setPacketReplyTimeout(15000);
        // Bob connects only after his account exists, two lines up.
        far = SignedInApp.farEnd(bob);
    }

    @After
    public void tearDown() throws Exception {
        // Closes Bob's session before the app's screens and login are torn down.
        far.disconnect();
        // the screens go first: the logout empties the chat list on its own thread (ConnectionManager), which a
        // layout pass of the shown list would catch half-way
        for (int i = 0; i < 5 && host.top() != null; i++) {
            host.top().finish();
            host.follow();
        }
        // Closes the app (the logout in the comment above) once no screen is shown.
        app.close();
        SmackConfiguration.setPacketReplyTimeout(5000); // smack's default, for later tests
    }

    /**
     * Accepts the licence and submits the shared test credentials. It then waits until
     * MainActivity is on top and the connector reports connected, so callers can start XMPP work
     * as soon as it returns.
     */
    private MainActivity signIn() throws Exception {
        app.grantLicence().submit(SignedInApp.USER, SignedInApp.PASSWORD);
        await("signed in", () -> host.top() instanceof MainActivity
                && XMPPConnector.getInstance(RuntimeEnvironment.getApplication()).getAppState().isConnected());
        return (MainActivity) host.top();
    }

    /** Alice's other device: Bob in her roster (both ways) and her address book, Carol in the address book only. */
    private void seedContacts() throws Exception {
        // Opens a second connection as Alice, so her roster and address book exist on the server
        // before the app logs in.
        XMPPConnection other = SignedInApp.farEnd(xmppUser);
        // Both sides accept subscriptions without asking, so the two createEntry calls settle into
        // a mutual subscription with no dialog in either app.
        other.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        far.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        other.getRoster().createEntry(bobJid, "Bob", null);
        far.getRoster().createEntry(jid, "Alice", null);
        // Bob gets a JID and a number. Carol gets only a number, so she is an address-book entry
        // with no presence, which the Online filter test relies on.
        Addressbook book = new Addressbook();
        book.updateContact(contact("Bob", "Brown", bobJid, "+15550111"));
        book.updateContact(contact("Carol", "Jones", null, "+15550123"));
        // Stored as Alice's private data; later tests read it back through PrivateDataManager to
        // see what the app uploaded.
        new PrivateDataManager(other, jid).setPrivateData(book);
        // Polls for up to 10 s until Alice's roster shows Bob with type both, and only then drops
        // the second connection. Running out of time fails the assertion.
        long end = System.currentTimeMillis() + 10000;
        while (other.getRoster().getEntry(bobJid) == null
                || other.getRoster().getEntry(bobJid).getType() != org.jivesoftware.smack.packet.RosterPacket.ItemType.both) {
            assertTrue("roster", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        other.disconnect();
    }

    /**
     * Builds an address-book contact. A null jid adds no chat address (Carol), while every contact
     * gets the number as a home phone.
     */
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
        // Bob is available with priority 10 and a status text before Alice signs in, so the first
        // contact list already carries his presence.
        far.sendPacket(new Presence(Presence.Type.available, "At my desk", 10, Presence.Mode.available));
        MainActivity main = signIn();
        await("contacts", () -> texts(main).contains("Carol Jones") && texts(main).contains("At my desk"));
        assertTrue(texts(main).contains("Bob Brown"));

        ((Spinner) main.findViewById(R.id.contactFilterSpinner)).setSelection(1); // Online
        // Carol has no JID, so the Online filter drops her while Bob stays listed.
        await("online only", () -> !texts(main).contains("Carol Jones"));
        assertTrue(texts(main).contains("Bob Brown"));
        ((Spinner) main.findViewById(R.id.contactFilterSpinner)).setSelection(0); // All
        await("all", () -> texts(main).contains("Carol Jones"));

        // at the desk (-20): available, in the icon as in the words
        far.sendPacket(new Presence(Presence.Type.available, "At my desk", -20, Presence.Mode.available));
        // Renders Bob's row from the first expandable list's adapter. The status view's right
        // compound drawable is a LayerDrawable whose layer 1 is the presence icon, identified by
        // the resource it was made from; the content description must state the same presence in
        // words.
        await("at desk", () -> {
            TextView status = (TextView) row(AppHost.views(main.getWindow().getDecorView(), ExpandableListView.class)
                    .get(0), "Bob Brown").findViewById(R.id.status_text);
            Drawable icon = ((LayerDrawable) status.getCompoundDrawables()[2]).getDrawable(1);
            return main.getString(R.string.accessibility_presence_state_available).equals(status.getContentDescription())
                    && shadowOf(icon).getCreatedFromResId() == R.drawable.presence_available_large;
        });
    }

    @Test
    public void addImContactUploadsAddressBookAndSubscribes() throws Exception {
        // Collects every presence Bob receives; presences() puts his roster in manual mode, so
        // Alice's subscribe request stays visible rather than being answered.
        ConcurrentLinkedQueue<Presence> atBob = presences(far);
        MainActivity main = signIn();
        main.onAddContact(ContactAddFragment.ACTION_ADD_IM);
        ContactAddActivity add = started(ContactAddActivity.class);
        // Both fields are EditTexts inside include layouts; edit() reaches the inner field through
        // the id they share.
        EditText name = edit(add, R.id.display_name_layout);
        EditText address = edit(add, R.id.chat_id_layout);

        // The checks go in order: an empty form gives the "please input" toast, then an address
        // with a double @ gives the invalid-name toast. Each must be rejected before the valid
        // entry is tried.
        host.click(add.getString(R.string.ok));
        assertEquals(add.getString(R.string.please_input_contact_information), ShadowToast.getTextOfLatestToast());
        address.setText("bob@@localhost");
        host.click(add.getString(R.string.ok));
        assertEquals(add.getString(R.string.invalidcontactname), ShadowToast.getTextOfLatestToast());

        name.setText("Bob Brown");
        address.setText(bobJid);
        // A valid entry has to do four things: close the screen, send Bob a subscribe, list him,
        // and upload the address book.
        host.click(add.getString(R.string.ok));
        await("added", add::isFinishing);
        await("subscription request", () -> atBob.stream().anyMatch(p -> p.getType() == Presence.Type.subscribe));
        await("listed", () -> texts(main).contains("Bob Brown"));
        // Reads the stored address book from a separate connection as Alice, polling until the
        // upload holds Bob's JID.
        XMPPConnection other = SignedInApp.farEnd(xmppUser);
        PrivateDataManager storage = new PrivateDataManager(other, jid);
        await("uploaded", () -> {
            Object book = storage.getPrivateData("contact_storage", "bsft-private-storage");
            return book instanceof Addressbook && ((Addressbook) book).getContactsByJid(bobJid) != null;
        });
        other.disconnect();
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void editRemoveFavouriteGroupAndGroupChat() throws Exception {
        // The tablet setup plus the xlarge-land qualifier make the contact card a fragment inside
        // MainActivity, found by its tag below.
        app.tablet("");
        seedContacts();
        // Records the room address from every conference invitation (jabber:x:conference) that
        // reaches Bob.
        LinkedBlockingQueue<String> invitations = new LinkedBlockingQueue<String>();
        far.addPacketListener(p -> invitations.add(((GroupChatInvitation) p.getExtension("x", "jabber:x:conference"))
                .getRoomAddress()), new PacketExtensionFilter("x", "jabber:x:conference"));
        MainActivity main = signIn();
        await("contacts", () -> texts(main).contains("Carol Jones"));

        click("Carol Jones");
        ViewContactFragment card = (ViewContactFragment) main.getSupportFragmentManager().findFragmentByTag("CONTACT_DETAIL_FRAGMENT_TAG");
        card.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        ContactAddActivity edit = started(ContactAddActivity.class);
        edit(edit, R.id.display_name_layout).setText("Carol Smith");
        edit.findViewById(R.id.ok).performClick();
        await("edited", edit::isFinishing);
        // Back leaves the card; follow runs the pending work so the renamed list shows.
        main.onBackPressed();
        host.follow();
        await("renamed", () -> texts(main).contains("Carol Smith"));

        click("Bob Brown");
        card = (ViewContactFragment) main.getSupportFragmentManager().findFragmentByTag("CONTACT_DETAIL_FRAGMENT_TAG");
        // The favourite row's action button marks Bob. This check reads the app's in-memory
        // address book; the server copy is checked at the end.
        card.getView().findViewById(R.id.favorite_layout).findViewById(R.id.action_button).performClick();
        Addressbook book = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook();
        await("favourite", () -> book.getFavorites().getContacts().size() == 1);
        main.onBackPressed();
        host.follow();

        click("Carol Smith");
        card = (ViewContactFragment) main.getSupportFragmentManager().findFragmentByTag("CONTACT_DETAIL_FRAGMENT_TAG");
        // Remove opens a confirmation dialog, and its OK deletes Carol.
        card.onOptionsItemSelected(new RoboMenuItem(R.id.remove));
        click(main.getString(R.string.ok));
        await("removed", () -> !texts(main).contains("Carol Smith"));

        // The add button offers a group option. The group screen takes the name "Team" and Bob as
        // the only member, and the list then shows the member count in brackets.
        host.click(shown(main, R.id.add_contact_bottom_bar));
        click(main.getString(R.string.contact_add_group));
        ContactGroupActivity group = started(ContactGroupActivity.class);
        host.type(group.getString(R.string.group_name_hint), "Team");
        click("Bob Brown");
        click(group.getString(R.string.save));
        await("group", () -> texts(main).contains("Team (1)"));
        // The group's overflow menu starts a group chat. Bob is invited to a room whose address
        // must contain "-unique-".
        host.click(shown(main, R.id.group_overflow));
        click(main.getString(R.string.contact_start_chat_with_group));
        await("invitation", () -> !invitations.isEmpty());
        assertTrue(invitations.peek().contains("-unique-"));

        // The server copy must match: after Carol's removal only Bob is left, he is the one
        // favourite, and the Team group exists.
        XMPPConnection other = SignedInApp.farEnd(xmppUser);
        PrivateDataManager storage = new PrivateDataManager(other, jid);
        await("uploaded", () -> {
            Addressbook stored = (Addressbook) storage.getPrivateData("contact_storage", "bsft-private-storage");
            return stored.getContactList().size() == 1 && stored.getFavorites().getContacts().size() == 1
                    && stored.findGroupByName("Team") != null;
        });
        other.disconnect();
    }

    @Test
    public void subscriptionRequestsAreAcceptedAndDeclinedFromTheDialog() throws Exception {
        // Carol is a second far-end user, so two requests arrive one after the other.
        String carol = SignedInApp.addXmppUser("carol");
        XMPPConnection carolCon = SignedInApp.farEnd(carol);
        ConcurrentLinkedQueue<Presence> atBob = presences(far);
        ConcurrentLinkedQueue<Presence> atCarol = presences(carolCon);
        MainActivity main = signIn();

        // Bob asks to subscribe to Alice. The app's dialog must name him, and Accept must answer
        // him with subscribed.
        far.sendPacket(subscribe(jid));
        await("dialog", () -> host.dialog() != null);
        assertTrue(AppHost.texts(host.dialog().getWindow().getDecorView()).toString().contains(bob));
        click(main.getString(R.string.accept));
        await("accepted", () -> atBob.stream().anyMatch(p -> p.getType() == Presence.Type.subscribed));

        // Waiting for Carol's name in the dialog ensures the second dialog is up and not Bob's
        // still showing. Decline must answer her with unsubscribed.
        carolCon.sendPacket(subscribe(jid));
        await("second dialog", () -> host.dialog() != null
                && AppHost.texts(host.dialog().getWindow().getDecorView()).toString().contains(carol));
        click(main.getString(R.string.decline));
        await("declined", () -> atCarol.stream().anyMatch(p -> p.getType() == Presence.Type.unsubscribed));
        carolCon.disconnect();
    }

    @Test
    public void contactCardShowsDetailsAndStartsChatAndCall() throws Exception {
        seedContacts();
        // Bob is in dnd mode with a status text; the card must show both the text and the busy
        // state label.
        far.sendPacket(new Presence(Presence.Type.available, "In a meeting", 10, Presence.Mode.dnd));
        MainActivity main = signIn();
        await("contacts", () -> texts(main).contains("Bob Brown"));
        click("Bob Brown");
        await("card", () -> texts(main).contains("In a meeting"));
        assertTrue(AppHost.texts(main.getWindow().getDecorView()).containsAll(Arrays.asList("Bob Brown", "+15550111", bobJid, main.getString(R.string.presence_state_busy))));

        // Chat opens the communication fragment inside MainActivity, titled with Bob's name.
        click(main.getString(R.string.chat));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG").isVisible());
        assertTrue(texts(main).contains("Bob Brown"));
        main.onBackPressed();
        host.follow();
        // Call offers a choice of method. VoIP must place a call that findCall locates by the
        // stored number without its leading plus.
        click(main.getString(R.string.text_call));
        click("VoIP");
        await("call", () -> ShadowTPJniManager.findCall("15550111") >= 0);
    }

    @Test
    public void directorySearchListsMatchesAndShowsEmptyResult() throws Exception {
        MainActivity main = signIn();
        Spinner filter = (Spinner) main.findViewById(R.id.contactFilterSpinner);
        // Selects the filter entry whose item id is FILTER_GLOBAL by scanning the adapter, rather
        // than relying on its position.
        for (int i = 0; i < filter.getAdapter().getCount(); i++) {
            if (((ContactFilterItem) filter.getAdapter().getItem(i)).getItemId() == ContactTabFragment.FILTER_GLOBAL) {
                filter.setSelection(i);
            }
        }
        // Runs pending work so the tool bar menu holds the search action before it is read.
        host.follow();
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.main_tool_bar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // With submit false, the query is entered without being submitted. "ann" must also match
        // inside names (Hannah, Johanna) and show a number from the results.
        search.setQuery("ann", false);
        await("matches", () -> texts(main).contains("Anna Berg"));
        assertTrue(AppHost.texts(main.getWindow().getDecorView()).containsAll(Arrays.asList(
                "Hannah Fischer", "Johanna Lind", "+15550104")));
        // A query with no hits must show the no-match text and clear the earlier results.
        search.setQuery("zzz", false);
        await("no match", () -> texts(main).contains(main.getString(R.string.no_match)));
        assertFalse(texts(main).contains("Anna Berg"));
    }

    @Test
    public void ownPresenceStatusTextAndAvatarReachTheOtherUser() throws Exception {
        // configure replaces the first config fragment with the second; here it switches server
        // presence aggregation off.
        app.configure("<server-presence-aggregation enabled=\"true\"/>", "<server-presence-aggregation enabled=\"false\"/>");
        seedContacts();
        ConcurrentLinkedQueue<Presence> atBob = presences(far);
        MainActivity main = signIn();
        host.click(main.findViewById(R.id.own_message));
        PresenceEditActivity edit = started(PresenceEditActivity.class);
        host.click(edit.getString(R.string.presence_state_busy));
        // startsWith(jid) matches Alice's full JID whatever its resource; the busy choice must
        // reach Bob as dnd.
        await("busy", () -> atBob.stream().anyMatch(p -> p.getFrom().startsWith(jid) && p.getMode() == Presence.Mode.dnd));

        // The message row starts EditIMMessageActivity for a result. Robolectric does not deliver
        // that result itself, so it is passed back with receiveResult once OK has set it.
        edit.findViewById(R.id.message).performClick();
        Intent request = shadowOf(edit).peekNextStartedActivityForResult().intent;
        EditIMMessageActivity message = started(EditIMMessageActivity.class);
        ((EditText) message.findViewById(R.id.edit_im_message)).setText("Lunch break");
        host.click(message.getString(R.string.ok));
        shadowOf(edit).receiveResult(request, shadowOf(message).getResultCode(), shadowOf(message).getResultIntent());
        // The new text must arrive still in dnd mode, so the status change keeps the busy state.
        await("status text", () -> atBob.stream().anyMatch(p -> p.getFrom().startsWith(jid)
                && "Lunch break".equals(p.getStatus()) && p.getMode() == Presence.Mode.dnd));

        // The avatar menu's existing-photo choice starts a gallery pick. Answering it with a
        // content URI starts the crop activity, whose result returns a 64x64 red bitmap under
        // "cropped_bitmap".
        edit.findViewById(R.id.avatar).performClick();
        click(edit.getString(R.string.avatar_menu_choose_existing_photo));
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        Bitmap avatar = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(Color.RED);
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("cropped_bitmap", avatar));
        // Bob reloads Alice's vCard until it carries an avatar, which shows the cropped image was
        // published.
        VCard card = new VCard();
        await("avatar", () -> {
            card.load(far, jid);
            return card.getAvatar() != null;
        });
    }

    @Test
    public void customPresenceRuleIsSetAndReadBack() throws Exception {
        // Inserts the presence-rules element right after the opening presence element, keeping the
        // rest of the server part as it was.
        app.configure("<presence><server", "<presence><presence-rules enabled=\"true\"/><server");
        MainActivity main = signIn();
        host.click(main.findViewById(R.id.own_message));
        PresenceEditActivity edit = started(PresenceEditActivity.class);
        host.click(edit.getString(R.string.configure));
        PresenceRulesActivity rules = started(PresenceRulesActivity.class);
        host.click(rules.getString(R.string.presence_state_away));
        host.follow();
        // The configure panel shows once the Away rules have loaded; only then is a rule picked.
        await("rules loaded", () -> rules.findViewById(R.id.presence_configure).isShown());
        // Forward to voicemail is picked, and the panel showing again is taken as the rule being
        // stored.
        rules.findViewById(R.id.forward_to_voicemail).performClick();
        await("rule set", () -> rules.findViewById(R.id.presence_configure).isShown());
        rules.finish();
        host.follow();

        // A new PresenceRulesActivity must read the rule back from the server: voicemail
        // forwarding checked and "none" not checked.
        host.click(edit.getString(R.string.configure));
        PresenceRulesActivity again = started(PresenceRulesActivity.class);
        host.click(again.getString(R.string.presence_state_away));
        await("rule read back", () -> again.findViewById(R.id.presence_configure).isShown()
                && ((Checkable) again.findViewById(R.id.forward_to_voicemail)).isChecked());
        assertFalse(((Checkable) again.findViewById(R.id.none)).isChecked());
    }

    @Test
    public void oneToOneChatBothWaysWithTypingHistoryAndDelete() throws Exception {
        String chatOn = "<chat enabled=\"true\" type=\"xmpp\"/>";
        // Adds the is-composing setting for chat right after the chat element, which is kept.
        app.configure(chatOn, chatOn + "<is-composing><chat enabled=\"true\"/></is-composing>");
        seedContacts();
        ConcurrentLinkedQueue<Message> atBob = new ConcurrentLinkedQueue<Message>();
        // Bob keeps every message he gets, including chat-state notifications without a body.
        far.addPacketListener(p -> atBob.add((Message) p), new PacketTypeFilter(Message.class));
        MainActivity main = signIn();
        await("contacts", () -> texts(main).contains("Bob Brown"));
        click("Bob Brown");
        click(main.getString(R.string.chat));

        EditText text = (EditText) shown(main, R.id.edit_chat_msg);
        text.setText("Hello Bob");
        shown(main, R.id.btn_chat_send).performClick();
        // Sending must deliver the body, empty the field and show the message in the conversation.
        await("message sent", () -> atBob.stream().anyMatch(m -> "Hello Bob".equals(m.getBody()))
                && text.length() == 0 && texts(main).contains("Hello Bob"));
        // Unsent text has to produce a composing notification; the field is emptied afterwards so
        // nothing is left to send.
        text.setText("Are you");
        await("typing sent", () -> atBob.stream().anyMatch(m -> m.toXML().contains("composing")));
        text.setText("");

        // Bob answers the resource that wrote to him (Alice's presence priority is below zero)
        String alice = atBob.stream().filter(m -> "Hello Bob".equals(m.getBody())).findFirst().get().getFrom();
        // The typing notification and the reply both go to the full JID Alice wrote from, and each
        // must show in the conversation.
        Message typing = new Message(alice, Message.Type.chat);
        typing.addExtension(new DefaultPacketExtension("composing", "http://jabber.org/protocol/chatstates"));
        far.sendPacket(typing);
        await("typing shown", () -> texts(main).contains("typing"));
        Message reply = new Message(alice, Message.Type.chat);
        reply.setBody("Hi Alice");
        far.sendPacket(reply);
        await("message received", () -> texts(main).contains("Hi Alice"));

        // Leaving and reopening the chat from the card must bring back both messages as history.
        main.onBackPressed();
        host.follow();
        click(main.getString(R.string.chat));
        await("history", () -> texts(main).contains("Hello Bob") && texts(main).contains("Hi Alice"));

        ((Toolbar) shown(main, R.id.tool_bar)).getMenu().performIdentifierAction(R.id.delete_chat, 0);
        // Confirms the delete. Any further dialog is confirmed as well.
        click(main.getString(R.string.ok));
        if (host.dialog() != null) { // leaving the conversation
            click(main.getString(R.string.ok));
        }
        // The chat counts as deleted once the chat manager finds none for Bob's JID.
        await("deleted", () -> MockMSRPChatManager.getInstance().findChatByXmppUri(bobJid) == null);
    }

    @Test
    public void chatListCountsUnreadMarksAllReadAndOpensAChat() throws Exception {
        seedContacts();
        MainActivity main = signIn();
        await("contacts", () -> texts(main).contains("Bob Brown"));
        main.switchToChatTab();
        host.follow();
        // Alice's full JID with the resource the connector is configured with, so Bob's messages
        // reach the app's own session.
        String alice = jid + "/" + XMPPConnector.getInstance(RuntimeEnvironment.getApplication()).getConfig().getResource();
        int unread = 0;
        // Each message raises the count in the chat list title: "Bob Brown (1)", then "Bob Brown
        // (2)". title is a new final for each pass so the lambda can capture it.
        for (String body : Arrays.asList("Are you there?", "Call me")) {
            Message m = new Message(alice, Message.Type.chat);
            m.setBody(body);
            far.sendPacket(m);
            String title = "Bob Brown (" + ++unread + ")";
            await("unread", () -> texts(main).contains(title) && texts(main).contains(body));
        }

        ((Toolbar) main.findViewById(R.id.main_tool_bar)).getMenu().performIdentifierAction(R.id.mark_all_read, 0);
        // Mark all read must drop the bracketed count while keeping the last message as the
        // preview.
        await("all read", () -> !texts(main).contains("Bob Brown (") && texts(main).contains("Call me"));

        // Tapping the preview opens the conversation, which must also hold the earlier message.
        click("Call me");
        await("chat open", () -> texts(main).contains("Are you there?"));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG").isVisible());
    }

    @Test
    public void groupChatWithParticipantsMessagesParticipantsAndLeave() throws Exception {
        seedContacts();
        LinkedBlockingQueue<String> invitations = new LinkedBlockingQueue<String>();
        far.addPacketListener(p -> invitations.add(((GroupChatInvitation) p.getExtension("x", "jabber:x:conference"))
                .getRoomAddress()), new PacketExtensionFilter("x", "jabber:x:conference"));
        MainActivity main = signIn();
        await("contacts", () -> texts(main).contains("Bob Brown"));
        // Starts a group chat with Bob as the only invitee; the app sends him the invitation
        // caught by the listener above.
        MainActivity.startGroupChat(new ArrayList<String>(Arrays.asList(bobJid)));
        await("invitation", () -> !invitations.isEmpty());
        // Bob joins the invited room under the nickname Bob.
        MultiUserChat atBob = new MultiUserChat(far, invitations.peek());
        atBob.join("Bob");
        // Waits until a message field exists anywhere in the window before using shown(), which
        // throws at once.
        await("chat shown", () -> AppHost.views(main.getWindow().getDecorView(), View.class).stream()
                .anyMatch(v -> v.getId() == R.id.edit_chat_msg));
        ((EditText) shown(main, R.id.edit_chat_msg)).setText("Hello team");
        shown(main, R.id.btn_chat_send).performClick();
        // nextBody returns null if Bob gets no matching message in time, which then fails the
        // assertion.
        assertEquals("Hello team", nextBody(atBob, "Hello team"));
        atBob.sendMessage("Hi from Bob");
        await("message received", () -> texts(main).contains("Hi from Bob"));

        Toolbar bar = (Toolbar) shown(main, R.id.tool_bar);
        // The participants dialog must list Bob under his address-book name.
        bar.getMenu().performIdentifierAction(R.id.action_participants_view, 0);
        await("participants", () -> host.dialog() != null);
        assertTrue(AppHost.texts(host.dialog().getWindow().getDecorView()).contains("Bob Brown"));
        host.dialog().dismiss();
        // Leaving may ask for confirmation; the dialog's OK is pressed only if one shows.
        bar.getMenu().performIdentifierAction(R.id.leave_conversation, 0);
        host.follow();
        if (host.dialog() != null) {
            click(main.getString(R.string.ok));
        }
        // Alice has left once Bob's view of the room has no occupants, or only one (himself).
        await("left", () -> !atBob.getOccupants().hasNext() || occupants(atBob).size() == 1);
    }

    @Test
    public void roomSearchListsHostedRoomsAndJoinsOne() throws Exception {
        // Replaces the plain rooms element with ROOMS, which enables project rooms among others.
        app.configure("<rooms enabled=\"true\"/>", ROOMS);
        // Bob creates a room; it stays locked until he sends the configuration, here with the name
        // "Design review" and made public.
        MultiUserChat room = new MultiUserChat(far, "design-" + bob + "@conference." + DOMAIN);
        room.create("Bob");
        Form form = room.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", "Design review");
        form.setAnswer("muc#roomconfig_publicroom", true);
        room.sendConfigurationForm(form);
        MainActivity main = signIn();
        // The project rooms search must find the room by the typed text, drop it for a
        // non-matching text, and find it again.
        click(main.getString(R.string.project_rooms));
        EditText search = (EditText) shown(main, R.id.search_chat_rooms_editfield);
        search.setText("design");
        await("found", () -> texts(main).contains("Design review"));
        search.setText("nothing like it");
        await("filtered out", () -> !texts(main).contains("Design review"));
        search.setText("design");
        await("found again", () -> texts(main).contains("Design review"));
        click("Design review");
        // Alice has joined when the room holds two occupants, Bob and her.
        await("joined", () -> occupants(room).size() == 2);
    }

    @Test
    public void myRoomCreatedJoinedBridgeShownGuestLinkCopiedAndResetGuestsAcceptedAndRejected() throws Exception {
        app.configure("<rooms enabled=\"true\"/>", ROOMS);
        MainActivity main = signIn();
        MockMSRPChatManager rooms = MockMSRPChatManager.getInstance();
        // The app creates Alice's own room after sign-in; joining then waits for isOwnRoomJoined.
        await("own room created", () -> rooms.getOwnRoomId() != null);
        click(main.getString(R.string.join_room));
        await("own room joined", rooms::isOwnRoomJoined);
        String ownRoom = rooms.getOwnRoomId();
        // The own room id contains "-myroom-", and the server must report the room as persistent.
        assertTrue(ownRoom, ownRoom.contains("-myroom-"));
        assertTrue(MultiUserChat.getRoomInfo(far, ownRoom).isPersistent());
        host.follow();
        // the meet-me bridge of the account (Xsi): dial-in number, conference id, moderator and security pins
        await("bridge details", () -> AppHost.texts(main.getWindow().getDecorView())
                .containsAll(Arrays.asList("+15550700", "447101", "552211", "9090")));

        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        Toolbar bar = (Toolbar) main.findViewById(R.id.main_tool_bar);
        // smack tells the join before it marks the room joined: the menu is prepared again until the options show
        await("guest link options", () -> {
            main.invalidateOptionsMenu();
            host.follow();
            return bar.getMenu().findItem(R.id.copy_guest_link) != null && bar.getMenu().findItem(R.id.copy_guest_link).isVisible();
        });
        // Copy must put a guest join link on the clipboard; it is kept to compare after the reset.
        bar.getMenu().performIdentifierAction(R.id.copy_guest_link, 0);
        await("link copied", () -> clipboard.hasPrimaryClip()
                && clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("http://127.0.0.1/guest?join="));
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // After the reset, the link is copied again on each poll until the clipboard holds a
        // different one.
        bar.getMenu().performIdentifierAction(R.id.reset_guest_link, 0);
        await("link reset", () -> {
            bar.getMenu().performIdentifierAction(R.id.copy_guest_link, 0);
            host.follow();
            return !link.equals(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        });

        // web guests ask to enter (the server passes their requests to the owner): the first accepted, the second
        // rejected in the list, the third accepted from the notification
        NotificationManager notes = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        ListView list = (ListView) main.findViewById(R.id.participantList);
        // 0 means no button: that request is accepted through the notification's first action
        // instead.
        int[] buttons = {R.id.guest_accept, R.id.guest_decline, 0};
        String[] names = {"Gina", "Hugo", "Ines"};
        for (int i = 0; i < buttons.length; i++) {
            String name = names[i];
            // Each guest request is an IQ set to the own room carrying a first and last name. A
            // collector on its packet id picks up the owner's answer.
            GuestIQ request = new GuestIQ();
            request.setType(IQ.Type.SET);
            request.setTo(ownRoom);
            request.setFirstName(name);
            request.setLastName("Webb");
            PacketCollector answers = far.createPacketCollector(new PacketIDFilter(request.getPacketID()));
            far.sendPacket(request);
            // The request must show both as a participant row and as a notification whose text
            // starts with the guest's name.
            await("request shown", () -> row(list, name + " Webb") != null && shadowOf(notes).getAllNotifications()
                    .stream().anyMatch(n -> shadowOf(n).getContentText().toString().startsWith(name + " Webb")));
            if (buttons[i] != 0) {
                row(list, name + " Webb").findViewById(buttons[i]).performClick();
            } else {
                // Fires the first action of the first notification, then follows so the app
                // handles it.
                shadowOf(notes).getAllNotifications().get(0).actions[0].actionIntent.send();
                host.follow();
            }
            Packet[] answer = new Packet[1];
            await("answer to the guest", () -> (answer[0] = answers.pollResult()) != null);
            // The answer must carry status 2 for the declined guest (i == 1) and status 1 for each
            // accepted one.
            assertTrue(answer[0].toXML(), answer[0].toXML().contains("<status>" + (i == 1 ? 2 : 1) + "</status>"));
            // Once answered, the request row must leave the participant list.
            await("request gone", () -> row(list, name + " Webb") == null);
        }
    }

    /** Follows the app until the condition holds (an exception thrown by it fails the test). */
    private void await(String what, Callable<Boolean> condition) throws InterruptedException {
        // The try turns any exception from the condition, checked ones included, into an
        // AssertionError carrying the wait's name.
        app.await(what, () -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new AssertionError(what, e);
            }
        });
    }

    /** The activity of the type once the app has started it. */
    private <T extends Activity> T started(Class<T> type) throws InterruptedException {
        // Waits until the top activity is of the type, then returns the top cast to it.
        await(type.getSimpleName(), () -> type.isInstance(host.top()));
        return type.cast(host.top());
    }

    /**
     * Taps the shown text as a user does, in the dialog on top if one shows: its view, or the list row holding it
     * (lists are not laid out here).
     */
    private void click(String text) {
        // The search root is the top dialog's window when a dialog shows, otherwise the top
        // activity's.
        View root = (host.dialog() != null ? host.dialog().getWindow() : host.top().getWindow()).getDecorView();
        // Tries a shown text first; only otherwise does it search the rows of each AdapterView
        // under the root, in the order views() lists them.
        if (AppHost.texts(root).contains(text)) {
            host.click(text);
            return;
        }
        for (AdapterView<?> list : AppHost.views(root, AdapterView.class)) {
            int i = position(list, text);
            if (i >= 0) {
                // Clicks the row through the AdapterView with a freshly made row view and its
                // position and id, then follows so the click's work runs.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                host.follow();
                return;
            }
        }
        // Fails with the current screen in the message when neither a text nor a row matched.
        throw new AssertionError("no " + text + " on " + host.screen());
    }

    /** Position of the list row holding the text (rows made by the adapter), or -1. */
    private static int position(AdapterView<?> list, String text) {
        // Makes each row with no view to reuse and checks its texts. The first match wins, so
        // duplicate texts give the lowest position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppHost.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The row view holding the text, made anew by the adapter, or null if no row holds it. Each
     * call returns a new view, so a view from a later call is a different instance.
     */
    private static View row(AdapterView<?> list, String text) {
        int i = position(list, text);
        return i < 0 ? null : list.getAdapter().getView(i, null, list);
    }

    /** The shown view with the id (screens may hold hidden copies). */
    private static View shown(Activity activity, int id) {
        // Returns the first view with the id in the order AppHost.views lists them, and throws
        // naming the id's resource entry if there is none.
        for (View v : AppHost.views(activity.getWindow().getDecorView(), View.class)) {
            if (v.getId() == id) {
                return v;
            }
        }
        throw new AssertionError("no shown view " + activity.getResources().getResourceEntryName(id));
    }

    /** The shown texts of the activity, as one string. */
    private static String texts(Activity activity) {
        // Joined into one string, so contains() also matches parts of a text.
        return AppHost.texts(activity.getWindow().getDecorView()).toString();
    }

    /**
     * Copies the occupant iterator into a list so it can be counted.
     */
    private static List<String> occupants(MultiUserChat room) {
        List<String> list = new ArrayList<String>();
        room.getOccupants().forEachRemaining(list::add);
        return list;
    }

    private static String nextBody(MultiUserChat room, String body) {
        // Each nextMessage waits up to 10 s and yields null on timeout, which ends the loop.
        // Messages with other bodies are skipped and null is returned if none matches.
        for (Message m = room.nextMessage(10000); m != null; m = room.nextMessage(10000)) {
            if (body.equals(m.getBody())) {
                return body;
            }
        }
        return null;
    }

    /**
     * Sets the roster to manual so subscription requests wait for the test instead of being
     * answered. A listener then queues every presence the connection receives, from the moment it
     * is added.
     */
    private static ConcurrentLinkedQueue<Presence> presences(XMPPConnection con) {
        ConcurrentLinkedQueue<Presence> received = new ConcurrentLinkedQueue<Presence>();
        con.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
        con.addPacketListener(p -> received.add((Presence) p), new PacketTypeFilter(Presence.class));
        return received;
    }

    /**
     * A bare subscribe request addressed to the given JID; the sender is filled in by the
     * connection that sends it.
     */
    private static Presence subscribe(String to) {
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(to);
        return subscribe;
    }

    /**
     * Whatever a layout holds (name or chat address), its editable field has the id
     * phone_number_edit, so the layout id picks which field is returned.
     */
    private static EditText edit(Activity activity, int layout) {
        return (EditText) activity.findViewById(layout).findViewById(R.id.phone_number_edit);
    }
}
