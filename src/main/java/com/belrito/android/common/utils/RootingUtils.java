/*
 * Reports a device as rooted when its build tags contain test-keys, or when any listed su binary
 * or Superuser app exists on disk.
 */
package com.belrito.android.common.utils;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device has been rooted (a su binary or a test-keys build).
 */
public class RootingUtils {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/su/bin/su", "/system/app/Superuser.apk"
    };

    private RootingUtils() {
    }

    public static boolean isPhoneRooted() {
        String tags = Build.TAGS;
        // A build signed with test keys counts as rooted without checking files.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        // The first path that exists returns true.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
