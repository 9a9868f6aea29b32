package com.belrito.android.common.sharing;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.standin.ShadowUnifiedScreenSharing;
import com.belrito.testsupport.SignedInApp;

import org.belrito.android.R;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A screen share announced in a chat is viewed, on a tablet (the app views shares only there). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ScreenSharingJobTest {

    private static final String ROOM = "room-4711";
    private SignedInApp app;
    private XMPPConnection bob;

    @After
    public void close() throws Exception {
        // bob stays null if the test fails before the far end logs in; it is disconnected before
        // app.close stops the servers.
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
        bob = SignedInApp.farEnd(SignedInApp.addXmppUser("bob"));
        Message share = new Message("alice.moreau@localhost", Message.Type.chat);
        share.setBody("<uss-share><room-ip>127.0.0.1</room-ip><room-port>8443</room-port><room-id>" + ROOM
                + "</room-id></uss-share>");
        bob.sendPacket(share);

        // alice opens the chat from the chat tab: the viewer joins the announced room and shows it in its surface
        app.main().findViewById(R.id.id_tab_chat).performClick();
        app.host.follow();
        // The share_started text in the chat stands for the received announcement; tapping that
        // text opens the viewer.
        app.await("share announced", () -> app.host.screen().contains(app.string(R.string.share_started)));
        app.host.click(app.string(R.string.share_started));
        app.await("share viewed", () -> ShadowUnifiedScreenSharing.isSharing(ROOM) && viewer() != null);
        String session = ShadowUnifiedScreenSharing.session(ROOM);
        // The session string is checked only by its prefix (address:port, then the user) and its
        // suffix, not in full.
        assertTrue(session, session.startsWith("127.0.0.1:8443 alice.moreau@localhost") && session.endsWith(";androidtablet"));
        SurfaceView surface = (SurfaceView) viewer().getView().findViewById(R.id.sharingView);
        assertSame(surface.getHolder().getSurface(), ShadowUnifiedScreenSharing.surface(ROOM));

        // alice spreads two fingers on the share: it is zoomed; then drags it with one finger: it moves
        View layout = viewer().getView().findViewById(R.id.screen_sharing);
        int width = surface.getLayoutParams().width;
        float x = layout.getWidth() / 2f;
        float y = layout.getHeight() / 2f;
        // Pointer index 1 shifted into the action's index bits (shift 8 gives 0x100), so
        // ACTION_POINTER_DOWN | second reports the second finger going down.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Fingers start 200 px apart around the centre and spread to 600 px before lifting: a
        // pinch outwards.
        touch(layout, MotionEvent.ACTION_DOWN, x - 100, y);
        touch(layout, MotionEvent.ACTION_POINTER_DOWN | second, x - 100, y, x + 100, y);
        touch(layout, MotionEvent.ACTION_MOVE, x - 200, y, x + 200, y);
        touch(layout, MotionEvent.ACTION_MOVE, x - 300, y, x + 300, y);
        touch(layout, MotionEvent.ACTION_POINTER_UP | second, x - 300, y, x + 300, y);
        touch(layout, MotionEvent.ACTION_UP, x - 300, y);
        // width was read before the gesture, so any growth of the surface's layout width counts as
        // zoomed.
        app.await("zoomed", () -> surface.getLayoutParams().width > width);
        touch(layout, MotionEvent.ACTION_DOWN, x, y);
        touch(layout, MotionEvent.ACTION_MOVE, x - 50, y);
        touch(layout, MotionEvent.ACTION_UP, x - 50, y);
        // One finger dragged 50 px left from the centre; the surface must move by exactly that,
        // with no scaling of the offset.
        app.await("moved", () -> surface.getTranslationX() == -50);

        // bob stops sharing: the viewer closes, the chat stays
        ShadowUnifiedScreenSharing.presenterStops(ROOM);
        app.await("share closed", () -> viewer() == null);
        assertTrue(app.host.screen().contains(app.string(R.string.share_started)));
    }

    /** The user's fingers on the view: x, y of each finger. */
    private static void touch(View view, int action, float... xy) {
        // Each finger takes two floats, so n is the finger count; an odd trailing float is
        // ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0..n-1 equal their indexes, matching the index encoded in the
            // POINTER_DOWN/UP actions.
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now; meta and button state 0, precision 1, device 0, edge
        // flags 0, touchscreen source, flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to MotionEvent's pool once dispatched; it is not used after this.
        event.recycle();
    }

    private ScreenSharingFragment viewer() {
        return viewer(app.main().getSupportFragmentManager());
    }

    /** The shown ScreenSharingFragment among the fragments (and their children) of this manager, or null. */
    private static ScreenSharingFragment viewer(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            // Only an added fragment whose view exists and is shown counts, so a detached or
            // hidden viewer reads as null.
            if (f.isAdded() && f instanceof ScreenSharingFragment && f.getView() != null && f.getView().isShown()) {
                return (ScreenSharingFragment) f;
            }
            // Depth-first through child managers of added fragments; the first match found is
            // returned.
            ScreenSharingFragment child = f.isAdded() ? viewer(f.getChildFragmentManager()) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
