// Stand-in for the Crashlytics crash reporting kit, which is not to be had here: the lines meant for a
// crash report go to the device log instead of being uploaded.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    /**
     * Writes the line to logcat only; real Crashlytics also keeps it for the next crash report.
     */
    public static void log(int priority, String tag, String msg) {
        android.util.Log.println(priority, tag, msg);
    }
}
