package com.belrito.android.common.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.belrito.host.AppHost;
import com.belrito.standin.BroadWorksServer;
import com.belrito.testsupport.SignedInApp;
import com.belrito.standin.ShadowTPJniManager;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    @org.junit.Rule
    public org.junit.rules.TestName name = new org.junit.rules.TestName();
    private SignedInApp signedIn;
    private AppHost host;
    private ClientCommonApplication app;

    @Before
    public void signIn() throws Exception {
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
        signedIn = SignedInApp.start();
        if (name.getMethodName().equals("recordingAndSecurityClassification")) {
            xsi("PUT", "services/CallRecording", "<CallRecording xmlns=\"http://schema.belrito.com/xsi\">"
                    + "<recordingMode>on-demand-user-start</recordingMode></CallRecording>");
        }
        signedIn.grantLicence().submit(SignedInApp.USER, SignedInApp.PASSWORD);
        host = signedIn.host;
        signedIn.await("MainActivity", () -> host.top() instanceof com.belrito.android.common.activity.MainActivity);
        app = ClientCommonApplication.getInstance();
        assertTrue(ShadowTPJniManager.isRegistered());
    }

    @After
    public void close() throws Exception {
        signedIn.close();
    }

    /** Taps the control that shows this label (the label itself or the button around it), or its overflow entry. */
    private void press(String label) {
        android.view.View root = host.dialog() != null ? host.dialog().getWindow().getDecorView()
                : host.top().getWindow().getDecorView();
        for (android.widget.TextView t : AppHost.views(root, android.widget.TextView.class)) {
            if (label.contentEquals(t.getText())) {
                android.view.View v = t;
                while (!v.hasOnClickListeners() && v.getParent() instanceof android.view.View) {
                    v = (android.view.View) v.getParent();
                }
                v.performClick();
                host.follow();
                return;
            }
        }
        android.view.View overflow = host.top().findViewById(R.id.callOverflow);
        if (overflow == null || overflow.getVisibility() != android.view.View.VISIBLE) {
            throw new AssertionError("no control " + label + " on " + host.screen());
        }
        overflow.performClick();
        host.follow();
        choose(label);
    }

    /** Taps the row of a list (in the dialog on top if one shows) that shows this text. */
    private void choose(String text) {
        android.view.View root = host.dialog() != null ? host.dialog().getWindow().getDecorView()
                : host.top().getWindow().getDecorView();
        for (android.widget.ListView list : AppHost.views(root, android.widget.ListView.class)) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppHost.texts(list.getChildAt(i)).contains(text)) {
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                    host.follow();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + text + " on " + host.screen());
    }

    /** Job 1: dial pad → VoIP → ringing → answered (in call, timer) → hung up; busy far end; empty number. */
    @Test
    public void outgoingCallFromTheDialpad() throws Exception {
        host.top().findViewById(R.id.voice_button).performClick();
        assertEquals(java.util.List.of("Enter a number."), host.newToasts());
        assertEquals(-1, ShadowTPJniManager.findCall("@"));

        int id = dial("+15550101");
        assertEquals("calling", ShadowTPJniManager.state(id));
        assertTrue(host.screen(), host.screen().contains("Calling…"));
        ShadowTPJniManager.answer(id);
        await(() -> host.screen().contains("00:01"));
        assertTrue(host.screen(), host.screen().contains("Call in progress"));
        host.top().findViewById(R.id.btn_call_hangup).performClick();
        await(() -> host.newToasts().contains("The call has ended."));
        assertEquals("ended", ShadowTPJniManager.state(id));

        int busy = dial("+15550102");
        await(() -> host.screen().contains("Calling…"));
        android.widget.TextView status = host.top().findViewById(R.id.tv_call_status);
        ShadowTPJniManager.reject(busy);
        await(() -> "ended".equals(ShadowTPJniManager.state(busy)));
        assertEquals("Call rejected", status.getText().toString());
    }

    /** Job 2: incoming call dialog; accept → in call; decline → rejected in the engine; caller gives up → missed. */
    @Test
    public void incomingCall() throws Exception {
        int id = ShadowTPJniManager.incomingCall("sip:+15550103@127.0.0.1", "Hannah Fischer", false);
        await(() -> host.dialog() != null);
        assertTrue(host.screen(), host.screen().contains("[Hannah Fischer, +15550103, Incoming call, Accept]"));
        host.dialog().findViewById(R.id.audio_call_answer_layout).performClick();
        await(() -> "active".equals(ShadowTPJniManager.state(id)) && host.screen().contains("Call in progress"));
        host.top().findViewById(R.id.btn_call_hangup).performClick();
        await(() -> "ended".equals(ShadowTPJniManager.state(id)));

        int declined = ShadowTPJniManager.incomingCall("sip:+15550104@127.0.0.1", "Johanna Lind", false);
        await(() -> host.dialog() != null);
        host.dialog().findViewById(R.id.call_reject_layout).performClick();
        await(() -> "ended".equals(ShadowTPJniManager.state(declined)) && host.dialog() == null);

        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        int missed = ShadowTPJniManager.incomingCall("sip:+15550105@127.0.0.1", "Marc Dubois", false);
        await(() -> host.dialog() != null);
        ShadowTPJniManager.hangUp(missed);
        await(() -> host.dialog() == null && shadowOf(nm).getAllNotifications().stream().anyMatch(
                n -> "Missed call from Marc Dubois".equals(n.extras.getString(android.app.Notification.EXTRA_TEXT))));
    }

    /** Job 3: mute, hold and resume, DTMF from the in-call keypad, speaker and handset. */
    @Test
    public void inCallControls() throws Exception {
        int id = established("+15550101");
        press("Mute");
        await(() -> ShadowTPJniManager.isMuted(id));
        press("Hold");
        await(() -> "held".equals(ShadowTPJniManager.state(id)));
        assertTrue(host.screen(), host.screen().contains("ON HOLD"));
        press("Resume");
        await(() -> "active".equals(ShadowTPJniManager.state(id)));
        press("Keypad");
        android.view.View keypad = shadowOf(app).getLatestPopupWindow().getContentView();
        keypad.findViewById(R.id.button5).performClick();
        keypad.findViewById(R.id.buttonpound).performClick();
        await(() -> "5#".equals(ShadowTPJniManager.dtmf(id)));
        android.media.AudioManager audio = app.getSystemService(android.media.AudioManager.class);
        press("Speaker");
        await(() -> audio.isSpeakerphoneOn());
        press("Speaker");
        await(() -> !audio.isSpeakerphoneOn());
    }

    /** Job 4: a second call, swap, blind transfer, attended transfer. */
    @Test
    public void secondCallSwapAndTransfer() throws Exception {
        int first = established("+15550101");
        press("New call");
        dialChosen("+15550102", "Call");
        choose("VoIP");
        await(() -> ShadowTPJniManager.findCall("15550102") > 0);
        int second = ShadowTPJniManager.findCall("15550102");
        ShadowTPJniManager.answer(second);
        await(() -> "held".equals(ShadowTPJniManager.state(first)) && "active".equals(ShadowTPJniManager.state(second)));
        press("Swap");
        await(() -> "held".equals(ShadowTPJniManager.state(second)) && "active".equals(ShadowTPJniManager.state(first)));
        press("Transfer");
        choose("Transfer to Daniel Carter");
        await(() -> "ended".equals(ShadowTPJniManager.state(first)) && "ended".equals(ShadowTPJniManager.state(second)));

        int third = established("+15550103");
        press("Transfer");
        dialChosen("+15550104", "Transfer to +15550104");
        await(() -> "ended".equals(ShadowTPJniManager.state(third)));

        int fourth = established("+15550105");
        press("Transfer");
        dialChosen("+15550106", "Talk to +15550106 first");
        await(() -> ShadowTPJniManager.findCall("15550106") > 0);
        int consulted = ShadowTPJniManager.findCall("15550106");
        ShadowTPJniManager.answer(consulted);
        await(() -> "active".equals(ShadowTPJniManager.state(consulted)));
        host.top().findViewById(R.id.btn_transfer_complete).performClick();
        await(() -> "ended".equals(ShadowTPJniManager.state(fourth)) && "ended".equals(ShadowTPJniManager.state(consulted)));
    }

    /** Job 5: merge two calls into a conference, add a participant to it. */
    @Test
    public void conference() throws Exception {
        int first = established("+15550101");
        press("New call");
        dialChosen("+15550102", "Call");
        choose("VoIP");
        await(() -> ShadowTPJniManager.findCall("15550102") > 0);
        int second = ShadowTPJniManager.findCall("15550102");
        ShadowTPJniManager.answer(second);
        await(() -> "active".equals(ShadowTPJniManager.state(second)));
        press("Merge");
        await(() -> host.screen().contains("Conference"));
        int conference = ShadowTPJniManager.findCall("conference");
        await(() -> ShadowTPJniManager.participants(conference).containsAll(java.util.List.of("+15550101", "+15550102")));
        press("Add participant");
        dialChosen("+15550103", null);
        await(() -> ShadowTPJniManager.participants(conference).contains("+15550103") && host.screen().contains("(3)"));
    }

    /** Job 8: an emergency number is refused with the emergency dialog (no telephony here), or goes over VoIP when the configuration says voip-only. */
    @Test
    public void emergencyNumbers() throws Exception {
        host.type("digitsText", "911");
        host.top().findViewById(R.id.voice_button).performClick();
        host.follow();
        assertTrue(host.screen(), host.screen().contains("Use a mobile or fixed phone for emergency calls."));
        assertEquals(-1, ShadowTPJniManager.findCall("911"));
        host.click("OK");

        app.getUCConfiguration().setEmergencyDialSequence("voip-only");
        host.type("digitsText", "911");
        host.top().findViewById(R.id.voice_button).performClick();
        await(() -> "calling".equals(ShadowTPJniManager.state(ShadowTPJniManager.findCall("911"))));
    }

    /** Job 9: voicemail (long press 1), the drawer's test call, call park and call pull by the server's codes. */
    @Test
    public void voicemailTestCallParkAndPull() throws Exception {
        host.top().findViewById(R.id.button1).performLongClick();
        host.follow();
        choose("VoIP");
        await(() -> "calling".equals(ShadowTPJniManager.state(ShadowTPJniManager.findCall("+15550999@"))));
        int voicemail = ShadowTPJniManager.findCall("+15550999@");
        ShadowTPJniManager.hangUp(voicemail);
        await(() -> host.newToasts().contains("The call has ended."));

        ((android.support.v4.widget.DrawerLayout) host.top().findViewById(R.id.drawer_layout))
                .openDrawer(host.top().findViewById(R.id.left_drawer));
        host.follow();
        choose("Test call");
        if (host.dialog() != null) {
            choose("Call");
        }
        await(() -> ShadowTPJniManager.findCall("+15550998@") > 0);
        int test = ShadowTPJniManager.findCall("+15550998@");
        await(() -> "active".equals(ShadowTPJniManager.state(test)));
        host.top().findViewById(R.id.btn_call_hangup).performClick();
        await(() -> host.newToasts().contains("The call has ended."));

        int parked = established("+15550101");
        host.top().findViewById(R.id.callOverflow).performClick();
        host.follow();
        choose("Park call");
        await(() -> "calling".equals(ShadowTPJniManager.state(ShadowTPJniManager.findCall("*68@"))));
        ShadowTPJniManager.answer(ShadowTPJniManager.findCall("*68@"));
        ShadowTPJniManager.hangUp(ShadowTPJniManager.findCall("*68@"));
        ShadowTPJniManager.hangUp(parked);
        await(() -> app.getCallControllerBusinessLogic().getCurrentCall() == null);

        host.top().findViewById(R.id.menuOverflow).performClick();
        host.follow();
        choose("Pull call");
        choose("VoIP");
        await(() -> "calling".equals(ShadowTPJniManager.state(ShadowTPJniManager.findCall("*11@"))));
    }

    /** Job 13: the headset button answers a ringing call and ends the active one. */
    @Test
    public void bluetoothHeadsetButton() throws Exception {
        int id = ShadowTPJniManager.incomingCall("sip:+15550103@127.0.0.1", "Hannah Fischer", false);
        await(() -> host.dialog() != null);
        headsetButton();
        await(() -> "active".equals(ShadowTPJniManager.state(id)) && host.screen().contains("Call in progress"));
        headsetButton();
        await(() -> "ended".equals(ShadowTPJniManager.state(id)));
    }

    /** A short press of the headset's call button, as the host broadcasts it. */
    private void headsetButton() throws Exception {
        for (int action : new int[] {android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
            app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_MEDIA_BUTTON).putExtra(
                    android.content.Intent.EXTRA_KEY_EVENT,
                    new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_HEADSETHOOK)));
            host.follow();
            Thread.sleep(100);
        }
    }

    /** Job 7: the "ask" chooser; call-back as an Xsi new-call request; a mobile call through the phone's dialer. */
    @Test
    public void callBackAndMobileFromTheAskChooser() throws Exception {
        host.type("digitsText", "+15550101");
        host.top().findViewById(R.id.voice_button).performClick();
        host.follow();
        assertTrue(host.screen(), host.screen().contains("dialog [Make calls using, VoIP, Call back, Mobile network]"));
        choose("Call back");
        await(() -> host.dialog() == null);
        assertTrue(serverCalls().contains("<address>+15550101</address>"));
        assertEquals(java.util.List.of("Answer the incoming call to be connected."), host.newToasts());

        host.type("digitsText", "+15550102");
        host.top().findViewById(R.id.voice_button).performClick();
        host.follow();
        choose("Mobile network");
        assertTrue(host.outside.toString(), host.outside.get(host.outside.size() - 1).contains("act=android.intent.action.CALL"));
        assertEquals(-1, ShadowTPJniManager.findCall("15550102"));
    }

    /** The user's calls as the Xsi server has them. */
    private String serverCalls() {
        return xsi("GET", "calls", null);
    }

    /** A request to the user's Xsi documents on the server, as the user. */
    private String xsi(String method, String path, String body) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(signedIn.server.getBaseUrl()
                    + BroadWorksServer.XSI + "/user/" + SignedInApp.USER + "/" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
                    (SignedInApp.USER + ":" + SignedInApp.PASSWORD).getBytes("UTF-8")));
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes("UTF-8"));
            }
            return new String(c.getInputStream().readAllBytes(), "UTF-8");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Job 6: a video call; video added to an audio call; a remote upgrade accepted and declined. */
    @Test
    public void videoCalls() throws Exception {
        host.type("digitsText", "+15550101");
        host.top().findViewById(R.id.video_button).performClick();
        host.follow();
        await(() -> ShadowTPJniManager.findCall("15550101") > 0);
        int video = ShadowTPJniManager.findCall("15550101");
        assertTrue(ShadowTPJniManager.isVideo(video));
        ShadowTPJniManager.answer(video);
        await(() -> "active".equals(ShadowTPJniManager.state(video)) && currentCallIsVideo());
        host.top().findViewById(R.id.btn_call_hangup).performClick();
        await(() -> "ended".equals(ShadowTPJniManager.state(video)));

        int audio = established("+15550102");
        press("Add video");
        await(() -> ShadowTPJniManager.isVideo(audio) && currentCallIsVideo());
        hangUp(audio);

        int upgraded = established("+15550103");
        ShadowTPJniManager.requestVideo(upgraded);
        await(() -> host.dialog() != null);
        host.click("Accept");
        await(() -> ShadowTPJniManager.isVideo(upgraded) && currentCallIsVideo());
        hangUp(upgraded);

        int declined = established("+15550104");
        ShadowTPJniManager.requestVideo(declined);
        await(() -> host.dialog() != null);
        host.click("Decline");
        await(() -> host.dialog() == null);
        ShadowTPJniManager.flush();
        assertTrue(!ShadowTPJniManager.isVideo(declined) && !currentCallIsVideo());
    }

    /** The far end hangs up; waits until the app has no call left. */
    private void hangUp(int id) throws Exception {
        ShadowTPJniManager.hangUp(id);
        await(() -> app.getCallControllerBusinessLogic().getCurrentCall() == null);
    }

    private boolean currentCallIsVideo() {
        Call call = app.getCallControllerBusinessLogic().getCurrentCall();
        return call != null && call.isVideo();
    }

    /** Job 12: call recording start, pause, stop; the in-call security classification changed by the user. */
    @Test
    public void recordingAndSecurityClassification() throws Exception {
        ShadowTPJniManager.setSecurityClassification("Secret", "Confidential", "Unclassified");
        int id = established("+15550101");
        host.top().findViewById(R.id.recBtn).performClick();
        await(() -> host.screen().contains("Recording"));
        host.top().findViewById(R.id.recBtn).performClick();
        await(() -> host.screen().contains("Recording paused"));
        host.top().findViewById(R.id.stopBtn).performClick();
        await(() -> !host.screen().contains("Recording"));
        host.top().findViewById(R.id.securityOverrideSpinner).performClick();
        host.follow();
        choose("Confidential");
        await(() -> "Confidential".equals(((android.widget.TextView) host.top().findViewById(R.id.callSecurityLevelText)).getText().toString()));
    }

    /** In the contact chooser of a running call: types the number on the dial pad and picks the action. */
    private void dialChosen(String number, String action) throws Exception {
        host.type("digitsText", number);
        host.top().findViewById(R.id.voice_button).performClick();
        host.follow();
        if (action != null) {
            choose(action);
        }
    }

    /** A VoIP call from the dial pad, answered by the far end. */
    private int established(String number) throws Exception {
        int id = dial(number);
        ShadowTPJniManager.answer(id);
        await(() -> host.screen().contains("Call in progress"));
        return id;
    }

    /** Types the number on the dial pad, presses call and picks VoIP; returns the engine's call id. */
    private int dial(String number) throws Exception {
        host.type("digitsText", number);
        host.top().findViewById(R.id.voice_button).performClick();
        host.follow();
        choose("VoIP");
        await(() -> ShadowTPJniManager.findCall(number) > 0);
        return ShadowTPJniManager.findCall(number);
    }

    private void await(java.util.function.BooleanSupplier condition) throws Exception {
        ShadowTPJniManager.flush();
        assertTrue(host.screen(), host.waitFor(() -> {
            try {
                ShadowTPJniManager.flush();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return condition.getAsBoolean();
        }, 10000));
    }
}
