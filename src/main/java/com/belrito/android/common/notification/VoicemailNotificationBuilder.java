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
 * The notification of new voice mail; tapping it calls the voice mail.
 */
public class VoicemailNotificationBuilder {

    public static Notification build(Context ctx, int voicemailCount) {
        String item = ctx.getString(voicemailCount == 1 ? org.belrito.android.R.string.accessibility_voicemail
                : org.belrito.android.R.string.accessibility_voicemails);
        String contentText = ctx.getString(org.belrito.android.R.string.accessibility_count_new_items,
                voicemailCount, item);

        Intent intent = IntentUtils.createSingleTopActivityIntent(ctx, LauncherActivity.class);
        intent.setAction(MainActivity.ACTION_VOICEMAIL);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(ctx)
                .setSmallIcon(org.belrito.android.R.drawable.status_icon)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(contentText)
                .setNumber(voicemailCount)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .build();
    }
}
