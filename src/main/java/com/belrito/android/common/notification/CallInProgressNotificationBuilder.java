/*
 * Builds the ongoing notification shown while a call is active, titled with the caller's name or a
 * generic calling text when the name is empty. Tapping it opens LauncherActivity with the
 * voice-call action and the call id. The large icon comes from the chat found for the contact uri,
 * and a missing chat gives the default avatar.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.utils.IntentUtils;

import org.belrito.android.R;

public class CallInProgressNotificationBuilder {

	public static Notification build(Context ctx, String displayName, int callId, String contactUri) {
		String title = ctx.getString(R.string.callingnull);
		if (!TextUtils.isEmpty(displayName)) {
			title = displayName;
		}

		Intent intent = IntentUtils.createSingleTopActivityIntent(ctx, LauncherActivity.class);
		intent.setAction("action_voice_call");
		intent.putExtra("EXTRA_CALL_ID", callId);
		// Request code 0 is also used by other builders, but the distinct action keeps this
		// PendingIntent separate, and FLAG_UPDATE_CURRENT replaces its call id on each build.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(contactUri);
		// setOngoing keeps the user from swiping the notification away while the call lasts.
		return new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.status_icon)
		.setLargeIcon(ChatMessageNotificationBuilder.getAvatarForChat(chatBean))
				.setContentTitle(title).setContentText(ctx.getString(R.string.ongoing_call))
				.setContentIntent(contentIntent).setOngoing(true)
				.setDefaults(Notification.DEFAULT_LIGHTS).build();
	}

}
