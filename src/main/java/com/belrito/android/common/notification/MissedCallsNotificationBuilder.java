/*
 * Builds the missed-call notification, choosing its text from the number of missed calls and the
 * last caller. It is titled with the app name and opens LauncherActivity with the missed-calls
 * action.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.ums.R;

public class MissedCallsNotificationBuilder {
	
	public static Notification build(Context ctx, String lastMissedCall, int missedCallsCount) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
			.setSmallIcon(org.belrito.android.R.drawable.status_icon)
			.setContentTitle(
					ctx.getString(R.string.app_name));
		
		String contentText = ctx.getString(org.belrito.android.R.string.missed_calls);
		
		// For example, a count of 3 gives the count text with 3; a count of 1 with a caller name
		// gives the text naming that caller; a count of 1 with an empty name keeps the generic
		// text.
		if (missedCallsCount > 1) {
			// If formatting the string throws, the unformatted resource is used instead.
			try {
				contentText = ctx.getString(org.belrito.android.R.string.missed_calls_count, missedCallsCount);
			} catch (Exception e) {
				contentText = ctx.getString(org.belrito.android.R.string.missed_calls_count);
			}
		}
		else if (!TextUtils.isEmpty(lastMissedCall)) {
			try {
				contentText = ctx.getString(org.belrito.android.R.string.missed_calls_from, lastMissedCall);
			} catch (Exception e) {
				contentText = ctx.getString(org.belrito.android.R.string.missed_calls_from);
			}
		} 
		
		mBuilder.setContentText(contentText);

		Intent intent = IntentUtils.createSingleTopActivityIntent(ctx, LauncherActivity.class);
		intent.setAction("action_missed_calls");
		// Request code 0 with its own action, so FLAG_UPDATE_CURRENT only refreshes this
		// missed-calls PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
		return mBuilder.build();
	}

}
