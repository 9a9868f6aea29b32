/*
 * Robolectric tests that drive the signed-in app through its screens to place, receive and control
 * calls, while ShadowTPJniManager plays the far end of each SIP call and SignedInApp's server
 * answers Xsi requests. Each test starts with signIn, which signs in and waits for MainActivity,
 * and ends with close. The tests act through the helpers at the end: dialPad, dial, established
 * and secondCall start calls, press and choose tap labelled controls and list rows, and await
 * polls until a condition holds. Engine call ids come from findCall, which gives -1 when no call
 * matches.
 */
package com.belrito.android.common.calls;

import static com.belrito.standin.ShadowTPJniManager.answer;
import static com.belrito.standin.ShadowTPJniManager.findCall;
import static com.belrito.standin.ShadowTPJniManager.isVideo;
import static com.belrito.standin.ShadowTPJniManager.participants;
import static com.belrito.standin.ShadowTPJniManager.requestVideo;
import static com.belrito.standin.ShadowTPJniManager.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.host.AppHost;
import com.belrito.standin.ShadowTPJniManager;
import com.belrito.testsupport.SignedInApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** Call jobs from the app's screens; the far end is the SIP engine stand-in, Xsi the BroadWorks one. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    /**
     * Gives signIn the running test's name, so two tests can set server state before signing in.
     */
    @Rule
    public TestName name = new TestName();
    private SignedInApp signedIn;
    private AppHost host;
    private ClientCommonApplication app;

    @Before
    public void signIn() throws Exception {
        // A front-facing camera is registered with the camera shadow before the app starts.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        signedIn = SignedInApp.start();
        // These Xsi PUTs run before the credentials are submitted, so the signed-in app starts
        // with the service already set; only the two tests named here get them.
        if (name.getMethodName().equals("recordingAndSecurityClassification")) {
            signedIn.xsi("PUT", "services/CallRecording", "<CallRecording xmlns=\"http://schema.belrito.com/xsi\">"
                    + "<recordingMode>on-demand-user-start</recordingMode></CallRecording>");
        } else if (name.getMethodName().equals("xsiRemoteCallControl")) {
            signedIn.xsi("PUT", "services/BroadWorksMobility", "<BroadWorksMobility xmlns=\"http://schema.belrito.com/xsi\">"
                    + "<broadworksCallControl>true</broadworksCallControl></BroadWorksMobility>");
        }
        // The licence is accepted and the test user signs in; the test then waits until
        // MainActivity is on top and requires the engine to be registered.
        signedIn.grantLicence().submit(SignedInApp.USER, SignedInApp.PASSWORD);
        host = signedIn.host;
        signedIn.await("MainActivity", () -> host.top() instanceof MainActivity);
        app = ClientCommonApplication.getInstance();
        assertTrue(ShadowTPJniManager.isRegistered());
    }

    @After
    public void close() throws Exception {
        // Closes the signed-in app after each test, whether it passed or failed.
        signedIn.close();
    }

    /** Dial pad, VoIP: ringing, answered (in call, timer), hung up; a busy far end; an empty number. */
    @Test
    public void outgoingCallFromTheDialpad() throws Exception {
        // Pressing call with no digits shows only a toast and starts no call, so findCall finds
        // nothing and returns -1.
        click(R.id.voice_button);
        assertEquals(List.of("Enter a number."), host.newToasts());
        assertEquals(-1, findCall("@"));

        int id = dial("+15550101");
        assertEquals("calling", state(id));
        assertTrue(host.screen(), host.screen().contains("Calling…"));
        answer(id);
        // 00:01 shows that the call timer started counting once the far end answered.
        await(() -> host.screen().contains("00:01") && host.screen().contains("Call in progress"));
        host.click("End call");
        await(() -> host.newToasts().contains("The call has ended.") && "ended".equals(state(id)));

        int busy = dial("+15550102");
        await(() -> host.screen().contains("Calling…"));
        // The status view is taken while the call screen shows, so its text can still be read
        // after the call ends.
        TextView status = host.top().findViewById(R.id.tv_call_status);
        ShadowTPJniManager.reject(busy);
        await(() -> "ended".equals(state(busy)));
        assertEquals("Call rejected", status.getText().toString());
    }

    /** The incoming dialog; accept: in call; decline: rejected in the engine; caller gives up: missed. */
    @Test
    public void incomingCall() throws Exception {
        // An audio call arrives; the dialog must show the caller's name and number and both
        // actions.
        int id = ShadowTPJniManager.incomingCall("sip:+15550103@127.0.0.1", "Hannah Fischer", false);
        await(() -> host.dialog() != null);
        assertTrue(host.screen(), host.screen().contains("[Hannah Fischer, +15550103, Incoming call, Accept, Decline]"));
        host.dialog().findViewById(R.id.audio_call_answer_layout).performClick();
        await(() -> "active".equals(state(id)) && host.screen().contains("Call in progress"));
        host.click("End call");
        await(() -> "ended".equals(state(id)));

        // the answered call's two-minute ring timeout is gone: a call that comes a minute later rings on past it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        int declined = ShadowTPJniManager.incomingCall("sip:+15550104@127.0.0.1", "Johanna Lind", false);
        await(() -> host.dialog() != null);
        // Worked numbers: the first call rang at time 0, so its timeout would fire at 2 minutes.
        // After one minute and then 90 seconds, the clock is at 2.5 minutes, past that timeout,
        // while the new call has rung for only 90 seconds, so it must still be ringing with its
        // dialog up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        // waitFor must give false after one second, meaning that neither did the call end nor did
        // the dialog close.
        assertFalse(host.waitFor(() -> "ended".equals(state(declined)) || host.dialog() == null, 1000));
        host.click("Decline");
        await(() -> "ended".equals(state(declined)) && host.dialog() == null);

        int missed = ShadowTPJniManager.incomingCall("sip:+15550105@127.0.0.1", "Marc Dubois", false);
        await(() -> host.dialog() != null);
        // The caller hangs up before anyone answers; a missed-call notification naming the caller
        // must appear.
        ShadowTPJniManager.hangUp(missed);
        await(() -> shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getAllNotifications().stream().anyMatch(n -> "Missed call from Marc Dubois".equals(
                        n.extras.getString(Notification.EXTRA_TEXT))));
    }

    /** Mute, hold and resume, DTMF from the in-call keypad, speaker and handset. */
    @Test
    public void inCallControls() throws Exception {
        int id = established("+15550101");
        // Each control is tapped by its label, then the engine's state for the call is awaited.
        press("Mute");
        await(() -> ShadowTPJniManager.isMuted(id));
        press("Hold");
        await(() -> "held".equals(state(id)) && host.screen().contains("ON HOLD"));
        press("Resume");
        await(() -> "active".equals(state(id)));
        press("Keypad");
        // The keypad opens as a popup, reached through the application shadow's latest popup
        // window.
        View keypad = shadowOf(app).getLatestPopupWindow().getContentView();
        keypad.findViewById(R.id.button5).performClick();
        keypad.findViewById(R.id.buttonpound).performClick();
        // The engine collects the digits per call, so the two presses read back as 5#.
        await(() -> "5#".equals(ShadowTPJniManager.dtmf(id)));
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Speaker is pressed twice, to show that it turns on and then back off.
        press("Speaker");
        await(() -> audio.isSpeakerphoneOn());
        press("Speaker");
        await(() -> !audio.isSpeakerphoneOn());
    }

    /** A second call, swap, transfer to the other call, blind transfer, attended (talk first) transfer. */
    @Test
    public void secondCallSwapAndTransfer() throws Exception {
        int first = established("+15550101");
        // Starting a second call puts the first on hold and makes the second active.
        int second = secondCall("+15550102");
        await(() -> "held".equals(state(first)) && "active".equals(state(second)));
        press("Swap");
        await(() -> "held".equals(state(second)) && "active".equals(state(first)));
        // Transfer to the other call connects the two parties, so both calls end in the engine.
        press("Transfer");
        choose("Transfer to Daniel Carter");
        await(() -> "ended".equals(state(first)) && "ended".equals(state(second)));

        int third = established("+15550103");
        press("Transfer");
        // Blind transfer: the number is dialled and the call ends with no consultation call.
        dialChosen("+15550104", "Transfer to +15550104");
        await(() -> "ended".equals(state(third)));

        int fourth = established("+15550105");
        press("Transfer");
        // Attended transfer: a consultation call to the new number is placed first and answered,
        // then Transfer ends both calls.
        dialChosen("+15550106", "Talk to +15550106 first");
        // findCall returns an id above 0 once the engine has the call.
        await(() -> findCall("15550106") > 0);
        int consulted = findCall("15550106");
        answer(consulted);
        await(() -> "active".equals(state(consulted)));
        host.click("Transfer");
        await(() -> "ended".equals(state(fourth)) && "ended".equals(state(consulted)));
    }

    /** Two calls merged into a conference; a participant added to it. */
    @Test
    public void conference() throws Exception {
        established("+15550101");
        secondCall("+15550102");
        // Merge makes one conference call in the engine, found by the word conference, that holds
        // both numbers.
        press("Merge");
        await(() -> host.screen().contains("Conference"));
        int conference = findCall("conference");
        await(() -> participants(conference).containsAll(List.of("+15550101", "+15550102")));
        press("Add participant");
        dialChosen("+15550103", null);
        // (3) on screen is the participant count after the third number joins.
        await(() -> participants(conference).contains("+15550103") && host.screen().contains("(3)"));
    }

    /** A video call; video added to an audio call; a remote upgrade accepted and one declined. */
    @Test
    public void videoCalls() throws Exception {
        host.type("digitsText", "+15550101");
        // The video button starts the call straight away, with no calling-mode chooser, and the
        // engine call must be video.
        click(R.id.video_button);
        await(() -> findCall("15550101") > 0);
        int video = findCall("15550101");
        assertTrue(isVideo(video));
        answer(video);
        await(() -> "active".equals(state(video)) && currentCallIsVideo());
        farEndHangsUp(video);

        int audio = established("+15550102");
        // Add video upgrades the running audio call in the engine.
        press("Add video");
        await(() -> isVideo(audio) && currentCallIsVideo());
        farEndHangsUp(audio);

        int upgraded = established("+15550103");
        // The far end asks to add video; its dialog is accepted in this case and declined in the
        // next.
        requestVideo(upgraded);
        await(() -> host.dialog() != null);
        host.click("Accept");
        await(() -> isVideo(upgraded) && currentCallIsVideo());
        farEndHangsUp(upgraded);

        int declined = established("+15550104");
        requestVideo(declined);
        await(() -> host.dialog() != null);
        host.click("Decline");
        await(() -> host.dialog() == null);
        // After a decline, both the engine call and the app's current call stay audio only.
        assertTrue(!isVideo(declined) && !currentCallIsVideo());
    }

    /** The "ask" chooser; call-back as an Xsi new-call request; a mobile call through the phone's dialer. */
    @Test
    public void callBackAndMobileFromTheAskChooser() throws Exception {
        dialPad("+15550101");
        // Dialling shows the chooser listing VoIP, Call back and Mobile network.
        assertTrue(host.screen(), host.screen().contains("dialog [Make calls using, VoIP, Call back, Mobile network]"));
        choose("Call back");
        await(() -> host.dialog() == null);
        // Call back becomes a new-call request to the server, seen in its call list, and no engine
        // call is placed.
        assertTrue(serverCalls().contains("<address>+15550101</address>"));
        assertEquals(List.of("Answer the incoming call to be connected."), host.newToasts());

        dialPad("+15550102");
        choose("Mobile network");
        // Mobile network hands the number to the phone's dialer as an ACTION_CALL intent, recorded
        // in host.outside, and the engine has no call.
        assertTrue(host.outside.toString(), host.outside.get(host.outside.size() - 1).contains("act=android.intent.action.CALL"));
        assertEquals(-1, findCall("15550102"));
    }

    /** Call-through: own number set in Call settings, "Call through" chosen in the chooser; the IMRN dialled. */
    @Test
    public void callThroughDialsTheRoutingNumber() throws Exception {
        ((DrawerLayout) host.top().findViewById(R.id.drawer_layout)).openDrawer(host.top().findViewById(R.id.left_drawer));
        // The drawer is opened through its layout, and the host's pending work is run before the
        // Call settings row is chosen.
        host.follow();
        choose("Call settings");
        ListView settings = host.top().findViewById(android.R.id.list);
        await(() -> {
            // The selection is moved to the last row on every poll, since a ListView builds only
            // the rows it shows.
            settings.setSelection(settings.getCount() - 1); // scrolled down to the last rows
            return host.screen().contains("My phone number");
        });
        host.click("My phone number");
        host.type("configdialogedit", "+15550123");
        host.click("OK");
        host.back();
        dialPad("+15550104");
        choose("Call through");
        await(() -> host.outside.stream().anyMatch(i -> i.contains("act=android.intent.action.CALL")));
        // The tel: data of the last outgoing intent is cut out and decoded; the server maps that
        // dialled number back to the party it calls, which must be the number typed.
        String dialled = Uri.decode(host.outside.get(host.outside.size() - 1).replaceFirst(".* dat=tel:(\\S+).*", "$1"));
        assertEquals("+15550104", signedIn.server.imrnCalledParty(SignedInApp.USER, dialled));
    }

    /** An emergency number gets the emergency dialog (no telephony here), or goes over VoIP if voip-only. */
    @Test
    public void emergencyNumbers() throws Exception {
        dialPad("911");
        // The app only shows the notice and starts no call.
        assertTrue(host.screen(), host.screen().contains("Use a mobile or fixed phone for emergency calls."));
        assertEquals(-1, findCall("911"));
        host.click("OK");

        // With voip-only as the emergency setting, the same number goes to the engine.
        app.getUCConfiguration().setEmergencyDialSequence("voip-only");
        dialPad("911");
        await(() -> "calling".equals(state(findCall("911"))));
    }

    /** Voicemail (long press 1), the drawer's test call, call park and call pull by the server's codes. */
    @Test
    public void voicemailTestCallParkAndPull() throws Exception {
        // A long press on 1 opens a chooser; VoIP starts the call, which the far end then hangs
        // up.
        host.top().findViewById(R.id.button1).performLongClick();
        host.follow();
        choose("VoIP");
        await(() -> "calling".equals(state(findCall("+15550999@"))));
        farEndHangsUp(findCall("+15550999@"));

        ((DrawerLayout) host.top().findViewById(R.id.drawer_layout)).openDrawer(host.top().findViewById(R.id.left_drawer));
        host.follow();
        // The drawer's test call asks for confirmation, hence the second choice; the call becomes
        // active without the test calling answer.
        choose("Test call");
        choose("Call");
        await(() -> "active".equals(state(findCall("+15550998@"))));
        host.click("End call");
        await(() -> host.newToasts().contains("The call has ended."));

        int parked = established("+15550101");
        // Park call, in the call screen's overflow, starts a new engine call to a code while the
        // parked call runs.
        click(R.id.callOverflow);
        choose("Park call");
        await(() -> "calling".equals(state(findCall("*68@"))));
        ShadowTPJniManager.hangUp(findCall("*68@"));
        farEndHangsUp(parked);

        // Pull call, in the main screen's overflow, also asks for the calling mode.
        click(R.id.menuOverflow);
        choose("Pull call");
        choose("VoIP");
        await(() -> "calling".equals(state(findCall("*11@"))));
    }

    /** A cellular call (Xsi events of the mobility endpoint) in XsiCallFragment; hold, resume, release. */
    @Test
    public void xsiRemoteCallControl() throws Exception {
        // Extended call control is enabled, and the phone's own number is set to the address the
        // event gives as its mobility endpoint.
        app.getUCConfiguration().setExtendedCallControlWindowEnabled(true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+15550123");
        signedIn.server.xsiCore.postEvent(SignedInApp.USER, "xsi:CallOriginatedEvent", "<call><callId>c1</callId>"
                + "<personality>Originator</personality><state>Active</state><remoteParty><name>Nora Berg</name>"
                + "<address>+15550160</address></remoteParty><endpoint xsi:type=\"xsi:BroadWorksMobilityEndpoint\">"
                + "<address>+15550123</address></endpoint></call>");
        // The phone is put off hook after the event, as during a live cellular call.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        await(() -> host.screen().contains("Nora Berg"));
        // Later events give only the call id and its new state.
        String call = "<call><callId>c1</callId><state>%s</state></call>";
        signedIn.server.xsiCore.postEvent(SignedInApp.USER, "xsi:CallHeldEvent", String.format(call, "Remote Held"));
        await(() -> host.screen().contains("ON HOLD"));
        signedIn.server.xsiCore.postEvent(SignedInApp.USER, "xsi:CallRetrievedEvent", String.format(call, "Active"));
        await(() -> !host.screen().contains("ON HOLD"));
        // Hold and Resume go to the server, whose call list must then show the new state.
        press("Hold");
        await(() -> serverCalls().contains("<state>Held</state>") && host.screen().contains("Resume"));
        press("Resume");
        await(() -> serverCalls().contains("<state>Active</state>") && host.screen().contains("Hold"));
        host.click("End call");
        // Ending the call removes it from the server's call list.
        await(() -> !serverCalls().contains("c1"));
    }

    /** Call recording start, pause, stop; the in-call security classification changed by the user. */
    @Test
    public void recordingAndSecurityClassification() throws Exception {
        // The engine is given three classification levels before the call, and the user later
        // picks one of them.
        ShadowTPJniManager.setSecurityClassification("Secret", "Confidential", "Unclassified");
        established("+15550101");
        // The record button starts recording on its first tap and pauses it on the second; stop
        // ends it.
        click(R.id.recBtn);
        await(() -> host.screen().contains("Recording"));
        click(R.id.recBtn);
        await(() -> host.screen().contains("Recording paused"));
        click(R.id.stopBtn);
        await(() -> !host.screen().contains("Recording"));
        click(R.id.securityOverrideSpinner);
        choose("Confidential");
        await(() -> "Confidential".contentEquals(((TextView) host.top().findViewById(R.id.callSecurityLevelText)).getText()));
    }

    /** The headset button answers a ringing call and ends the active one; a music player behind the app gets none of it. */
    @Test
    public void bluetoothHeadsetButton() throws Exception {
        // This receiver, registered with the low priority of -1, acts as a music player that also
        // listens for media buttons.
        List<Intent> player = new ArrayList<>();
        IntentFilter playerFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        playerFilter.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                player.add(intent);
            }
        }, playerFilter);
        int id = ShadowTPJniManager.incomingCall("sip:+15550103@127.0.0.1", "Hannah Fischer", false);
        await(() -> host.dialog() != null);
        headsetButton();
        await(() -> "active".equals(state(id)) && host.screen().contains("Call in progress"));
        headsetButton();
        await(() -> "ended".equals(state(id)));
        // An empty list shows that no ordered broadcast reached the lower-priority receiver.
        assertEquals(List.of(), player);
    }

    /** A short press of the headset's call button, as the host broadcasts it: ordered, receivers by priority. */
    private void headsetButton() throws Exception {
        // A press is a down and then an up key event, each sent as its own ordered broadcast; the
        // host's pending work is run and 100 ms given after each.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)), null);
            host.follow();
            Thread.sleep(100);
        }
    }

    /**
     * Wraps the Xsi GET of the call list so that await's lambdas, which cannot throw checked
     * exceptions, can use it.
     */
    private String serverCalls() {
        try {
            return signedIn.xsi("GET", "calls", null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean currentCallIsVideo() {
        // True only while the app has a current call and that call is video.
        Call call = app.getCallControllerBusinessLogic().getCurrentCall();
        return call != null && call.isVideo();
    }

    private void farEndHangsUp(int id) throws Exception {
        // Waits until the app has no current call, so the next call starts with none running.
        ShadowTPJniManager.hangUp(id);
        await(() -> app.getCallControllerBusinessLogic().getCurrentCall() == null);
    }

    /** "New call" in a running call: the number from the chooser's dial pad, over VoIP, answered. */
    private int secondCall(String number) throws Exception {
        // Presses New call, dials the number, picks Call and then VoIP; the far end answers and
        // the call's id is returned.
        press("New call");
        dialChosen(number, "Call");
        choose("VoIP");
        await(() -> findCall(number) > 0);
        answer(findCall(number));
        await(() -> "active".equals(state(findCall(number))));
        return findCall(number);
    }

    /** In the contact chooser of a running call: the number on the dial pad, then the action picked (if any). */
    private void dialChosen(String number, String action) throws Exception {
        dialPad(number);
        // A null action stops at the dial pad, as when adding a number to a conference.
        if (action != null) {
            choose(action);
        }
    }

    /** A VoIP call from the dial pad, answered by the far end. */
    private int established(String number) throws Exception {
        // Returns only once the screen shows Call in progress.
        int id = dial(number);
        answer(id);
        await(() -> host.screen().contains("Call in progress"));
        return id;
    }

    /** The number on the dial pad, call pressed, VoIP picked; the engine's call id. */
    private int dial(String number) throws Exception {
        dialPad(number);
        choose("VoIP");
        // The id is read again after the wait, since findCall gave -1 until the engine had the
        // call.
        await(() -> findCall(number) > 0);
        return findCall(number);
    }

    private void dialPad(String number) throws Exception {
        // Waits until the digits field is in the window on top, either dialog or activity, then
        // types the number and taps call.
        await(() -> AppHost.views(root(), android.widget.EditText.class).stream().anyMatch(e -> e.getId() == R.id.digitsText));
        host.type("digitsText", number);
        click(R.id.voice_button);
    }

    private void click(int id) {
        host.top().findViewById(id).performClick();
        host.follow();
    }

    /** Taps the control showing this label (the label or the button around it), or else its overflow entry. */
    private void press(String label) {
        // Matches the whole text exactly, and the first TextView in view order wins. A label not
        // on screen is looked for in the call overflow instead, and if it is not there either,
        // choose throws its AssertionError.
        for (TextView t : AppHost.views(root(), TextView.class)) {
            if (label.contentEquals(t.getText())) {
                host.click(t);
                return;
            }
        }
        click(R.id.callOverflow);
        choose(label);
    }

    /** Taps the row showing this text in a list (of the dialog on top, if one shows). */
    private void choose(String text) {
        // Only rows currently laid out are searched, so a row scrolled off screen is not found;
        // the first list and row holding the text win.
        for (ListView list : AppHost.views(root(), ListView.class)) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppHost.texts(list.getChildAt(i)).contains(text)) {
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                    host.follow();
                    return;
                }
            }
        }
        // The failure message carries the whole screen text.
        throw new AssertionError("no row " + text + " on " + host.screen());
    }

    private View root() {
        // When a dialog shows, its window is searched instead of the activity behind it.
        return (host.dialog() != null ? host.dialog().getWindow() : host.top().getWindow()).getDecorView();
    }

    /** Lets the engine and the app run until the condition holds (at most 10 s). */
    private void await(BooleanSupplier condition) throws Exception {
        // Each poll lets the engine deliver its events, runs the host's pending work, then tests
        // the condition. Checked exceptions are wrapped because the lambda cannot throw them, and
        // on timeout the screen text becomes the failure message.
        assertTrue(host.screen(), host.waitFor(() -> {
            try {
                ShadowTPJniManager.flush();
                host.follow();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return condition.getAsBoolean();
        }, 10000));
    }
}
