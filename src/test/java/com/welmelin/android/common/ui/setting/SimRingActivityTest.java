package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;
import com.belrito.standin.BroadWorksServer;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Simultaneous ring (settings job 14): the screen shows the service as the
 * server has it and saves the user's changes there.
 */
@RunWith(RobolectricTestRunner.class)
public class SimRingActivityTest {

    private BroadWorksServer server;

    @Before
    public void signIn() throws Exception {
        server = BroadWorksServer.start();
        UCSharedPreference.setXsiURL(server.getBaseUrl());
        UCSharedPreference.setLastLoggedInUser("alice.moreau@uc.test");
        ClientCommonApplication.getInstance().setLastLoggedInPassword("Alice-Pw-2024");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void showsAndSavesTheServersSettings() throws Exception {
        ActivityController<SimRingActivity> controller = Robolectric.buildActivity(SimRingActivity.class).setup();
        SimRingActivity activity = controller.get();
        waitFor(() -> texts(activity.findViewById(android.R.id.content)).contains("+15550140"));

        List<View> checks = views(activity.findViewById(android.R.id.content), CheckBox.class);
        CheckBox enabled = (CheckBox) checks.get(0);
        assertFalse(enabled.isChecked());

        enabled.performClick();
        ((EditText) views(activity.findViewById(android.R.id.content), EditText.class).get(0)).setText("+15550150");
        button(activity, activity.getString(org.belrito.android.R.string.add)).performClick();
        button(activity, activity.getString(org.belrito.android.R.string.save)).performClick();
        waitFor(activity::isFinishing);

        SimRingData stored = ClientCommonApplication.getInstance().getXsiRequestManager().getSimRingServicesRequest();
        assertTrue(stored.isEnabled());
        List<String> numbers = new ArrayList<>();
        for (SimRingLocData loc : stored.getSimRingItems()) {
            numbers.add(loc.getAddress());
        }
        assertEquals(List.of("+15550140", "+15550150"), numbers);
    }

    private interface Condition {
        boolean met();
    }

    private static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.met(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.met());
    }

    private static Button button(SimRingActivity activity, String text) {
        for (View v : views(activity.findViewById(android.R.id.content), Button.class)) {
            if (text.contentEquals(((Button) v).getText()) && !(v instanceof CheckBox)) {
                return (Button) v;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View v : views(root, TextView.class)) {
            texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    private static List<View> views(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
