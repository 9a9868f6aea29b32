/*
 * Reads this app's own PackageInfo from the PackageManager on every call and returns its version
 * name or version code as text. An empty string is returned when the package info cannot be found.
 */
package com.belrito.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The version name and build number of the installed app, from its package info.
 */
public class ApplicationVersion {

    private ApplicationVersion() {
    }

    public static String getApplicationVersion(Context context) {
        PackageInfo info = packageInfo(context);
        // A package without a versionName also gives "" rather than null.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getApplicationBuild(Context context) {
        PackageInfo info = packageInfo(context);
        // The int versionCode is turned into text, so a code of 42 gives "42".
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Returning null here lets both public getters fall back to "".
            return null;
        }
    }
}
