/*
 * Shows short or long toasts from any thread. Each call wraps the toast in a Runnable that runs at
 * once on the main thread, or is posted to a main-looper handler from any other thread.
 */
package com.belrito.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast from any thread (it is posted to the main thread).
 */
public class BackgroundToast {

    /**
     * Bound to the main looper no matter which thread loads the class.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private BackgroundToast() {
    }

    public static void show(Context context, String text) {
        post(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, String text) {
        post(context, text, Toast.LENGTH_LONG);
    }

    private static void post(Context context, final String text, final int duration) {
        // The application context keeps a posted toast from holding an Activity that may be
        // destroyed before it runs. The given context is used when there is no application
        // context.
        final Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, text, duration).show();
            }
        };
        // Running the toast directly on the main thread avoids the delay of a post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            MAIN.post(show);
        }
    }
}
