package com.belrito.xmpp.android.extended;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timestamps of the address book ("yyyy-MM-dd'T'HH:mm:ss.SSS", UTC) and the one of the copy cached
 * for an account, kept in the default preferences.
 */
public class ContactStoreTimestampUtils {

    private static final String PREF_PREFIX = "contact_store_timestamp_";
    private static final String[] FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss"};

    public static String generateTimestamp(Context ctx) {
        return format(FORMATS[0]).format(new Date());
    }

    /** Whether an address book with this timestamp is newer than the cached one. */
    public static boolean isNewerDownload(Context ctx, String timestamp, String account) {
        return isNewer(timestamp, getTimestampPreference(ctx, account));
    }

    /** Whether an upload announced with this timestamp is newer than the cached address book. */
    public static boolean isNewerUpload(Context ctx, String timestamp, String account) {
        return isNewer(timestamp, getTimestampPreference(ctx, account));
    }

    public static void setTimestampPreference(Context ctx, String timestamp, String account) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(PREF_PREFIX + account, timestamp).commit();
    }

    private static String getTimestampPreference(Context ctx, String account) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString(PREF_PREFIX + account, null);
    }

    private static boolean isNewer(String timestamp, String than) {
        if (TextUtils.isEmpty(timestamp)) {
            return false;
        }
        if (TextUtils.isEmpty(than)) {
            return true;
        }
        Date date = parse(timestamp);
        Date thanDate = parse(than);
        if (date == null || thanDate == null) {
            return timestamp.compareTo(than) > 0;
        }
        return date.after(thanDate);
    }

    private static Date parse(String timestamp) {
        for (String pattern : FORMATS) {
            try {
                return format(pattern).parse(timestamp.trim());
            } catch (Exception e) {
                // try the next format
            }
        }
        return null;
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
