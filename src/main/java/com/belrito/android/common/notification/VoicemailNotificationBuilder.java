/*
 * Builds the voicemail notification with a plural message text for the count, a number badge only
 * for a positive count, and a tap action that opens LauncherActivity with the voicemail action.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.ums.R;

/**
 * Builds the notification of waiting voice messages; a tap calls the
 * voicemail through the launcher (MainActivity.ACTION_VOICEMAIL).
 */
public class VoicemailNotificationBuilder {

	public static Notification build(Context ctx, int voicemailCount) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
			.setSmallIcon(org.belrito.android.R.drawable.status_icon)
			.setContentTitle(ctx.getString(R.string.app_name));

		// The count both selects the plural form and fills its placeholder, so the text is set
		// even for zero.
		mBuilder.setContentText(ctx.getResources().getQuantityString(
				org.belrito.android.R.plurals.new_voicemails, voicemailCount, voicemailCount));
		// For zero or a negative count no number is shown.
		if (voicemailCount > 0) {
			mBuilder.setNumber(voicemailCount);
		}

		Intent intent = IntentUtils.createSingleTopActivityIntent(ctx, LauncherActivity.class);
		intent.setAction(MainActivity.ACTION_VOICEMAIL);
		// Request code 0 with FLAG_UPDATE_CURRENT makes each build reuse one PendingIntent and
		// refresh its intent; FLAG_IMMUTABLE stops the receiver from altering it.
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		mBuilder.setContentIntent(pendingIntent);
		// Only the default lights are requested, not the default sound or vibration.
		mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
		return mBuilder.build();
	}

}
