/*
 * Drives the emergency-location step of sign-in against the test app's server. The setup rewrites
 * the user's device config so that a location update is required at login, then signs in and waits
 * for the location dialog, so every test begins with that dialog showing. The tests then answer it
 * three ways: with a location already confirmed on the server, through the server's page opened by
 * a browser intent and fetched here over HTTP, and with cancel.
 */
package com.belrito.android.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrito.android.common.activity.LoginActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.standin.XsiCoreHandler;
import com.belrito.testsupport.SignedInApp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Emergency location at login, when the device config requires it: the dialog; "update"
 * has the location verified (Call911 against the E911 stand-in) and goes on, also once the user confirmed it on the
 * server's page in the browser; "cancel" returns to the login page.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyLoginTest {

    /**
     * Path of this user's device config document on the server; the setup reads it, edits it and
     * stores it back before signing in.
     */
    private static final String CONFIG = "dms/mobile-config.xml";
    private SignedInApp app;

    @Before
    public void requireLocation() throws Exception {
        app = SignedInApp.start();
        app.grantLicence();
        String config = app.server.document(SignedInApp.USER, CONFIG);
        // Inserts the emergency-dialing block right after the opening services tag, so the edit
        // only takes effect if the stored config contains "<services>"; the URL is the server's
        // E911 path under ${base}, and the attributes turn on the login-time update and mark it
        // required.
        app.server.putDocument(SignedInApp.USER, CONFIG, config.replace("<services>", "<services><emergency-dialing>"
                + "<update-emergency-location enabled=\"true\"><url>${base}" + XsiCoreHandler.E911_PATH + "</url>"
                + "<update-location-at-login enabled=\"true\" required=\"true\" recurring=\"always\"/>"
                + "</update-emergency-location></emergency-dialing>"));
        // The edited config has to be stored before this submit, since the dialog is awaited right
        // after it.
        app.submit(SignedInApp.USER, SignedInApp.PASSWORD);
        app.await("emergency location dialog",
                () -> app.host.screen().contains(app.string(R.string.emergency_location_dialog_body_text)));
    }

    @After
    public void close() throws Exception {
        app.close();
    }

    @Test
    public void aVerifiedLocationLetsTheSignInGoOn() throws Exception {
        // The location is confirmed on the server before the click, so the check that follows the
        // update finds it verified.
        app.server.xsiCore.confirmLocation(SignedInApp.USER, "1 Main Street, Springfield");
        app.host.click(app.string(R.string.update_911_location));
        app.await("MainActivity", () -> app.host.top() instanceof MainActivity);
        assertTrue(app.host.newToasts().contains(app.string(R.string.location_updated_successfully)));
    }

    @Test
    public void theLocationConfirmedOnTheServersPageLetsTheSignInGoOn() throws Exception {
        app.host.click(app.string(R.string.update_911_location));
        // The update opens the server's page through a VIEW intent, which the host records among
        // the intents sent outside the app.
        app.await("browser", () -> app.host.outside.stream().anyMatch(i -> i.contains("act=android.intent.action.VIEW")));
        String page = app.host.outside.get(app.host.outside.size() - 1).replaceFirst(".* dat=(\\S+).*", "$1");
        // A plain GET of the page must answer 200 before the form is posted.
        assertEquals(200, browse(page, null));
        // The posted address is URL-encoded; its status is not checked, and the decoded text is
        // what the server must store.
        browse(page, "address=1+Main+Street%2C+Springfield");
        app.await("MainActivity", () -> app.host.top() instanceof MainActivity);
        assertEquals("1 Main Street, Springfield", app.server.xsiCore.emergencyLocation(SignedInApp.USER));
    }

    /** The browser requests the page (posting the form if one is given); the HTTP status. */
    private static int browse(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With a form, setDoOutput makes HttpURLConnection send a POST with the bytes as its body;
        // with null it stays a GET.
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request if needed and returns error statuses such as 404
        // instead of throwing.
        return c.getResponseCode();
    }

    @Test
    public void cancelReturnsToTheLoginPage() throws Exception {
        app.host.click(app.string(R.string.cancel));
        // Both conditions are needed, so the wait does not pass while the dialog still covers the
        // login page.
        app.await("login page", () -> app.host.dialog() == null && app.host.screen().contains(app.string(R.string.sign_in)));
        // The condition never holds, so the wait runs its full 1000 and a late switch away from
        // the login page can still show up below.
        app.host.waitFor(() -> false, 1000);
        assertTrue(app.host.top() instanceof LoginActivity);
        assertFalse(ClientCommonApplication.getInstance().isLoggedIn());
    }
}
