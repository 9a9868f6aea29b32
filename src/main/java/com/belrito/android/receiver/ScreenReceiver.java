/*
 * Keeps one receiver for the whole process that tracks whether the screen is off and passes each
 * screen-on or screen-off broadcast to its listeners. getInstance creates that instance lazily.
 * register and unregister share the registered flag under the instance lock, so repeated calls do
 * nothing. onReceive sets screenOff before notifying, so a listener that calls isScreenOff sees
 * the new state. Listeners can be added while a broadcast is being delivered, because the
 * copy-on-write list is iterated over a snapshot.
 */
package com.belrito.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.belrito.android.common.listener.ScreenStateListener;
import com.belrito.android.utils.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the screen going on and off while the user is logged in, and tells the listeners
 * (e.g. the XMPP idle handling).
 */
public class ScreenReceiver extends BroadcastReceiver {

    private static final String TAG = Log.getTagClient(ScreenReceiver.class);

    private static ScreenReceiver instance;

    private final CopyOnWriteArrayList<ScreenStateListener> listeners =
            new CopyOnWriteArrayList<ScreenStateListener>();
    /**
     * Volatile because onReceive writes it on the main thread while isScreenOff may be read from
     * other threads. It stays false until the first screen-off broadcast.
     */
    private volatile boolean screenOff;
    /**
     * Read and written only inside the synchronized register and unregister.
     */
    private boolean registered;

    public static synchronized ScreenReceiver getInstance() {
        if (instance == null) {
            instance = new ScreenReceiver();
        }
        return instance;
    }

    private ScreenReceiver() {
    }

    public synchronized void register(Context context) {
        if (!registered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The application context keeps the registration from holding on to the caller's
                // Activity. On API 33 and later, NOT_EXPORTED stops other apps from sending to
                // this receiver, while the system's screen broadcasts still arrive.
                context.getApplicationContext().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(this, filter);
            }
            registered = true;
        }
    }

    public synchronized void unregister(Context context) {
        if (registered) {
            // Must use the same application context that register used, because unregisterReceiver
            // looks up the receiver per context.
            context.getApplicationContext().unregisterReceiver(this);
            registered = false;
        }
    }

    public void addScreenStateListener(ScreenStateListener listener) {
        // addIfAbsent means that adding the same listener twice still notifies it only once per
        // broadcast.
        listeners.addIfAbsent(listener);
    }

    public boolean isScreenOff() {
        return screenOff;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "screen " + action);
        // Any other action is logged and otherwise ignored.
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            screenOff = true;
            for (ScreenStateListener listener : listeners) {
                listener.onScreenOff();
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            screenOff = false;
            for (ScreenStateListener listener : listeners) {
                listener.onScreenOn();
            }
        }
    }
}
