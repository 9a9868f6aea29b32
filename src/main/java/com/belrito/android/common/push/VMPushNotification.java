/*
 * Reads the owner and four voicemail counters of a message-waiting push, turning each counter into
 * an int through count.
 */
package com.belrito.android.common.push;

import android.os.Bundle;

/**
 * Message-waiting indication: the user's voice mail counts, pushed or read over Xsi.
 */
public class VMPushNotification extends PushNotification {

    private String user;
    private int newVM;
    private int oldVM;
    private int newUrgentVM;
    private int oldUrgentVM;

    public VMPushNotification() {
        super(PushNotification.TYPE_VOICE_MAIL);
    }

    @Override
    public void extractInfo(Bundle bundle) {
        user = bundle.getString("user");
        newVM = count(bundle, "newVM");
        oldVM = count(bundle, "oldVM");
        newUrgentVM = count(bundle, "newUrgentVM");
        oldUrgentVM = count(bundle, "oldUrgentVM");
    }

    /**
     * Parses the trimmed value; a missing key or text that is not an integer gives 0, so " 3 "
     * yields 3 and "3a" yields 0, while "-1" passes through as -1.
     */
    private static int count(Bundle bundle, String key) {
        try {
            String value = bundle.getString(key);
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int loginTypeRequired() {
        return 2;
    }

    public String getUser() {
        return user;
    }

    public int getNewVM() {
        return newVM;
    }

    public int getOldVM() {
        return oldVM;
    }

    public int getNewUrgentVM() {
        return newUrgentVM;
    }

    public int getOldUrgentVM() {
        return oldUrgentVM;
    }
}
