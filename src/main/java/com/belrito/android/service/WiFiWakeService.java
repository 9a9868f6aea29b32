/*
 * Keeps the registration and push connections alive with a repeating wake-up alarm. setAlarm
 * schedules the service every expireInterval, and setRegisterExpire derives that interval from a
 * register expiry in seconds. Each onStart sends a refresh register only once the interval has
 * passed since refreshRegisterFinished last stamped the time, and broadcasts heartbeats when push
 * is enabled. The static wake lock helpers keep the CPU awake for callers between acquire and
 * release.
 */
package com.belrito.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * WiFiWakeService is used to periodically send commands to maintain connection
 * on a WiFi network
 */
public class WiFiWakeService extends Service {

	/**
	 * Both values are milliseconds: 270000 is the default and the cap, and 45000 is used when
	 * neither XMPP nor push is enabled.
	 */
	private static final int DEFAULT_XMPP_EXPIRE_INTERVAL = 270000;
	private static final int DEFAULT_EXPIRE_INTERVAL = 45000;
	private static final String TAG = Log.getTagClient(WiFiWakeService.class);

	/**
	 * Starts at class load, so the first refresh waits at least one full interval after that.
	 */
	private static volatile long lastRefreshRegisterTimeSent = System.currentTimeMillis();

	private static volatile int expireInterval = DEFAULT_XMPP_EXPIRE_INTERVAL;

	private static PowerManager.WakeLock partialLock = null;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startid) {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		ConnectionManager conManager = app.getConnectionManager();
		// Without connectivity, or while a failback runs, the alarm does nothing at all, not even
		// the heartbeats.
		if (!conManager.hasNetworkConnectivity()) {
			Log.d(TAG, "[wifiAlarm] onStart no network connection, no wakelocks needed");
		}
		else if (FailbackTimerService.isFailbackInProgress()) {
			Log.d(TAG, "[wifiAlarm] Failback is currently in progress");
		}
		else {

			long currentTime = System.currentTimeMillis();
			Log.d(TAG, "[wifiAlarm] onStart lastRefreshRegisterTimeSent: " + lastRefreshRegisterTimeSent + " expiresInterval: " +
					expireInterval + " currentTime: " + currentTime);
			if (app.isSipEnabled() && (lastRefreshRegisterTimeSent + expireInterval <= currentTime)) {
				Log.d(TAG, "[wifiAlarm] sendRefreshRegister");
				app.getTPJniManager().sendRefreshRegister();
			}
			// keep the GCM connection alive
			if (app.getUCConfiguration().arePushNotificationsEnabled() || app.getUCConfiguration().arePushNotificationsForChatEnabled()) {
				Log.d(TAG, "[wifiAlarm] sending heart beat to keep gcm alive");
				final Intent gTalkHeartBeatIntent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
				final Intent mcsHeartBeatIntent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
				app.sendBroadcast(gTalkHeartBeatIntent);
				app.sendBroadcast(mcsHeartBeatIntent);
			}
		}
	}

	public static void setAlarm(Context context) {
		Log.d(TAG, "[wifiAlarm] setAlarm");
		final ClientCommonApplication app = ClientCommonApplication.getInstance();
		if (app.hasLiveConnection()) {
			// This branch only lowers the interval to 45000; nothing here raises it again, so it
			// stays until setRegisterExpire sets a new value.
			if (!app.isXmppEnabled() && !app.getUCConfiguration().arePushNotificationsEnabled() && !app.getUCConfiguration().arePushNotificationsForChatEnabled()) {
				expireInterval = DEFAULT_EXPIRE_INTERVAL;
			}
			AlarmManager am = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
			Intent i = new Intent(context, WiFiWakeService.class);
			// cancelAlarm builds the same intent and request code, which lets its PendingIntent
			// match this one and cancel it.
			PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + expireInterval,
					expireInterval, pi);
		}
	}

	public static void cancelAlarm(Context context) {
		Log.d(TAG, "[wifiAlarm] cancelAlarm");
		Intent i = new Intent(context, WiFiWakeService.class);
		PendingIntent sender = PendingIntent.getService(context, 0, i, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

	public static void setRegisterExpire(int expire) {
		// Integer division happens before the multiply: 600 gives 300000, which is capped to
		// 270000, while 91 gives 45 and then 45000.
		Log.d(TAG, "[wifiAlarm] setRegisterExpire: " + expire);

		//Set the register expire interval and divide by 2
		expireInterval = expire / 2 * 1000;
		//If this interval is greater that the maximum then make it the maximum
		if (expireInterval > DEFAULT_XMPP_EXPIRE_INTERVAL) {
			expireInterval = DEFAULT_XMPP_EXPIRE_INTERVAL;
		}

	}

	public static void refreshRegisterFinished() {
		Log.d(TAG, "[wifiAlarm] refreshRegisterFinished");
		lastRefreshRegisterTimeSent = System.currentTimeMillis();

	}

	public static synchronized void acquireWakeLock() {
		Log.d(TAG, "aquireWakelock");
		if (partialLock == null) {
			final PowerManager pm = (PowerManager) (ClientCommonApplication.getInstance().getSystemService(Context.POWER_SERVICE));
			// Created once and reused. A default wake lock is reference counted, so each acquire
			// needs its own releaseWakeLock.
			partialLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		}

		if (partialLock != null) {
			partialLock.acquire();
		}
	}

	public static synchronized void releaseWakeLock() {
		Log.d(TAG, "releaseWakeLock");
		if (partialLock != null) {
			partialLock.release();
		}
	}

}
