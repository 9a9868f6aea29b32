/*
 * Receives push payloads, turns each accepted one into a typed PushNotification, queues it, and
 * drains the queue in arrival order. If the head item needs a login, that login runs before the
 * item is handled. onNewPushNotification filters by registration id and builds the item, and
 * processNextNotification handles or defers the head. When processing starts or joins a login, the
 * class registers itself as the listener, and onLoginSuccess resumes draining. It also builds the
 * shared XsiManager and UmsManager lazily under the class lock, and can drop or rebuild them.
 */
package com.belrito.android.common.push;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.ums.UmsManager;
import com.belrito.xsicore.XsiManager;
import com.belrito.xsicore.XsiSettings;
import com.welmelin.android.common.util.CommonFunction;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Listens for login events so that a login it starts or joins can resume the queued work; every
 * callback except onLoginSuccess and onLogoutSuccess is empty.
 */
public class PushNotificationsManager implements LoginEventsListener {
    private static final String TAG = Log.getTagClient(PushNotificationsManager.class);
    private static final String SUB_TAG = "[PUSH-NOTIFICATION] ";
    /**
     * Built by the first successful getUmsManager call and stays null while the configuration has
     * no UMS HTTP domain.
     */
    private UmsManager umsManager;

    /**
     * Queue of parsed notifications with the oldest first; it is also the lock for
     * processNextNotification. An item leaves it only when it is handled, skipped as silent, or
     * cleared by a deregistration.
     */
    private ArrayList<PushNotification> notifications = new ArrayList<PushNotification>();
    private ClientCommonApplication app;
    // The xsiManager is used by different classes, make sure there are no synchronization issues
    private XsiManager xsiManager;

    private int silentCounter = 0;

    public PushNotificationsManager(ClientCommonApplication app) {
        this.app = app;
    }

    /**
     * Entry point for a received push bundle. Once the push is accepted it always tries to drain
     * the queue, even when the type matched no branch and nothing was queued.
     */
    public void onNewPushNotification(Bundle data) {
        String type = data.getString("type");
        Log.d(TAG, SUB_TAG + "type=" + type);
        // With neither a loaded configuration nor stored restore info there is nothing to log in
        // with, so the device is unregistered and the push itself is dropped.
        if (!app.hasUCConfiguration() && !UCSharedPreference.hasRestoreInfo()) {
            Intent intent = new Intent(app, UCOneRegistrationIntentService.class);
            intent.setAction("action_unregister_call");
            app.startService(intent);
        } else {
            String registrationId = UCSharedPreference.getRegistrationId();
            String pnRegId = data.getString("registrationId", "");
            // Chat-related pushes are accepted without comparing registration ids.
            boolean isChatRelated = PushNotification.TYPE_NEW_TEXT_MESSAGE.equals(type)
                    || PushNotification.TYPE_MUC_INVITE.equals(type)
                    || PushNotification.TYPE_GC_JOIN.equals(type)
                    || PushNotification.TYPE_MSG_READ.equals(type);
            // Every other push needs a stored, non-empty registration id that equals the one in
            // the bundle. A bundle without one yields "", which can never match.
            if (isChatRelated || (!TextUtils.isEmpty(registrationId) && registrationId.equals(pnRegId))) {
                // Only the types listed below are queued; other type values, such as vCard or
                // ContactStore, add nothing.
                if (PushNotification.TYPE_NEW_CALL.equals(type)) {
                    NewCallPushNotification newcallPushNotification = new NewCallPushNotification();
                    newcallPushNotification.extractInfo(data);
                    notifications.add(newcallPushNotification);
                } else if (PushNotification.TYPE_DEREGISTRATION.equals(type)) {
                    DeregistrationPushNotification dereg = new DeregistrationPushNotification();
                    dereg.extractInfo(data);
                    notifications.add(dereg);
                } else if (PushNotification.TYPE_CALL_STATUS_CHANGE.equals(type)) {
                    CallStatusChangePushNotification callChangeNotification = new CallStatusChangePushNotification();
                    callChangeNotification.extractInfo(data);
                    notifications.add(callChangeNotification);
                } else if (PushNotification.TYPE_VOICE_MAIL.equals(type)) {
                    VMPushNotification vmNotification = new VMPushNotification();
                    vmNotification.extractInfo(data);
                    notifications.add(vmNotification);
                } else if (PushNotification.TYPE_RING_SPLASH.equals(type)) {
                    RingSplashPushNotification ring = new RingSplashPushNotification();
                    ring.extractInfo(data);
                    notifications.add(ring);
                } else if (PushNotification.TYPE_NEW_TEXT_MESSAGE.equals(type)) {
                    NewTextPushNotification newTextPN = new NewTextPushNotification();
                    newTextPN.extractInfo(data);
                    notifications.add(newTextPN);
                } else if (PushNotification.TYPE_MUC_INVITE.equals(type)) {
                    // XMPP state is sampled at arrival; the handler later forwards the invite only
                    // if it was false then.
                    MucInvitePushNotivication mucInvitePN = new MucInvitePushNotivication(app.isXmppConnected());
                    mucInvitePN.extractInfo(data);
                    notifications.add(mucInvitePN);
                } else if (PushNotification.TYPE_GC_JOIN.equals(type)) {
                    GuestClientJoinPushNotification guestClientJoinPushNotification = new GuestClientJoinPushNotification(app.isXmppConnected());
                    guestClientJoinPushNotification.extractInfo(data);
                    notifications.add(guestClientJoinPushNotification);
                } else if (PushNotification.TYPE_MSG_READ.equals(type)) {
                    MsgReadPushNotification msgReadPN = new MsgReadPushNotification();
                    msgReadPN.extractInfo(data);
                    notifications.add(msgReadPN);
                }
                processNextNotification();
            } else {
                Log.e(TAG, SUB_TAG + "received PN with reg id=" + pnRegId + " that isn't for this app!");
            }

        }
    }


    /**
     * Looks only at the head of the queue. Handled or skipped items are removed and the method
     * recurses, so a queue of three ready items is drained in one call nested three deep; the
     * synchronized block is reentrant, so the recursion does not deadlock. An item that needs a
     * login stays at the head and holds back the items behind it until onLoginSuccess calls this
     * again.
     */
    private void processNextNotification() {
        synchronized (notifications) {
            if (!notifications.isEmpty()) {
                PushNotification notification = notifications.get(0);
                // Silent text pushes are discarded without any handling.
                if (notification instanceof NewTextPushNotification && ((NewTextPushNotification) notification).isSilent()) {
                    notifications.remove(notification);
                    processNextNotification();
                } else if (0 == notification.loginTypeRequired() && PushNotification.TYPE_DEREGISTRATION.equalsIgnoreCase(notification.getType())) {
                    notifications.remove(notification);
                    String reason = ((DeregistrationPushNotification) notification).getReason();
                    // DeviceTokenLimitExceeded empties the whole queue. Without a configuration it
                    // wipes the stored restore info, token and registration id; with one it
                    // cancels a login in progress or forces a logout.
                    if ("DeviceTokenLimitExceeded".equals(reason)) {
                        BackgroundToast.show(app, app.getString(R.string.push_notification_deregister));
                        notifications.clear();
                        if (!app.hasUCConfiguration()) {
                            UCSharedPreference.clearRestoreInfo();
                            UCSharedPreference.setToken(null);
                            UCSharedPreference.setRegistrationId(null);
                        } else {
                            ConnectionManager connectionManager = app.getConnectionManager();
                            if (connectionManager.isLoggingIn()) {
                                connectionManager.cancelLogin(this);
                            } else {
                                app.onPNForceLogout();
                            }
                        }
                    } else if ("RegistrationFailed".equals(reason)) {
                        UCSharedPreference.setToken(null);
                        UCSharedPreference.setRegistrationId(null);
                        if (!app.hasUCConfiguration()) {
                            UCSharedPreference.clearRestoreInfo();
                        } else {
                            Intent intent = new Intent(app, UCOneRegistrationIntentService.class);
                            intent.setAction("action_register");
                            app.startService(intent);
                        }
                    }
                } else if (1 == notification.loginTypeRequired() && !app.hasUCConfiguration()) {
                    ConnectionManager connectionManager = app.getConnectionManager();
                    if (connectionManager.isLoggingIn()) {
                        connectionManager.addLoginListener(this, 1);
                    } else {
                        if (UCSharedPreference.restoreInfo()) {
                            connectionManager.login(this, 1);
                        }
                    }
                } else if (!app.hasUCConfiguration()) {
                    ConnectionManager connectionManager = app.getConnectionManager();
                    if (connectionManager.isLoggingIn()) {
                        connectionManager.addLoginListener(this, 2);
                    } else {
                        if (UCSharedPreference.restoreInfo()) {
                            connectionManager.login(this, 2);
                        }
                    }
                } else {
                    // A configuration is loaded, so the item is dispatched by type now, whatever
                    // login type it reports. It is removed first, and the next item is processed
                    // at the end.
                    notifications.remove(notification);
                    if (PushNotification.TYPE_NEW_CALL.equalsIgnoreCase(notification.getType())) {
                        // With SIP active, the call goes to the SIP call manager. Otherwise it is
                        // shown as a missed call, named by getPassertedIdentity or by getSender
                        // when that is empty.
                        if (app.isSipActive()) {
                            app.getSipCallManager().onIncomingPushCall((NewCallPushNotification) notification);
                        } else {
                            String displayName = ((NewCallPushNotification) notification).getPassertedIdentity();
                            if (TextUtils.isEmpty(displayName)) {
                                displayName = ((NewCallPushNotification) notification).getSender();
                            }
                            app.getAppNotificationManager().showMissedCallsNotification(displayName);
                        }
                    } else if (PushNotification.TYPE_CALL_STATUS_CHANGE.equals(notification.getType())) {
                        app.getSipCallManager().onPNCallStatusChange((CallStatusChangePushNotification) notification);
                    } else if (PushNotification.TYPE_VOICE_MAIL.equals(notification.getType())) {
                        app.getSipCallManager().onMWI(((VMPushNotification) notification));
                    } else if (PushNotification.TYPE_RING_SPLASH.equals(notification.getType())) {
                        // A ring splash opens a dialog only while SIP is active; otherwise it is
                        // dropped. The identity replaces the From name unless it is empty or the
                        // literal text "null".
                        if (app.isSipActive()) {
                            RingSplashPushNotification ringSplashPN = (RingSplashPushNotification) notification;
                            String name = ringSplashPN.getFrom();
                            if (!TextUtils.isEmpty(ringSplashPN.getPassertedIdentity())
                                    && !"null".equals(ringSplashPN.getPassertedIdentity())) {
                                name = ringSplashPN.getPassertedIdentity();
                            }
                            String number = ringSplashPN.getCallingNumber();
                            Intent showDialog = new Intent(app, DialogActivity.class);
                            // The activity is started from the application context, which Android
                            // allows only with FLAG_ACTIVITY_NEW_TASK.
                            showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            showDialog.putExtra("com.belrito.android.common.activity.EXTRA_RING_SPLASH_NAME", name);
                            showDialog.putExtra("com.belrito.android.common.activity.EXTRA_RING_SPLASH_NUMBER", number);
                            showDialog.setAction("com.belrito.android.common.activity.ACTION_SHOW_RING_SPLASH_DIALOG");
                            app.startActivity(showDialog);
                        }

                    } else if (PushNotification.TYPE_NEW_TEXT_MESSAGE.equals(notification.getType())) {
                        // A text push triggers a fetch of the UMS message change log only while
                        // XMPP is disconnected.
                        if (!app.isXmppConnected()) {
                            MockMSRPChatManager.getInstance().getUMSMessageChangeLog();
                        }
                    } else if (PushNotification.TYPE_MSG_READ.equals(notification.getType())) {
                        MsgReadPushNotification msgReadPN = (MsgReadPushNotification) notification;
                        // Id "0" or no id marks every chat as read and refreshes the app
                        // notifications and chat listeners; any other id marks only that message.
                        if (msgReadPN.areAllMessagesRead()) {
                            MockMSRPChatManager.getInstance().handleAllChatsAsReadPushNotification();
                            app.getAppNotificationManager().notifyAllMessagesRead();
                            MockMSRPChatManager.getInstance().notifyChatChanged();
                        } else {
                            MockMSRPChatManager.getInstance().markMessageAsRead(msgReadPN.getMsgId());
                        }
                    } else if (PushNotification.TYPE_MUC_INVITE.equals(notification.getType())) {
                        MucInvitePushNotivication mucInvitePN = (MucInvitePushNotivication) notification;
                        // The invite is forwarded only if XMPP was down when the push arrived,
                        // with an empty string as the fourth argument.
                        if (!mucInvitePN.isXmppConnectedOnCreation()) {
                            app.getXmppManager().onGroupChatInvitationReceived(mucInvitePN.getJid(), mucInvitePN.getRoomInviterJid(), mucInvitePN.getRoomInviterName(), "");
                        }
                    } else if (PushNotification.TYPE_GC_JOIN.equals(notification.getType())) {
                        GuestClientJoinPushNotification guestClientJoinPN = (GuestClientJoinPushNotification) notification;
                        // The same rule applies to guest joins: the GuestIQ is forwarded only if
                        // XMPP was down at arrival.
                        if (!guestClientJoinPN.isXmppConnectedOnCreation()) {
                            app.getXmppManager().onGuestClientRequestPNReceived(guestClientJoinPN.getGuestIQ());
                        }
                    }
                    processNextNotification();
                }
            }
        }
    }

    /**
     * Stops listening, then resumes draining on a new thread instead of the thread that delivered
     * the callback. The notifications lock serialises this drain with any other.
     */
    @Override
    public void onLoginSuccess() {
        ConnectionManager connectionManager = app.getConnectionManager();
        connectionManager.removeLoginListener(this);

        new Thread() {
            public void run() {
                processNextNotification();
            }
        }.start();
    }

    @Override
    public void onLoginFailed(String error) {
        // empty intentionally
    }

    @Override
    public void onXMPPConnectionUnauthorised() {
        // empty intentionally
    }

    /**
     * Stops listening and wipes the stored restore info that the on-demand login paths rely on.
     */
    @Override
    public void onLogoutSuccess() {
        ConnectionManager connectionManager = app.getConnectionManager();
        connectionManager.removeLoginListener(this);
        UCSharedPreference.clearRestoreInfo();
    }

    @Override
    public void onLoginRequiresConfirmation() {
        // empty intentionally
    }

    @Override
    public void onLoginUpdateEmergencyLocation(boolean isLocationOperatorEnabled) {
        // empty intentionally
    }

    @Override
    public void onLocationVerificationSuccessfulUpdated() {
        // empty intentionally
    }

    @Override
    public void onLocationVerificationFailed() {
        // empty intentionally
    }

    @Override
    public void onRedirectUrl(String message) {
        // empty intentionally
    }

    @Override
    public void onWaitingForStatus() {
        // empty intentionally
    }

    @Override
    public void onPermissionsRequired() {
        //empty intentionally
    }

    /**
     * Lazily creates the XSI manager from the current configuration or the stored login data.
     */
    public XsiManager getXsiManager() throws Exception {
        // Double-checked creation: the outer test avoids locking once the manager exists, and the
        // inner test stops a thread that waited on the lock from building a second one.
        if (xsiManager == null) {
            synchronized (PushNotificationsManager.class) {
                if (xsiManager == null) {
                    // This local shadows the app field and reads the application singleton.
                    ClientCommonApplication app = ClientCommonApplication.getInstance();
                    XsiSettings xsiSettings = new XsiSettings();
                    UCConfiguration ucSettings = app.getUCConfiguration();
                    // The domain comes from the configuration's XSI root when that is set.
                    // Otherwise, under the old login procedure, it uses the old XSI root, but only
                    // when a configuration exists, so without one no domain is set. In every other
                    // case it uses the server URL and actions path stored in preferences.
                    if (!app.hasUCConfiguration() || TextUtils.isEmpty(ucSettings.getXsiRoot())) {
                        if (app.isOldLoginProcedure()) {
                            if (app.hasUCConfiguration()) {
                                xsiSettings.setXsiDomain(ucSettings.getOldXsiRoot());
                            }
                        } else {
                            xsiSettings.setXsiDomain(UCSharedPreference.getServerUrl());
                            xsiSettings.setXsiActionsPath(UCSharedPreference.getXsiActionsPath());
                        }
                    } else {
                        xsiSettings.setXsiDomain(ucSettings.getXsiRoot());
                        String xsiActionsPath = ucSettings.getXsiActionsPath();
                        // Each path is set only when it is non-empty; otherwise the XsiSettings
                        // value is left untouched.
                        if (!TextUtils.isEmpty(xsiActionsPath)) {
                            xsiSettings.setXsiActionsPath(xsiActionsPath);
                        }
                        String xsiEventsPath = ucSettings.getXsiEventsPath();
                        if (!TextUtils.isEmpty(xsiEventsPath)) {
                            xsiSettings.setXsiEventsPath(xsiEventsPath);
                        }
                    }
                    // Used for authentication
                    xsiSettings.setUserName(UCSharedPreference.getLastLoggedInUser());
                    xsiSettings.setPassword(app.getLastLoggedInPassword());
                    // Force a custom user agent
                    xsiSettings.setUserAgent(CommonFunction.generateUserAgent(app));
                    // The heartbeat timeout is set only when a configuration is loaded.
                    if (app.hasUCConfiguration()) {
                        xsiSettings.setHeartbeatTimeout(app.getUCConfiguration().getXsiChannelHeartbeat());
                    }
                    xsiSettings.setIgnoreSslErrors(UCBuildTimeProperties.ARE_ALL_HTTP_CERTIFICATES_ALLOWED);

                    xsiSettings.setRequestTimeout(30000);
                    xsiManager = new XsiManager(xsiSettings);
                }
            }
        }
        return xsiManager;
    }

    /**
     * Drops the reference without calling release, unlike recreateXsiManager. The next
     * getXsiManager call builds a new instance.
     */
    public void clearXsiManager() {
        synchronized (PushNotificationsManager.class) {
            this.xsiManager = null;
        }
    }

    /**
     * Releases the current XSI manager and creates a new one.
     */
    public void recreateXsiManager() {
        // Release and reset run under the lock, but the rebuild runs after it, so another thread
        // may build first and the inner check in getXsiManager then keeps that instance. Failures
        // are swallowed, leaving the field null until the next getXsiManager call.
        synchronized (PushNotificationsManager.class) {
            if (xsiManager != null) {
                xsiManager.release();
            }
            xsiManager = null;
        }
        try {
            getXsiManager();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Lazily builds the UMS manager with the same double-checked locking as getXsiManager, using
     * the XMPP user name and password from the configuration. If the UMS HTTP domain is empty it
     * builds nothing and returns null, so each later call tries again.
     */
    public UmsManager getUmsManager() throws Exception {
        if (umsManager == null) {
            synchronized (PushNotificationsManager.class) {
                if (umsManager == null) {
                    ClientCommonApplication app = ClientCommonApplication.getInstance();
                    com.belrito.rest.Settings umsSettings = new com.belrito.rest.Settings();

                    UCConfiguration ucSettings = app.getUCConfiguration();
                    if (!TextUtils.isEmpty(ucSettings.getUmsHttpDomainAddress())) {
                        umsSettings.setDomain(ucSettings.getUmsHttpDomainAddress());
                        umsSettings.setUserName(ucSettings.getXmppUserName());
                        umsSettings.setPassword(ucSettings.getXmppPassword());
                        umsSettings.setUserAgent(CommonFunction.generateUserAgent(app));
                        umsSettings.setIgnoreSslErrors(UCBuildTimeProperties.ARE_ALL_HTTP_CERTIFICATES_ALLOWED);
                        umsSettings.setSslEnabled(ucSettings.isUmsHttpHostUseSsl());
                        String srvName = ucSettings.getUmsHttpSRVName();
                        // With no SRV name, discovery type 0 is used. Otherwise type 1 is used and
                        // the service name gets a suffix, so "_ums" becomes "_ums._tcp.".
                        if (TextUtils.isEmpty(srvName)) {
                            umsSettings.setServiceDiscoveryType(0);
                        } else {
                            umsSettings.setServiceDiscoveryType(1);
                            umsSettings.setServices(srvName + "._tcp.");
                        }

                        umsSettings.setRequestTimeout(30000);
                        umsManager = new UmsManager(umsSettings);
                    }
                }
            }
        }
        return umsManager;
    }

    /**
     * Drops the reference without calling release; the next getUmsManager call builds a new
     * instance.
     */
    public void clearUmsManager() {
        synchronized (PushNotificationsManager.class) {
            this.umsManager = null;
        }
    }

    /**
     * Releases the current UMS manager and creates a new one.
     */
    public void recreateUmsManager() {
        // Same order as recreateXsiManager: release and reset under the lock, then an unlocked
        // rebuild whose failure leaves the field null.
        synchronized (PushNotificationsManager.class) {
            if (umsManager != null) {
                umsManager.release();
            }
            umsManager = null;
        }
        try {
            getUmsManager();
        } catch (Exception e) {
            // ignore
        }
    }
}
