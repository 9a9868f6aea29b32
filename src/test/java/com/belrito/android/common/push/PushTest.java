package com.belrito.android.common.push;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.standin.ShadowTPJniManager;
import com.belrito.testsupport.SignedInApp;

import java.util.Map;

import org.belrito.common.application.ClientCommonApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push: with push enabled in the config the app registers its token with the Xsi push server
 * and UMS after login; a push delivered through the GCM stand-in (a voice-mail update) reaches
 * PushNotificationsManager and shows its notification; so do a missed-call update (a push call ended by CallUpd)
 * and a new chat message (NewText while XMPP is down: fetched from UMS).
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private SignedInApp app;

    @After
    public void close() throws Exception {
        app.close();
    }

    @Test
    public void registersAfterLoginAndShowsAPush() throws Exception {
        app = SignedInApp.start();
        app.grantLicence();
        String key = "dms/mobile-config.xml";
        // Both push flags are switched on by exact text replacement. If the config does not hold
        // that text, nothing changes and the registration awaits time out.
        app.server.putDocument(SignedInApp.USER, key, app.server.document(SignedInApp.USER, key)
                .replace("push-notifications-for-calls enabled=\"false\"", "push-notifications-for-calls enabled=\"true\"")
                .replace("push-notifications-for-chat enabled=\"false\"", "push-notifications-for-chat enabled=\"true\""));
        app.submit(SignedInApp.USER, SignedInApp.PASSWORD);
        app.await("MainActivity", () -> app.host.top() instanceof MainActivity);
        // Registration with Xsi and with UMS both happen asynchronously after sign-in.
        app.await("push registration", () -> !app.server.xsiCore.pushRegistrationIds(SignedInApp.USER).isEmpty());
        app.await("UMS registration", () -> app.server.requests.stream().anyMatch(r -> r.startsWith("PUT /gateway/v2/registration/")));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // After the event name, the arguments alternate key, value.
        deliver("MWI", "user", SignedInApp.USER, "newVM", "2");
        app.await("voice-mail notification", () -> shadowOf(nm).getNotification(7) != null);
        assertTrue(text(nm, 7).contains("voice message"));

        // a call announced by push rings, then its status change ends it unanswered: a missed call
        deliver("NEW_CALL", "sender", "sip:bob@uc.test", "passertedIdentity", "Bob Martin", "callId", "pc-1",
                "callingURI", "sip:bob@uc.test");
        // The call must be ringing before its status change is pushed.
        app.await("push call ringing", () -> ShadowTPJniManager.findCall("bob") >= 0);
        // No missed-call notification while it rings. Only the CALL_UPD below may create it.
        assertNull(shadowOf(nm).getNotification(8));
        // The callId matches the NEW_CALL push, so this ends that call unanswered.
        deliver("CALL_UPD", "user", SignedInApp.USER, "callId", "pc-1", "reason", "Released");
        app.await("missed-call notification", () -> shadowOf(nm).getNotification(8) != null);
        assertTrue(text(nm, 8).contains("Bob Martin"));

        // XMPP dropped in the background (push for chat on): a NewText push fetches the missed message from UMS
        app.server.putDocument(SignedInApp.USER, "gateway/v2/msg/changelog/" + UCSharedPreference.getUmsRegistrationId() + "/0",
                "{\"messages\":[{\"msgid\":\"m-1\",\"type\":\"chat\",\"from\":\"bob@uc.test/phone\",\"to\":\""
                + SignedInApp.USER + "\",\"body\":\"Lunch at noon?\",\"isSender\":false,\"read\":false,\"createdTs\":1000}]}");
        // XMPP must be down. Otherwise the message would not need fetching from UMS.
        ClientCommonApplication.getInstance().getConnectionManager().logoutXMPPOnBackground();
        app.await("XMPP down", () -> !ClientCommonApplication.getInstance().isXmppConnected());
        // Delivered directly rather than built by the server for a registration, since this push
        // has no Xsi registration id.
        deliver(Map.of("type", PushNotification.TYPE_NEW_TEXT_MESSAGE, "silent", "false")); // UMS's push: no Xsi registration id
        app.await("message fetched", () -> MockMSRPChatManager.getInstance().findChatByXmppUri("bob@uc.test") != null);
        // The chat notification id is the hash of the session id, so it can be any int, negative
        // included.
        int chatId = MockMSRPChatManager.getInstance().findChatByXmppUri("bob@uc.test").getSessionId().hashCode();
        app.await("chat notification", () -> shadowOf(nm).getNotification(chatId) != null);
        assertTrue(text(nm, chatId).contains("Lunch at noon?"));
    }

    /** Hands the push the server builds for the registration covering the event to the GCM stand-in. */
    private void deliver(String event, String... keyValues) {
        Map<String, String> push = app.server.xsiCore.pushNotification(SignedInApp.USER, event, keyValues);
        // A null push means the server has no registration covering the event; the event name is
        // the failure message.
        assertNotNull(event, push);
        deliver(push);
    }

    private static void deliver(Map<String, String> push) {
        Intent delivery = new Intent(RuntimeEnvironment.getApplication(), UCGcmListenerService.class);
        // Each key and value becomes a string extra of the intent, as in the data of a received
        // push.
        push.forEach(delivery::putExtra);
        RuntimeEnvironment.getApplication().startService(delivery);
    }

    private static String text(NotificationManager nm, int id) {
        // String.valueOf turns a missing content text into "null", so the contains check fails
        // cleanly instead of throwing.
        return String.valueOf(shadowOf(shadowOf(nm).getNotification(id)).getContentText());
    }
}
