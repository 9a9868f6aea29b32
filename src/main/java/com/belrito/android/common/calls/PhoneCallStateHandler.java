/*
 * Tracks the device's cellular call state and radio service state through TelephonyManager and
 * passes each call-state change on to the registered TelephonyStateListener objects. Listening
 * starts later on the main thread, so until it does the state reads as idle and out of service.
 * The volatile fields let other threads read the latest values written by the listener callbacks.
 */
package com.belrito.android.common.calls;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.belrito.android.common.listener.TelephonyStateListener;
import com.belrito.android.utils.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the device's own (cellular) calls and tells the VoIP side about them.
 */
public class PhoneCallStateHandler {

    private static final String TAG = Log.getTagClient(PhoneCallStateHandler.class);

    private final Context context;
    private final CopyOnWriteArrayList<TelephonyStateListener> listeners =
            new CopyOnWriteArrayList<TelephonyStateListener>();
    private volatile int callState = TelephonyManager.CALL_STATE_IDLE;
    private volatile int serviceState = ServiceState.STATE_OUT_OF_SERVICE;

    public PhoneCallStateHandler(Context context) {
        // Keeps the application context when there is one, so a short-lived context passed in is
        // not the one held.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // PhoneStateListener binds to the looper of the thread that creates it, so registration is
        // posted to the main looper and works whatever thread builds this object.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startListening();
            }
        });
    }

    private void startListening() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return;
        }
        // Without phone-state permission listen throws SecurityException; it is logged and both
        // states keep their initial values.
        try {
            tm.listen(new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    Log.d(TAG, "GSM call state " + state);
                    callState = state;
                    // Iterating the copy-on-write list lets listeners be added or removed while a
                    // change is being dispatched.
                    for (TelephonyStateListener listener : listeners) {
                        listener.onCallStateChanged(state, incomingNumber);
                    }
                }

                @Override
                public void onServiceStateChanged(ServiceState state) {
                    // Only the numeric state is kept, for canCallEmergencyNumbers.
                    serviceState = state.getState();
                }
            }, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
        } catch (SecurityException e) {
            Log.e(TAG, "Phone state not readable", e);
        }
    }

    public void addListener(TelephonyStateListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(TelephonyStateListener listener) {
        listeners.remove(listener);
    }

    /** True while a cellular call rings or is off hook. */
    public boolean isPhoneCallInProgress() {
        // Ringing and off-hook both differ from CALL_STATE_IDLE, so either one counts as a call in
        // progress.
        return callState != TelephonyManager.CALL_STATE_IDLE;
    }

    /** True when the device has a phone radio that is switched on (emergency calls need no SIM). */
    public boolean canCallEmergencyNumbers() {
        // A device without the telephony feature returns false before TelephonyManager is asked.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return false;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Before the first service-state callback the state is out of service, which still passes;
        // of the service states only a powered-off radio fails this check.
        return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
                && serviceState != ServiceState.STATE_POWER_OFF;
    }
}
