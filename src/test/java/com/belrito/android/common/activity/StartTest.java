/*
 * Drives the first start on the Robolectric host. One test walks from LauncherActivity through the
 * licence screen and the server address prompt to the login page, against a BroadWorks server it
 * starts itself. The other test declines the licence. Each screen is awaited by its visible text,
 * which comes from the app's string resources, so the checks follow whatever text the resources
 * hold.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.belrito.host.AppHost;
import com.belrito.host.AppServers;
import com.belrito.standin.BroadWorksServer;

import org.belrito.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start and first run: LauncherActivity sends a logged-out user through
 * the account authenticator to LoginActivity, which shows the licence agreement first; accepted, the login
 * page asks for the server address and then shows its user name and password fields.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final AppHost host = new AppHost();

    /**
     * Resolves a string resource through the Robolectric application, so labels and assertions
     * match the built resources.
     */
    private String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void awaitScreen(String text) throws InterruptedException {
        // Polls for up to 10000 ms and, on failure, puts the current screen dump into the
        // assertion message.
        assertTrue(host.screen(), host.waitFor(() -> host.screen().contains(text), 10000));
    }

    @Test
    public void firstStartLeadsThroughLicenceAndServerAddressToTheLoginPage() throws Exception {
        BroadWorksServer server = AppServers.start();
        try {
            host.launch(LauncherActivity.class);
            awaitScreen(s(R.string.eula_decline));
            assertTrue(host.top() instanceof EulaActivity);
            // The accept label is tapped twice before LoginActivity is expected on top.
            host.click(s(R.string.eula_accept));
            host.click(s(R.string.eula_accept));

            assertTrue(host.top() instanceof LoginActivity);
            awaitScreen(s(R.string.server_address));
            // OK is pressed while the address is still empty, so the only toast must be the
            // please-input one and the prompt stays open.
            host.click(s(R.string.ok));
            assertEquals(s(R.string.please_input_server_url), String.join("", host.newToasts()));
            host.type(s(R.string.server_address), server.getBaseUrl());
            host.click(s(R.string.ok));

            awaitScreen(s(R.string.sign_in));
            // The address typed into the prompt must be stored as the Xsi URL.
            assertEquals(server.getBaseUrl(), com.belrito.android.common.configuration.UCSharedPreference.getXsiURL());
            // The whole window of the login page holds exactly two EditTexts: the user name field
            // and the password field.
            assertEquals(2, AppHost.views(host.top().findViewById(R.id.username).getRootView(), EditText.class).size());
            assertTrue(host.screen().contains("[" + s(R.string.login_username_hint) + "], [" + s(R.string.login_password_hint) + "]"));
            host.finishAll();
        } finally {
            // Stopping the server in finally frees it even when an assertion above fails.
            server.stop();
        }
    }

    @Test
    public void decliningTheLicenceClosesTheApp() throws Exception {
        host.launch(LauncherActivity.class);
        awaitScreen(s(R.string.eula_decline));
        host.click(s(R.string.eula_decline));
        host.click(s(R.string.decline_exit));
        // Declining and then confirming the exit leaves no activity on top.
        assertEquals(null, host.top());
    }
}
