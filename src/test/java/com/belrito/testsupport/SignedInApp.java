package com.belrito.testsupport;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.host.AppHost;
import com.belrito.host.AppServers;
import com.belrito.standin.BroadWorksServer;
import com.belrito.standin.ShadowTPJniManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app signed in through its own pages, for job tests (Robolectric tests).
 * <pre>
 * private SignedInApp app;
 * &#64;Before public void signIn() throws Exception { app = SignedInApp.signedIn(); }  // on MainActivity
 * &#64;After public void close() throws Exception { app.close(); }   // logs out, stops the servers, resets singletons
 * &#64;Test public void job() throws Exception {
 *     app.host.click(app.string(R.string.chat));                      // as a user; app.host.screen() prints it
 *     app.await("chat shown", () -&gt; app.host.top() instanceof CommunicationActivity);
 *     app.server ...                                                  // the BroadWorks stand-in (Xsi, DM, UMS)
 *     ShadowTPJniManager.incomingCall(...); app.flush();              // SIP far end
 * }
 * </pre>
 * {@link #start()} stops on the login page (licence not granted) for sign-in tests: {@link #grantLicence()},
 * {@link #submit(String, String)}. The user (USER/PASSWORD) is the stand-in's account; its XMPP account is
 * registered on prosody (127.0.0.1:5222) by AppServers. The EULA was accepted and the server address entered
 * on an earlier run (the start test covers those pages; the address dialog, pre-filled, is confirmed with OK);
 * the permissions the manifest asks for were granted then too.
 */
public final class SignedInApp implements AutoCloseable {

    public static final String USER = "alice.moreau@uc.test";
    public static final String PASSWORD = "Alice-Pw-2024";
    public static final String LICENCE = "BroadTouch Business Communicator Mobile - Video";
    public static final String TABLET_LICENCE = "BroadTouch Business Communicator Tablet - Video";
    private static final String CONFIG = "dms/mobile-config.xml";
    private static final AtomicInteger XMPP_USERS = new AtomicInteger();
    /**
     * Classes whose static self-typed, non-final fields reset() sets to null. Every name must
     * resolve with Class.forName, or reset() throws ClassNotFoundException and skips the rest,
     * including clearing started services.
     */
    private static final String[] SINGLETONS = {
        "com.belrito.xmpp.android.core.XMPPConnector", "com.belrito.android.common.chat.MockMSRPChatManager",
        "com.belrito.android.common.calls.history.CallHistoryManager", "com.welmelin.android.common.ui.setting.CallSettings",
        "com.belrito.android.common.module.PersonalAssistantBusinessLogic",
        "com.belrito.android.common.module.CallFunctionManager", "com.belrito.android.common.module.CallCenterBusinessLogic",
        "com.belrito.android.common.module.XsiCallFunctionManager", "com.belrito.android.common.module.CallRecordingManager",
        "com.belrito.android.common.module.LicenseManager", "com.belrito.android.xmpp.XMPPMessageUIListener",
        "com.belrito.android.xmpp.XMPPChatManagerUIListener", "com.belrito.android.receiver.ScreenReceiver",
    };

    public final BroadWorksServer server;
    public final AppHost host = new AppHost();

    private SignedInApp(BroadWorksServer server) {
        this.server = server;
    }

    /** Servers up, the app launched on its login page; nothing granted. */
    public static SignedInApp start() throws Exception {
        // The servers start before any preference is written, so that getBaseUrl() below is this
        // run's address.
        SignedInApp app = new SignedInApp(AppServers.start());
        // Set before the launch so that the app opens past its EULA page, as after an earlier run.
        UCSharedPreference.setLisenceAccepted(true);
        // Granted up front so that no permission prompt stands between the launch and the login
        // page.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions());
        // The address the pre-filled server dialog offers; awaitLoginPage() only confirms it with
        // OK.
        UCSharedPreference.setXsiURL(app.server.getBaseUrl());
        app.openLoginPage();
        return app;
    }

    /** The permissions the manifest asks for. */
    public static String[] permissions() throws Exception {
        android.app.Application context = RuntimeEnvironment.getApplication();
        // PackageInfo.requestedPermissions is null, not empty, when the manifest asks for none.
        return context.getPackageManager().getPackageInfo(context.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
    }

    /** Opens the app from its icon, as the user does, and waits for its login page. */
    public void openLoginPage() throws InterruptedException {
        host.launch(LauncherActivity.class);
        awaitLoginPage();
    }

    /** Waits for the login page, confirming the (pre-filled) server address as the user does. */
    public void awaitLoginPage() throws InterruptedException {
        String address = string(R.string.server_address_capital);
        // Either page may come first: the server address dialog when it is shown, or the login
        // page directly.
        await("login page", () -> host.screen().contains(address) || host.screen().contains(string(R.string.sign_in)));
        if (host.screen().contains(address)) {
            // Confirms the pre-filled address; the login page must then appear, or await fails
            // after 30 s.
            host.click(string(R.string.ok));
            await("login page", () -> host.screen().contains(string(R.string.sign_in)));
        }
    }

    /** Signed in with the licence granted, on MainActivity. */
    public static SignedInApp signedIn() throws Exception {
        SignedInApp app = start();
        // The licence is added before the credentials are submitted, so the sign-in already finds
        // it granted.
        app.grantLicence();
        app.submit(USER, PASSWORD);
        // Fails after 30 s, with the screen in the message, if sign-in ends anywhere but
        // MainActivity.
        app.await("MainActivity after sign-in", () -> app.host.top() instanceof MainActivity);
        return app;
    }

    /** The test's own grant of the BroadTouch licence to the account, through the stand-in. */
    public SignedInApp grantLicence() throws Exception {
        server.addService(USER, LICENCE);
        return this;
    }

    /** Changes the device config the stand-in serves (pairs of text and replacement), as an administrator does. */
    public void configure(String... replacements) {
        String config = server.document(USER, CONFIG);
        // Works on pairs; a trailing odd element is ignored. Each pair is a literal String.replace
        // that changes every occurrence; text that isn't found leaves the config unchanged without
        // an error.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        server.putDocument(USER, CONFIG, config);
    }

    /** A new XMPP account on prosody, named after prefix; returns its name (password "pw-" + name). */
    public static String addXmppUser(String prefix) throws Exception {
        // Unique across tests and runs: prefix "alice", time 45678 and the third call give
        // "alice45678x3".
        String user = prefix + System.currentTimeMillis() % 100000 + "x" + XMPP_USERS.incrementAndGet();
        // The "pw-" + name password is the one farEnd() logs in with.
        AppServers.addXmppUser(user, "pw-" + user);
        return user;
    }

    /** The other user (user@localhost, password "pw-" + user), logged in with plain smack. */
    public static XMPPConnection farEnd(String user) throws XMPPException {
        ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", AppServers.XMPP_PORT, "localhost");
        // A plain-text connection to the local server; the service name "localhost" is the domain
        // of the user's JID.
        cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection con = new XMPPConnection(cc);
        con.connect();
        con.login(user, "pw-" + user, "far");
        return con;
    }

    /** A request to the user's Xsi documents on the stand-in, as the user; the answer's body. */
    public String xsi(String method, String path, String body) throws IOException {
        // Fixed to the signed-in USER: path is relative to that user's Xsi documents.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + BroadWorksServer.XSI + "/user/" + USER
                + "/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // An error status makes getInputStream throw IOException, so a refused request fails the
        // caller rather than returning a body.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Gives the user a new XMPP account in the device config (no roster, vCard or storage of earlier tests). */
    public String freshXmppAccount() throws Exception {
        String user = addXmppUser("alice");
        // The search text must match the served config exactly, or the account stays unchanged and
        // the test uses the shared one.
        configure(">alice.moreau@localhost</username><password>Xmpp-Pw-9054<",
                ">" + user + "@localhost</username><password>pw-" + user + "<");
        return user;
    }

    /**
     * For a test on a large screen (e.g. {@code @Config(qualifiers = "xlarge-land")}, where the app runs as a tablet):
     * gives the account a tablet device configured as the mobile one plus these service elements, and grants the
     * tablet licence through the test's own call.
     */
    public SignedInApp tablet(String services) throws Exception {
        server.putDocument(USER, "profile/device", server.document(USER, "profile/device").replace("</AccessDevices>",
                "<accessDevice><deviceName>alice-tablet</deviceName><deviceType>Business Communicator - Tablet</deviceType>"
                + "<deviceLinePort>alice_mobile@uc.test</deviceLinePort><deviceTypeUrl>" + server.getBaseUrl()
                + "/dms/Business_Communicator_-_Tablet/</deviceTypeUrl><deviceUserNamePassword><userName>alice_mobile"
                + "</userName><password>Dev-Pw-7731</password></deviceUserNamePassword></accessDevice></AccessDevices>"));
        // Copied from the current mobile config, so any configure() made earlier carries over.
        // replace() changes every "Mobile</name>", and the services go before each "</services>".
        server.putDocument(USER, "dms/tablet-config.xml", server.document(USER, CONFIG)
                .replace("Mobile</name>", "Tablet</name>").replace("</services>", services + "</services>"));
        server.addService(USER, TABLET_LICENCE);
        return this;
    }

    /** Types user and password into the login page and taps "Sign in", as a user does. */
    public void submit(String user, String password) {
        host.type("username", user);
        host.type("password", password);
        host.click(string(R.string.sign_in));
    }

    public MainActivity main() {
        Activity top = host.top();
        // Null whenever the top activity is anything else, including none.
        return top instanceof MainActivity ? (MainActivity) top : null;
    }

    public String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Follows the app (main looper, activities, services) until the condition holds; fails after 30 s. */
    public void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 30000 ms; the failure message carries the screen for diagnosis.
        assertTrue("timed out waiting for " + what + "; screen: " + host.screen(), host.waitFor(condition, 30000));
    }

    /** Lets the SIP engine stand-in and the main looper handle everything posted so far. */
    public void flush() throws Exception {
        ShadowTPJniManager.flush();
        host.follow();
    }

    /** Logs out if still signed in, ends activities and services, stops the stand-in, resets singletons. */
    @Override
    public void close() throws Exception {
        ClientCommonApplication cca = ClientCommonApplication.getInstance();
        try {
            if (cca.isLoggedIn()) {
                CountDownLatch out = new CountDownLatch(1);
                cca.logout(new LogoutListener(out));
                // The wait's outcome is not checked. A logout that hasn't finished after 15 s
                // still goes on to reset() rather than failing here.
                host.waitFor(() -> out.getCount() == 0, 15000);
            }
        } finally { // the next test starts from scratch even if this one's logout failed
            reset();
        }
    }

    private void reset() throws Exception {
        host.finishAll();
        server.stop();
        for (String name : SINGLETONS) {
            Class<?> cls = Class.forName(name);
            for (Field f : cls.getDeclaredFields()) {
                // Only static, non-final fields whose declared type is exactly the class itself
                // are cleared. A field typed as a subclass or an interface keeps its value.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == cls) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Otherwise the next test's getNextStartedService would hand it intents started in this
        // one.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    private static final class LogoutListener implements LoginEventsListener {
        private final CountDownLatch out;

        LogoutListener(CountDownLatch out) {
            this.out = out;
        }

        /**
         * Only a successful logout releases close(). Every other callback is ignored, so a failed
         * logout just runs out the 15 s.
         */
        public void onLogoutSuccess() {
            out.countDown();
        }

        public void onLoginFailed(String error) {
        }

        public void onLoginSuccess() {
        }

        public void onXMPPConnectionUnauthorised() {
        }

        public void onLoginRequiresConfirmation() {
        }

        public void onLoginUpdateEmergencyLocation(boolean isLocationOperatorEnabled) {
        }

        public void onLocationVerificationSuccessfulUpdated() {
        }

        public void onLocationVerificationFailed() {
        }

        public void onRedirectUrl(String url) {
        }

        public void onWaitingForStatus() {
        }

        public void onPermissionsRequired() {
        }
    }
}
