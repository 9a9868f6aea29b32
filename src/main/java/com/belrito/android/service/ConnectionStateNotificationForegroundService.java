/*
 * Keeps one foreground notification that shows connection status, and changes its content to match
 * the action of each start intent. onCreate gets the NotificationManager and puts the service in
 * the foreground with the connected notification. Each later start goes through onStartCommand
 * into onHandleIntent, which reposts under the same id, so the existing notification is replaced
 * rather than joined by a second one. The service lifecycle runs onCreate before any
 * onStartCommand, so notificationManager is set by the time onHandleIntent uses it.
 */
package com.belrito.android.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.belrito.android.common.notification.ConnectionStatusNotificationBuilder;
import com.belrito.android.utils.Log;

public class ConnectionStateNotificationForegroundService extends Service {
	private static final String TAG = Log.getTagClient(ConnectionStateNotificationForegroundService.class);
	public static final String ACTION_CHAT_AND_CALLS_UNAVAILABLE = "ACTION_CHAT_AND_CALLS_UNAVAILABLE";
	public static final String ACTION_CHAT_UNAVAILABLE = "ACTION_CHAT_UNAVAILABLE";
	public static final String ACTION_CALLS_UNAVAILABLE = "ACTION_CALLS_UNAVAILABLE";
	public static final String ACTION_CHAT_AND_CALLS_AVAILABLE = "ACTION_CHAT_AND_CALLS_AVAILABLE";
	/**
	 * The same id is used for startForeground and for every notify call, which is what makes each
	 * status update replace the foreground notification.
	 */
	private static final int NOTIFICATION_TYPE_MAIN = 1;
	public static final String ACTION_INCOMING_CALLS_UNAVAILABLE = "ACTION_INCOMING_CALLS_UNAVAILABLE";
	public static final String ACTION_CHAT_AND_INCOMING_CALLS_UNAVAILABLE = "ACTION_CHAT_AND_INCOMING_CALLS_UNAVAILABLE";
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
		// The service always enters the foreground in the connected state. A service first started
		// with an unavailable action shows connected only until onHandleIntent reposts moments
		// later.
		startForeground(NOTIFICATION_TYPE_MAIN, ConnectionStatusNotificationBuilder.buildConnected(this));
		

	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "[maintenance]  onDestroy");
		super.onDestroy();
	}

	/**
	 * A null intent, or an action matching none of the six constants, leaves the current
	 * notification untouched. The mapping does not follow the names alone: chat and incoming calls
	 * unavailable shows the push-disconnected notification.
	 */
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CALLS_UNAVAILABLE.equals(action)) {
				notificationManager.notify(NOTIFICATION_TYPE_MAIN, ConnectionStatusNotificationBuilder.buildNoCalls(this));
			}
			else if (ACTION_CHAT_UNAVAILABLE.equals(action)) {
				notificationManager.notify(NOTIFICATION_TYPE_MAIN, ConnectionStatusNotificationBuilder.buildNoChat(this));
			}
			else if (ACTION_CHAT_AND_CALLS_UNAVAILABLE.equals(action)) {
				notificationManager.notify(NOTIFICATION_TYPE_MAIN, ConnectionStatusNotificationBuilder.buildDisconnected(this));
			}
			else if(ACTION_INCOMING_CALLS_UNAVAILABLE.equals(action)){
				notificationManager.notify(NOTIFICATION_TYPE_MAIN, ConnectionStatusNotificationBuilder.buildNoIncomingCalls(this));
			}
			else if(ACTION_CHAT_AND_INCOMING_CALLS_UNAVAILABLE.equals(action)){
				notificationManager.notify(NOTIFICATION_TYPE_MAIN, ConnectionStatusNotificationBuilder.buildPushDisconnected(this));
			}
			else if(ACTION_CHAT_AND_CALLS_AVAILABLE.equals(action)){
				notificationManager.notify(NOTIFICATION_TYPE_MAIN, ConnectionStatusNotificationBuilder.buildConnected(this));
			}
		}
		

	}

}
