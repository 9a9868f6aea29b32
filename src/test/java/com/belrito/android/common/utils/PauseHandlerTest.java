package com.belrito.android.common.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PauseHandlerTest {

    @Test
    public void keepsWantedMessagesWhilePausedAndHandsThemOnWhenResumed() {
        final List<Integer> handled = new ArrayList<Integer>();
        PauseHandler handler = new PauseHandler() {
            @Override
            protected boolean storeMessage(Message message) {
                return message.what != 2;
            }

            @Override
            protected void processMessage(Message message) {
                handled.add(message.what);
            }
        };
        handler.pause();
        handler.sendEmptyMessage(1);
        handler.sendEmptyMessage(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, handled.size());

        handler.resume();
        handler.sendEmptyMessage(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1, 3]", handled.toString());
    }
}
