package com.belrito.android.common.sharing;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.host.AppHost;
import com.belrito.host.AppServers;
import com.belrito.standin.ShadowUnifiedScreenSharing;
import com.belrito.testsupport.SignedInApp;

import org.belrito.android.R;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 11 of issue 10: a screen share announced in a chat is viewed, on a tablet (the app views shares only there). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ScreenSharingJobTest {

    private static final String ROOM = "room-4711";
    private SignedInApp app;
    private XMPPConnection bob;

    @After
    public void close() throws Exception {
        if (bob != null) {
            bob.disconnect();
        }
        app.close();
    }

    @Test
    public void shareAnnouncedInAChatIsViewedUntilThePresenterStops() throws Exception {
        app = SignedInApp.start().tablet("<webcollab enabled=\"true\" uss-address=\"127.0.0.1\"/>");
        app.server.addService(SignedInApp.USER, "Screen Sharing");
        app.submit(SignedInApp.USER, SignedInApp.PASSWORD);
        app.await("MainActivity", () -> app.host.top() instanceof MainActivity);

        // bob announces a share in a chat with alice
        AppServers.addXmppUser("bob", "pw-bob");
        ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", AppServers.XMPP_PORT, "localhost");
        cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        bob = new XMPPConnection(cc);
        bob.connect();
        bob.login("bob", "pw-bob", "far");
        Message share = new Message("alice.moreau@localhost", Message.Type.chat);
        share.setBody("<uss-share><room-ip>127.0.0.1</room-ip><room-port>8443</room-port><room-id>" + ROOM
                + "</room-id></uss-share>");
        bob.sendPacket(share);

        // alice opens the chat from the chat tab: the viewer joins the announced room and shows it in its surface
        app.main().findViewById(R.id.id_tab_chat).performClick();
        app.host.follow();
        app.await("share announced", () -> app.host.screen().contains(app.string(R.string.share_started)));
        openRow(app.string(R.string.share_started));
        app.await("share viewed", () -> ShadowUnifiedScreenSharing.isSharing(ROOM) && viewer() != null);
        String session = ShadowUnifiedScreenSharing.session(ROOM);
        assertTrue(session, session.startsWith("127.0.0.1:8443 alice.moreau@localhost") && session.endsWith(";androidtablet"));
        SurfaceView surface = (SurfaceView) viewer().getView().findViewById(R.id.sharingView);
        assertSame(surface.getHolder().getSurface(), ShadowUnifiedScreenSharing.surface(ROOM));

        // bob stops sharing: the viewer closes, the chat stays
        ShadowUnifiedScreenSharing.presenterStops(ROOM);
        app.await("share closed", () -> viewer() == null);
        assertTrue(app.host.screen().contains(app.string(R.string.share_started)));
    }

    private ScreenSharingFragment viewer() {
        return viewer(app.main().getSupportFragmentManager());
    }

    /** The shown ScreenSharingFragment among the fragments (and their children) of this manager, or null. */
    private static ScreenSharingFragment viewer(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            if (f.isAdded() && f instanceof ScreenSharingFragment && f.getView() != null && f.getView().isShown()) {
                return (ScreenSharingFragment) f;
            }
            ScreenSharingFragment child = f.isAdded() ? viewer(f.getChildFragmentManager()) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Taps the list row showing this text, as the user does. */
    private void openRow(String text) {
        for (TextView v : AppHost.views(app.main().getWindow().getDecorView(), TextView.class)) {
            if (text.contentEquals(v.getText())) {
                View row = v;
                while (!(row.getParent() instanceof AdapterView)) {
                    row = (View) row.getParent();
                }
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                app.host.follow();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
