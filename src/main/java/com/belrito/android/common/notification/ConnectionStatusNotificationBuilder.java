/*
 * Builds the notifications that report connection state, each titled with the app name and opening
 * LauncherActivity when tapped. All variants share getBuilder and differ only in their text.
 * buildNoCalls and buildNoIncomingCalls produce the same text, as do buildDisconnected and
 * buildPushDisconnected.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;

import org.belrito.android.R;

public class ConnectionStatusNotificationBuilder {

	static public Notification buildConnected(Context ctx) {
		return getBuilder(ctx)
				.setContentText(ctx.getString(R.string.connected))
				.build();
	}

	static public Notification buildNoCalls(Context ctx) {
		return getBuilder(ctx)
				.setContentText(ctx.getString(R.string.calls_unavailable))
				.build();
	}

	static public Notification buildNoChat(Context ctx) {
		return getBuilder(ctx)
				.setContentText(ctx.getString(R.string.chat_unavailable))
				.build();
	}

	static public Notification buildDisconnected(Context ctx) {
		return getBuilder(ctx)
				.setContentText(ctx.getString(R.string.chat_calls_unavailable))
				.build();
	}
	
	static public Notification buildNoIncomingCalls(Context ctx) {
		return getBuilder(ctx)
				.setContentText(ctx.getString(R.string.calls_unavailable))
				.build();
	}
	
	static public Notification buildPushDisconnected(Context ctx) {
		return getBuilder(ctx)
				.setContentText(ctx.getString(R.string.chat_calls_unavailable))
				.build();
	}
	
	private static NotificationCompat.Builder getBuilder(Context ctx) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
			.setSmallIcon(R.drawable.status_icon)
			.setContentTitle(ctx.getString(com.belrito.ums.R.string.app_name));

		Intent intent = IntentUtils.createSingleTopActivityIntent(ctx, LauncherActivity.class);
		// With flags 0, an existing matching PendingIntent is returned unchanged, so all these
		// variants share one tap target.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
		mBuilder.setContentIntent(contentIntent);
		return mBuilder;
	}
	
}
