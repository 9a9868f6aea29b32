package com.belrito.android.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrito.android.common.activity.LoginActivity;
import com.belrito.standin.ShadowTPJniManager;
import com.belrito.testsupport.SignedInApp;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in (issue 8, jobs 3 and 4): with the licence the app reaches MainActivity, without it the login page stays. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private SignedInApp app;

    @After
    public void close() throws Exception {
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
        assertTrue(cca.getXmppManager().isConnected());
    }

    @Test
    public void withoutTheLicenceTheLoginPageStays() throws Exception {
        app = SignedInApp.start();
        app.submit(SignedInApp.USER, SignedInApp.PASSWORD);
        app.await("refusal", () -> app.host.screen().contains(app.string(org.belrito.android.R.string.sign_in)));
        assertEquals(app.string(org.belrito.android.R.string.login_failed_invalid_license), String.join("", app.host.newToasts()));
        assertTrue(app.host.top() instanceof LoginActivity);
    }
}
