/*
 * Keeps a foreground notification for an ongoing call. It first posts the connected status, then
 * replaces it with a call-in-progress notification built from the start intent's extras. Both
 * startForeground and notify use id 6, so the call notification takes the place of the first one
 * instead of appearing beside it.
 */
package com.belrito.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.belrito.android.common.notification.CallInProgressNotificationBuilder;
import com.belrito.android.common.notification.ConnectionStatusNotificationBuilder;
import com.belrito.android.utils.Log;

public class IncallStateNotificationForegroundService extends Service {
	private static final String TAG = Log.getTagClient(IncallStateNotificationForegroundService.class);
	public static final String DISPALY_NAME_EXTRA = "dispaly_name_extra";
	public static final String CALL_ID_EXTRA = "call_id_extra";
	public static final String CHAT_ID_EXTRA = "chat_id_extra";
	private NotificationManager notificationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onHandleIntent(intent);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(TAG, "[maintenance]  onCreate");
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		startForeground(6,
				ConnectionStatusNotificationBuilder.buildConnected(this));
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "[maintenance]  onDestroy");
		super.onDestroy();
	}

	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			// -1 marks a missing call id; such intents, like a null intent, leave the notification
			// as it is. The display name and chat id extras may be absent, in which case they are
			// passed on as null.
			int callId = intent.getIntExtra(CALL_ID_EXTRA, -1);
			if (callId != -1) {
				String displayName = intent.getStringExtra(DISPALY_NAME_EXTRA);
				String sessionId = intent.getStringExtra(CHAT_ID_EXTRA);
				Notification notification = CallInProgressNotificationBuilder
						.build(getBaseContext(), displayName, callId, sessionId);
				notificationManager.notify(6, notification);
			}
		}
	}
}
