package com.belrito.android.common.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Receives the pushes of the GCM stand-in (com.google.android.gms is not to be had): each delivery is an
 * intent whose extras are the push data ("type", "registrationId" and the fields of the push), handed to
 * PushNotificationsManager.onNewPushNotification off the main thread, as GCM's listener does.
 */
public class UCGcmListenerService extends Service {

    private static final String TAG = Log.getTagClient(UCGcmListenerService.class);

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle data = intent == null ? null : intent.getExtras();
        if (data == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Log.d(TAG, "push received, type=" + data.getString("type"));
        new Thread("GcmListener") {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getPushNotificationsManager().onNewPushNotification(data);
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
