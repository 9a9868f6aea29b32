package com.welmelin.android.common.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.belrito.android.utils.Log;

/**
 * The guest-client link of the user's own room (the web link a guest joins with).
 */
public class GuestClientUtils {

    private static final String TAG = Log.getTagClient(GuestClientUtils.class);

    /** Action of the room menu: copy the guest link. */
    public static final int ACTION_COPY_LINK = 0;

    private GuestClientUtils() {
    }

    /** Does what the user asked with the room's guest link (action 0: put it on the clipboard). */
    public static void handleLink(Activity activity, String roomId, String userName, String link, int action) {
        if (activity == null || link == null) {
            return;
        }
        Log.d(TAG, "guest link for " + roomId + " action " + action);
        if (action == ACTION_COPY_LINK) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(userName, link));
            }
        }
    }
}
