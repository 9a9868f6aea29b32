/*
 * Builds the notification for pending background events, whose text counts the events held by the
 * application's background event manager. Tapping it opens LauncherActivity with the
 * background-event action. Sound, and vibration outside calls, are only added when there is text,
 * so with no events it shows silently with just a title.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class BackgroundEventNotificationBuilder {

	static public Notification build(ClientCommonApplication app) {
		// Create the pending intent and add it to the notification
		Intent intent = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);
		intent.setAction("action_bg_event");
		// Request code 3 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras on every build.
		PendingIntent contentIntent = PendingIntent.getActivity(app, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Build up the notification
		String title = app.getString(R.string.notify_new_bg_requests_title);
		String content =  assembleContentText(app);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(app)
			.setSmallIcon(R.drawable.ic_stat_message)
			.setContentTitle(title)
			.setDefaults(Notification.DEFAULT_LIGHTS)
			.setContentText(content)
			.setAutoCancel(true)
			.setContentIntent(contentIntent);


		// Empty text means zero events, so no sound is set.
		if (!TextUtils.isEmpty(content)) {
			Uri notifyRingToneStr = Uri.parse("android.resource://" + app.getPackageName() + "/2131099655");
			mBuilder.setSound(notifyRingToneStr);
			// During a phone call or an app call only the lights default stays, so the
			// notification doesn't vibrate.
			boolean hasVolume = app.getPhoneCallStateHandler().isPhoneCallInProgress() || app.getCallControllerBusinessLogic().isCurrentlyCalling();
			if (!hasVolume) {
				mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
			}
		}
		return mBuilder.build();
	}

	/**
	 * Returns null for 0 events, the singular string for 1, and the formatted count string
	 * otherwise, for example 4 gives the count text with 4; a failing format falls back to the
	 * unformatted string.
	 */
	private static String assembleContentText(ClientCommonApplication app) {
		int size = app.getBackgroundEventManager().getBackgroundEventSize();
		if (size < 1) {
			return null;
		}
		String s = null;
		try {
			s = app.getString(R.string.notify_new_bg_events_counts, size);
		} catch (Exception e) {
			s = app.getString(R.string.notify_new_bg_events_counts);
		}
		if (size==1) {
			s = app.getString(R.string.notify_new_bg_event_count);
		}
		return s;
	}
	
}
