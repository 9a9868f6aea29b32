package com.belrito.android.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.testsupport.SignedInApp;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Remembered sign-in: after a sign-in with "remember" on, a new start signs in without asking.
 * The new start keeps what a new process keeps (preferences, the account's stored password) and loses the
 * in-memory session: the activities end, SIP and XMPP are closed, the Application forgets it was signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class RememberedSignInTest {

    private SignedInApp app;

    @After
    public void close() throws Exception {
        app.close();
    }

    @Test
    public void aNewStartSignsInWithoutAsking() throws Exception {
        app = SignedInApp.start();
        app.grantLicence();
        app.host.type("username", SignedInApp.USER);
        app.host.type("password", SignedInApp.PASSWORD);
        app.host.click(app.string(R.string.remember_my_password));
        app.host.click(app.string(R.string.sign_in));
        app.await("MainActivity", () -> app.host.top() instanceof MainActivity);

        ClientCommonApplication cca = ClientCommonApplication.getInstance();
        // Ends the session the way a new process would lose it. Activities go first, then XMPP and
        // SIP are closed, and flush lets their pending work run before the flags are reset.
        app.host.finishAll();
        cca.getXmppManager().closeXmpp();
        cca.getTPJniManager().disconnectSip();
        app.flush();
        // The Application object survives inside the test, so the in-memory sign-in state is reset
        // by field name; these names must match its fields.
        ReflectionHelpers.setField(cca, "isLoggedIn", false);
        // With no password in memory, the new start can only use the stored one.
        ReflectionHelpers.setField(cca, "lastLoggedInPassword", "");
        // Index of the first request sent after the relaunch.
        int requests = app.server.requests.size();

        app.host.launch(LauncherActivity.class);
        app.await("MainActivity without typing", () -> app.host.top() instanceof MainActivity);
        assertTrue(cca.isLoggedIn());
        // The relaunch must begin with a GET on /services/, a sign-in made without typing.
        assertEquals("GET", app.server.requests.get(requests).split(" ")[0]);
        assertTrue(app.server.requests.get(requests).endsWith("/services/"));
    }
}
