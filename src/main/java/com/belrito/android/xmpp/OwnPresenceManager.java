/*
 * Holds the user's own presence status code, message and location, and calls every registered
 * listener after any change. User changes arrive through changePresence. Call, idle and screen
 * events publish temporary presence through the notify methods. Server echoes arrive through
 * onOwnPresenceChanged, alongside connection events. With aggregation enabled, status and free
 * text are sent as UMS requests, and local state changes only in their success callback. Otherwise
 * presence is published over XMPP and stored at once. The codes -500 and -1000 mean invisible and
 * offline, and the temporary changes are skipped in those states.
 */
package com.belrito.android.xmpp;

import android.text.TextUtils;

import com.belrito.android.utils.BackgroundToast;
import com.belrito.ums.UmsManager;
import com.welmelin.android.common.util.CommonFunction;
import com.welmelin.android.common.util.ResUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;

public class OwnPresenceManager {

	/**
	 * Longer messages are cut to this length by setMessage.
	 */
	public static final int MAX_STATUS_LENGTH = 160;
    private static final String UMS_OPERATION_SUCCESS_CODE = "0200001";

	private ArrayList<OwnPresenceChangedListener> presenceListeners;
	private int status;
	private String message;
	private GeoLocation location;
	private ClientCommonApplication app;

	public OwnPresenceManager() {

		presenceListeners = new ArrayList<OwnPresenceChangedListener>();
		// Starts as offline with an empty message, replaced from preferences only when XMPP is
		// already connected.
		status = -1000; 
		message = ""; 

		app = ClientCommonApplication.getInstance();
		if (app.isXmppConnected()) {
			populatePresenceFromPreference();
		}
	}

	public void notifyNormal() {
		// Restores the stored presence after a temporary one, but leaves the invisible and offline
		// states untouched.
		if (status != -500 && status != -1000 && app.isXmppConnected()) {
			updateOwnPresence();
			publishTempPresence(status, message);
		}
	}

	/**
	 * Applies only without aggregation; the current message is kept while the status switches to
	 * busy.
	 */
	public void notifyInCall() {
		if (!ClientCommonApplication.getInstance().getXmppManager()
				.isAggregationEnabled() && status != -500 && status != -1000) {
			// 80 is BUSY
			changeTempPresence(80, message);
		}
	}

	public void notifyInCallNormal() {
		if (!ClientCommonApplication.getInstance().getXmppManager()
				.isAggregationEnabled() && app.isXmppConnected()) {
			notifyNormal();
		}
	}

	/**
	 * Changes local state and listeners only; nothing is published here.
	 */
	public void notifyRemoteInCall() {
		status = 100;
		message = app.getString(R.string.incall_status);
		notifyPresenceChanged();
	}

	public void notifyIdle() {
		if (status != -500 && status != -1000) {
			// -30 is Away
			changeTempPresence(-30, message);
		}
	}

    public void notifyTabletIdle() {
        if (status != -500 && status != -1000) {
            // -5 is Idle
            changeTempPresence(-5, message);
        }
    }
	
	public void addOwnPresenceChangedListener(OwnPresenceChangedListener listener) {
		presenceListeners.add(listener);
		// The new listener is called at once so it can show the current state on registration.
		listener.onPresenceChanged();
	}

	public void removeOwnPresenceChangedListener(OwnPresenceChangedListener listener) {
		presenceListeners.remove(listener);
	}

	/**
	 * Under aggregation, isPresenceChanged chooses whether the status or the message is sent, and
	 * the other argument is ignored. Without aggregation, both are published and stored
	 * immediately.
	 */
	public void changePresence(final int newStatus, final String newMessage, boolean isPresenceChanged) {
		if (app.getXmppManager().isAggregationEnabled()) {
			if (isPresenceChanged) {
				changePresence(newStatus);
			} else {
				changeFreeText(newMessage);
			}
		} else {
			publishPresence(newStatus, newMessage);
			status = newStatus;
			setMessage(newMessage);
			notifyPresenceChanged();
		}
	}

	private void changePresence(final int newStatus) {
		try {
			UmsManager umsManager = app.getPushNotificationsManager().getUmsManager();
			String udid = CommonFunction.generateUmsUdid();
			UmsManager.IGenericResult callback = new UmsManager.IGenericResult() {

				@Override
				public void onRequestFinished(int requestId, final UmsManager.Status status, Object response) {
					// The result is handled on a new thread, so listeners run off the caller's
					// thread.
					new Thread () {
						public void run() {
                            if (status != null && UMS_OPERATION_SUCCESS_CODE.equals(status.m_code)) {
								OwnPresenceManager.this.status = newStatus;
								notifyPresenceChanged();
							} else {
								notifyUmsAggregationHttpCallFailed(R.string.aggregated_presence_set_error);
							}
						}
					}.start();
				}
			};
			// Maps 0 and -10 to deleting the show value, 100 to busy and -30 to away; any other
			// code sends nothing and never triggers the callback.
			if (newStatus == 0 || newStatus == -10) { // if Active selected delete Show
				// A false return means no request was sent; the user gets a toast and listeners
				// redraw with the unchanged state.
				if (!umsManager.deleteShow(udid, callback)) {
					notifyUmsAggregationHttpCallFailed(R.string.aggregated_presence_set_error);
				}
			} else if (newStatus == 100) {
				if (!umsManager.setShow(udid, 1, newStatus, callback)) { // 1 means "Busy"
					notifyUmsAggregationHttpCallFailed(R.string.aggregated_presence_set_error);
				}
			} else if (newStatus == -30) {
				if (!umsManager.setShow(udid, 0, newStatus, callback)) { // 0 means "Away"
					notifyUmsAggregationHttpCallFailed(R.string.aggregated_presence_set_error);
				}
			}
		} catch (Exception e) {
			notifyUmsAggregationHttpCallFailed(R.string.aggregated_presence_set_error);
		}
	}

	private void changeFreeText(final String newMessage) {
		try {
			UmsManager umsManager = app.getPushNotificationsManager().getUmsManager();
			String udid = CommonFunction.generateUmsUdid();
			UmsManager.IGenericResult callback = new UmsManager.IGenericResult() {
				@Override
				public void onRequestFinished(int requestId, final UmsManager.Status status, Object response) {
					new Thread () {
						public void run() {
                            if (status != null && UMS_OPERATION_SUCCESS_CODE.equals(status.m_code)) {
								setMessage(newMessage);
								notifyPresenceChanged();
							} else {
								notifyUmsAggregationHttpCallFailed(R.string.aggregated_status_set_error);
							}
						}
					}.start();
				}
			};
			// A null or empty message clears the free text instead of setting it.
			if (TextUtils.isEmpty(newMessage)) {
				if (!umsManager.deleteFreeText(udid, callback)) {
					notifyUmsAggregationHttpCallFailed(R.string.aggregated_status_set_error);
				}
			} else {
				if (!umsManager.setFreeText(udid, newMessage, callback)) {
					notifyUmsAggregationHttpCallFailed(R.string.aggregated_status_set_error);
				}
			}
		} catch (Exception e) {
			notifyUmsAggregationHttpCallFailed(R.string.aggregated_status_set_error);
		}
	}

	/**
	 * Listeners are notified after the toast so views fall back to the values still held.
	 */
	private void notifyUmsAggregationHttpCallFailed(int resid) {
		BackgroundToast.show(app, app.getString(resid));
		notifyPresenceChanged();
	}
	
	public void onOwnPresenceChanged(Presence presence) {

		int code = -1;
		// A null mode counts as available; its ordinal, the priority and the type name are mapped
		// to one status code by ResUtils.
		if (presence.getMode() == null) {
			code = Presence.Mode.available.ordinal();
		} else {
			code = presence.getMode().ordinal();
		}

		String presenceType = null;
		if (presence.getType() != null) {
			presenceType = presence.getType().name();
		}

		setMessage(presence.getStatus());
		this.status = ResUtils.getPresenceState(presence.getPriority(), presenceType, code);
		location = extractLocation(presence);
		notifyPresenceChanged();
	}

	private GeoLocation extractLocation(Presence presence) {
		// The first "geoloc" extension wins; with none, location becomes null and getLocation
		// returns "".
		for (PacketExtension packetExtension : presence.getExtensions()) {
			if (packetExtension.getElementName().equals("geoloc")) {
				return new GeoLocation(
						(DefaultPacketExtension) packetExtension);
			}
		}
		return null;
	}

	private void changeTempPresence(int newStatus, String message) {
		// Publishing is skipped when disconnected, but the status and message are still stored and
		// listeners are notified.
		publishTempPresence(newStatus, message);
		status = newStatus;
		setMessage(message);
		notifyPresenceChanged();
	}

	public int getStatus() {
		return status;
	}

	public boolean isAway() {
		return status == -30 || status == -100;
	}

	public boolean isOnline() {
		// Includes -5, which notifyTabletIdle sets, so a tablet idle user still counts as online.
		return status == 0 || status == -20 || status == -10 || status == -5;
	}

	public boolean isInvisible() {
		return status == -500;
	}

	public boolean isOffline() {
		return status == -1000;
	}

	public boolean isBusy() {
		return status == 100 || status == 98 || status == 110 || status == 108
				|| status == 80 || status == 78 || status == 60 || status == 58 || status == -75;
	}

	public String getMessage() {
		return message;
	}

	public String getLocation() {
		return location != null ? location.getDisplayString() : "";
	}

	public void onConnectionRestored() {
		populatePresenceFromPreference();
		notifyPresenceChanged();
	}

	public void updateOwnPresence() {
		populatePresenceFromPreference();
		notifyPresenceChanged();
	}

	public void onConnectionLost() {
		// Only the status is reset; the message and location stay for when the connection returns.
		status = -1000;
		notifyPresenceChanged();
	}

	private void populatePresenceFromPreference() {
		// When XMPP is disabled the fields are left unchanged.
		if (app.isXmppEnabled()) {
			XmppManager xmppManager = app.getXmppManager();
			status = xmppManager.getCurrentUserStatus();
			setMessage(xmppManager.getCurrentUserMessage());
		}
	}

	private void publishPresence(int statusCode, String statusMessage) {

		if (app.isXmppEnabled()) {
			XmppManager xmppManager = app.getXmppManager();
			xmppManager.publishPresence(statusCode, statusMessage);
		} else {
			// The values are still stored locally by changePresence after this toast.
			BackgroundToast.show(app, app.getString(R.string.xmpp_not_available));
		}
	}

	private void publishTempPresence(int statusCode, String statusMessage) {
		if (app.isXmppConnected()) {
			app.getXmppManager().publishTempPresence(statusCode, statusMessage);
		}
	}

	private void notifyPresenceChanged() {
		for (OwnPresenceChangedListener listener : presenceListeners) {
			listener.onPresenceChanged();
		}
	}

	private void setMessage(String statusMessage) {
		// For example, a 200-character message keeps its first 160 characters; null stays null.
		if (statusMessage != null && statusMessage.length() > MAX_STATUS_LENGTH) {
			this.message = statusMessage.substring(0, MAX_STATUS_LENGTH);
		} else {
			this.message = statusMessage;
		}
	}
}
