/*
 * Starts each test signed in and checks two ways out. One is the drawer's sign-out with its
 * confirmation, followed by a second sign-in in which the permissions are denied and then allowed
 * through the app's prompt. The other is a forced sign-out after the user's password changes on
 * the server and a request then gets a 401. Both tests end in awaitSignedOut, which waits for the
 * success toast and then checks the login state, SIP, XMPP and the logout request.
 */
package com.belrito.android.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.standin.ShadowTPJniManager;
import com.belrito.testsupport.SignedInApp;
import com.welmelin.android.common.ui.setting.CallSettingsActivity;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign-out: from the drawer, and forced by a later 401 from the server. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    private SignedInApp app;
    /**
     * New toasts are read on each poll of the wait, so they are gathered here in case the success
     * toast was read on an earlier poll.
     */
    private final java.util.List<String> toasts = new java.util.ArrayList<>();

    @Before
    public void signIn() throws Exception {
        app = SignedInApp.signedIn();
    }

    @After
    public void close() throws Exception {
        app.close();
    }

    private void awaitSignedOut() throws Exception {
        ClientCommonApplication cca = ClientCommonApplication.getInstance();
        app.await("signed out", () -> {
            toasts.addAll(app.host.newToasts());
            return toasts.contains(app.string(R.string.logout_successful));
        });
        // The checks run after the flush; XMPP is still awaited, since it can close later.
        app.flush();
        assertFalse(cca.isLoggedIn());
        assertFalse(ShadowTPJniManager.isRegistered());
        app.await("XMPP closed", () -> !cca.getXmppManager().isConnected());
        // The request list is the failure message, so a missing GET ending in /j_logout shows
        // every request that was made.
        assertTrue(app.server.requests.toString(), app.server.requests.stream().anyMatch(r -> r.startsWith("GET") && r.endsWith("/j_logout")));
    }

    @Test
    public void signOutFromTheDrawer() throws Exception {
        app.host.home();
        app.host.click(app.string(R.string.signout));
        // The regex needs " dialog " before OK as a whole word, so an OK on some other screen does
        // not satisfy it.
        app.await("confirmation", () -> app.host.screen().matches(".* dialog .*\\b" + app.string(R.string.ok) + "\\b.*"));
        app.host.click(app.string(R.string.ok));
        awaitSignedOut();
        // signing in again in the same run; the permissions are asked for again and allowed in the system's dialog
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(SignedInApp.permissions());
        app.openLoginPage();
        app.submit(SignedInApp.USER, SignedInApp.PASSWORD);
        app.await("permissions asked", () -> app.host.screen().contains(app.string(R.string.permission_message_title)));
        app.host.click(app.string(R.string.ok));
        app.await("MainActivity after signing in again", () -> app.host.top() instanceof MainActivity);
        // every permission of a group is asked for, not only the first one that is missing
        for (String permission : new String[] {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE}) {
            // Both permissions are checked, so granting only the first missing one fails the test.
            assertEquals(permission, PackageManager.PERMISSION_GRANTED, RuntimeEnvironment.getApplication().checkSelfPermission(permission));
        }
        app.await("XMPP connected again", () -> ClientCommonApplication.getInstance().getXmppManager().isConnected());
    }

    @Test
    public void aLater401SignsOutByForce() throws Exception {
        app.host.home();
        app.host.click(app.string(R.string.pre_call_settings));
        app.await("call settings", () -> app.host.top() instanceof CallSettingsActivity);
        // After the change, the password the app signed in with is refused on its next request.
        app.server.setPassword(SignedInApp.USER, "changed-by-the-administrator");
        // The request runs on its own thread and its exception is ignored; the test waits only for
        // the sign-out that the refusal causes.
        new Thread(() -> {
            try {
                ClientCommonApplication.getInstance().getXsiRequestManager().getSimRingServicesRequest();
            } catch (Exception e) {
                // the 401 is the point
            }
        }).start();
        awaitSignedOut();
        // the login page replaced the whole task and closed itself once signed out: no page of the session is left
        assertNull(app.host.screen(), app.host.top());
    }
}
