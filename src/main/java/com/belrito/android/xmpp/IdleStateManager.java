/*
 * Tracks whether the app is in the background and whether the screen is off. When push
 * notifications for chat are enabled, either event starts a single IdleThread that logs XMPP out
 * after about a minute. User activity or screen-on cancels that thread and logs back in if
 * disconnected. With push notifications disabled, screen events only move the XMPP manager into or
 * out of background mode and adjust tablet presence.
 */
package com.belrito.android.xmpp;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.ScreenStateListener;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Manages login/logout XMPP when application in foreground/background
 * and when screen on/off.
 * In other cases keeps app connected to XMPP server.
 *
 */
public class IdleStateManager implements ScreenStateListener {

	private static String TAG = Log.getTagClient(IdleStateManager.class);

	private ClientCommonApplication app;
	private volatile boolean isScreenOff;
	private volatile boolean isBackground;
	private IdleThread idleThread;
	/**
	 * Start of the current idle countdown in epoch milliseconds; written under the lock when a
	 * thread starts and read by that thread's loop.
	 */
	private long lastUsageTime = -1;

	public IdleStateManager() {
		app = ClientCommonApplication.getInstance();
	}

	/**
	 * Notifies that the application used in some way
	 * by the user.
	 */
	public void notifyUsage() {
		// Acts only on a background-to-foreground change; the screen state is checked later in
		// loginXmppOnForegroundIfNeeded.
		if (app.getUCConfiguration().arePushNotificationsForChatEnabled() && isBackground) {
			Log.d(TAG, "[reconnect] notifyUsage");
			isBackground = false;
			loginXmppOnForegroundIfNeeded();
		}
	}

	/**
	 * Notifies that the application is not used
	 */
	public void notifyBackground() {
		if (app.getUCConfiguration().arePushNotificationsForChatEnabled()) {
			Log.d(TAG, "[reconnect] notifyBackground");
			isBackground = true;
			startLogoutXmppThreadIfNeeded();
		}
	}

	@Override
	public void onScreenOn() {
		if (app.getUCConfiguration().arePushNotificationsForChatEnabled()) {
			Log.d(TAG, "[reconnect] onScreenOn");
			isScreenOff = false;
			loginXmppOnForegroundIfNeeded();

		} else {
			if (app.isXmppConnected()) {
				// On tablets an online user is moved back from idle to normal presence.
				if (app.isTablet() && app.getOwnPresenceManager().isOnline()) {
					app.getOwnPresenceManager().notifyNormal();
				}
				app.getXmppManager().stopBGMode();
			}
		}
	}

	@Override
	public void onScreenOff() {
		if (app.getUCConfiguration().arePushNotificationsForChatEnabled()) {
			Log.d(TAG, "[reconnect] onScreenOff");
			isScreenOff = true;
			startLogoutXmppThreadIfNeeded();

		} else {
			if (app.isXmppConnected()) {
				if (app.isTablet() && app.getOwnPresenceManager().isOnline()) {
					app.getOwnPresenceManager().notifyTabletIdle();
				}
				app.getXmppManager().startBGMode();
			}
		}
	}
	/**
	 * A call in progress blocks starting the idle thread, so the logout countdown is retried here
	 * once the call ends.
	 */
	public void onCallEnded() {
		if (app.getUCConfiguration().arePushNotificationsForChatEnabled()
				&& (isScreenOff || isBackground)) {
			startLogoutXmppThreadIfNeeded();
		}
	}

	private void loginXmppOnForegroundIfNeeded() {
		// Both flags must be clear; for example, leaving the background while the screen is still
		// off does nothing.
		if (!isBackground && !isScreenOff) {
			//load missed messages
			MockMSRPChatManager.getInstance().getUMSMessageChangeLog();
			// The pending logout is cancelled before login so it cannot disconnect right after
			// reconnecting.
			cancelThread();
			if (!app.isXmppConnected()) {
				Log.d(TAG, "[reconnect] loginXmppOnForeground");
				app.getConnectionManager().loginXMPPOnForeground();
			}
		}
	}

	private synchronized void startLogoutXmppThreadIfNeeded() {
		// Allows at most one idle thread, and none while group chats exist or a call is active;
		// synchronized with cancelThread so start and cancel do not interleave.
		if (idleThread == null
				&& !MockMSRPChatManager.getInstance().hasGroupChats()
				&& !app.getSipCallManager().isCurrentlyCalling()) {
			lastUsageTime = System.currentTimeMillis();
			idleThread = new IdleThread();
			idleThread.start();
			Log.d(TAG, "[reconnect] idleThread started");
		}
	}

	private synchronized void cancelThread() {
		if (idleThread != null) {
			idleThread.cancel();
			idleThread = null;
			Log.d(TAG, "[reconnect] idleThread canceled");
		}
	}

	private class IdleThread extends Thread {

		private final static int BACKGROUND_TIMEOUT = 60000;

		private boolean toCancel;

		@Override
		public void run() {
			// Checks every 10 s until 60 s have passed since lastUsageTime, so logout comes 60 to
			// 70 s after the start; an interrupt only restarts the wait.
			while ((System.currentTimeMillis() - lastUsageTime) < BACKGROUND_TIMEOUT) {
				try {
					sleep(10000);
					if (toCancel) {
						return;
					}
				} catch (InterruptedException e) {
					continue;
				}
			}

			// The conditions are checked again because the state may have changed during the wait;
			// cancelThread then clears the field so a later event can start a new thread.
			if (!toCancel) {
				if ((isScreenOff || isBackground)
						&& !MockMSRPChatManager.getInstance().hasGroupChats()
						&& !app.getSipCallManager().isCurrentlyCalling()) {
					Log.d(TAG, "[reconnect] logoutXMPPOnBackground");
					app.getConnectionManager().logoutXMPPOnBackground();
				}
				cancelThread();
			}
		}

		public void cancel() {
			toCancel = true;
		}

	}
}
