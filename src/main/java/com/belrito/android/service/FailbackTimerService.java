/*
 * Runs a one-shot failback when an alarm fires, guarded by a process-wide in-progress flag.
 * onCreateFailbackTimer schedules the alarm. onStart then starts a worker thread under a partial
 * wake lock; the thread calls doFailback and polls until failbackFinished clears the flag, then
 * releases the lock. Other services check isFailbackInProgress to skip their work meanwhile.
 */
package com.belrito.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.task.WakeLockManager;

import org.belrito.common.application.ClientCommonApplication;

public class FailbackTimerService extends Service {

	private static ClientCommonApplication app = ClientCommonApplication.getInstance();
	/**
	 * Volatile because it is cleared by failbackFinished on one thread while the worker thread
	 * polls it on another.
	 */
	private static volatile boolean failbackInProgress = false;
	private WakeLockManager wakeLockMan;
	private ConnectionManager conManager;

	public FailbackTimerService() {
		super();
		wakeLockMan = new WakeLockManager(app);
		conManager = app.getConnectionManager();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startid) {
		if (conManager.hasNetworkConnectivity() && !failbackInProgress) {
			failbackInProgress = true;
			wakeLockMan.requestPartialWakeLock();
			new Thread() {
				@Override
				public void run() {
					if (app.isSipEnabled() && app.isScreenOff()) {
						app.getTPJniManager().doFailback();
						// The wait has no timeout, so the wake lock stays held until some caller
						// invokes failbackFinished.
						while (failbackInProgress) {
							try {
								sleep(10);
							}
							catch (InterruptedException e) {}
						}
						wakeLockMan.releaseWakeLocks();
					}
					else {
						failbackInProgress = false;
						wakeLockMan.releaseWakeLocks();
					}
				}
			}.start();
		}
	}

	public static void onCreateFailbackTimer(int sipExpires) {
		AlarmManager am = (AlarmManager) (app.getSystemService(Context.ALARM_SERVICE));
		Intent i = new Intent(app, FailbackTimerService.class);
		PendingIntent pi = PendingIntent.getService(app, 0, i, 0);
		// Fires sipExpires seconds from now; for example, 3600 puts it 3,600,000 ms ahead. The
		// same intent and request code 0 yield a matching PendingIntent, so a later call replaces
		// the pending alarm.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + sipExpires * 1000, pi);
	}

	public static void failbackFinished() {
		failbackInProgress = false;
	}
	
	public static boolean isFailbackInProgress() {
		return failbackInProgress;
	}


}
