package com.belrito.android.common.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.host.ProsodyServer;
import com.belrito.standin.BroadWorksServer;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.service.XMPPCommunicationService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test set-up of the chat jobs: the BroadWorks stand-in (licence granted here) and prosody, a fresh XMPP
 * account for Alice, the app's own login (ConnectionManager.login), then MainActivity. The test plays the
 * system: it hands the intents started for XMPPCommunicationService to the service and runs the main looper.
 */
final class SignedIn implements LoginEventsListener {

    static final String USER = "alice.moreau@uc.test";
    private static final String[] SINGLETONS = {
        "com.belrito.xmpp.android.core.XMPPConnector", "com.belrito.android.common.chat.MockMSRPChatManager",
        "com.belrito.android.common.calls.history.CallHistoryManager", "com.welmelin.android.common.ui.setting.CallSettings",
        "com.belrito.android.common.module.LicenseManager", "com.belrito.android.xmpp.XMPPMessageUIListener",
        "com.belrito.android.xmpp.XMPPChatManagerUIListener", "com.belrito.android.receiver.ScreenReceiver",
    };
    final Application app = RuntimeEnvironment.getApplication();
    final BroadWorksServer server;
    final String xmppUser;
    final String jid;
    volatile String failure;
    volatile boolean success;
    private XMPPCommunicationService service;
    private int startId;

    /** replacements: pairs of text and its replacement in the account's data (e.g. a setting of the config). */
    SignedIn(String... replacements) throws Exception {
        if (System.getenv("XMPP_TEST_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            com.belrito.android.utils.Log.enableLogging();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace(System.out));
        }
        xmppUser = ProsodyServer.addUser("alice");
        jid = xmppUser + "@" + ProsodyServer.DOMAIN;
        File dir = new File("target/chat-bw/" + xmppUser).getAbsoluteFile();
        new File(dir, "accounts").mkdirs();
        File source = new File("stubs/data/broadworks");
        Files.copy(new File(source, "versions.xml").toPath(), new File(dir, "versions.xml").toPath());
        String account = new String(Files.readAllBytes(new File(source, "accounts/alice.txt").toPath()),
                StandardCharsets.UTF_8).replaceAll("<username>alice.moreau@[^<]*</username><password>Xmpp-Pw-9054",
                "<username>" + jid + "</username><password>pw-" + xmppUser);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            account = account.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(new File(dir, "accounts/alice.txt").toPath(), account.getBytes(StandardCharsets.UTF_8));
        server = new BroadWorksServer(dir);
        server.start(0);
        server.addService(USER, "BroadTouch Business Communicator Mobile - Video");
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        // the device is on Wi-Fi
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED);
        org.robolectric.util.ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);
        UCSharedPreference.setXsiURL(server.getBaseUrl());
        UCSharedPreference.setLastLoggedInUser(USER);
        ClientCommonApplication.getInstance().setLastLoggedInPassword("Alice-Pw-2024");
    }

    /** Signs in as the login page does, and waits for the XMPP connection. */
    void login() throws Exception {
        ClientCommonApplication.getInstance().getConnectionManager().login(this, 1);
        await("login", () -> success || failure != null);
        assertTrue("login failed: " + failure, failure == null);
        await("xmpp", () -> XMPPConnector.getInstance(app).getAppState().isConnected());
    }

    ActivityController<MainActivity> main() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shown = main.get();
        idle();
        return main;
    }

    /** Opens the activity the app started last (as the system would), of the given class. */
    <T extends Activity> T started(Class<T> type) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                T activity = Robolectric.buildActivity(type, intent).setup().get();
                idle();
                return activity;
            }
        }
        throw new AssertionError("not started: " + type.getName());
    }

    /** Logs out, stops the stand-in and resets the app's singletons (as SignedInApp.close does). */
    void stop() throws Exception {
        try {
            ClientCommonApplication.getInstance().getConnectionManager().logout(this);
            await("logout", () -> !XMPPConnector.getInstance(app).getAppState().isConnected());
        } catch (AssertionError e) {
            System.out.println("logout incomplete: " + e.getMessage()); // the next test starts from scratch anyway
        } finally {
            server.stop();
            for (String name : SINGLETONS) {
                Class<?> cls = Class.forName(name);
                for (java.lang.reflect.Field f : cls.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers())
                            && !java.lang.reflect.Modifier.isFinal(f.getModifiers()) && f.getType() == cls) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
            shadowOf(app).clearStartedServices();
            org.jivesoftware.smack.SmackConfiguration.setPacketReplyTimeout(5000); // smack's default, for later tests
        }
    }

    /** The other user, logged in with plain smack. */
    static XMPPConnection farEnd(String user) throws Exception {
        ConnectionConfiguration cc = new ConnectionConfiguration(ProsodyServer.HOST, ProsodyServer.port(), ProsodyServer.DOMAIN);
        cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        org.jivesoftware.smack.SmackConfiguration.setPacketReplyTimeout(15000);
        XMPPConnection con = new XMPPConnection(cc);
        con.connect();
        con.login(user, "pw-" + user, "far");
        return con;
    }

    void idle() {
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the commands sent to the service (the server's port set as the host would) and idles the looper. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!XMPPCommunicationService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(XMPPCommunicationService.class).create().get();
            }
            try {
                XMPPConnector.getInstance(app).getConfig().setPort(ProsodyServer.port());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** The screen await prints when it times out. */
    Activity shown;

    void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        throw new AssertionError("timed out waiting for " + what + (shown == null ? "" : "; shown: " + texts(shown)));
    }

    /** Taps the shown text as a user would: the nearest clickable view or list row holding it. */
    void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** Taps a button of the dialog shown last. */
    void clickDialog(String text) {
        click(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    void click(View root, String text) {
        for (View v : views(root, TextView.class)) {
            if (text.contentEquals(((TextView) v).getText())) {
                tap(v);
                return;
            }
        }
        for (View v : views(root, android.widget.AdapterView.class)) { // rows not laid out yet
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                View row = ((android.widget.Adapter) list.getAdapter()).getView(i, null, list);
                if (texts(row).contains(text)) {
                    list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no " + text + " in " + texts(root));
    }

    /** Taps the view: the nearest clickable view or list row holding it. */
    void tap(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.hasOnClickListeners()) {
                c.performClick();
                idle();
                return;
            }
            if (c.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) c.getParent();
                int position = list.getPositionForView(c);
                list.performItemClick(c, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        throw new AssertionError("nothing to tap at " + v);
    }

    /** The shown view with the id (screens may hold hidden copies). */
    static View shown(Activity activity, int id) {
        for (View v : views(activity.getWindow().getDecorView(), View.class)) {
            if (v.getId() == id) {
                return v;
            }
        }
        throw new AssertionError("no shown view " + activity.getResources().getResourceEntryName(id));
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        for (View v : views(root, TextView.class)) {
            texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView()).toString();
    }

    static List<View> views(View root, Class<?> type) {
        List<View> found = new ArrayList<View>();
        if (type.isInstance(root) && (root.isShown() || !root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    public void onLoginFailed(String error) {
        failure = error;
    }

    public void onLoginSuccess() {
        success = true;
    }

    public void onLogoutSuccess() {
    }

    public void onXMPPConnectionUnauthorised() {
        failure = "xmpp unauthorised";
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
        ClientCommonApplication.getInstance().getConnectionManager().onPermissionsHandled();
    }
}
