/*
 * Builds chat-message notifications from a ChatBean: its title, the given text and time, an
 * avatar, and an unread count. The public build methods go through build, which adds sound and
 * vibration unless the app has focus or a call is running, while rebuild uses getBuilder alone and
 * stays silent. getBuilder also attaches a generic public version for the lock screen and a tap
 * intent that opens the chat. getAvatarForChat is shared with the call notification.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.utils.IntentUtils;
import com.welmelin.android.common.util.ContactUtils;

import java.util.Date;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ChatMessageNotificationBuilder {

	static public Notification build(ClientCommonApplication app, ChatBean chatBean) {
		return build(app, chatBean, chatBean.getLastMessage(), chatBean.getLastMessageTime());
	}

	static public Notification buildSharing(ClientCommonApplication app, ChatBean chatBean) {
		return build(app, chatBean, app.getString(R.string.share_started), new Date());
	}

	static public Notification rebuild(ClientCommonApplication app, ChatBean chatBean) {
		return getBuilder(app, chatBean, chatBean.getLastMessage(), chatBean.getLastMessageTime())
				.build();
	}

	/**
	 * Tries the stored avatar first, then initials for a single chat or a room-type icon for a
	 * group chat; a null chat gives the default avatar.
	 */
	static public Bitmap getAvatarForChat(ChatBean chatBean) {
		Bitmap bitmap;
		if (chatBean == null) {
			bitmap = AvatarUtils.getDefaultAvatarBitmap();
		} else {
			bitmap = ClientCommonApplication.getInstance().getXmppAvatarManager().getNotificationBitmap(chatBean.getSessionId());
			if (bitmap == null) {
				if (chatBean instanceof SingleChatBean) {
					String label = ContactUtils.getInitials(chatBean);
					bitmap = AvatarUtils.getDefaultAvatarBitmap(label);
				} else {
					// Any ChatBean that is not a SingleChatBean must be a GroupChatBean, or this
					// cast throws ClassCastException.
					bitmap = getGroupChatAvatar((GroupChatBean) chatBean);
				}
			}
		}
		return bitmap;
	}

	private static Notification build(ClientCommonApplication app, ChatBean chatBean,
			String content, Date lastMessageDate) {
		NotificationCompat.Builder mBuilder = getBuilder(app, chatBean, content, lastMessageDate);

		int defaults = 0;
		defaults |= Notification.DEFAULT_LIGHTS;

		// Any of focus, a phone call or an app call keeps the notification silent apart from its
		// lights.
		boolean hasVolume = app.hasFocus()
				|| app.getPhoneCallStateHandler().isPhoneCallInProgress()
				|| app.getCallControllerBusinessLogic().isCurrentlyCalling();
		if (!hasVolume) {
			// Set the sound
			Uri notifyRingToneStr = getClientNotificationUri(app);
			mBuilder.setSound(notifyRingToneStr);
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		mBuilder.setDefaults(defaults);

		return mBuilder.build();
	}

	private static NotificationCompat.Builder getBuilder(ClientCommonApplication app,
			ChatBean chatBean, String content, Date lastMessageDate) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(app);

		// Public version of the notification
		NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(app);

		String jid = chatBean.getSessionId();
		// Create the pending intent and add it to the notification
		Intent intent = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);
		intent.setAction("action_xmpp_message");
		intent.putExtra("com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI", jid);
		// Using the jid's hash as request code gives each chat its own PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes its contact uri extra.
		PendingIntent contentIntent = PendingIntent.getActivity(app, jid.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Records the jid with the chat manager on every build, including rebuilds.
		MockMSRPChatManager.getInstance().addNotificationUri(jid);

		// A null message date falls back to the current time.
		long lastMessageTime = (lastMessageDate == null) ? new Date().getTime() : lastMessageDate
				.getTime();

		// Lock-screen version with a generic title and text, hiding the sender and the message.
		publicBuilder.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_stat_message)
				.setContentTitle(app.getString(R.string.notify_new_messages_title))
				.setAutoCancel(true)
				.setWhen(lastMessageTime)
				.setContentText(app.getString(R.string.notify_new_messages_count));

		// Build up the notification
		mBuilder.setContentIntent(contentIntent)
				.setContentTitle(chatBean.getTitle())
				.setSmallIcon(R.drawable.ic_stat_message)
				.setAutoCancel(true)
				.setPriority(Notification.PRIORITY_MAX)
				// Setting public version for lockscreen.
				.setPublicVersion(publicBuilder.build())
				.setWhen(lastMessageTime)
				.setContentText(content);

		mBuilder.setLargeIcon(getAvatarForChat(chatBean));
		// The number badge is only set above one, for example 3 unread shows 3, while 1 shows
		// none.
		if (chatBean.getNewMessageCount() > 1) {
			mBuilder.setNumber(chatBean.getNewMessageCount());
		}
		return mBuilder;
	}

	/**
	 * A user room takes precedence; otherwise persistence picks the public icon over the group
	 * icon.
	 */
	private static Bitmap getGroupChatAvatar(GroupChatBean gcb) {

		int iconId;
		if (gcb.isRoomUser()) {
			iconId = R.drawable.room_type_user;
		} else {
			if (gcb.isRoomPersistant()) {
				iconId = R.drawable.room_type_public;
			} else {
				iconId = R.drawable.room_type_group;
			}
		}

		Bitmap bitmap = BitmapFactory.decodeResource(ClientCommonApplication.getInstance()
				.getResources(), iconId);
		return bitmap;
	}

	private static Uri getClientNotificationUri(Context context) {
		return Uri.parse("android.resource://" + context.getPackageName() + "/2131099655");
	}

}
