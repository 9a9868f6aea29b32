/*
 * Checks sign-in outcomes against the test app's server: the signed-in helper for success, and a
 * fresh start with explicit submits for the refusals and for cancel. Each refusal is read from the
 * toasts shown since the last read and from the login page staying in front. The last try in the
 * refusal test shows that failed attempts still leave a correct sign-in possible.
 */
package com.belrito.android.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrito.android.common.activity.LoginActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.standin.ShadowTPJniManager;
import com.belrito.testsupport.SignedInApp;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in: with the licence the app reaches MainActivity; without it, with a wrong
 * password or a user name against the rules the login page stays with the reason; cancel ends the attempt.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private SignedInApp app;

    @After
    public void close() throws Exception {
        // Null when start or signedIn threw before the field was set.
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void licensedSignInRegistersSipAndXmppAndOpensMainActivity() throws Exception {
        app = SignedInApp.signedIn();
        ClientCommonApplication cca = ClientCommonApplication.getInstance();
        assertTrue(cca.isLoggedIn());
        assertTrue(ShadowTPJniManager.isRegistered());
        // XMPP is awaited rather than asserted, since it can connect after the login state and SIP
        // registration are already set.
        app.await("XMPP connected", () -> cca.getXmppManager().isConnected());
    }

    @Test
    public void withoutTheLicenceTheLoginPageStays() throws Exception {
        app = SignedInApp.start();
        app.submit(SignedInApp.USER, SignedInApp.PASSWORD);
        app.await("refusal", () -> app.host.screen().contains(app.string(R.string.sign_in)));
        // Joining the new toasts makes the check fail if any other toast appeared along with the
        // refusal.
        assertEquals(app.string(R.string.login_failed_invalid_license), String.join("", app.host.newToasts()));
        assertTrue(app.host.top() instanceof LoginActivity);
    }

    @Test
    public void wrongPasswordAndBadUserNamesAreRefused() throws Exception {
        app = SignedInApp.start();
        app.grantLicence();
        app.submit(SignedInApp.USER, "not-the-password");
        app.await("refusal", () -> app.host.screen().contains(app.string(R.string.sign_in)));
        assertEquals(app.string(R.string.login_failed_wrong_username_and_or_password), String.join("", app.host.newToasts()));
        // Each name holds a character or a second "@" that the input check rejects; there is no
        // await, so the toast must already be there when submit returns.
        for (String user : new String[] {"al*ce@uc.test", "alice@uc@test", "alice/x@uc.test"}) {
            app.submit(user, SignedInApp.PASSWORD);
            assertEquals(app.string(R.string.username_input_check), String.join("", app.host.newToasts()));
        }
        assertFalse(ClientCommonApplication.getInstance().isLoggedIn());
        // The same credentials as the first try, with the licence granted earlier, must now
        // succeed.
        app.submit(SignedInApp.USER, SignedInApp.PASSWORD);
        app.await("MainActivity on the next try", () -> app.host.top() instanceof MainActivity);
    }

    @Test
    public void backWhileSigningInCancelsTheAttempt() throws Exception {
        app = SignedInApp.start();
        app.grantLicence();
        app.submit(SignedInApp.USER, SignedInApp.PASSWORD);
        // Back is pressed right after the submit, while the attempt is still running.
        app.host.back();
        app.await("login page", () -> app.host.screen().contains(app.string(R.string.sign_in)));
        // The condition never holds, so the full 2000 passes and a sign-in finishing late would
        // still show up below.
        app.host.waitFor(() -> false, 2000);
        assertTrue(app.host.top() instanceof LoginActivity);
        assertFalse(ClientCommonApplication.getInstance().isLoggedIn());
    }
}
