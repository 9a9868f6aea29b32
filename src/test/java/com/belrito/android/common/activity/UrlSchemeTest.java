/*
 * Sends ucclient call links to a SignedInApp as browsable VIEW intents, as a tap in another app
 * would. A well-formed link is kept through the login page, the licence and the sign-in, and then
 * shows up as an outgoing call in the engine. A link with a letter in its number is answered with
 * a toast, and LoginActivity stays on top. The app is closed after each test.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.belrito.standin.ShadowTPJniManager;
import com.belrito.testsupport.SignedInApp;

import org.belrito.android.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A call link: kept while logged out and placed once signed in; a malformed one is refused. */
@RunWith(RobolectricTestRunner.class)
public class UrlSchemeTest {

    private SignedInApp app;

    @After
    public void close() throws Exception {
        app.close();
    }

    /** A link tapped in another app: an implicit intent that the package manager resolves. */
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void aCallLinkIsPlacedOnceSignedIn() throws Exception {
        app = SignedInApp.start();
        app.host.startActivity(link("ucclient://callvoip/+1555-0101"));
        app.awaitLoginPage();
        app.grantLicence();
        app.submit(SignedInApp.USER, SignedInApp.PASSWORD);
        // The link's +1555-0101 is looked up in the engine as +15550101, so the dash is gone by
        // the time the call is placed.
        app.await("the call", () -> ShadowTPJniManager.findCall("+15550101") >= 0);
        assertEquals("calling", ShadowTPJniManager.state(ShadowTPJniManager.findCall("+15550101")));
    }

    @Test
    public void aMalformedLinkIsRefused() throws Exception {
        app = SignedInApp.start();
        // Drains the toasts shown so far, so the later read holds only the toast that the link
        // raises.
        app.host.newToasts();
        app.host.startActivity(link("ucclient://callvoip/1555x0101"));
        assertEquals(app.string(R.string.url_scheme_error), String.join("", app.host.newToasts()));
        assertTrue(app.host.top() instanceof LoginActivity);
    }
}
