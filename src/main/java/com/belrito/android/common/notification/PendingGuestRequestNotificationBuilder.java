/*
 * Builds the system notification shown when a guest asks to join the user's room. build reads
 * strings, the package name and call state from the ClientCommonApplication singleton. It gets
 * three PendingIntents from the private helpers: a tap target that opens LauncherActivity and two
 * buttons aimed at LauncherActivity.PENDING_GUEST_ACTIONS. Sound and vibration are added only for
 * audible requests.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.xmpp.android.core.GuestIQ;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class PendingGuestRequestNotificationBuilder {

    /**
     * Set as the action of the tap intent in getGeneralPendingIntent; it is public so other code
     * can compare an incoming intent's action against it.
     */
    public static final String ACTION_VIEW_PENDING_LIST = "view_pending_list";

    /**
     * pendingUser must be non-null because its display name is read at once. pendingCount only
     * appears in the text and is not checked.
     */
    public static Notification build(GuestIQ pendingUser, int pendingCount, boolean isAudible) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();

        String pendingUsername = pendingUser.getDisplayName();
        // With pendingCount 3, the collapsed title reads as the join-request string followed by "
        // (3)", and the body starts with the guest's display name.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(app)
                .setSmallIcon(R.drawable.ic_stat_guest_request)
                .setContentTitle(app.getString(R.string.my_room_join_request) + " (" + pendingCount + ")")
                .setContentText(pendingUsername + " " + app.getString(R.string.user_has_requested_to_join_your_room));

        PendingIntent generalPendingIntent = getGeneralPendingIntent(app);
        mBuilder.setContentIntent(generalPendingIntent);

        PendingIntent acceptIntent = getAcceptPendingIntent(app, pendingUser);
        PendingIntent declineIntent = getDeclinePendingIntent(app, pendingUser);

        // The expanded layout puts the name and the request text on separate lines and moves the
        // count into the summary text.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(app.getString(R.string.my_room_join_request));
        inboxStyle.addLine(pendingUsername);
        inboxStyle.addLine(app.getString(R.string.user_has_requested_to_join_your_room));
        inboxStyle.setSummaryText(app.getString(R.string.pending_my_room_join_requests) + " (" + pendingCount + ")");
        mBuilder.setStyle(inboxStyle);

        mBuilder.addAction(R.drawable.btn_round_accept_notification,
                app.getString(R.string.accept), acceptIntent);
        mBuilder.addAction(R.drawable.btn_round_decline_notification,
                app.getString(R.string.decline), declineIntent);

        // The sound is set even during a call. Only the default vibration depends on the call
        // check below.
        if (isAudible) {
            mBuilder.setSound(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.meetings));
            // Only vibrate when no call is going on
            boolean audio = app.getPhoneCallStateHandler().isPhoneCallInProgress()
                    || app.getCallControllerBusinessLogic().isCurrentlyCalling();
            if (!audio) {
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
        }

        return mBuilder.build();
    }

    /**
     * All three helpers use request code 0, so the distinct action strings are what keep the
     * accept, decline and tap PendingIntents apart.
     */
    private static PendingIntent getDeclinePendingIntent(Context app, GuestIQ pendingUser) {
        Intent resultIntentDecline = new Intent().setClassName(app, LauncherActivity.PENDING_GUEST_ACTIONS);
        resultIntentDecline.setAction("ACTION_DECLINE_PENDING_GUEST");
        resultIntentDecline.putExtra("EXTRA_PENDING_GUEST_IQ", pendingUser);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so the
        // guest attached is the one from the latest build call.
        PendingIntent acceptIntent = PendingIntent.getActivity(app, 0, resultIntentDecline,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return acceptIntent;
    }

    private static PendingIntent getAcceptPendingIntent(Context app, GuestIQ pendingUser) {
        Intent resultIntentAccept = new Intent().setClassName(app, LauncherActivity.PENDING_GUEST_ACTIONS);
        resultIntentAccept.setAction("ACTION_ACCEPT_PENDING_GUEST");
        resultIntentAccept.putExtra("EXTRA_PENDING_GUEST_IQ", pendingUser);
        PendingIntent acceptIntent = PendingIntent.getActivity(app, 0, resultIntentAccept,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return acceptIntent;
    }

    private static PendingIntent getGeneralPendingIntent(Context app) {
        // The single-top intent built by IntentUtils is combined with FLAG_UPDATE_CURRENT, which
        // refreshes any existing tap PendingIntent.
        Intent generalIntent = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);
        generalIntent.setAction(PendingGuestRequestNotificationBuilder.ACTION_VIEW_PENDING_LIST);
        PendingIntent generalPendingIntent = PendingIntent.getActivity(app, 0, generalIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return generalPendingIntent;
    }

}
