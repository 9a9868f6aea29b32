package com.belrito.android.common.chat;

import static org.junit.Assert.assertTrue;

import com.belrito.android.common.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Contacts, presence, chat and rooms jobs (issue 9) from the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    private SignedIn s;

    @Before
    public void signIn() throws Exception {
        s = new SignedIn();
    }

    @After
    public void signOut() {
        s.stop();
    }

    @Test
    public void contactsTab() throws Exception {
        MainActivity main = s.main().get();
        System.out.println("TEXTS " + SignedIn.texts(main));
    }
}
