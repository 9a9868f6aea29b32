package com.welmelin.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belrito.android.common.utils.SipSimpleUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringUtilsTest {

    @Test
    public void phoneNumbersMatchWhateverTheSeparators() {
        assertTrue(StringUtils.isPhoneMatch("+1 (555) 123-4567", "+15551234567"));
        assertFalse(StringUtils.isPhoneMatch("5551234567", "5551234568"));
        assertFalse(StringUtils.isPhoneMatch("", "5551234567"));
    }

    @Test
    public void onlyBareJidsAreFullJids() {
        assertTrue(StringUtils.isMatchFullJID("alice@chat.example"));
        assertFalse(StringUtils.isMatchFullJID("alice"));
        assertFalse(StringUtils.isMatchFullJID("alice@chat.example/phone"));
    }

    @Test
    public void sipUrisAreReducedToTheUserPart() {
        assertEquals("1234;p=1", SipSimpleUtils.partialStripSipUri("sip:1234;p=1@host"));
        assertEquals("1234", SipSimpleUtils.stripSipUri("SIP:1234;p=1@host"));
        assertEquals("", SipSimpleUtils.stripSipUri(null));
    }
}
