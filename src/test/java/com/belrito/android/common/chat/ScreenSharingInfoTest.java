package com.belrito.android.common.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenSharingInfoTest {

    @Test
    public void readsTheShareAnnouncedInAChat() {
        ScreenSharingInfo info = new ScreenSharingInfo();
        info.set("<uss-share><room-ip>127.0.0.1</room-ip><room-port>8443</room-port><room-id>r42</room-id></uss-share>");
        assertTrue(info.hasScreenSharing());
        assertEquals("127.0.0.1", info.getHost());
        assertEquals(8443, info.getPort());
        assertEquals("r42", info.getRoomId());
    }

    @Test
    public void anEmptyRoomHostEndsTheShare() {
        ScreenSharingInfo info = new ScreenSharingInfo();
        info.set("<uss-share><room-ip>127.0.0.1:9000</room-ip><room-id>r42</room-id></uss-share>");
        assertEquals(9000, info.getPort());
        info.set("<uss-share><room-ip></room-ip></uss-share>");
        assertFalse(info.hasScreenSharing());
    }
}
