/*
 * Registers and unregisters this device's GCM token with two push back ends: an Xsi registration
 * for call and voicemail events, and a UMS device registration for chat. onHandleIntent maps each
 * action to a private method and runs it on a new thread. A refresh fetches the current token from
 * InstanceID and compares it with the stored one. If it changed, the refresh deletes the old
 * server registration and then registers again. UCSharedPreference holds the shared state, a token
 * and a registration id for each back end. Every server callback starts yet another thread before
 * it touches that state, so no step here blocks the caller.
 */
package com.belrito.android.common.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.ums.UmsManager;
import com.belrito.xsicore.XsiManager;
import com.google.android.gms.iid.InstanceID;
import com.welmelin.android.common.util.CommonFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Work runs on threads started by onHandleIntent, not on the IntentService worker thread, so
 * onHandleIntent returns as soon as each thread is started and intents are no longer handled one
 * after another.
 */
public class UCOneRegistrationIntentService extends IntentService {
	public static final String ACTION_REGISTER = "action_register";
	public static final String ACTION_UNREGISTER = "action_unregister";
	/**
	 * Read for every intent but used only by the Xsi refresh; when true it forces delete and
	 * re-register even if the token is unchanged, and the UMS refresh has no such option.
	 */
	public static final String EXTRA_FORCE_REFRESH = "extra_force_refresh";
	public static final String ACTION_REGISTER_CALL = "action_register_call";
	public static final String ACTION_UNREGISTER_CALL = "action_unregister_call";
	public static final String ACTION_REGISTER_CHAT = "action_register_chat";
	public static final String ACTION_UNREGISTER_CHAT = "action_unregister_chat";
	/**
	 * This action always passes allow=true; nothing here sends false.
	 */
	public static final String ACTION_ALLOW_TERMINATION = "action_allow_termination";

	private static final String TAG = Log.getTagClient(UCOneRegistrationIntentService.class);

	private static final String ANDROID = "Android";

	// Constants for push notification string matching
	private static final String INCOMING_CALL = "NEW_CALL";
	private static final String CALL_STATUS_UPDATE = "CALL_UPD";
	private static final String MWI = "MWI";
	private static final String RNG_SPLSH = "RNG_SPLSH";
	private static final String NEW_TXT_MSG = "NEW_TXT_MSG";

	protected static final int HTTP_SOCKET_TIMEOUT_MILLISECONDS = 20 * 1000;
	protected static final int HTTP_CONNECTION_TIMEOUT_MILLISECONDS = 15 * 1000;

	private static final String[] TOPICS = {"global"};

	/**
	 * IntentService uses the name passed to super for its worker thread.
	 */
	public UCOneRegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// The action is compared as the argument of constant.equals, so a null action matches no
		// branch and the intent is ignored.
		final String action = intent.getAction();
		final boolean forceRefresh = intent.getBooleanExtra(EXTRA_FORCE_REFRESH, false);
		if (ACTION_REGISTER.equals(action)) {
			new Thread() {
				public void run() {
					refreshToken(forceRefresh);
				}
			}.start();
		} else if (ACTION_REGISTER_CALL.equals(action)) {
			new Thread() {
				public void run() {
					refreshXsiToken(forceRefresh);
				}
			}.start();
		} else if (ACTION_REGISTER_CHAT.equals(action)) {
			new Thread() {
				public void run() {
					refreshUmsToken();
				}
			}.start();
		} else if (ACTION_UNREGISTER.equals(action)) {
			new Thread() {
				public void run() {
					unregister();
				}
			}.start();
		} else if (ACTION_UNREGISTER_CALL.equals(action)) {
			new Thread() {
				public void run() {
					unregisterXsi();
				}
			}.start();
		} else if (ACTION_UNREGISTER_CHAT.equals(action)) {
			new Thread() {
				public void run() {
					unregisterUms();
				}
			}.start();
		} else if (ACTION_ALLOW_TERMINATION.equals(action)) {
			new Thread() {
				public void run() {
					handleSharedCallAppearance(true);
				}
			}.start();
		}
	}

	/**
	 * Xsi is torn down before UMS, and each has its own try/catch, so a failure in one does not
	 * stop the other.
	 */
	private void unregister() {
		unregisterXsi();
		unregisterUms();
	}

	private void unregisterXsi() {
		try {
			// The manager is taken before clearXsiManager is called, and this local reference is
			// the one released later, including inside the async callback.
			XsiManager xsiManager = ClientCommonApplication.getInstance().getPushNotificationsManager().getXsiManager();
			ClientCommonApplication.getInstance().getPushNotificationsManager().clearXsiManager();
			String token = UCSharedPreference.getRegistrationId();
			// With no stored registration id there is nothing to delete on the server, so only the
			// local token is cleared.
			if (token == null) {
				UCSharedPreference.setToken(null);
				xsiManager.release();
			} else {
				xsiManager.deletePushNotificationRegistration(token, null, new IResultCallback() {
					@Override
					public void onRequestFinished(final int code, final Variant data, int httpCode, Map<String, String> httpHeaders) {
						new Thread() {
							public void run() {
								UCSharedPreference.setToken(null);
								// The token is cleared on any result, but the id only on code 0.
								// After a failed delete, the next refresh finds an id and a null
								// token, sees the fetched token as changed, and deletes again
								// before registering.
								if (code == 0) {
									UCSharedPreference.setRegistrationId(null);
								}
								xsiManager.release();
								Log.d(TAG, "Code: " + code + "--->" + data);
							}
						}.start();
					}
				});
			}
		} catch (Exception e) {
			Log.e(TAG, "sendDeregistrationToServer failed.", e);
		}
	}

	private void unregisterUms() {
		try {
			UmsManager umsManager = ClientCommonApplication.getInstance().getPushNotificationsManager().getUmsManager();
			ClientCommonApplication.getInstance().getPushNotificationsManager().clearUmsManager();
			// Same pattern as unregisterXsi, with the UMS id and the user's own full JID
			// identifying the device.
			String token = UCSharedPreference.getUmsRegistrationId();
			if (token == null) {
				UCSharedPreference.setUmsToken(null);
				umsManager.release();
			} else {
				umsManager.unregisterDevice(ClientCommonApplication.getInstance().getXmppManager().getOwnFullJid(), token, new UmsManager.IGenericResult() {
					@Override
					public void onRequestFinished(final int code, final UmsManager.Status status, final Object result) {
						new Thread() {
							public void run() {
								UCSharedPreference.setUmsToken(null);
								if (code == 0) {
									UCSharedPreference.setUmsRegistrationId(null);
								}
								umsManager.release();
								Log.d(TAG, "Code: " + code + "--->" + status);
							}
						}.start();
					}
				});
			}
		} catch (Exception e) {
			Log.e(TAG, "sendDeregistrationToServer failed.", e);
		}
	}

	/**
	 * Each back end refreshes only when its configuration flag is set; forceRefresh reaches only
	 * the Xsi path.
	 */
	private void refreshToken(boolean forceRefresh) {
		if (ClientCommonApplication.getInstance().getUCConfiguration().arePushNotificationsEnabled()) {
			refreshXsiToken(forceRefresh);
		}
		if (ClientCommonApplication.getInstance().getUCConfiguration().arePushNotificationsForChatEnabled()) {
			refreshUmsToken();
		}
	}

	private void refreshXsiToken(boolean forceRefresh) {
		final String token = UCSharedPreference.getRegistrationId();
		// An empty or missing registration id means no server registration exists, so it registers
		// directly without deleting.
		if (TextUtils.isEmpty(token)){
			registerXsiPush();
		}else{
			try {
				InstanceID instanceID = InstanceID.getInstance(this);
				final String refreshToken = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
					"GCM", null);
				String oldToken = UCSharedPreference.getToken();
				// Example: stored "A", fetched "B" leads to delete then register; stored "A",
				// fetched "A" with forceRefresh false does nothing.
				if (!refreshToken.equals(oldToken) || forceRefresh) {
					final XsiManager xsiManager = ClientCommonApplication.getInstance().getPushNotificationsManager().getXsiManager();
					xsiManager.deletePushNotificationRegistration(token, null, new IResultCallback() {
						@Override
						public void onRequestFinished(final int code, final Variant data, int httpCode, Map<String, String> httpHeaders) {
							new Thread() {
								public void run() {
									// Both values are cleared and registration retried whatever
									// the delete code was, so a failed delete still leads to a new
									// registration.
									UCSharedPreference.setToken(null);
									UCSharedPreference.setRegistrationId(null);
									Log.d(TAG, "Code: " + code + "--->" + data);
									registerXsiPush();
								}
							}.start();
						}
					});
				}
			} catch (Exception e) {
				Log.e(TAG, "sendDeregistrationToServer failed.", e);
			}
		}
	}

	private void refreshUmsToken() {
		final String token = UCSharedPreference.getUmsRegistrationId();
		if (TextUtils.isEmpty(token)){
			registerUmsPush();
		}else {
			try {
				InstanceID instanceID = InstanceID.getInstance(this);
				String refreshToken = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
					"GCM", null);
				String oldToken = UCSharedPreference.getUmsToken();
				// Unlike the Xsi path there is no force flag, so an unchanged token never triggers
				// re-registration.
				if (!refreshToken.equals(oldToken)) {
					final UmsManager umsManager = ClientCommonApplication.getInstance().getPushNotificationsManager().getUmsManager();
					umsManager.unregisterDevice(ClientCommonApplication.getInstance().getXmppManager().getOwnFullJid(), token, new UmsManager.IGenericResult() {
						@Override
						public void onRequestFinished(final int code, final UmsManager.Status status, final Object result) {
							new Thread() {
								public void run() {
									// As in the Xsi refresh, both values are cleared and
									// registration follows regardless of the unregister result.
									UCSharedPreference.setUmsToken(null);
									UCSharedPreference.setUmsRegistrationId(null);
									Log.d(TAG, "Code: " + code + "--->" + status);
									registerUmsPush();
								}
							}.start();
						}
					});
				}
			} catch (Exception e) {
				Log.e(TAG, "sendDeregistrationToServer failed.", e);
			}
		}
	}

	/**
	 * A failure fetching the token or building the request is reported through onPNRegisterFailed.
	 * A server rejection is reported later from the callback in sendRegistrationToServer.
	 */
	private void registerXsiPush(){
		try {
			InstanceID instanceID = InstanceID.getInstance(this);
			String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
				"GCM", null);

			Log.i(TAG, "GCM Registration Token received");

			// Send any registration to your app's servers.
			sendRegistrationToServer(token);
		} catch (Exception e) {
			Log.e(TAG, "Failed to complete token refresh", e);
			ClientCommonApplication.getInstance().getConnectionManager().onPNRegisterFailed();
		}
	}

	/**
	 * Mirrors registerXsiPush but reports failures through the chat callback
	 * onChatPNRegisterFailed.
	 */
	private void registerUmsPush(){
		try {
			InstanceID instanceID = InstanceID.getInstance(this);
			final String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
				"GCM", null);

			Log.i(TAG, "GCM Registration Token received");

			// Send any registration to your app's servers.
			sendUmsRegistrationToServer(token);
		} catch (Exception e) {
			Log.e(TAG, "Failed to complete token refresh", e);
			ClientCommonApplication.getInstance().getConnectionManager().onChatPNRegisterFailed();
		}
	}

	private void sendUmsRegistrationToServer(final String token) throws Exception{
		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		String appVersion = pInfo.versionName;
		String appName = pInfo.packageName;
		// A new device id is generated on every registration and is stored only if the server
		// accepts it.
		final String registrationId = CommonFunction.generateUmsUdid();
		UmsManager umsManager = ClientCommonApplication.getInstance().getPushNotificationsManager().getUmsManager();
		umsManager.registerDevice(ClientCommonApplication.getInstance().getXmppManager().getOwnFullJid(), registrationId, appName,
				ANDROID, Build.VERSION.SDK_INT + "", appVersion, token, new UmsManager.IGenericResult() {
            @Override
            public void onRequestFinished(final int code, final UmsManager.Status status, final Object result) {
				new Thread() {
					public void run() {
						// Code 0 is success: the token and id are saved, the connection manager is
						// told, and then the UMS message change log is requested.
						if (code == 0){
							UCSharedPreference.setUmsToken(token);
							UCSharedPreference.setUmsRegistrationId(registrationId);
							ClientCommonApplication.getInstance().getConnectionManager().onChatPNRegisterSuccesfull();
							MockMSRPChatManager.getInstance().getUMSMessageChangeLog();
						}else{
							ClientCommonApplication.getInstance().getConnectionManager().onChatPNRegisterFailed();
						}
						Log.d(TAG, "Code chat: " + code + "--->" + status);
					}
				}.start();
            }
		});
	}

	/**
	 * On an empty or null device list nothing is sent. Otherwise only the first device matching
	 * this client's form factor gets an allowTermination request, because the loop breaks after
	 * it.
	 */
	private void handleSharedCallAppearance(boolean allow) {
		try {
			ClientCommonApplication application = ClientCommonApplication.getInstance();
			XsiRequestManager xsiRequestManager = application.getXsiRequestManager();
			ArrayList<AccessDevice> devices = xsiRequestManager.getAccessDevices();
			if (devices != null && !devices.isEmpty()) {
				for (AccessDevice accessDevice : devices) {
					// && binds tighter than ||, so this reads (tablet app and tablet device) or
					// (phone app and mobile device).
					if (application.isTablet() && accessDevice.isDeviceTablet(UCBuildTimeProperties.DEVICE_TYPE_TABLET) || !application.isTablet()
							&& accessDevice.isDeviceMobile(UCBuildTimeProperties.DEVICE_TYPE_MOBILE)) {
						ClientCommonApplication.getInstance().getPushNotificationsManager().getXsiManager().allowTermination(accessDevice.getDeviceLinePort(), allow, new IResultCallback() {
							@Override
							public void onRequestFinished(final int code, final Variant data, int httpCode, Map<String, String> httpHeaders) {
								Log.d(TAG, "handleSharedCallAppearanceCode: " + code + "--->" + data);
							}
						});
						break;
					}
					
				}
				
			}
		}catch (Exception e){
			Log.e(TAG, "Failed to handle SharedCallAppearance", e);
		}
	}

	private void sendRegistrationToServer(String token) throws Exception {
		// Invoked after GCM has issued and assigned a "registration token".
		// This registration token should be sent to your application server and stored.

		XsiManager.PushNotificationToken pnToken = new XsiManager.PushNotificationToken();
		// An empty list is still registered if neither condition below adds events.
		ArrayList<String> list = new ArrayList<String>();

		ClientCommonApplication application = ClientCommonApplication.getInstance();
		// Call events are added when SIP is enabled, unless VoIP mode is configured but not
		// active. Example: SIP on, VoIP mode enabled, not active gives an inner value of true,
		// negated to false, so no call events are added.
		if (application.isSipEnabled() && !(application.getUCConfiguration().isVoipModeEnabled() && !UCSharedPreference.isVoipModeActive())) {
			list.addAll(Arrays.asList(INCOMING_CALL, CALL_STATUS_UPDATE, RNG_SPLSH));
		}

		// Voicemail indication is independent of the SIP check.
		if (application.getUCConfiguration().areMWIEnabled()) {
			list.add(MWI);
		}

		pnToken.m_name = token;
		pnToken.m_notificationEvents = list;

		// Exactly one token entry is sent, carrying the GCM token and its event list.
		XsiManager.PushNotificationToken[] tokens = {pnToken};

		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		String appVersion = pInfo.versionName;
		String appName = pInfo.packageName;
		final String registrationId = CommonFunction.generateRegistrationId();
		XsiManager xsiManager = ClientCommonApplication.getInstance().getPushNotificationsManager().getXsiManager();
		xsiManager.newPushNotificationRegistration(appName, appVersion, registrationId,
				ANDROID, Build.VERSION.SDK_INT + "", tokens, new IResultCallback() {

			@Override
			public void onRequestFinished(final int code, final Variant data, int httpCode, Map<String, String> httpHeaders) {
				new Thread() {
					public void run() {
						// The token and registration id are persisted only on code 0. A later
						// refresh compares against this stored token and uses this id to delete
						// the registration.
						if (code == 0){
							UCSharedPreference.setToken(token);
							UCSharedPreference.setRegistrationId(registrationId);
							ClientCommonApplication.getInstance().getConnectionManager().onPNRegisterSuccesfull();
							BWLocationUtils.handleBWServices();
						}else{
							ClientCommonApplication.getInstance().getConnectionManager().onPNRegisterFailed();
						}
						Log.d(TAG, "Code: " + code + "--->" + data);

					}
				}.start();
			}
		});
	}
}
