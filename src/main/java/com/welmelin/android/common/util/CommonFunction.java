/*
 * Builds the identity strings the client sends to its servers and checks user input against a
 * fixed character set. The XMPP resource id and the user-agent share one prefix made from the app
 * name resource, the application version and a tablet or mobile label taken from the application
 * singleton. The resource id also gets a random nine-digit suffix. The product id adds the
 * platform SDK level. The registration id joins the secure Android ID, the package name and the
 * last logged-in user, and the UMS udid is that same string with dots and at-signs turned into
 * hyphens.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.ApplicationVersion;
import com.belrito.ums.R;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.common.application.ClientCommonApplication;

public class CommonFunction {

    /**
     * Check if the provided string matches the allowed pattern
     *
     * @return - true when the string is empty or matches, otherwise false
     */
    public static boolean matcherCharacters(String inputString) {
        // A null or empty string is accepted before any regex runs, so callers get true for blank
        // input.
        if (TextUtils.isEmpty(inputString)) {
            return true;
        }
        // The pattern allows one optional leading plus, then any run of letters, digits and the
        // symbols . _ @ + ~ ! * -. Because matches() must cover the whole string, "+1-555" passes
        // but "a b" fails on the space.
        final String regx = "\\+?[a-zA-Z0-9._@+~!*-]*";
        final Pattern pattern = Pattern.compile(regx);
        final Matcher matcher = pattern.matcher(inputString);
        return matcher.matches();
    }

    /**
     * Generates the XMPP resource id
     */
    public static String generateXmppResourceId(Context context) {
        final StringBuilder resStr = new StringBuilder();
        resStr.append("bc-uc - ");
        resStr.append(context.getResources().getString(R.string.app_name));
        resStr.append(" (");
        resStr.append(ApplicationVersion.getApplicationVersion(context));
        // This space plus the leading space of the label gives two spaces, for example "bc-uc -
        // Name (2.1  Android Mobile)".
        resStr.append(" ");
        if (ClientCommonApplication.getInstance().isTablet()) {
            resStr.append(" Android Tablet");
        } else {
            resStr.append(" Android Mobile");
        }
        resStr.append(")");

        long low = 100000000L;
        long high = 999999999L;
        Random rn = new Random();
        // nextDouble lies in [0,1), so the result runs from 100000000 up to 999999998 and always
        // has nine digits. For example, 0.5 gives 100000000 + 449999999 = 549999999.
        long random_no = low + (long) (rn.nextDouble() * (high - low));
        resStr.append(" " + random_no);
        return resStr.toString();
    }

    /**
     * Generate the Prod ID indentifier
     */
    public static String generateProdID(Context context) {
        final StringBuilder prodID = new StringBuilder();
        prodID.append(context.getResources().getString(R.string.app_name));

        if (ClientCommonApplication.getInstance().isTablet()) {
            prodID.append(" Android Tablet ");
        } else {
            prodID.append(" Android Mobile ");
        }

        prodID.append(ApplicationVersion.getApplicationVersion(context));

        // The result reads like "Name Android Tablet 2.1 Android (28)".
        prodID.append(" Android (");
        prodID.append(Build.VERSION.SDK_INT);
        prodID.append(")");
        return prodID.toString();
    }

    /**
     * Generate the user-agent header
     */
    public static String generateUserAgent(Context context) {
        final StringBuilder resStr = new StringBuilder();
        resStr.append("bc-uc - ");
        resStr.append(context.getResources().getString(R.string.app_name));
        resStr.append(" (");
        resStr.append(ApplicationVersion.getApplicationVersion(context));
        resStr.append(" ");
        if (ClientCommonApplication.getInstance().isTablet()) {
            resStr.append(" Android Tablet");
        } else {
            resStr.append(" Android Mobile");
        }
        resStr.append(")");
        return resStr.toString();
    }

    /**
     * Generate a unique identifier for a device
     *
     * @return unique identifier for a device
     */
    public static String generateRegistrationId() {
        // The Android ID is read through the application singleton's content resolver, so no
        // caller context is needed.
        final String deviceid = Settings.Secure.getString(ClientCommonApplication.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        // String concatenation turns a null ID or user into the text "null" rather than throwing.
        return deviceid + ClientCommonApplication.getInstance().getPackageName() + "-Android-"
                    + UCSharedPreference.getLastLoggedInUser();
    }

    /**
     * Generate a unique identifier for a device, with '.' and '@' replaced by '-'
     *
     * @return unique identifier for a device
     */
    public static String generateUmsUdid() {
        final String registrationId = generateRegistrationId();
        return registrationId.replace(".", "-").replace("@", "-");
    }

}
