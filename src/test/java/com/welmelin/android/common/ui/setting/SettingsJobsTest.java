/*
 * UI tests that drive settings screens, call history, the voicemail badge, calling options, call
 * center, logging and the About screen of a signed-in app, then verify each change in the document
 * the test server keeps for the account. signIn creates a fresh SignedInApp per test and close
 * shuts it down. Screens are reached through drawer rows, call settings rows or explicit starts;
 * rows are clicked by title prefix, dialogs are filled by the check, edit and ok helpers, and
 * waitFor polls conditions while idling the main looper. doc reads a stored document with a GET
 * through signedIn.xsi, so assertions check the server rather than the screen.
 */
package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.activity.AboutActivity;
import com.belrito.android.common.activity.CallCenterActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.standin.BroadWorksServer;
import com.belrito.standin.ShadowTPJniManager;
import com.belrito.host.AppHost;
import com.belrito.testsupport.SignedInApp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Settings jobs run from the app's settings screens against the BroadWorks stand-in;
 * each change is read back from the server's stored document.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The account SignedInApp signs in; tests add services to it on the server by this name.
     */
    static final String USER = SignedInApp.USER;

    SignedInApp signedIn;
    BroadWorksServer server;
    /**
     * Taken when JUnit builds the test instance, which happens once per test method.
     */
    final ClientCommonApplication app = ClientCommonApplication.getInstance();

    @Before
    public void signIn() throws Exception {
        signedIn = SignedInApp.signedIn();
        server = signedIn.server;
    }

    @After
    public void close() throws Exception {
        signedIn.close();
    }

    /** Taps the drawer row with this title on the main screen and returns the screen it opens. */
    <T extends Activity> T drawer(int title, Class<T> type) throws Exception {
        MainActivity main = signedIn.main();
        // The drawer row is matched by its visible title text and clicked.
        row(main.findViewById(R.id.left_drawer_list_view), main.getString(title));
        // The host's top activity changes once the started screen is up; the wait uses the class
        // name as its label.
        signedIn.await(type.getSimpleName(), () -> type.isInstance(signedIn.host.top()));
        return type.cast(signedIn.host.top());
    }

    @Test
    public void callSettingsAreStoredOnTheServerAndShownAfterReload() throws Exception {
        CallSettingsActivity activity = drawer(R.string.pre_call_settings, CallSettingsActivity.class);
        ListView list = activity.findViewById(android.R.id.list);
        // Changes start only after the screen has loaded and shows the server's initial values,
        // busy forwarding and call waiting both On.
        waitFor(() -> loaded(activity) && rows(list).contains("Forward when busy: On") && rows(list).contains("Call waiting: On"));

        // Do not disturb has no number, so null skips the edit field.
        forward(list, R.string.callsettings_dnd, null);
        // An empty number makes OK show the no-number toast instead of closing the dialog; forward
        // skips its close wait for "", so the number is entered into the still-open dialog and
        // confirmed again.
        forward(list, R.string.callsettings_call_forward_always, "");
        assertEquals(activity.getString(R.string.nophonenumber), ShadowToast.getTextOfLatestToast());
        edit(R.id.configdialogedit, "+15550160");
        ok();
        forward(list, R.string.callsettings_call_forward_busy, "+15550161");
        // The no-answer row is opened here so its rings spinner can be set before forward fills
        // the open dialog (list null).
        row(list, activity.getString(R.string.callsettings_call_forward_no_answer));
        ((android.widget.Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.number_of_rings_spinner))
                .setSelection(3);
        // Spinner position 3 set above is stored as numberOfRings 5, per the expected fragments
        // below.
        forward(null, 0, "+15550162");
        forward(list, R.string.callsettings_call_forward_unreachable, "+15550163");
        forward(list, R.string.callsettings_remote_office, "+15550164");
        // Hide number takes no number; turning it on is stored as CallingLineIDDeliveryBlocking
        // active true.
        forward(list, R.string.callsettings_hide_number, null);
        row(list, activity.getString(R.string.callsettings_call_waiting));
        check(false);
        ok();
        // Each pair is a service path and a fragment its stored XML must contain once the change
        // is saved.
        String[][] stored = {{"CallWaiting", "<active>false"}, {"CallingLineIDDeliveryBlocking", "<active>true"},
                {"DoNotDisturb", "<active>true"}, {"CallForwardingAlways", "+15550160<"}, {"CallForwardingBusy", "+15550161<"},
                {"CallForwardingNoAnswer", "<numberOfRings>5<"}, {"CallForwardingNotReachable", "+15550163<"},
                {"RemoteOffice", "+15550164<"}};
        for (String[] doc : stored) {
            // Each document is polled on its own, since the saves complete after the dialogs
            // close.
            waitFor(() -> doc("services/" + doc[0]).contains(doc[1]));
        }
        // Going back and reopening shows a new screen, whose rows must show the stored values.
        signedIn.host.back();
        CallSettingsActivity reloaded = drawer(R.string.pre_call_settings, CallSettingsActivity.class);
        ListView again = reloaded.findViewById(android.R.id.list);
        waitFor(() -> rows(again).containsAll(List.of("Do not disturb: On", "Forward all calls: On",
                "Forward when not answered: On", "Forward when unreachable: On", "Remote office: +15550164",
                "Call waiting: Off")));
    }

    @Test
    public void callHistoryIsFilteredDeletedAndCalledBack() throws Exception {
        MainActivity main = signedIn.main();
        ListView logs = historyTab(main);
        // Four entries come from the account's call log on the server.
        waitFor(() -> rows(logs).size() == 4);
        // The missed filter leaves one row, the missed call from +15550104.
        signedIn.host.click(main.getString(R.string.missed));
        assertEquals(1, rows(logs).size());
        assertTrue(rows(logs).get(0).startsWith("Johanna Lind: +15550104"));
        // The "All" label can also appear elsewhere on the screen, so labelled looks only inside
        // the switcher bar.
        signedIn.host.click(labelled(main.findViewById(R.id.call_log_type_switcher_bar), main.getString(R.string.all)));

        // Row 3's view is built from the adapter, so its call button works without that row being
        // laid out.
        adapterView(logs, 3).findViewById(R.id.buttonCallVoice).performClick();
        // The chooser's VoIP row places the call through the calling engine, where findCall can
        // see the dialed number.
        row(AppHost.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0), "VoIP");
        waitFor(() -> ShadowTPJniManager.findCall("15550101") >= 0);
        // Hanging up and flushing lets the call screen close, so the main screen is on top again.
        ShadowTPJniManager.hangUp(ShadowTPJniManager.findCall("15550101"));
        signedIn.flush();
        signedIn.await("main screen", () -> signedIn.host.top() == main);

        // Long press on the first row opens its options; Remove deletes the server entry with call
        // log id 1104.
        logs.getChildAt(0).performLongClick();
        row(AppHost.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0),
                main.getString(R.string.remove));
        waitFor(() -> !doc("directories/CallLogs").contains("<callLogId>1104</callLogId>"));
        // a refresh asked for while one is running only takes over its result: let the one after the removal end
        waitFor(() -> CallHistoryManager.getInstance().getCurrentCallLogData().getAllCallLogs().size() == 3);
        // Delete all from the menu, confirmed with OK, empties the call log on the server and then
        // the list.
        Shadows.shadowOf(main).clickMenuItem(R.id.delete_all_logs);
        ok();
        waitFor(() -> !doc("directories/CallLogs").contains("callLogsEntry"));
        waitFor(() -> rows(logs).isEmpty());
    }

    @Test
    public void enhancedCallHistoryIsFilteredByTypeAndDeletedPerType() throws Exception {
        // Service, configuration flag and licenses are all set up before the main screen opens;
        // populateLicenses reads the supported services again so the added one is included.
        server.addService(USER, "Enhanced Call Logs");
        app.getUCConfiguration().setEnhancedCallLogsEnabled(true);
        LicenseManager.getInstance().populateLicenses(app.getXsiRequestManager().getCallSettingsSupportedServicesRequest());
        MainActivity main = signedIn.main();
        ListView logs = historyTab(main);
        waitFor(() -> rows(logs).size() == 3);
        main.findViewById(R.id.btn_log_filter_received).performClick();
        assertEquals(1, rows(logs).size());
        // Received and placed filters each leave one row, matched by the start of its text.
        assertTrue(rows(logs).get(0), rows(logs).get(0).startsWith("Daniel Carter: +15550102 \u21e2 Support line"));
        main.findViewById(R.id.btn_log_filter_placed).performClick();
        assertEquals(1, rows(logs).size());
        assertTrue(rows(logs).get(0), rows(logs).get(0).startsWith("Anna Berg: +15550111"));

        // Delete all while the placed filter is active: entry 2101 leaves the server and 2102
        // stays, so deletion follows the filter.
        Shadows.shadowOf(main).clickMenuItem(R.id.delete_all_logs);
        ok();
        waitFor(() -> !doc("directories/EnhancedCallLogs").contains("2101"));
        assertTrue(doc("directories/EnhancedCallLogs").contains("2102"));
        signedIn.host.click(labelled(main.findViewById(R.id.call_log_type_switcher_bar), main.getString(R.string.all)));
        // idleFor advances the looper's clock by 50 ms, so delayed list updates run too;
        // getChildCount counts the laid-out rows.
        waitFor(() -> {
            ShadowLooper.shadowMainLooper().idleFor(java.time.Duration.ofMillis(50));
            return logs.getChildCount() == 2;
        });
        // Removing the first of the two rows takes 2103 off the server while 2102 still stays.
        logs.getChildAt(0).performLongClick();
        row(AppHost.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0),
                main.getString(R.string.remove));
        waitFor(() -> !doc("directories/EnhancedCallLogs").contains("2103"));
        assertTrue(doc("directories/EnhancedCallLogs").contains("2102"));
    }

    @Test
    public void voicemailSummaryShowsTheBadge() throws Exception {
        app.getUCConfiguration().setPNEnabled(true);
        // Opening About and going back brings the main screen to the front again before its badge
        // is read.
        drawer(R.string.pre_about, AboutActivity.class);
        signedIn.host.back();
        TextView badge = signedIn.main().findViewById(R.id.id_tab_call).findViewById(R.id.tab_badge);
        // contentEquals compares the badge's CharSequence text with "1".
        signedIn.await("voicemail badge", () -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText()));
    }

    @Test
    public void dialingServiceChoiceIsStoredAndUsedByTheNextCall() throws Exception {
        CallSettingsActivity activity = callSettingsRow(R.string.callsettings_broadworks_dialing_service);
        // The options dialog is a ThemedAlertDialog; clicking before it exists would find no
        // option.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.welmelin.android.common.widget.ThemedAlertDialog);
        signedIn.host.click(activity.getString(R.string.callsettings_broadworks_option_mobile));
        ok();
        // The mobile option is stored as outgoing-call option 2 and shown as the row's summary.
        assertEquals(2, UCSharedPreference.getOutgoingCallOption());
        ListView list = activity.findViewById(android.R.id.list);
        assertTrue(rows(list).contains(activity.getString(R.string.callsettings_broadworks_dialing_service) + ": "
                + activity.getString(R.string.callsettings_broadworks_option_mobile)));

        // The current value is read and the opposite choice clicked, so the test works from either
        // start: cellular on leads to off and WiFi-only becomes true.
        boolean cellular = UCSharedPreference.isVoipOverCellularEnabled();
        row(list, activity.getString(R.string.callsettings_voip_calls));
        signedIn.host.click(activity.getString(cellular ? R.string.voip_over_celluar_off : R.string.voip_over_celluar_on));
        ok();
        assertEquals(cellular, app.getTPJniManager().voipCallsOnWiFiOnly());
        // With option 2 the call goes to the system dialer, so the next started activity is
        // ACTION_CALL for the number.
        new com.belrito.android.common.calls.CallHelper(activity).makeVoiceCall("+15550101");
        Intent call = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " +15550101", call.getAction() + " " + call.getData().getSchemeSpecificPart());
    }

    @Test
    public void dualPersonaChoicesAreStoredOnTheServerAndUsedByTheNextCall() throws Exception {
        // With persona management shown, the hide-number row is no longer in the list, as checked
        // next.
        app.getUCConfiguration().setBroadworksMobilityPersonaManagementShown(true);
        CallSettingsActivity activity = callSettingsRow(R.string.callsettings_dual_persona_dialog_title);
        ListView list = activity.findViewById(android.R.id.list);
        assertFalse(rows(list).stream().anyMatch(r -> r.startsWith(activity.getString(R.string.callsettings_hide_number))));
        signedIn.host.click(activity.getString(R.string.set_number));
        edit(R.id.configdialogedit, "+15550123");
        ok();
        String identity = "services/BroadWorksMobility/MobileIdentity/+15550123";
        // choices and stored line up by index: personal number, hidden number, always ask, each
        // followed by the fragment its choice stores, so index 1 leads to
        // CallingLineIDDeliveryBlocking active true.
        String[] choices = {activity.getString(R.string.dual_persona_personal, "+15550123"),
                activity.getString(R.string.dual_persona_hidden_number), activity.getString(R.string.dual_persona_always_ask)};
        String[][] stored = {{identity, "<useMobilityCallingLineID>true<"}, {"services/CallingLineIDDeliveryBlocking",
                "<active>true<"}, {"services/CallingLineIDDeliveryBlocking", "<active>false<"}};
        for (int i = 0; i < choices.length; i++) {
            // The first choice dialog follows setting the number; each later one is reopened from
            // the row.
            if (i > 0) {
                row(list, activity.getString(R.string.callsettings_dual_persona_dialog_title));
            }
            String choice = choices[i];
            waitFor(() -> AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(choice));
            signedIn.host.click(choice);
            String[] doc = stored[i];
            waitFor(() -> doc(doc[0]).contains(doc[1]));
        }
        // Always ask, the last choice, is stored as option 3.
        assertEquals(3, UCSharedPreference.getDualPersonaManagementCallOption());

        // Option 2 together with always ask makes the call open a persona picker; picking business
        // sets useMobilityCallingLineID false on the server before the dialer starts.
        CallSettings.getInstance().setOutgoingCallOption(2);
        new com.belrito.android.common.calls.CallHelper(activity).makeVoiceCall("+15550101");
        ShadowLooper.idleMainLooper();
        row(AppHost.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0),
                activity.getString(R.string.dual_persona_business, app.getUserProfileData().getOwnPhoneNumber()));
        waitFor(() -> doc(identity).contains("<useMobilityCallingLineID>false<"));
        Intent[] call = {null};
        // The array carries the started intent out of the lambda.
        waitFor(() -> (call[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CALL + " +15550101", call[0].getAction() + " " + call[0].getData().getSchemeSpecificPart());
    }

    @Test
    public void anywhereLocationsAreListedAddedEditedAndDeleted() throws Exception {
        callSettingsRow(R.string.callsettings_broadworks_anywhere);
        BroadWorksAnywhereActivity anywhere = open(BroadWorksAnywhereActivity.class);
        ListView list = anywhere.findViewById(android.R.id.list);
        // The list shows the existing location from the server before any change.
        waitFor(() -> rows(list).contains("My mobile: +15550123"));
        signedIn.host.click(anywhere.getString(R.string.callsettings_alert_all_locations));
        waitFor(() -> doc("services/BroadWorksAnywhere").contains(
                "<alertAllLocationsForClickToDialCalls>true</alertAllLocationsForClickToDialCalls>"));

        anywhere.findViewById(R.id.broadworksanywhereaddbutton).performClick();
        BroadWorksAnywhereLocActivity add = open(BroadWorksAnywhereLocActivity.class);
        // location returns the preference for the key from the location screen's fragment; setText
        // stores the value as if typed.
        location(add, "alertloc_tn").setText("+15550170");
        location(add, "alertloc_description").setText("Desk");
        // Add is pressed only after the list screen's refresh dialog has gone.
        waitFor(() -> signedIn.host.dialog() == null); // the list's refresh behind ends
        signedIn.host.click(add.getString(R.string.add));
        // The location screen finishes once the save is done.
        waitFor(add::isFinishing);
        assertTrue(doc("services/BroadWorksAnywhere/Location/+15550170").contains("<description>Desk</description>"));

        // The list screen is on top again, so list still refers to its view.
        open(BroadWorksAnywhereActivity.class);
        row(list, "Desk");
        BroadWorksAnywhereLocActivity edit = open(BroadWorksAnywhereLocActivity.class);
        location(edit, "alertloc_description").setText("Desk phone");
        waitFor(() -> signedIn.host.dialog() == null);
        signedIn.host.click(edit.getString(R.string.done));
        waitFor(edit::isFinishing);
        assertTrue(doc("services/BroadWorksAnywhere").contains("<description>Desk phone</description>"));

        open(BroadWorksAnywhereActivity.class);
        row(list, "Desk phone");
        BroadWorksAnywhereLocActivity delete = open(BroadWorksAnywhereLocActivity.class);
        waitFor(() -> signedIn.host.dialog() == null);
        signedIn.host.click(delete.getString(R.string.delete));
        waitFor(delete::isFinishing);
        assertFalse(doc("services/BroadWorksAnywhere").contains("+15550170"));
        open(BroadWorksAnywhereActivity.class);
        // After the delete only the original location is left.
        waitFor(() -> rows(list).equals(List.of("My mobile: +15550123")));
    }

    @Test
    public void simultaneousRingIsSwitchedWithItsLocations() throws Exception {
        callSettingsRow(R.string.callsettings_sim_ringing);
        SimRingActivity simRing = open(SimRingActivity.class);
        View content = simRing.findViewById(android.R.id.content);
        // The screen has loaded once the existing location number is shown.
        waitFor(() -> AppHost.texts(content).contains("+15550140"));
        List<CheckBox> boxes = AppHost.views(content, CheckBox.class);
        assertFalse(boxes.get(0).isChecked());
        // Both first check boxes start off and are turned on; the stored document then has active
        // true and the "Do not Ring if on a Call" setting.
        boxes.get(0).performClick();
        boxes.get(1).performClick();
        // Remove takes out +15550140, which the stored document must no longer contain.
        signedIn.host.click(simRing.getString(R.string.remove));
        // The first edit field takes the new location number, added by the Add button.
        AppHost.views(content, EditText.class).get(0).setText("+15550150");
        signedIn.host.click(simRing.getString(R.string.add));
        signedIn.host.click(simRing.getString(R.string.save));
        waitFor(simRing::isFinishing);

        String stored = doc("services/SimultaneousRingPersonal");
        assertTrue(stored, stored.contains("<active>true</active>") && stored.contains("Do not Ring if on a Call")
                && stored.contains("+15550150") && !stored.contains("+15550140"));
        // open waits for the call settings screen, on top again after the save.
        open(CallSettingsActivity.class);
        row(signedIn.host.top().findViewById(android.R.id.list), simRing.getString(R.string.callsettings_sim_ringing));
        SimRingActivity again = open(SimRingActivity.class);
        waitFor(() -> AppHost.texts(again.findViewById(android.R.id.content)).contains("+15550150"));
        // After reopening, every check box on the screen shows checked.
        for (CheckBox box : AppHost.views(again.findViewById(android.R.id.content), CheckBox.class)) {
            assertTrue(box.isChecked());
        }
    }

    @Test
    public void voiceMessagingSettingsAreStoredOnTheServer() throws Exception {
        CallSettingsActivity settings = drawer(R.string.pre_call_settings, CallSettingsActivity.class);
        ListView settingsList = settings.findViewById(android.R.id.list);
        String name = settings.getString(R.string.callsettings_voice_managment);
        waitFor(() -> loaded(settings));
        // The row is far down the list, so the selection scrolls it into the laid-out views that
        // texts reads.
        settingsList.setSelection(settingsList.getCount() - 1); // scrolled down to the row
        waitFor(() -> AppHost.texts(settingsList).contains(name));
        signedIn.host.click(name);
        VoiceManageActivity voice = open(VoiceManageActivity.class);
        ListView list = voice.getListView();
        // Each entry is a row title, an element of the stored document and the value it must hold
        // after the toggle; a row's summary before the toggle is the opposite, Off for "true" and
        // On for "false".
        String[][] changes = {{voice.getString(R.string.voicemail_send_all_calls), "alwaysRedirectToVoiceMail", "true"},
                {voice.getString(R.string.voicemail_send_busy_calls), "busyRedirectToVoiceMail", "false"},
                {voice.getString(R.string.voicemail_send_unanswed_calls), "noAnswerRedirectToVoiceMail", "false"},
                {voice.getString(R.string.voicemail_voice_messaging), "active", "false"}};
        for (String[] change : changes) {
            waitFor(() -> rows(list).contains(change[0] + ": "
                    + voice.getString(change[2].equals("true") ? R.string.call_setting_off : R.string.call_setting_on)));
            row(list, change[0]);
            // Each row opens an alert dialog; its first check box is flipped and the positive
            // button saves.
            android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            AppHost.views(dialog.getWindow().getDecorView(), CheckBox.class).get(0).performClick();
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // For the first entry this is
            // <alwaysRedirectToVoiceMail>true</alwaysRedirectToVoiceMail>.
            String tag = "<" + change[1] + ">" + change[2] + "</" + change[1] + ">";
            waitFor(() -> doc("services/VoiceMessaging").contains(tag));
        }
        // Voice messaging, the last change, ends Off before the carbon copy address is set.
        waitFor(() -> rows(list).contains(changes[3][0] + ": " + voice.getString(R.string.call_setting_off)));
        signedIn.host.click(voice.getString(R.string.voicemail_carbon_copy));
        // The carbon copy address goes into the dialog's first edit field and is confirmed with
        // OK.
        AppHost.views(signedIn.host.dialog().getWindow().getDecorView(), EditText.class).get(0).setText("copy@uc.test");
        ok();
        waitFor(() -> doc("services/VoiceMessaging").contains("CarbonCopyEmailAddress>copy@uc.test<"));
    }

    @Test
    public void mobilitySettingsAreStoredOnTheServer() throws Exception {
        callSettingsRow(R.string.mobility_enabled);
        MobilitySettingsActivity mobility = open(MobilitySettingsActivity.class);
        ListView list = mobility.findViewById(android.R.id.list);
        // changes and stored line up by index: each row's dialog change stores the fragment at the
        // same index.
        int[] changes = {R.string.mobility_enabled, R.string.mobility_phones_to_ring, R.string.mobility_click_to_dial,
                R.string.mobility_call_controll, R.string.mobility_answer_confirmation};
        String[] stored = {"<active>true</active>", "<phonesToRing>Both</phonesToRing>",
                "<alertClickToDialCalls>true</alertClickToDialCalls>", "<broadworksCallControl>true</broadworksCallControl>",
                "<requireAnswerConfirmation>true</requireAnswerConfirmation>"};
        for (int i = 0; i < changes.length; i++) {
            String title = mobility.getString(changes[i]);
            waitFor(() -> rows(list).stream().anyMatch(r -> r.startsWith(title + ":")));
            row(list, title + ":");
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            // Phones to ring is a choice, not a box; its Both option has the string's resource id
            // as its view id.
            if (i == 1) {
                dialog.findViewById(R.string.mobility_phones_to_ring_both).performClick();
            } else {
                AppHost.views(dialog, CheckBox.class).get(0).performClick();
            }
            ok();
            String tag = stored[i];
            waitFor(() -> doc("services/BroadWorksMobility").contains(tag));
        }
        // The phones-to-ring summary shows Both once the dialogs are done.
        waitFor(() -> rows(list).contains(mobility.getString(R.string.mobility_phones_to_ring) + ": "
                + mobility.getString(R.string.mobility_phones_to_ring_both)));
    }

    @Test
    public void personalAssistantIsStoredOnTheServer() throws Exception {
        // The service is added on the server before its row is opened.
        server.addService(USER, "Personal Assistant");
        callSettingsRow(R.string.personal_assitant);
        PersonalAssistantActivity assistant = open(PersonalAssistantActivity.class);
        ListView list = AppHost.views(assistant.findViewById(R.id.personal_assistant_layout), ListView.class).get(0);
        // Availability opens a dialog listing presences; Meeting is picked from it.
        row(list, assistant.getString(R.string.availability));
        ListView presences = AppHost.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        row(presences, assistant.getString(R.string.presence_meeting));
        row(list, assistant.getString(R.string.until));
        // Until opens its own list; choosing 2 hours enables expiration, and back closes that
        // list.
        ListView until = AppHost.views(assistant.findViewById(R.id.until_fragment_layout), ListView.class).get(0);
        row(until, assistant.getString(R.string.hours_2));
        assistant.onBackPressed();
        row(list, assistant.getString(R.string.transfer));
        // Transfer takes the attendant number, entered in the dialog and confirmed.
        edit(R.id.configdialogedit, "+15550180");
        ok();
        // The toggle is in the list's row 3, taken from a view built by the adapter.
        adapterView(list, 3).findViewById(R.id.toggle).performClick();
        // Save becomes visible only after something changed, so the wait makes sure the click
        // finds it.
        waitFor(() -> assistant.findViewById(R.id.save).getVisibility() == View.VISIBLE);
        signedIn.host.click(assistant.getString(R.string.save));
        waitFor(assistant::isFinishing);

        String stored = doc("services/personalassistant");
        for (String tag : new String[] {"<presence>Meeting</presence>", "<enableExpirationTime>true</enableExpirationTime>",
                "<enableTransferToAttendant>true</enableTransferToAttendant>", "<attendantNumber>+15550180</attendantNumber>",
                "<ringSplash>true</ringSplash>"}) {
            assertTrue(stored, stored.contains(tag));
        }
        // Only the year at the start of the expiration time is checked, since its exact value
        // depends on when the test runs.
        assertTrue(stored, stored.contains("<expirationTime>" + java.time.Year.now()));
    }

    @Test
    public void callCenterAgentStateQueuesAndUnavailableCodeAreStored() throws Exception {
        server.addService(USER, "Call Center - Basic");
        LicenseManager.getInstance().populateLicenses(app.getXsiRequestManager().getCallSettingsSupportedServicesRequest());
        // No row opens the call center screen, so start launches it from the main screen.
        CallCenterActivity basic = start(CallCenterActivity.class);
        ListView queues = basic.findViewById(R.id.queues);
        waitFor(() -> rows(queues).contains("sales-queue@uc.test"));
        // With the basic service the queues are listed but the agent status area stays hidden.
        assertEquals(View.GONE, basic.findViewById(R.id.status_layout).getVisibility());

        server.addService(USER, "Call Center - Standard");
        // The standard service is added and licenses read again, then the screen is reopened to
        // show the status area.
        LicenseManager.getInstance().populateLicenses(app.getXsiRequestManager().getCallSettingsSupportedServicesRequest());
        signedIn.host.back();
        CallCenterActivity agent = start(CallCenterActivity.class);
        ListView list = agent.findViewById(R.id.queues);
        waitFor(() -> rows(list).contains("sales-queue@uc.test"));
        assertEquals(View.VISIBLE, agent.findViewById(R.id.status_layout).getVisibility());
        // The switch in the first queue row marks the agent not available in that queue.
        AppHost.views(adapterView(list, 0), android.widget.Switch.class).get(0).performClick();
        waitFor(() -> doc("services/callcenter").contains("<available>false</available>"));

        Spinner status = agent.findViewById(R.id.status_spinner);
        // Spinner position 3 opens the unavailable-code dialog; picking Training stores state
        // Unavailable with code 20.
        status.setSelection(3);
        ShadowLooper.idleMainLooper();
        ListView codes = AppHost.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        row(codes, "Training");
        waitFor(() -> doc("services/callcenter").contains("<agentACDState>Unavailable</agentACDState>"));
        waitFor(() -> doc("services/callcenter").contains("<agentUnavailableCode>20</agentUnavailableCode>"));
    }

    @Test
    public void loggingTogglesTakeEffectAndLogsAreMailedAndDeleted() throws Exception {
        // Storage permission is granted up front so the log file can be written.
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferencesActivity prefs = drawer(R.string.preferences, PreferencesActivity.class);
        ListView list = prefs.findViewById(android.R.id.list);
        String logging = prefs.getString(R.string.pref_enable_logging);
        // Tapped twice, the setting ends where it started, and the log check below holds either
        // way: one logcat entry with logging on, none with it off.
        row(list, logging);
        row(list, logging);
        Log.i("jobtest", "to logcat");
        assertEquals(UCSharedPreference.isLoggingEnabled() ? 1 : 0, ShadowLog.getLogsForTag("jobtest").size());
        // Logging is turned on if it is off before log writing is enabled.
        if (!UCSharedPreference.isLoggingEnabled()) {
            row(list, logging);
        }
        row(list, prefs.getString(R.string.pref_enable_log_writing));
        assertTrue(UCSharedPreference.isLogWritingEnabled());
        Log.i("jobtest", "to the log file");

        row(list, prefs.getString(R.string.pref_email_logs));
        // Emailing starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent.
        Intent chooser = Shadows.shadowOf(prefs).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream URI's path is the zip archive; its first entry must contain the line written
        // after log writing was enabled.
        java.io.File archive = new java.io.File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.FileInputStream(archive));
        zip.getNextEntry();
        assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("to the log file"));

        row(list, prefs.getString(R.string.pref_delete_logs));
        // Clear confirms the delete, after which the logs directory holds no files.
        signedIn.host.click(prefs.getString(R.string.clear_logs));
        assertEquals(0, Log.getLogsDirectory().listFiles().length);
    }

    @Test
    public void aboutShowsVersionAndBuildAndOpensTheDocuments() throws Exception {
        AboutActivity about = drawer(R.string.pre_about, AboutActivity.class);
        ShadowLooper.idleMainLooper();
        // The version label holds the version and then the build in parentheses; the build number
        // field holds the build alone.
        assertTrue(((TextView) about.findViewById(R.id.version_name)).getText().toString().contains("1.0.12 ("));
        assertEquals("12", ((TextView) about.findViewById(R.id.build_number)).getText().toString());
        ShadowWebView web = Shadows.shadowOf((android.webkit.WebView) about.findViewById(R.id.legalWebView));
        Object[][] pages = {{R.string.license_agreement, "<h3>Licence agreement</h3>"},
                {R.string.legal_notices, "<h3>Legal notices</h3>"}, {R.string.pre_about, "<h3>About</h3>"}};
        for (Object[] page : pages) {
            signedIn.host.click(about.getString((Integer) page[0]));
            // Each title click loads its page into the web view as data, checked by its heading.
            assertTrue(web.getLastLoadDataWithBaseURL().data, web.getLastLoadDataWithBaseURL().data.contains((String) page[1]));
        }
    }

    /** Opens the call history tab of the main screen and returns its list. */
    static ListView historyTab(MainActivity main) {
        View tab = main.findViewById(R.id.id_tab_history);
        // Walks up from the tab's id to the first ancestor that has a click listener, since the id
        // may be on an inner view.
        while (!tab.hasOnClickListeners()) {
            tab = (View) tab.getParent();
        }
        tab.performClick();
        return main.findViewById(R.id.callloglist);
    }

    /** The shown view under root with this label (the screen may show the label elsewhere too). */
    static View labelled(View root, String label) {
        // get throws if no shown view under root carries the label.
        return AppHost.views(root, TextView.class).stream().filter(t -> label.contentEquals(t.getText())).findFirst().get();
    }

    static View adapterView(ListView list, int position) {
        // Builds a fresh view for the position from the adapter, so rows that are not laid out can
        // be reached.
        return list.getAdapter().getView(position, null, list);
    }

    static android.preference.EditTextPreference location(Activity activity, String key) {
        // The screen's content must be a preference fragment; the casts fail otherwise.
        return (android.preference.EditTextPreference) ((android.preference.PreferenceFragment) activity
                .getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    /** Opens the call settings screen and clicks the row with the given title. */
    CallSettingsActivity callSettingsRow(int title) throws Exception {
        CallSettingsActivity activity = drawer(R.string.pre_call_settings, CallSettingsActivity.class);
        ListView list = activity.findViewById(android.R.id.list);
        // More than 8 rows together with the spinner gone means the server's settings have been
        // filled in.
        waitFor(() -> loaded(activity) && rows(list).size() > 8);
        row(list, activity.getString(title));
        return activity;
    }

    /** The call settings screen has all its settings from the server (its spinner gone); rows open only then. */
    static boolean loaded(CallSettingsActivity activity) {
        return activity.findViewById(R.id.progress_spinner).getVisibility() == View.GONE;
    }

    /** The screen the app opened (the host follows the activities it starts). */
    <T extends Activity> T open(Class<T> type) throws Exception {
        // Waits until the host's top activity is of the type, then returns it cast.
        signedIn.await(type.getSimpleName(), () -> type.isInstance(signedIn.host.top()));
        return type.cast(signedIn.host.top());
    }

    /** Starts a screen that no row of the app opens, from the main screen. */
    <T extends Activity> T start(Class<T> type) throws Exception {
        signedIn.main().startActivity(new Intent(signedIn.main(), type));
        return open(type);
    }

    /** Opens a call-settings row (none: the dialog is open), sets it active with the number and confirms. */
    void forward(ListView list, int title, String number) throws Exception {
        if (list != null) {
            // A null list means the row's dialog is already open, as for no-answer forwarding.
            row(list, list.getContext().getString(title));
        }
        check(true);
        if (number != null) {
            edit(R.id.configdialogedit, number);
        }
        ok();
        // An empty number keeps the dialog open behind the toast, so waiting for it to close would
        // only fail.
        if (!"".equals(number)) {
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        // Checked once, then up to 200 more times 25 ms apart (about 5 seconds), idling the main
        // looper before each recheck; assertTrue then fails without a message.
        boolean met = condition.met();
        for (int i = 0; i < 200 && !met; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            met = condition.met();
        }
        assertTrue(met);
    }

    /** The stored document of the account on the stand-in. */
    String doc(String path) throws Exception {
        // GET of the path under the account, returning the stored XML as text.
        return signedIn.xsi("GET", path, null);
    }

    /** "title: summary" of each row of a list. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        // A null adapter counts as an empty list; each row's view is built fresh and its texts
        // joined, so title "Call waiting" with summary "On" gives "Call waiting: On".
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(String.join(": ", AppHost.texts(adapter.getView(i, null, list))));
        }
        return rows;
    }

    static void row(ListView list, String title) throws Exception {
        // Polled so the row may appear later; the first row whose text starts with title is
        // clicked, and prefix matching also lets callers pass "title:".
        waitFor(() -> {
            List<String> rows = rows(list);
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).startsWith(title)) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
            return false;
        });
        // Idling after the click lets the dialog or screen it opens come up before the caller uses
        // it.
        ShadowLooper.idleMainLooper();
    }

    /** Sets the dialog's enable box by tapping its label. */
    void check(boolean checked) {
        CheckBox box = ShadowDialog.getLatestDialog().findViewById(R.id.configchkboxenable);
        // Taps the label only when the box differs from the wanted state, since each tap toggles
        // it.
        if (box.isChecked() != checked) {
            signedIn.host.click(signedIn.string(R.string.enable_question));
        }
    }

    static void edit(int id, String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
    }

    void ok() {
        // OK is found by its visible text on the current screen or dialog.
        signedIn.host.click(signedIn.string(R.string.ok));
    }
}
