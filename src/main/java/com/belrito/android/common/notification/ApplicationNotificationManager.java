/*
 * Posts and cancels the app's status-bar notifications and passes each matching event on to the
 * registered MessageNotifiable listeners. Chat notifications use the hash of the chat's session id
 * as their notification id and record it in messageIds, so that notifyAllMessagesRead can cancel
 * them together. Every other kind uses a fixed id, so posting again replaces the earlier one of
 * that kind. The static builder classes create the Notification objects, and the in-call display
 * is handed to a foreground service through an Intent.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.service.IncallStateNotificationForegroundService;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.GuestIQ;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

public class ApplicationNotificationManager {
	/**
	 * Callbacks that let screens keep unread badges and lists in step with the notifications
	 * posted or cancelled here.
	 */
	public static interface MessageNotifiable {
		void onMessageArrived();
		void onVoicemailArrived(int total);
		void onMessageRead();
		void onVoicemailRead();
		void onMissedCall();
		void onMissedCallRead();
		void onTabletMessageArrived(ChatBean chat);
	}
	
	private static final String TAG = Log.getTagClient(ApplicationNotificationManager.class);

	/**
	 * Fixed notification ids: posting with the same id replaces the shown notification, and
	 * cancelling by the id removes it.
	 */
	private static final int NOTIFICATION_TYPE_BG_EVENT = 9;
	public static final int NOTIFICATION_TYPE_CALL = 6;
	private static final int NOTIFICATION_TYPE_MISSED_CALLS = 8;
	private static final int NOTIFICATION_TYPE_PENDING_GUEST = 11;
	
	private static final int NOTIFICATION_TYPE_VOICEMAIL = 7;

	private ClientCommonApplication app;
	private NotificationManager notificationManager;
	/**
	 * Plain ArrayList walked with for-each in the notify methods, so a listener must not add or
	 * remove listeners from inside a callback, or the loop throws ConcurrentModificationException.
	 */
	private List<MessageNotifiable> messageNotifiables = new ArrayList<MessageNotifiable>();
	/**
	 * Ids of posted chat notifications; each show call appends without checking, so the same id
	 * can appear more than once.
	 */
	private List<Integer> messageIds = new ArrayList<Integer>();
    
	/**
	 * Needs ClientCommonApplication.getInstance() to be available already, because both fields are
	 * read from it here.
	 */
	public ApplicationNotificationManager() {
		Log.started(TAG, "ApplicationNotificationManager()#");

		app = ClientCommonApplication.getInstance();
		notificationManager = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void addMessageNotifiable(MessageNotifiable messageNotifiable) {
		messageNotifiables.add(messageNotifiable);
	}

	public void removeMessageNotifiable(MessageNotifiable messageNotifiable) {
		messageNotifiables.remove(messageNotifiable);
	}

	/**
	 * Builds first, then tells listeners, then posts; a session id "a@x" always gives the same id,
	 * so a newer message in that chat replaces its notification.
	 */
	public void showXMPPMessageNotification(ChatBean chatBean) {
		Log.d(TAG, "showXMPPMessageNotify#started");
		Notification xmppMessageNotification = ChatMessageNotificationBuilder.build(app, chatBean);
		notifyMessageArrived();
		int id = chatBean.getSessionId().hashCode();
		messageIds.add(id);
		notificationManager.notify(id, xmppMessageNotification);
	}

	public void showSharingNotification(ChatBean chatBean) {
		Log.d(TAG, "showXMPPMessageNotify#started");
		Notification xmppMessageNotification = ChatMessageNotificationBuilder.buildSharing(app,
				chatBean);
		notifyMessageArrived();
		int id = chatBean.getSessionId().hashCode();
		messageIds.add(id);
		notificationManager.notify(id, xmppMessageNotification);
	}

	/**
	 * Unlike the show methods, this tells no listeners, and ChatMessageNotificationBuilder.rebuild
	 * sets no sound or vibration, so refreshing an existing chat notification stays silent.
	 */
	public void rebuildXMPPMessageNotification(ChatBean chatBean) {
		Log.d(TAG, "rebuildXMPPMessageNotification#started");
		Notification xmppMessageNotification = ChatMessageNotificationBuilder.rebuild(app,
				chatBean);
		int id = chatBean.getSessionId().hashCode();
		messageIds.add(id);
		notificationManager.notify(id, xmppMessageNotification);
	}

	/**
	 * Posts no system notification; it only forwards the chat to listeners, and only while XMPP is
	 * connected.
	 */
	public void showTabletXMPPMessageNotification(ChatBean chatBean) {
		Log.d(TAG, "showTabletXMPPMessageNotify#started");
		if (app.isXmppConnected()) {
			notifyTabletMessageArrived(chatBean);
		}
	}

	/**
	 * Hashes the jid the same way the show methods hash the session id, so it only cancels the
	 * right entry when the two strings are equal; Integer.valueOf makes remove take an object, not
	 * a list index.
	 */
	private void cancelXMPPMessage(String jid) {
		int id = jid.hashCode();
		messageIds.remove(Integer.valueOf(id));
		notificationManager.cancel(id);
	}

	public void showBackgroundEventNotification() {
		Log.d(TAG, "showBackgroundEventNotify#started");
		Notification notification = BackgroundEventNotificationBuilder.build(app);
		notificationManager.notify(NOTIFICATION_TYPE_BG_EVENT, notification);
	}

	public void cancelBackgroundEventMessage() {
		notificationManager.cancel(NOTIFICATION_TYPE_BG_EVENT);
	}

	/**
	 * The same count goes to the builder for the text and to the listeners.
	 */
	public void showVoicemailNotification(int voicemailCount) {
		Notification vmNotification = VoicemailNotificationBuilder.build(
				app, voicemailCount);
		notifyVoicemailArrived(voicemailCount);
		notificationManager.notify(NOTIFICATION_TYPE_VOICEMAIL, vmNotification);
	}

	public void cancelVoicemailNotification() {
		notificationManager.cancel(NOTIFICATION_TYPE_VOICEMAIL);
		notifyVoicemailRead();
	}

	/**
	 * Synchronized with cancelCallingNotification so a start and a stop of the service don't
	 * interleave; a call with no chat sends an empty chat id.
	 */
	public synchronized void showCallingNotification(Call call) {
		Log.d(TAG, "showCallingNotify#started");
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		CallControllerBusinessLogic callController = app.getCallControllerBusinessLogic();
		ChatBean chat = callController.getChatBeanForCall(call);
		String sessionId = chat == null ? "" : chat.getSessionId();
		Intent notificationServiceIntent = new Intent(app, IncallStateNotificationForegroundService.class);
		notificationServiceIntent.putExtra("call_id_extra", call.getId());
		notificationServiceIntent.putExtra("dispaly_name_extra", call.getDisplayName());
		notificationServiceIntent.putExtra("chat_id_extra", sessionId);
		app.startService(notificationServiceIntent);
	}

	/**
	 * Removes any notification with the call id and stops the foreground service started by
	 * showCallingNotification.
	 */
	public synchronized void cancelCallingNotification() {
		notificationManager.cancel(NOTIFICATION_TYPE_CALL);
		Intent notificationServiceIntent = new Intent(app, IncallStateNotificationForegroundService.class);
		app.stopService(notificationServiceIntent);
	}

	public void showPendingGuestNotification(GuestIQ pendingGuest, int pendingCount, boolean isAudible) {
		Log.d(TAG, "showCallingNotify#started");
		Notification notification = PendingGuestRequestNotificationBuilder.build(pendingGuest, pendingCount, isAudible);
		notificationManager.notify(NOTIFICATION_TYPE_PENDING_GUEST, notification);
	}

	public void cancelPendingGuestNotification() {
		notificationManager.cancel(NOTIFICATION_TYPE_PENDING_GUEST);
	}

	/**
	 * Bumps the application's missed-call counter before building, so the count in the text
	 * already includes this call.
	 */
	public void showMissedCallsNotification(String remoteParty) {
		Log.d(TAG, "showCallingNotify#started");
		app.notifyNewMissedCall();
		notificationManager.notify(NOTIFICATION_TYPE_MISSED_CALLS, MissedCallsNotificationBuilder.build(app, remoteParty, app.getNewMissedCallsCount()));
		notifyMissedCall();

	}

	/**
	 * Resets the counter first, so the next missed call starts counting again from the new total.
	 */
	public void cancelMissedCallsNotification() {
		ClientCommonApplication.getInstance().notifyNewMissedCallsResolved();
		notificationManager.cancel(NOTIFICATION_TYPE_MISSED_CALLS);
		notifyMissedCallRead();
	}

	/**
	 * Removes every notification of the app but leaves messageIds and listeners untouched.
	 */
	public void cancelAll() {
		notificationManager.cancelAll();
	}

	public void notifyMessageArrived() {
		Log.d(TAG, "notifyMessageArrived# ");
		for (MessageNotifiable messageNotifiable : messageNotifiables) {
			messageNotifiable.onMessageArrived();
		}
	}
	
	public void notifyTabletMessageArrived(ChatBean chatBean) {
		Log.d(TAG, "notifyTabletMessageArrived# ");
		for (MessageNotifiable messageNotifiable : messageNotifiables) {
			messageNotifiable.onTabletMessageArrived(chatBean);
		}
	}

	/**
	 * Keeps the background-event notification while any event is still unread.
	 */
	public void notifyBackgroundEventRead() {
		Log.d(TAG, "notifyBackgroundEventRead#started");
		
		if (!app.getBackgroundEventManager().haveBackgroundEventNotRead()) {
			cancelBackgroundEventMessage();
		}
		Log.d(TAG, "notifyBackgroundEvent#finished");
	}

	public void notifyMessageRead(String jid) {
		Log.d(TAG, "notifyMessageRead#started");
		cancelXMPPMessage(jid);
		for (MessageNotifiable messageNotifiable : messageNotifiables) {
			messageNotifiable.onMessageRead();
		}
		Log.d(TAG, "notifyMessageRead#finished");
	}
	
	/**
	 * Cancels every tracked chat id, then empties the list; listeners get a single onMessageRead
	 * however many chats were cleared.
	 */
	public void notifyAllMessagesRead() {
		Log.d(TAG, "notifyMessageRead#started");
		for (Integer messageId : messageIds) {
			notificationManager.cancel(messageId);
		}
		messageIds.clear();
		for (MessageNotifiable messageNotifiable : messageNotifiables) {
			messageNotifiable.onMessageRead();
		}
		Log.d(TAG, "notifyMessageRead#finished");
	}

	
	public void notifyVoicemailArrived(int total) {
		Log.d(TAG, "notifyVoicemailArrived# ");
		for (MessageNotifiable messageNotifiable : messageNotifiables) {
			messageNotifiable.onVoicemailArrived(total);
		}
	}

	public void notifyVoicemailRead() {
		Log.d(TAG, "notifyVoicemailRead#started");
		for (MessageNotifiable messageNotifiable : messageNotifiables) {
			messageNotifiable.onVoicemailRead();
		}
		Log.d(TAG, "notifyVoicemailRead#finished");
	}
	
	public void notifyMissedCall() {
		Log.d(TAG, "notifyMissedCall# ");
		for (MessageNotifiable messageNotifiable : messageNotifiables) {
			messageNotifiable.onMissedCall();
		}
	}
	
	public void notifyMissedCallRead() {
		Log.d(TAG, "notifyMissedCallRead#started");
		for (MessageNotifiable messageNotifiable : messageNotifiables) {
			messageNotifiable.onMissedCallRead();
		}
		Log.d(TAG, "notifyMissedCallRead#finished");
	}

}
