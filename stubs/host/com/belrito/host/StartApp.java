// The start command: runs the app in its host (Robolectric) with the stand-in servers up, launches
// LauncherActivity, follows the activities it starts and prints what the screen shows (activity, visible texts,
// dialogs, toasts). It does what a person at the device would: accepts the licence agreement, enters the server
// address and, when given, the account and password, and taps the buttons. Properties: account, password,
// server.url (default: the BroadWorks stand-in), grant.licence=true (adds the BroadTouch licence to the account
// through the stand-in's addService; never done otherwise), seconds (how long to follow, default 60).
// Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Daccount=... -Dpassword=...
package com.belrito.host;

import android.app.Activity;

import com.belrito.android.common.activity.EulaActivity;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.standin.BroadWorksServer;

import org.belrito.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final String LICENCE = "BroadTouch Business Communicator Mobile - Video";

    @Test
    public void run() throws Exception {
        String user = System.getProperty("account", "");
        String password = System.getProperty("password", "");
        BroadWorksServer server = AppServers.start();
        String url = System.getProperty("server.url", server.getBaseUrl());
        say("[host] BroadWorks stand-in on " + server.getBaseUrl() + ", XMPP (prosody) on 127.0.0.1:" + AppServers.XMPP_PORT);
        if (Boolean.getBoolean("grant.licence")) {
            server.addService(user, LICENCE);
            say("[host] licence '" + LICENCE + "' granted to " + user + " through the stand-in");
        }
        AppHost host = new AppHost();
        say("[host] launching LauncherActivity");
        host.launch(LauncherActivity.class);
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        String last = "";
        boolean urlEntered = false;
        boolean submitted = false;
        long settleUntil = Long.MAX_VALUE;
        while (System.currentTimeMillis() < Math.min(end, settleUntil)) {
            host.follow();
            String screen = host.screen();
            if (!screen.equals(last)) {
                say("[screen] " + screen);
                last = screen;
            }
            for (String toast : host.newToasts()) {
                say("[toast] " + toast);
            }
            Activity top = host.top();
            if (top == null) {
                say("[host] the app has no activity left");
                break;
            }
            boolean dialog = host.dialog() != null;
            if (top instanceof EulaActivity && screen.contains(s(R.string.eula_accept))) {
                user("taps '" + s(R.string.eula_accept) + "'");
                host.click(s(R.string.eula_accept));
            } else if (dialog && !urlEntered && screen.contains(s(R.string.server_address_capital))) {
                user("enters the server address " + url + " and taps '" + s(R.string.ok) + "'");
                host.type(s(R.string.server_address), url);
                urlEntered = true;
                host.click(s(R.string.ok));
            } else if (dialog && screen.contains(s(R.string.permission_message_title))) {
                user("taps '" + s(R.string.ok) + "' and allows the permissions");
                host.click(s(R.string.ok));
            } else if (!dialog && screen.contains(s(R.string.sign_in)) && settleUntil == Long.MAX_VALUE) {
                if (submitted || user.isEmpty()) {
                    settleUntil = System.currentTimeMillis() + 1500;
                } else {
                    user("types the user name " + user + " and the password, taps '" + s(R.string.sign_in) + "'");
                    host.type("username", user);
                    host.type("password", password);
                    submitted = true;
                    host.click(s(R.string.sign_in));
                }
            } else if (top instanceof MainActivity && settleUntil == Long.MAX_VALUE) {
                settleUntil = System.currentTimeMillis() + 3000;
            }
            Thread.sleep(50);
        }
        say("[host] done: " + host.screen());
        host.finishAll();
        server.stop();
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void user(String what) {
        say("[user] " + what);
    }

    private static void say(String line) {
        System.out.println(line);
    }
}
