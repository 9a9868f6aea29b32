/*
 * Logs a user in and out across four channels and keeps them connected: XSI requests, SIP through
 * the native TP JNI manager, XMPP, and push registrations for calls and chat. Each channel has a
 * volatile state code. login() starts a thread that fetches supported services, picks an access
 * device and downloads the configuration, then, after the permission and emergency prompts,
 * reaches initLogin, which starts SIP, XMPP and XSI. Each channel's callback moves its state off
 * STATE_WAITING_LOGIN_RESULT and calls verifyLoginCompleted, which decides once none is still
 * waiting. A ReconnectThread with doubling back-off and a connectivity receiver bring dropped
 * channels back, and a cellular NetworkCallback lets the process bind to mobile data.
 */
package com.belrito.android.common.connection;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.jni.SipConnectionJniCallbacks;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.common.listener.OnNetworkStateChangedListener;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.push.UCOneRegistrationIntentService;
import com.belrito.android.common.utils.DeviceUtils;
import com.belrito.android.service.WiFiWakeService;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.android.xsilibrary.Constants;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.call911.Call911;
import com.belrito.call911.Call911Configuration;
import com.belrito.call911.ICall911EventsListener;
import com.belrito.ums.UmsManager;
import com.belrito.xsicore.XsiManager;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.CommonFunction;
import com.welmelin.android.common.util.ContextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.xbill.DNS.ResolverConfig;

/**
 * This class implements the log in, log out and SIP callbacks. 
 *
 */
public class ConnectionManager implements SipConnectionJniCallbacks, XMPPConnectionListener, ICall911EventsListener {
    
    /**
     * Values of loginType. FULL_LOGIN reports success through login listeners, QUICK_LOGIN may
     * start SIP early from stored restore info, QUICK_LOGIN_INIT_SIP makes initSIP only push new
     * config to an already initialised stack, COMPLETED_QUICK_LOGIN is set once SIP connects in
     * that mode, and verifyLoginCompleted puts the type back to PENDING_LOGIN.
     */
    public static final int PENDING_LOGIN      = 0;
    public static final int FULL_LOGIN         = 1;
    public static final int QUICK_LOGIN        = 2;
    public static final int QUICK_LOGIN_INIT_SIP = 3;
    public static final int COMPLETED_QUICK_LOGIN= 4;
    
    private static final String TAG           = Log.getTagClient(ConnectionManager.class);
    /**
     * Shared state codes for xsiState, sipState, xmppState, pnState and pnChatState. All codes in
     * this class are distinct and are only compared for equality, so their numeric values carry no
     * order.
     */
    private static final int STATE_WAITING_LOGIN_RESULT   = 0;
    private static final int STATE_CONNECTED              = 1;
    private static final int STATE_DISCONNECTED         = 3;
    private static final int STATE_RECONNECTING           = 5;
    private static final int STATE_WAITING_LOGOUT_RESULT  = 7;
    
    /**
     * XMPP login timeout in milliseconds, handed to loginXmpp. onXMPPConnectionFailed doubles it
     * up to MAX_XMPP_TIMEOUT, for example 10000 to 20000 to 40000 to 60000 (80000 is capped).
     * onXMPPConnected and onXMPPDisconnected reset it.
     */
    private static final int DEFAULT_XMPP_TIMEOUT = 10000;
    private static final int MAX_XMPP_TIMEOUT = 60000; // 1min, the same as MAX_RECONNECT_INTERVAL
    
    /*
     * States used to split the XMPP login/logout between foreground and background,
     * and for connecting/disconnecting a single service.
     */
    private static final int STATE_BACKGROUND_DISCONNECTING = 15;
    private static final int STATE_SINGLE_DISCONNECTING = 11;
    private static final int STATE_BACKGROUND_DISCONNECTED = 19;
    private static final int STATE_SINGLE_DISCONNECTED = 17;
    private static final int STATE_FOREGROUND_CONNECTING = 13;
    private static final int STATE_SINGLE_CONNECTING = 9;
    
    /**
     * Volatile because login, logout, reconnect, receiver and native callback threads write these
     * fields, and many readers take no lock.
     */
    private volatile int xsiState  = STATE_DISCONNECTED;
    private volatile int sipState  = STATE_DISCONNECTED;
    private volatile int xmppState = STATE_DISCONNECTED;
    
    /**
     * The running reconnect thread, or null when there is none; it is only replaced inside the
     * synchronized startReconnectThread and stopReconnectThread.
     */
    private ReconnectThread reconnectThread;
    /**
     * A new instance is made on every login(). loginSIP, forceUpdateNetworkState and the network
     * listener register methods dereference it, so they expect login() to have run first. It is
     * registered for broadcasts only in verifyLoginCompleted and unregistered when a SIP logout
     * completes.
     */
    private NetworkReciever networkReciever;
    private volatile int pnState     = STATE_DISCONNECTED;
    private volatile int pnChatState = STATE_DISCONNECTED;
    private volatile int loginType = PENDING_LOGIN;
    private Call911 emergencyCall;

    private ClientCommonApplication app = ClientCommonApplication.getInstance();
    /**
     * A plain list that is iterated from callback threads without a lock; logout() clears it.
     * Contrast loginListeners, which is copy-on-write and is also locked on itself around
     * iteration and add.
     */
    private ArrayList<ConnectionEventListener> connectionEventListeners = new ArrayList<ConnectionEventListener>();
    private CopyOnWriteArrayList<LoginEventsListener> loginListeners = new CopyOnWriteArrayList<LoginEventsListener>();
    /**
     * Holds the configuration XML between download (or restore) and SIP init, and is stored as
     * restore info on the first successful push login. login(), cancelLogin() and a successful
     * verifyLoginCompleted null it.
     */
    private String configurationXml;
    /**
     * Makes notifyUI report a lost connection once; onConnected resets it, as does logout.
     */
    private boolean isConnectionLostNotified;
    /**
     * Set by a SIP connect, or when SIP drops during login; cleared when SIP is initialised and by
     * connection failures with any code other than 2. verifyLoginCompleted starts the reconnect
     * thread only when it is true.
     */
    private boolean hasValidCredentials;
    private CallSettingsData callSettingsData;
    private NetworkListener networkListener;
    /**
     * Set by cancelLogin(listener); verifyLoginCompleted or verifyLogoutCompleted consume it and
     * send the cancel message.
     */
    private boolean isCancel;
    private int xmppTimeout = DEFAULT_XMPP_TIMEOUT;
    
    private static ConnectivityManager cm = (ConnectivityManager)ClientCommonApplication.getInstance()
    		.getSystemService(Context.CONNECTIVITY_SERVICE);
    
    /**
     * Callback for the cellular internet network requested in login(). onAvailable only records
     * the network for lockCellularNetwork. onLosing and onLost drop any process binding, and they
     * tell the native layer the lock is gone only if a binding existed.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("NewApi")
	class NetworkListener extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            cellularNetwork = network;
        }
        @Override
        public void onLosing(Network network, int maxMsToLive) {
            Log.d(TAG, "[network_lock] Losign cellular network");
            // Read before unlockCellularNetwork, because that call nulls boundNetwork and the
            // check after it would then always be false.
            boolean wasBound = boundNetwork != null;
            unlockCellularNetwork();
            cellularNetwork = null;
            if (wasBound) {
                app.getTPJniManager().cellularLockLost();
            }
        }
        @Override
        public void onLost(Network network) {
            Log.d(TAG, "[network_lock] Cellular network lost");
            boolean wasBound = boundNetwork != null;
            unlockCellularNetwork();
            cellularNetwork = null;
            if (wasBound) {
                app.getTPJniManager().cellularLockLost();
            }
        }
    }

    /**
     * Register the requested {@link ConnectionEventListener}.
     * @param connectionEventListener
     */
    public void addConnectionEventListener(
            ConnectionEventListener connectionEventListener) {
        // Duplicates are ignored, so one listener never gets an event twice.
        if (!connectionEventListeners.contains(connectionEventListener)) {
            connectionEventListeners.add(connectionEventListener);
        }
    }

    /**
     * Remove the requested {@link ConnectionEventListener}.
     * @param connectionEventListener
     */
    public void removeConnectionEventListener(
            ConnectionEventListener connectionEventListener) {
        if (connectionEventListeners.contains(connectionEventListener)) {
            connectionEventListeners.remove(connectionEventListener);
        }
    }
    
    /**
     * Resets the states to default/disconnected state. 
     */
    public void cancelLogin(){
    	// Resets only the three channel states and the cached XML; push states, loginType,
    	// isCancel and the listeners stay as they are.
    	xsiState  = STATE_DISCONNECTED;
        sipState  = STATE_DISCONNECTED;
        xmppState = STATE_DISCONNECTED;
        configurationXml = null;
    }
    
    public void onPermissionsHandled() {
    	// Called once the UI has the permissions that handleConfiguration asked for; it resumes at
    	// the emergency prompt checks.
    	handleShowEmergencyDialog();
    }
    
    /**
     * Initiates login flow.
     */
    public void continueLogin() {
    	//this OneTime flag is set before initializing SIP towards the end of login sequence
		UCSharedPreference.acceptOneTimeEmergencyDialog();
		// initLogin makes a blocking XSI profile request and then starts the channels, so it runs
		// off the caller's thread, which is the UI confirming the emergency dialog.
		new Thread() {
			public void run() {
				initLogin();
			}
		}.start();
    }

    /**
     * Performs the login of the user
     * @param listener
     * @param loginType
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("NewApi")
    public void login(final LoginEventsListener listener, int loginType) {
        // Drops any previous configuration so that neither the restore path nor the download can
        // reuse it by mistake.
        configurationXml = null;
        ClientCommonApplication.getInstance().setUCConfiguration(null);
        // The listener is added before loginType and the states change. addLoginListener therefore
        // judges the request against the previous login, and it only calls handleNewLoginType for
        // a new listener if a login was already in progress.
        addLoginListener(listener, loginType);
        this.loginType = loginType;
        
        networkReciever = new NetworkReciever();
        
        // All three channels wait, so verifyLoginCompleted does nothing until every one of them
        // has reported.
        xsiState = STATE_WAITING_LOGIN_RESULT;
        sipState = STATE_WAITING_LOGIN_RESULT;
        xmppState = STATE_WAITING_LOGIN_RESULT;
        
        // The cellular request is made once and kept across logins until logout() unregisters it.
        // After an exception the field is nulled so the next login tries again.
        if (networkListener == null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    NetworkRequest.Builder req = new NetworkRequest.Builder();
                    req.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                    req.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    networkListener = new NetworkListener();
                    cm.requestNetwork(req.build(), networkListener);
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Failed to register for network events!", e);
                networkListener = null;
            }
        }
        
        new Thread("loginThread") {
            public void run() {
                // Cleared so a quick login whose restore info is missing or empty cannot keep call
                // settings from an earlier session.
                callSettingsData = null;
                // Quick login with restore info starts SIP from the stored config and call
                // settings before any XSI round trip. A parse exception is swallowed and the
                // normal XSI login below still runs.
                if(ConnectionManager.this.loginType == QUICK_LOGIN){
                	Log.d(TAG,"start");
            		if(UCSharedPreference.hasRestoreInfo()){
            			Log.d(TAG,"start decrypt call settings");
            			callSettingsData = UCSharedPreference.getStoredCallSettings();
            			Log.d(TAG,"end decrypt call settings");
	            		if(callSettingsData != null){
	            			Log.d(TAG,"start init call settings data");
		            		String licenseString;
		                    if (ConnectionManager.this.app.isTablet()) {
		                    	licenseString = callSettingsData.getBusinessCommunicatorTabletLicense();
		                    } else {
		                    	licenseString = callSettingsData.getBusinessCommunicatorMobileLicense();
		                    }
		                    
		                    // With stored settings but no license for this form factor, login
		                    // fails here and xsiLogin is never reached.
		                    if (licenseString == null) {
		                    	onLoginFailed(R.string.login_failed_invalid_license);
		                        return;
		                    }

	            			LicenseManager.getInstance().setLicense(licenseString);
	            			LicenseManager.getInstance().populateLicenses(callSettingsData);
	            			Log.d(TAG,"start decrypt config");
	            			String tempConfigXML = UCSharedPreference.getStoredUCConfig();
	            			Log.d(TAG,"end decrypt config");
	            			UCConfiguration tempConfig = null;
							try {
								tempConfig = UCConfigurationParser.loadConfigFromString(tempConfigXML);
								if(tempConfig!=null){
									ClientCommonApplication.getInstance().setUCConfiguration(tempConfig);
									ConnectionManager.this.configurationXml = tempConfigXML;
									// loginType is still QUICK_LOGIN at this call, so initSIP
									// takes the full native init path. Setting
									// QUICK_LOGIN_INIT_SIP afterwards makes the later initSIP from
									// initLogin only call updateConfig.
									initSIP();
									ConnectionManager.this.loginType = QUICK_LOGIN_INIT_SIP;
								}	
							} catch (Exception e) {
							}
	            		}	
            		}
				}
                // Runs for every login type, including after an early SIP start, because the
                // license, device and fresh configuration all come from it.
                xsiLogin();
            }

            private void xsiLogin() {
                ConnectionManager.this.app.setIsOldLoginType(false);
                XsiRequestManager xsiRequestManager = ConnectionManager.this.app
                        .getXsiRequestManager();
                
                /**  RetrieveSupportedServices */
                try {
                    // Missing or rejected credentials fail the login. Any other XsiException is
                    // taken to mean the server is not a plain XSI host, and the older download
                    // flow in dmLogin is tried.
                    callSettingsData = xsiRequestManager
                            .getCallSettingsSupportedServicesRequest();
                } catch (MissingCredentialsException mce) {
                    onLoginFailed(R.string.login_failed_wrong_username_and_or_password);
                    return;
                } catch (UnauthorizedXsiException uae) {
                    onLoginFailed(R.string.login_failed_wrong_username_and_or_password);
                    return;
                } catch (XsiException e) {
                	dmLogin();
                    return;
                }

                String licenseString;
                String configTypeUrl;
                if (callSettingsData == null) {
                    return;
                }
                
                /**  GetLicense */
                if (ConnectionManager.this.app.isTablet()) {
                	licenseString = callSettingsData.getBusinessCommunicatorTabletLicense();
                	configTypeUrl = "tablet-config.xml";
                } else {
                	licenseString = callSettingsData.getBusinessCommunicatorMobileLicense();
                	configTypeUrl = "mobile-config.xml";
                }
                
                if (licenseString == null) {
                	onLoginFailed(R.string.login_failed_invalid_license);
                    return;
                } else {
	                /**  If device lock is enabled, set the configuration xml name based on the MAC address, ex: MAC_Address.xml */
	                if (UCBuildTimeProperties.DEVICE_LOCK){
	                	configTypeUrl = DeviceUtils.getBWMACNumber(app) + ".xml";
	                }
	                
	                LicenseManager.getInstance().setLicense(licenseString);
	                LicenseManager.getInstance().populateLicenses(callSettingsData);
	
	                /** Get BW version */
	                BroadWorksVersion version = null;
	                // A failed version query does not stop login; version stays null and is still
	                // passed to setVersion below.
	                try {
	                    version = xsiRequestManager.getVersion();
	                    CallSettings.getInstance().setBroadWorksVersion(version);
	                    Log.d(TAG, "BW Version: " + version);
	                } catch (XsiException xe) {
	                }
	
	                /** GetAvailableDevices/AccessDevices and then Download config */
	                ArrayList<AccessDevice> devices = null;
	                // A failed device query is handled the same way as an empty device list.
	                try {
	                    devices = xsiRequestManager.getAccessDevices();
	                } catch (XsiException e) {
	                }
	                if (devices == null || devices.isEmpty()) {
	                	onLoginFailed(R.string.login_failed_no_device_assigned_to_the_user);
	                    return;
	                }
	                AccessDevice device = null;
	                // Takes the first device whose endpoint type is empty or SCA and whose device
	                // type matches the tablet or mobile constant for this form factor.
	                for (AccessDevice accessDevice : devices) {
	                    if (TextUtils.isEmpty(accessDevice.getEndpointType())
	                            || accessDevice.isEndpointTypeSCA()) {
	                        // for tablet we don't care for BusinessCommunicator
	                        // and we don't have SCA line
	                        if (ConnectionManager.this.app.isTablet()) {
	                            if (accessDevice
	                                    .isDeviceTablet(UCBuildTimeProperties.DEVICE_TYPE_TABLET)) {
	                                device = accessDevice;
	                                break;
	                            }
	                        }else if (accessDevice.isDeviceMobile(UCBuildTimeProperties.DEVICE_TYPE_MOBILE)) {
	                            device = accessDevice;
	                            break;
	                        }
	                    }
	                }
	                if (device == null) {
	                	onLoginFailed(R.string.login_failed_no_device_assigned_to_the_user);
	                    return;
	                }
	                Log.d(TAG, "Device type: " + device.getDeviceType());
	                // The chosen device's line port is stored for later use by other components.
	                UCSharedPreference.setOwnLinePort(device.getDeviceLinePort());
	
	                // The config URL is the device's type URL followed by the file name chosen
	                // above, fetched with that device's credentials. recreateXsiManagers replaces
	                // the request manager, so the version must be set again afterwards or it would
	                // be lost.
	                if (downloadConfiguration(device.getDeviceTypeUrl() + configTypeUrl, device.getUserName(),
	                        device.getPassword())) {
	                    ConnectionManager.this.app.recreateXsiManagers();
	                    ConnectionManager.this.app.getXsiRequestManager().setVersion(version);
	                    // handleConfiguration can go on to initLogin on this same thread, so SIP,
	                    // XMPP and XSI may already be starting before the SCA line ports below are
	                    // stored.
	                    handleConfiguration();
	                } else {
	                    if (UCBuildTimeProperties.DEVICE_LOCK) {
	                        onLoginFailed(R.string.failed_to_retrieve_config);
	                    } else {
	                    	onLoginFailed(R.string.login_failed);
	                    }
	                    return;
	                }
	
	                // Looks through every device returned, not only the one chosen above.
	                handleScaLinePorts(devices);
                }
            }
            
            /** Sequence for xsi login on Old DM or Portal.
             * Login will only succeed if the host specified corresponds to a Portal/DM  
             */
            private void dmLogin() {
                // Fallback login: it sets a fixed license string, then downloads the configuration
                // from the stored server URL with the last user's credentials. Here a failed
                // service query fails the login, while a failed version query is ignored.
                LicenseManager.getInstance().setLicense("broadtouch business communicator mobile - video");
                if (downloadConfiguration(UCSharedPreference.getServerUrl(),
                        UCSharedPreference.getLastLoggedInUser(), ConnectionManager.this.app.getLastLoggedInPassword())) {
                    ConnectionManager.this.app.setIsOldLoginType(true);
                    try {
                        callSettingsData = ConnectionManager.this.app.getXsiRequestManager()
                                .getCallSettingsSupportedServicesRequest();
                        LicenseManager.getInstance().populateLicenses(callSettingsData);
                    } catch (XsiException e) {
                    	onLoginFailed(R.string.login_failed);
                        return;
                    }
                    try {
                        BroadWorksVersion version = ConnectionManager.this.app.getXsiRequestManager().getVersion();
                        CallSettings.getInstance().setBroadWorksVersion(version);
                        Log.d(TAG, "BW Version: " + version);
                    } catch (XsiException xe) {}
                    handleConfiguration();
                } else {
                	onLoginFailed(R.string.login_failed);
                }
            }

            private void handleConfiguration() {
                /**  Reconnect all the xsi managers once config is retrieved */
                ConnectionManager.this.app.getPushNotificationsManager().recreateXsiManager();
                ConnectionManager.this.app.getPushNotificationsManager().recreateUmsManager();
                
                boolean arePNDisabled = !ConnectionManager.this.app
                		.getUCConfiguration().arePushNotificationsEnabled();

                boolean areChatPNDisabled = !ConnectionManager.this.app
                		.getUCConfiguration().arePushNotificationsForChatEnabled();

				// With both kinds of push off, stored restore info is deleted, so a later quick
				// login cannot restore a session that relied on push.
				if (arePNDisabled && areChatPNDisabled && UCSharedPreference.hasRestoreInfo()) { 
                	/** Clean shared  preferences */
					UCSharedPreference.clearRestoreInfo();
                }
                
                // When call push is off but a registration id is still stored, the service is
                // asked to unregister. loginType is forced to FULL_LOGIN so verifyLoginCompleted
                // reports success through login listeners.
                if (arePNDisabled) {
                    pnState = STATE_DISCONNECTED;
                    if (!TextUtils.isEmpty(UCSharedPreference.getRegistrationId())) {
                        ConnectionManager.this.loginType = FULL_LOGIN;
                        Intent unregisterIntent = new Intent(
                                ConnectionManager.this.app,
                                UCOneRegistrationIntentService.class);
                        unregisterIntent
                                .setAction("action_unregister_call");
                        ConnectionManager.this.app.startService(unregisterIntent);
                    }
                }
                // The same handling as for call push, applied to the chat push registration id.
                if (areChatPNDisabled) {
                    pnChatState = STATE_DISCONNECTED;
                    if (!TextUtils.isEmpty(UCSharedPreference.getUmsRegistrationId())) {
                    	ConnectionManager.this.loginType = FULL_LOGIN;
                        Intent unregisterIntent = new Intent(
                                ConnectionManager.this.app,
                                UCOneRegistrationIntentService.class);
                        unregisterIntent
                                .setAction("action_unregister_chat");
                        ConnectionManager.this.app.startService(unregisterIntent);
                    }
                }
                /** Init the sip manager and connect SIP */
                if (ConnectionManager.this.loginType == QUICK_LOGIN) {
                	initSIP();	
                	ConnectionManager.this.loginType = QUICK_LOGIN_INIT_SIP;
                }
                
                // Permissions are requested only in a fresh session. Listeners must then call
                // onPermissionsHandled to continue. Otherwise the flow goes straight to the
                // emergency checks.
                boolean isRestoreSession = UCSharedPreference.hasRestoreInfo();
                if (!ConnectionManager.this.app.getPermissionManager().hasAllPermissions() && ! isRestoreSession) {
                	synchronized (loginListeners) {
                    for (LoginEventsListener loginListener : loginListeners) {
                        loginListener.onPermissionsRequired();
                    }
                	}
                }
                else {
                	handleShowEmergencyDialog();	
                }
            }

            // Resets the three channel states and sends the resource string to every login
            // listener; loginType and the push states are not touched.
            private void onLoginFailed(final int messageRes) {
                xsiState = STATE_DISCONNECTED;
                sipState = STATE_DISCONNECTED;
                xmppState = STATE_DISCONNECTED;
                synchronized (loginListeners) {
	                for (LoginEventsListener loginListener : loginListeners) {
	                    loginListener.onLoginFailed(app.getString(messageRes));
	                }
                }
            }
        }.start();
    }

    /**
     * Handles sca line port method.
     * @param devices
     */
    private void handleScaLinePorts(ArrayList<AccessDevice> devices) {
        // Empty strings are stored when SCA deployment is off or no device type matches, which
        // clears values left by an earlier session. If several devices match, the last one in the
        // list wins.
        String incomingLinePort = "";
        String outgoingLinePort = "";
        UCConfiguration ucConf = app.getUCConfiguration();
        if (ucConf.isExtendedCallcontrolDeploymentSCA()) {
            for (AccessDevice accessDevice : devices) {
                if (accessDevice.getDeviceType().equals(
                        ucConf.getExtendedCallControlDeviceTypeIncomingCalls())) {
                    incomingLinePort = accessDevice.getDeviceLinePort();
                }
                if (accessDevice.getDeviceType().equals(
                        ucConf.getExtendedCallControlDeviceTypeOutgoingCalls())) {
                    outgoingLinePort = accessDevice.getDeviceLinePort();
                }
            }
        }
        UCSharedPreference.setScaIncomingLinePort(incomingLinePort);
        UCSharedPreference.setScaOutgoingLinePort(outgoingLinePort);
    }

    /**
     * Handles to show the emergency dialog method.
     */
    private void handleShowEmergencyDialog() {
        // Chooses one of three routes. It asks for confirmation (the UI then calls continueLogin).
        // Or it asks to update the emergency location, where isBasic is true when the update is
        // not required. Otherwise it goes straight to initLogin on the current thread. Restored
        // sessions skip both prompts.
        boolean isRestoreSession = UCSharedPreference.hasRestoreInfo();
		if (shouldShowEmergencyDialog() && ! isRestoreSession) {
		    onLoginRequiresConfirmation();
		} else if (app.getUCConfiguration().isEnableUpdateEmergencyLocationAtLogin() && ! isRestoreSession) {
		    if (app.getUCConfiguration().isUpdateEmergencyLocationRequired()) {
		    	onLoginUpdateEmergencyLocation(false);
		    } else {
		    	onLoginUpdateEmergencyLocation(true);
		    }
		} else {
			initLogin();
		}
    }

    /**
	 * notifies the listeners method.
	 */
    private void onLoginRequiresConfirmation() {
    	synchronized (loginListeners) {
	        for (LoginEventsListener listener : loginListeners) {
	            listener.onLoginRequiresConfirmation();
	        }
    	}
    }

    /**
     * notifies the listeners for location method.
     * @param isBasic
     */
    private void onLoginUpdateEmergencyLocation(boolean isBasic) {
    	synchronized (loginListeners) {
	        for (LoginEventsListener listener : loginListeners) {
	            listener.onLoginUpdateEmergencyLocation(isBasic);
	        }
    	}
    }

    /**
     * Init xmpp method.
     */
    private void initXMPP() {
        // When XMPP is disabled, the failure callback moves xmppState off waiting so
        // verifyLoginCompleted is not blocked; it also doubles xmppTimeout.
        MockMSRPChatManager.getInstance().clear();
        if (app.isXmppEnabled()) {
            loginXMPP(false);
        } else {
            onXMPPConnectionFailed();
        }
    }

    /**
     * Init sip method.
     */
    private void initSIP() {
    	// Three paths. After an early quick-login init only updated config is sent. With SIP
    	// enabled the native stack gets a full init with the bundled TLS certificate. With SIP
    	// disabled it is marked disconnected and login completion is checked.
    	if (loginType == QUICK_LOGIN_INIT_SIP && app.isSipEnabled()) {
    		app.getTPJniManager().updateConfig(configurationXml);
    	} else if (app.isSipEnabled()) {
			hasValidCredentials = false;
			
			// The certificate resource is read in 10240-byte chunks; read errors are ignored, and
			// the bytes read so far, possibly none, are passed to init.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				InputStream is = app.getResources().openRawResource(R.raw.sip_tls_cert);
				byte[] buff = new byte[10240];
				int bytesRead;
				while ((bytesRead = is.read(buff, 0, buff.length)) > 0) {
					baos.write(buff, 0, bytesRead);
				}
				is.close();
			}
			catch (Exception e) {
				// Ignore
			}
	        // The native init gets the configuration XML, user agent, files directory, call-push
	        // flag, certificate bytes and certificate password.
	        app.getTPJniManager().init(configurationXml, 
	        		CommonFunction.generateUserAgent(app),
	        		app.getFilesDir().getPath(), app.getUCConfiguration().arePushNotificationsEnabled(),
	        		baos.toByteArray(), app.getString(R.string.sip_tls_cert_password) );
	        
	        app.getTPJniManager().setXSISettings(XsiCallManager.createXsiSettings());
	        
	        try {
	        	baos.close();
			}
	        catch (Exception e) {
	        	// Ignore
	        }
	        
	        // Are we running in VoIP mode?
	        if (app.getUCConfiguration().isVoipModeEnabled() && !UCSharedPreference.isVoipModeActive()) {
	            // VoIP mode is not active, so SIP is not connected
	            loginType = FULL_LOGIN;
	            // SIP counts as finished without connecting, and loginType becomes FULL_LOGIN so
	            // the outcome reaches the login listeners.
	            sipState = STATE_DISCONNECTED;
	            verifyLoginCompleted();
	        }
	        else {
	        	loginSIP();
	        }
    	} else {
			// SIP is disabled, so it is treated the same way as inactive VoIP mode.
			loginType = FULL_LOGIN;
			sipState = STATE_DISCONNECTED;
			verifyLoginCompleted();
		}
    }

    /**
     * Init xsi method.
     * @param callSettingsData
     */
    private void initXSI(final CallSettingsData callSettingsData) {
        // Loads service info with the version check, the call recording mode if that feature is
        // supported, and the feature access codes when park, pull or call push is enabled.
        // Failures of the last two are ignored, and xsiState still becomes connected afterwards.
        new Thread("initXSIThread") {
            public void run() {
                Log.v(TAG, "[reconnect] initXSI");
                XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
                CallSettings.getInstance().setServiceInfo(
                        xsiRequestManager.getBroadWorksEnabledServicesRequest(callSettingsData, 
                        		CallSettings.getInstance().isBroadWorksVersionAbove20()));
                if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_CALL_RECORDING)) {
                    try {
                        CallRecordingManager.getInstance().setMode(
                                xsiRequestManager.getCallRecordingModeServiceRequest());
                    } catch (XsiException e) {
                    }
                }
                UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
                if (config.isCallParkEnabled() || config.isCallPullEnabled()
                		|| config.arePushNotificationsEnabled()) {
                    try {
                        ClientCommonApplication.getInstance().setFeatureAccessCodes(
                                xsiRequestManager.getFACServiceRequest());
                    } catch (XsiException e) {
                    }
                }
                xsiState = STATE_CONNECTED;
                Log.v(TAG, "[reconnect] initXSI - connected");
                verifyLoginCompleted();
                
                // Runs after completion has been checked, so storing conference data does not hold
                // up the login result.
                ClientCommonApplication.getInstance().getMyRoomDataManager().storeOwnConferenceData();
            }
        }.start();
    }
    
    /**
     * return true or false
     * @return
     */
    private boolean shouldShowEmergencyDialog(){
    	// True when the confirmation dialog is enabled and either its one-time flag is set or it
    	// recurs, or when the device cannot make phone calls and the config asks for a warning.
    	// Example: enabled, not recurring, already confirmed, phone-capable device gives false.
    	ClientCommonApplication clientCommonApp = ClientCommonApplication.getInstance();
		return (clientCommonApp.getUCConfiguration().isConfirmationDialogEnabled() && 
		         (UCSharedPreference.shouldShowConfirmationDialog() || 
		        		 clientCommonApp.getUCConfiguration().isConfirmationDialogRecurring())) 
		         || (!ContextUtils.hasPhoneCapabilities(app) && 
			        		 clientCommonApp.getUCConfiguration().shouldShowWarningDialogForEmergencyDialing());
    }

    /**
     * Marks the login as cancelled and registers the listener.
     * @param listener
     */
    public void cancelLogin(final LoginEventsListener listener) {
        // Only sets the flag; the login in progress ends in verifyLoginCompleted, which logs out
        // if anything connected or sends a cancel message otherwise.
        isCancel = true;
        addLoginListener(listener, loginType);
    }

    /**
     * Performs the logout of the user
     * @param logoutListener
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("NewApi")
    public void logout(final LoginEventsListener logoutListener) {
        Log.d(TAG, "[reconnect] logout");
        // Dropping the cellular request here lets the next login() register a fresh one.
        if (networkListener != null) {
            try {
                cm.unregisterNetworkCallback(networkListener);
            }
            catch (Exception e) {
                Log.e(TAG, "Failed to unregister network listener!", e);
            }
            networkListener = null;
        }
        stopReconnectThread();
        
		// With call push on, restore info is cleared and the service unregisters. With it off, any
		// push XSI manager is detached before release. Chat push below is handled the same way.
		if (app.getUCConfiguration().arePushNotificationsEnabled()) {
			UCSharedPreference.clearRestoreInfo();
			
			Intent unregisterIntent = new Intent(app, UCOneRegistrationIntentService.class);
			unregisterIntent.setAction("action_unregister_call");
			app.startService(unregisterIntent);
			pnState = STATE_DISCONNECTED;
        } else {
			try {
				XsiManager xsiManager = app.getPushNotificationsManager().getXsiManager();
				if (xsiManager != null) {
					app.getPushNotificationsManager().clearXsiManager();
					xsiManager.release();
				}
			} catch (Exception e) { /* ignore */}
        }
		
		if (app.getUCConfiguration().arePushNotificationsForChatEnabled()) {
			UCSharedPreference.clearRestoreInfo();
			
			Intent unregisterIntent = new Intent(app, UCOneRegistrationIntentService.class);
			unregisterIntent.setAction("action_unregister_chat");
			app.startService(unregisterIntent);
			pnChatState = STATE_DISCONNECTED;
		} else {
			try {
				UmsManager umsManager = app.getPushNotificationsManager().getUmsManager();
				if (umsManager != null) {
					app.getPushNotificationsManager().clearUmsManager();
					umsManager.release();
				}
			} catch (Exception e) { /* ignore */}
		}
		
        // Connection listeners are cleared before the logout threads start, so connection events
        // during logout reach no one; login listeners stay and get the logout result.
        connectionEventListeners.clear();
        isConnectionLostNotified = false;
        callSettingsData = null;
        // Only SIP and XMPP wait for a logout result, because verifyLogoutCompleted checks only
        // those two.
        sipState = STATE_WAITING_LOGOUT_RESULT;
        xmppState = STATE_WAITING_LOGOUT_RESULT;
        addLoginListener(logoutListener, loginType);
        // logoutSIP and logoutXMPP each start their own thread, so jLogout can run before either
        // finishes; xsiState is marked disconnected as soon as jLogout returns.
        new Thread("logoutThread") {
            public void run() {
                logoutSIP();
                MockMSRPChatManager.getInstance().clear();
                logoutXMPP();
                jLogout();
                xsiState = STATE_DISCONNECTED;
            }
        }.start();
    }

    public void jLogout() {
        // Any failure of the XSI logout request is ignored.
        try {
            XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
            if (xsiRequestManager != null) {
                xsiRequestManager.doJLogout();
            }
        } catch (Exception e) { }
    }

    /**
     * Logs out from xmpp only.
     */
    public void logoutXMPPOnly() {
        // The single-disconnect state keeps checkConnectivityState and reconnectXMPP from bringing
        // XMPP back until loginXMPPOnly is called.
        xmppState = STATE_SINGLE_DISCONNECTING;
        for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
            connectionEventListener.onLogoutXmppOnlyStarted();
        }
        logoutXMPP();
    }

    /**
     * Log in only in xmpp.
     */
    public void loginXMPPOnly() {
        xmppState = STATE_SINGLE_CONNECTING;
        for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
            connectionEventListener.onLoginXmppOnlyStarted();
        }
        loginXMPP(true);
    }

    /**
     * Going to background
     */
    synchronized public void logoutXMPPOnBackground() {
        // Moving to background: a connected session is closed; a disconnected one is marked
        // background-disconnected; any attempt in progress is marked background-disconnecting, so
        // its success callback logs out again and its failure ends in background-disconnected.
        // Other states are left unchanged.
        if (xmppState == STATE_CONNECTED) {
            xmppState = STATE_BACKGROUND_DISCONNECTING;
            logoutXMPP();
        } else if (xmppState == STATE_DISCONNECTED) {
            xmppState = STATE_BACKGROUND_DISCONNECTED;
        } else if (xmppState == STATE_FOREGROUND_CONNECTING) {
            xmppState = STATE_BACKGROUND_DISCONNECTING;
        } else if (xmppState == STATE_SINGLE_CONNECTING) {
            xmppState = STATE_BACKGROUND_DISCONNECTING;
        } else if (xmppState == STATE_RECONNECTING) {
            xmppState = STATE_BACKGROUND_DISCONNECTING;
        }
    }

    /**
     * Going on foreground
     */
    synchronized public void loginXMPPOnForeground() {
        // From background-disconnected it logs in at once. From background-disconnecting it only
        // marks foreground-connecting, and onXMPPDisconnected starts the login when the close
        // finishes.
        if (xmppState == STATE_BACKGROUND_DISCONNECTED) {
            xmppState = STATE_FOREGROUND_CONNECTING;
            loginXMPP(true);
        } else if (xmppState == STATE_BACKGROUND_DISCONNECTING) {
            xmppState = STATE_FOREGROUND_CONNECTING;
        }
    }
    
    /**
     * Log out xmpp.
     */
    private void logoutXMPP() {
        new Thread("logoutXMPPThread"){
            public void run() {
                Log.d(TAG, "[reconnect] logoutXMPP");
                XmppManager xmppManager = app.getXmppManager();
                // When no session exists, the disconnect callback is called directly so the state
                // machine, including a pending logout, still finishes.
                if (app.isXmppConnected()) {
	                xmppManager.closeXmpp();
				} else {
					// Just consider XMMP disconnected
					onXMPPDisconnected();
				}
            }
        }.start();
    }

    /**
     * Log out of sip.
     */
    private void logoutSIP() {
        new Thread("logoutSIPThread"){
            public void run() {
                Log.d(TAG, "[reconnect] logoutSIP");
                // The result of disconnectSip comes back through onDisconnected; when SIP is not
                // connected, that callback is called here directly.
                if (app.isSipConnected()) {
	                app.getTPJniManager().disconnectSip();
	                app.getSipCallManager().onSipConnectionLost();
                } else {
                	// Just consider SIP disconnected
                	onDisconnected();
                }
            }
        }.start();
    }
    
    /**
     * Downloads the configuration xml for the device.
     * @return
     */
    private boolean downloadConfiguration(String serverUrl, String username, String password) {
        // An empty URL gives false without a request. Any Throwable is logged and also gives
        // false. The app config and configurationXml change only when parsing returns a
        // configuration.
        boolean downloaded = false;
        if (!TextUtils.isEmpty(serverUrl)) {
            try {
                Log.v(TAG, "[reconnect] downloadConfiguration in with URL=" + serverUrl);
                XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
                String configFileData = getString(xsiRequestManager.downloadConfiguration(
                        serverUrl, username, password));
                if (configFileData != null) {
                    UCConfiguration config = loadConfigurationFromString(configFileData);
                    if (config != null) {
                        app.setUCConfiguration(config);
                        configurationXml = configFileData;
                        downloaded = true;
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "[reconnect] downloadConfiguration exception", t);
            }
        }

        return downloaded;
    }

    /**
     * notifies the listeners for login.
     */
    private void notifyLoginSuccess() {
        synchronized (loginListeners) {
            for (LoginEventsListener listener : loginListeners) {
                listener.onLoginSuccess();
            }
        }
    }

    private static final int BUFFER_SIZE = 16384;

    /**
     * Reads the whole reader in 16384-character chunks and closes it; if read throws, the reader
     * is not closed here.
     */
    private static String getString(Reader reader) throws IOException {
        final char[] charArray = new char[BUFFER_SIZE];
        final StringBuilder builder = new StringBuilder();
        int numCharsRead;
        while ((numCharsRead = reader.read(charArray, 0, charArray.length)) != -1) {
            builder.append(charArray, 0, numCharsRead);
        }
        reader.close();
        return builder.toString();
    }

    /**
     * A parse exception is logged and turned into null, which callers treat as a failed download.
     */
    private UCConfiguration loadConfigurationFromString(String data) {
        UCConfiguration config = null;
        try {
            config = UCConfigurationParser.loadConfigFromString(data);
        } catch (Exception e) {
            Log.e(TAG, "[reconnect]", e);
            config = null;
        }

        return config;
    }

    /**
     * Log in xmpp.
     */
    private void loginXMPP(final boolean isReconnect) {
        // With presence aggregation on, the UMS version is queried asynchronously and the login
        // continues in its callback, on a new thread. The feature must be present and enabled to
        // count as supported. If the request is not accepted or throws, the code below logs in
        // without aggregation.
        if (ClientCommonApplication.getInstance().getUCConfiguration().isPresenceAggregationEnabled()) {
            try {
                UmsManager umsManager = ClientCommonApplication.getInstance().getPushNotificationsManager().getUmsManager();
                UmsManager.IGenericResult getVersionCb = new UmsManager.IGenericResult() {
                    @Override
                    public void onRequestFinished(int requestId, UmsManager.Status st, final Object opaque) {
                        new Thread() {
                            @Override
                            public void run() {
                                boolean isAgregationSupported = false;
                                if (opaque instanceof UmsManager.Version) {
                                    UmsManager.Version ver = (UmsManager.Version)opaque;
                                    UmsManager.Version.Feature feature = ver.getFeature("system", "presence aggregation");
                                    if (feature != null && feature.m_enabled) {
                                        isAgregationSupported = true;
                                    }
                                    else {
                                        isAgregationSupported = false;
                                    }
                                }
                                resumeXmppLogin(isReconnect, isAgregationSupported);
                            }
                        }.start();
                    }
                };
                // Returns only when the request was accepted; the callback then makes the only
                // resumeXmppLogin call for this attempt.
                if (umsManager.getVersion(getVersionCb)) {
                    return;
                }
            }
            catch (Exception e) { }
        }
        // Also reached, and logged, when aggregation is simply disabled in the configuration.
        Log.e(TAG, "[reconnect] loginXMPP - can't check for presence aggregation");
        resumeXmppLogin(isReconnect, false);
    }

    private void resumeXmppLogin(final boolean isReconnect, final boolean isAgregationSupported) {
        new Thread("loginXMPPThread"){
            public void run() {
                Log.v(TAG, "[reconnect] loginXMPP");
                // Passes this manager as the listener, so every XMPP outcome comes back through
                // the onXMPP callbacks below.
                app.getXmppManager().loginXmpp(ConnectionManager.this, xmppTimeout, isReconnect, isAgregationSupported);
            }
        }.start();
    }

    /**
     * Log in sip.
     */
    private void loginSIP() {
        new Thread("loginSIPThread"){
             public void run() {
            	 // Holds the manager lock, which updateNetworkState also takes, so network updates
            	 // sent to the native layer cannot interleave with a connect. Because the lock is
            	 // reentrant, the nested updateNetworkState call does not block.
            	 synchronized(ConnectionManager.this) {
	                 Log.v(TAG, "[reconnect] loginSIP");
	                 
	                 app.getPaniHeaderInfoProvider().registerForGPSEvents();
	                 app.getPaniHeaderInfoProvider().updatePaniHeaderInfo();
	                 // Sends the current network to the native stack before connecting, but only
	                 // if the network changed since the receiver last looked.
	                 networkReciever.updateNetworkState();
                 
	                 // The true return only means the request was made; the outcome arrives later
	                 // through onConnected, onConnectionFailed or onDisconnected.
	                 if (app.getTPJniManager().connectSip()) {
	                	 Log.d(TAG, "[reconnect] connectSip executed!");
	                 }
            	 }
             }
        }.start();
    }

    /**
     * Verify to complete the login process for SDK.
     */
    synchronized private void verifyLoginCompleted() {
        Log.v(TAG, "[reconnect] verifyLoginCompleted");
        // Does nothing while any channel is still waiting. Then any one connected channel means
        // success. Example: XSI connected, SIP off because VoIP mode is inactive, XMPP failed, and
        // login still succeeds; with all three disconnected the failure branch runs.
        if (xsiState != STATE_WAITING_LOGIN_RESULT && sipState != STATE_WAITING_LOGIN_RESULT && xmppState != STATE_WAITING_LOGIN_RESULT) {
            if (xsiState == STATE_CONNECTED || sipState == STATE_CONNECTED || xmppState == STATE_CONNECTED) {
                // The connectivity receiver starts here, only after a login that connected
                // something.
                app.registerReceiver(networkReciever, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                // A cancelled login that did connect is logged out; verifyLogoutCompleted then
                // reports the cancel to login listeners.
                if (isCancel) {
                    logout(null);
                } else {
                    // All connected, notify all listeners connections were a success.
                    app.setLoggedIn(true);
                    WiFiWakeService.setAlarm(app);
                    app.notifyActivityStateChanged();

                    boolean arePNEnabled = app.getUCConfiguration().arePushNotificationsEnabled();
                    boolean areChatPNEnabled = app.getUCConfiguration().arePushNotificationsForChatEnabled();
        			if (arePNEnabled || areChatPNEnabled) {
        				// A restored session reuses stored tokens, and each push channel counts as
        				// connected when its token is non-empty; the getXsiManager and
        				// getUmsManager calls only make sure those managers exist. A fresh session
        				// stores restore info and starts registration, and the result arrives
        				// through the onPNRegister callbacks.
        				if(UCSharedPreference.hasRestoreInfo()){
        					UCSharedPreference.restoreUserSettings();
        					if (arePNEnabled) {
        						pnState = TextUtils.isEmpty(UCSharedPreference.getToken()) ? STATE_DISCONNECTED : STATE_CONNECTED;
        						
								if(pnState == STATE_CONNECTED){
									try {
										app.getPushNotificationsManager().getXsiManager();
		        					} catch (Exception e) { /* ignore */}
								}
        					}
        					if (areChatPNEnabled) {
        						pnChatState = TextUtils.isEmpty(UCSharedPreference.getUmsToken()) ? STATE_DISCONNECTED : STATE_CONNECTED;
        						
        						if(pnChatState == STATE_CONNECTED){
        							try {
	                                    app.getPushNotificationsManager().getUmsManager();
		        					} catch (Exception e) { /* ignore */}
        						}
        					}
        				}else{
        					UCSharedPreference.storeRestoreInfo(configurationXml, callSettingsData);
        					if(arePNEnabled){
                            	Intent intent = new Intent(app, UCOneRegistrationIntentService.class);
                                intent.setAction("action_register_call");
                                app.startService(intent);
                                pnState = STATE_WAITING_LOGIN_RESULT;
        					}
                            if(areChatPNEnabled){
                            	Intent intent = new Intent(app, UCOneRegistrationIntentService.class);
                                intent.setAction("action_register_chat");
                                app.startService(intent);
                                pnChatState = STATE_WAITING_LOGIN_RESULT;
        					}
        				}
	                }
    			
    			    // Cleared only after it has been stored as restore info above.
    			    configurationXml = null;
                
                    // Only FULL_LOGIN tells the login listeners. Quick logins report success
                    // elsewhere, in onConnected or handleNewLoginType, so here they only tell the
                    // connection listeners.
                    if (loginType == FULL_LOGIN) {
                        notifyLoginSuccess();
                    } else {
                        for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
                            connectionEventListener.onConnectivityChange();
                        }
                    }

                    // Starts periodic retries of any channel that failed during login, but only
                    // when SIP credentials are known to be good.
                    if (hasValidCredentials) {
                        startReconnectThread();
                    }
                }
            } else {
            	// With nothing connected, listeners hear about a cancel or failure only on a
            	// FULL_LOGIN, and the native SIP stack is unloaded.
            	if (isCancel) {
                    isCancel = false;
                    // If there are no live connections, pass a cancel to login listeners
                    if (loginType == FULL_LOGIN){
                    	synchronized (loginListeners) {
	                        for (LoginEventsListener loginListener : loginListeners) {
	                            loginListener.onLoginFailed(app.getString(R.string.login_canceled));
	                        }
	                    } 
                    }
                } else {
                	// If there are no live connections, pass a login failure to all listeners
                	if (loginType == FULL_LOGIN){
                    	synchronized (loginListeners) {
	                        for (LoginEventsListener loginListener : loginListeners) {
	                            loginListener.onLoginFailed(app.getString(R.string.login_failed));
	                        }
	                    }
                	}
                }
                
            	if (app.isSipEnabled()) { app.getTPJniManager().unload(); }
            } 
            // Reset on both success and failure, so the next login starts from a pending type.
            loginType = PENDING_LOGIN;
        }
    }

    /**
     * Verifies to complete the logout process.
     */
    synchronized private void verifyLogoutCompleted() {
        Log.v(TAG, "[reconnect] verifyLogoutCompleted");
        // XSI and push states play no part in deciding that logout has finished.
        if (sipState == STATE_DISCONNECTED && xmppState == STATE_DISCONNECTED) {
            ClientCommonApplication.getInstance().setLoggedIn(false);
            WiFiWakeService.cancelAlarm(app);
            if (isCancel) {
                isCancel = false;
                synchronized (loginListeners) {
                    for (LoginEventsListener loginListener : loginListeners) {
                        loginListener.onLoginFailed(app.getString(R.string.login_canceled));
                    }
                }
            } else {
            	synchronized (loginListeners) {
	                for (LoginEventsListener loginListener : loginListeners) {
	                    loginListener.onLogoutSuccess();
	                }
            	}
            }
        }
    }
    
    /**
     * Reconnects the disconnected services, or stops the reconnect thread when nothing needs reconnecting.
     */
    private void checkConnectivityState(){
    	Log.d(TAG, "[reconnect] checkConnectivityState");
    	// With a network, DNS is refreshed and each channel that is enabled, wanted and down is
    	// reconnected. XMPP is skipped while deliberately disconnected, and SIP while VoIP mode is
    	// inactive. When nothing needs work the thread stops.
    	if (hasNetworkConnectivity()) {
			refreshDNS();
    		Log.d(TAG, "[reconnect] hasNetwork");
            boolean isXMPPDisconnected = !app.isXmppConnected() && app.isXmppEnabled() && xmppState != STATE_BACKGROUND_DISCONNECTED && xmppState != STATE_BACKGROUND_DISCONNECTING && xmppState != STATE_SINGLE_DISCONNECTED && xmppState != STATE_SINGLE_DISCONNECTING;
            boolean isSipDisconnected = !app.isSipConnected() && app.isSipEnabled() && (!app.getUCConfiguration().isVoipModeEnabled() || UCSharedPreference.isVoipModeActive()) ;
            boolean arePNDisconnected = app.getUCConfiguration().arePushNotificationsEnabled() && pnState == STATE_DISCONNECTED;
            boolean areChatPNDisconnected = app.getUCConfiguration().arePushNotificationsForChatEnabled() && pnChatState == STATE_DISCONNECTED;

			Log.d(TAG, "[reconnect] checkConnectivityState"
					+ " isXMPPDisconnected " + isXMPPDisconnected
					+ " isSipDisconnected " + isSipDisconnected
					+ " arePNDisconnected " + arePNDisconnected
					+ " areChatPNDisconnected " + areChatPNDisconnected);

            if (isXMPPDisconnected || isSipDisconnected || arePNDisconnected || areChatPNDisconnected) {
                if (isXMPPDisconnected) {
                    reconnectXMPP();
                }
                if (isSipDisconnected) {
                    reconnectSIP();
                }
                if (arePNDisconnected) {
                	reconnectPN();
                }
                if (areChatPNDisconnected) {
                	reconnectPNChat();
                }
            }else{
    			// Called from the reconnect thread itself: it sets the stop flag, so the loop
    			// exits at its next check.
    			stopReconnectThread();
            }
		}else{
			// Without a network, and unless a call handover is in progress, the UI is told and
			// retries stop; the connectivity receiver starts them again when the network returns.
			if(!app.getTPJniManager().isCallHandoverInProgress()){
				notifyUI();
				stopReconnectThread();
			}
		}
    }
    
    /**
     * notifies the UI with the resources that the connection was lost/disconnected.
     */
    private void notifyUI(){
    	// Runs only when SIP is enabled; onConnected resets the flag so a later loss is reported
    	// again.
    	if (!isConnectionLostNotified && app.isSipEnabled()) {
            for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
                connectionEventListener.onConnectivityChange();
            }
			app.getSipCallManager().onSipConnectionLost();
			isConnectionLostNotified = true;
    	}
	}
    
    /**
     * Start reconnect thread.
     */
    synchronized private void startReconnectThread(){
    	Log.v(TAG, "[reconnect] startReconnectThread");
        // At most one reconnect thread exists, and none is started before verifyLoginCompleted or
        // handleNewLoginType has marked the app logged in.
        if (reconnectThread == null && app.isLoggedIn()) {
            reconnectThread = new ReconnectThread();
            reconnectThread.start();
        }
    }
    
    /**
     * Stop reconnect thread.
     */
    synchronized private void stopReconnectThread(){
    	Log.v(TAG, "[reconnect] stopReconnectThread");
        if (reconnectThread != null) {
        	// The old thread exits its loop; the next start creates a new thread, whose interval
        	// starts again at five seconds.
        	reconnectThread.stopReconnectThread();
        	reconnectThread = null;
        }
    }

    /**
     * Reconnect sip.
     */
    private void reconnectSIP() {
        // Skipped during logout so a reconnect cannot fight the disconnect.
        if (app.isSipEnabled() && sipState != STATE_WAITING_LOGOUT_RESULT) {
            Log.d(TAG, "[reconnect] reconnectSIP: oldSipState = " + sipState);
            sipState = STATE_RECONNECTING;
            loginSIP();
            notifyUI();
        }
    }
    
    /**
     * Reconnect xmpp.
     */
    synchronized private void reconnectXMPP() {
        if (app.isXmppEnabled() && xmppState != STATE_WAITING_LOGOUT_RESULT && xmppState != STATE_BACKGROUND_DISCONNECTING && xmppState != STATE_SINGLE_DISCONNECTING) {
            Log.d(TAG, "[reconnect] reconnectXMPP");
            // SINGLE_CONNECTING is kept so the result still goes to the xmpp-only callbacks of the
            // connection listeners.
            if (xmppState != STATE_SINGLE_CONNECTING) {
                xmppState = STATE_RECONNECTING;
            }
            loginXMPP(true);
        }
    }
    
    private void reconnectPN(){
		// Only acts from DISCONNECTED and moves to RECONNECTING, so repeated reconnect ticks do
		// not send duplicate requests; onPNRegisterSuccesfull or onPNRegisterFailed give the
		// result.
		if (app.getUCConfiguration().arePushNotificationsEnabled()
				&& pnState == STATE_DISCONNECTED) {
			Log.d(TAG, "[reconnect] reconnectPN");
			pnState = STATE_RECONNECTING;
			Intent intent = new Intent(app,
					UCOneRegistrationIntentService.class);
			intent.setAction("action_register_call");
			app.startService(intent);
		}
	}
    
    private void reconnectPNChat(){
		// The same guard and flow as reconnectPN, using the chat registration action and
		// pnChatState.
		if (app.getUCConfiguration().arePushNotificationsForChatEnabled()
				&& pnChatState == STATE_DISCONNECTED) {
			Log.d(TAG, "[reconnect] reconnectPNChat");
			pnChatState = STATE_RECONNECTING;
			Intent intent = new Intent(app,
					UCOneRegistrationIntentService.class);
			intent.setAction("action_register_chat");
			app.startService(intent);
		}
	}

    // ===================JNI CallBacks implementations for SIP==================================
    /*
     * SIP Back
     */

    public void onConnectionLost() {

        // Connected: marks SIP down, schedules a reconnect and tells the UI. Waiting for login:
        // ends the SIP part as a success with valid credentials, so reconnect takes over after
        // login. Reconnecting: schedules a retry. Waiting for logout: finishes the logout.
        Log.v(TAG, "[reconnect] onConnectionLost: oldSipState = " + sipState);
        // Undoes the GPS registration that loginSIP makes before each connect.
        app.getPaniHeaderInfoProvider().unregisterForGPSEvents();
        if (sipState == STATE_CONNECTED) {
            sipState = STATE_DISCONNECTED;
            startReconnectThread();
            notifyUI();
        } else if (sipState == STATE_WAITING_LOGIN_RESULT) {
            sipState = STATE_DISCONNECTED;
			hasValidCredentials = true;
			// Fake the login success, we will try again during reconnect. If we always return an error to login listeners
			// then this will effectively make TP unusable. 
			loginType = FULL_LOGIN;
			verifyLoginCompleted();
        } else if (sipState == STATE_RECONNECTING) {
            sipState = STATE_DISCONNECTED;
            startReconnectThread();
        } else if (sipState == STATE_WAITING_LOGOUT_RESULT) {
        	onDisconnected();
        }
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrito.android.common.jni.SipConnectionJniCallbacks#onConnectionFailed(int)
	 */
	public void onConnectionFailed(int errorCode) {
        Log.v(TAG, "[reconnect] onConnectionFailed: oldSipState = " + sipState + " , error = " + errorCode);
        app.getPaniHeaderInfoProvider().unregisterForGPSEvents();
        // Any code other than 2 clears hasValidCredentials, so a failed login will not start the
        // reconnect thread. Codes 3 and 4 also show a toast. Both branches hand the outcome to
        // verifyLoginCompleted as a FULL_LOGIN.
        if (errorCode != 2) {
        	hasValidCredentials = false;
        }
        if (sipState == STATE_WAITING_LOGIN_RESULT) {
            sipState = STATE_DISCONNECTED;
            if (errorCode == 3 || errorCode == 4) {
            	// Wrong credentials
				loginType = FULL_LOGIN;
				verifyLoginCompleted();
				// Also show a toast
				BackgroundToast.show(app, app.getString(R.string.wrong_sip_credentials_message));
            }
			else {
				loginType = FULL_LOGIN;
				verifyLoginCompleted();
			}
        } else if (sipState == STATE_RECONNECTING) {
            Log.d(TAG, "[reconnect] sip reconnected failed due to wrong credentials");
            sipState = STATE_DISCONNECTED;
        }
	}

    public void onConnected() {
        Log.v(TAG, "[reconnect] onConnected: oldSipState = " + sipState);
        // In quick-login mode with SIP already started early, success is reported here before XSI
        // and XMPP finish. loginType becomes COMPLETED_QUICK_LOGIN, so verifyLoginCompleted does
        // not report success a second time.
        if (sipState == STATE_WAITING_LOGIN_RESULT) {
            sipState = STATE_CONNECTED;
            if (loginType == QUICK_LOGIN_INIT_SIP) {
            	loginType = COMPLETED_QUICK_LOGIN;
            	app.setLoggedIn(true);
                WiFiWakeService.setAlarm(app);
                app.notifyActivityStateChanged();
            	notifyLoginSuccess();
            }
            Log.v(TAG, "[reconnect] onConnected - SIP connected");
            verifyLoginCompleted();
        } else if (sipState == STATE_RECONNECTING || sipState == STATE_DISCONNECTED || sipState == STATE_SINGLE_CONNECTING) {
            Log.d(TAG, "[reconnect] sip reconnected");
            sipState = STATE_CONNECTED;
            for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
                connectionEventListener.onConnectivityChange();
            }
        }
        
        // Runs in every case: a working SIP session proves the credentials, and a later loss must
        // be reported again.
        hasValidCredentials = true;
        isConnectionLostNotified = false;
    }

    public void onDisconnected() {
        Log.v(TAG, "[reconnect] onDisconnected: oldSipState = " + sipState);
        app.getPaniHeaderInfoProvider().unregisterForGPSEvents();
        // Handled the same way as a connection lost during login: the SIP part counts as finished
        // and reconnect tries again later.
        if (sipState == STATE_WAITING_LOGIN_RESULT) {
            sipState = STATE_DISCONNECTED;
            hasValidCredentials = true;
			// Fake the login success, we will try again during reconnect. If we always return an error to login listeners
			// then this will effectively make TP unusable. 
			loginType = FULL_LOGIN;
			verifyLoginCompleted();
        } else if (sipState == STATE_RECONNECTING) {
            Log.d(TAG, "[reconnect] sip reconnected failed");
            sipState = STATE_DISCONNECTED;
            startReconnectThread();
        } else if (sipState == STATE_WAITING_LOGOUT_RESULT) {
            // The receiver may not be registered if login never connected, so the exception is
            // ignored. Unloading the native stack comes before the logout check, which notifies
            // listeners.
            try {
                app.unregisterReceiver(networkReciever);
            } catch (Exception e) { }
            sipState = STATE_DISCONNECTED;
            if (app.isSipEnabled()) { app.getTPJniManager().unload(); }
            verifyLogoutCompleted();
        } else if (sipState == STATE_CONNECTED) {
            // An unexpected disconnect of a live session goes through the connection-lost
            // handling.
            onConnectionLost();
        } else if (sipState == STATE_SINGLE_DISCONNECTING) {
            // For a SIP-only logout, sipState stays SINGLE_DISCONNECTING and only the UI is told.
            notifyUI();
        }
    }

    /**
     * Signals the listeners that xmpp connection was lost.
     */
    public void onXMPPConnectionLost() {
        Log.v(TAG, "[reconnect] onXMPPConnectionLost");

        // Connected: pending chats are kept for restoring, presence is cleared and a reconnect is
        // scheduled. Any connecting state counts as a failed attempt. Waiting for logout finishes
        // the logout. Other states are ignored.
        if(xmppState == STATE_CONNECTED){
            xmppState = STATE_DISCONNECTED;
			MockMSRPChatManager.getInstance().storePendingChatBeans();
            notifyXmppConnectionLost();
            
            if (ClientCommonApplication.getInstance().isXmppEnabled()) {
            	ClientCommonApplication.getInstance().getXmppContactManager().clearPresenceInformation();
            }
            startReconnectThread();
        }else if(xmppState == STATE_WAITING_LOGIN_RESULT || xmppState == STATE_RECONNECTING || xmppState == STATE_FOREGROUND_CONNECTING || xmppState == STATE_SINGLE_CONNECTING) {
            onXMPPConnectionFailed();
        } else if (xmppState == STATE_WAITING_LOGOUT_RESULT) {
        	onXMPPDisconnected();
        }
    }

    /**
     * Signals xmpp is reconnected.
     */
    public void onXMPPReconnected() {
        Log.v(TAG, "[reconnect] onXMPPReconnected");
        // Marks XMPP connected whatever the previous state was.
        xmppState = STATE_CONNECTED;
        app.getOwnPresenceManager().onConnectionRestored();
        MockMSRPChatManager.getInstance().restorePendingChatBeans();

    }

    /**
     * notifies the listeners for the login. And also set xmpp state.
     */
    public void onXMPPConnected() {
        Log.v(TAG, "[reconnect] onXMPPConnected");
        
        xmppTimeout = DEFAULT_XMPP_TIMEOUT;
        // Waiting for login: chat push counts as connected if a UMS token is already stored, and
        // then completion is checked.
        if (xmppState == STATE_WAITING_LOGIN_RESULT) {
            xmppState = STATE_CONNECTED;
            Log.v(TAG, "[reconnect] onXMPPConnected - connected");
        	
			if (app.getUCConfiguration().arePushNotificationsForChatEnabled()
					&& !TextUtils.isEmpty(UCSharedPreference.getUmsToken())) {
				pnChatState = STATE_CONNECTED;
			}
            
        	verifyLoginCompleted();
        } else if (xmppState == STATE_RECONNECTING) {
            Log.d(TAG, "[reconnect] xmpp reconnected");
            xmppState = STATE_CONNECTED;
            for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
                connectionEventListener.onConnectivityChange();
            }
            MockMSRPChatManager.getInstance().restorePendingChatBeans();
        } else if (xmppState == STATE_SINGLE_CONNECTING) {
            xmppState = STATE_CONNECTED;
            for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
                connectionEventListener.onXmppOnlyConnect();
            }
            MockMSRPChatManager.getInstance().restorePendingChatBeans();
        } else if (xmppState == STATE_FOREGROUND_CONNECTING) {
            xmppState = STATE_CONNECTED;
            MockMSRPChatManager.getInstance().restorePendingChatBeans();
        } else if (xmppState == STATE_BACKGROUND_DISCONNECTING || xmppState == STATE_DISCONNECTED || xmppState == STATE_WAITING_LOGOUT_RESULT || xmppState == STATE_SINGLE_DISCONNECTING || xmppState == STATE_SINGLE_DISCONNECTED) {
        	logoutXMPP();
            return;
        } else {
            for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
                connectionEventListener.onConnectivityChange();
            }
        }
        app.notifyActivityStateChanged();
        app.getOwnPresenceManager().onConnectionRestored();
    }

    /**
     * notifies the listeners that xmpp connection failed, and notifies the UI.
     */
    public void onXMPPConnectionFailed() {
    	// The back-off applies to every failure, whatever the state. Each branch then moves the
    	// state to its disconnected form, and listeners are always told at the end.
    	xmppTimeout *= 2;
    	if (xmppTimeout > MAX_XMPP_TIMEOUT) {
    		xmppTimeout = MAX_XMPP_TIMEOUT;
    	}
        Log.v(TAG, "[reconnect] onXMPPConnectionFailed");
        if (xmppState == STATE_WAITING_LOGIN_RESULT) {
            xmppState = STATE_DISCONNECTED;
            verifyLoginCompleted();
        } else if (xmppState == STATE_RECONNECTING) {
            Log.d(TAG, "[reconnect] xmpp reconnect failed");
            xmppState = STATE_DISCONNECTED;
            startReconnectThread();
        } else if (xmppState == STATE_SINGLE_CONNECTING) {
            xmppState = STATE_DISCONNECTED;
            for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
                connectionEventListener.onXmppOnlyConnectFailed();
            }
            startReconnectThread();
        } else if (xmppState == STATE_FOREGROUND_CONNECTING) {
            xmppState = STATE_DISCONNECTED;
            startReconnectThread();
        } else if (xmppState == STATE_BACKGROUND_DISCONNECTING) {
            xmppState = STATE_BACKGROUND_DISCONNECTED;
        } else if (xmppState == STATE_SINGLE_DISCONNECTING) {
            xmppState = STATE_SINGLE_DISCONNECTED;
        }

        notifyXmppConnectionLost();
    }

    /**
     * notifies the listeners that xmpp connection was not authorized,
     * and notifies the UI.
     */
    public void onXMPPConnectionUnauthorised() {
        Log.v(TAG, "[reconnect] onConnectionUnauthorised");

        // The first chain handles login and reconnect. The second chain handles single, foreground
        // and background states, which the first never changes. Neither the timeout nor the
        // reconnect thread is touched here.
        if (xmppState == STATE_WAITING_LOGIN_RESULT) {
            xmppState = STATE_DISCONNECTED;
            verifyLoginCompleted();
        	synchronized (loginListeners) {
                for (LoginEventsListener loginListener : loginListeners) {
                    loginListener.onXMPPConnectionUnauthorised();
                }
        	}
        } else if (xmppState == STATE_RECONNECTING) {
            Log.d(TAG, "[reconnect] xmpp reconnect failed");
            xmppState = STATE_DISCONNECTED;
        }

        if (xmppState == STATE_SINGLE_CONNECTING) {
            xmppState = STATE_DISCONNECTED;
            for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
                connectionEventListener.onXmppOnlyConnectFailed();
            }
        } else if (xmppState == STATE_FOREGROUND_CONNECTING) {
            xmppState = STATE_DISCONNECTED;
        } else if (xmppState == STATE_BACKGROUND_DISCONNECTING) {
            xmppState = STATE_BACKGROUND_DISCONNECTED;
        }

        notifyXmppConnectionLost();
    }

    /**
     *notifies the listeners that xmpp is disconnected and notifies the UI.
     */
    public void onXMPPDisconnected() {
        Log.v(TAG, "[reconnect] onXMPPDisconnected");
        
        // Credentials are cleared on every disconnect. Foreground-connecting logs in again and
        // keeps its state, so onXMPPConnected finishes it. Every state not listed is passed to
        // onXMPPConnectionLost, and the return skips clearing pending chat beans.
        xmppTimeout = DEFAULT_XMPP_TIMEOUT; 
		app.getXmppManager().clearCredentials();
        if (xmppState == STATE_SINGLE_DISCONNECTING) {
            xmppState = STATE_SINGLE_DISCONNECTED;
        } else if (xmppState == STATE_BACKGROUND_DISCONNECTING) {
            xmppState = STATE_BACKGROUND_DISCONNECTED;
        } else if (xmppState == STATE_FOREGROUND_CONNECTING) {
            loginXMPP(true);
        } else if (xmppState == STATE_WAITING_LOGOUT_RESULT) {
            xmppState = STATE_DISCONNECTED;
            app.getXmppContactManager().clearAll(true);
            verifyLogoutCompleted();
        } else {
            onXMPPConnectionLost();
            return;
        }
        MockMSRPChatManager.getInstance().clearPendingChatBeans();
        notifyXmppConnectionLost();
    }
    
    /**
     * whether xmpp is currently connecting.
     * @return 
     */
    public boolean isXmppConnecting(){
        // True for every state in which an XMPP login attempt is under way.
        return xmppState == STATE_RECONNECTING || xmppState == STATE_FOREGROUND_CONNECTING ||
                xmppState == STATE_SINGLE_CONNECTING || xmppState == STATE_WAITING_LOGIN_RESULT;
    }
    
    /**
     * Notifies the presence manager and the listeners that the xmpp connection was lost,
     * and clears the chats.
     */
    private void notifyXmppConnectionLost(){
        app.getOwnPresenceManager().onConnectionLost();
        MockMSRPChatManager.getInstance().clearChats();

        for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
            connectionEventListener.onConnectivityChange();
        }
    }

    /**
     * @return true if the device has data network connection, false otherwise.
     */
    public boolean hasNetworkConnectivity() {
        // Uses the active network only; a network that exists but is not connected counts as no
        // connectivity.
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean hasNetwork = info != null && info.isConnected();

        Log.v(TAG, "[reconnect] hasNetwork " + hasNetwork);

        return hasNetwork;
    }
    
    /**
     * @return network type name (WIFI, mobile, ...)
     */
    public String getNetworkType() {
    	String result = "";
    	NetworkInfo info = cm.getActiveNetworkInfo();
    	if (info != null) {
    		result = info.getTypeName();
    	}
    	return result;
    }
    
    /**
     * @return network type id, or -1 if there is no active network
     */
    public int getNetworkTypeId() {
    	// Otherwise it returns one of the ConnectivityManager TYPE_ constants of the active
    	// network.
    	int result = -1;
    	NetworkInfo info = cm.getActiveNetworkInfo();
    	if (info != null) {
    		result = info.getType();
    	}
    	return result;
    }

    /**
     * Reconnect timer thread class.
     *
     */
    private class ReconnectThread extends Thread{
        /**
         * Waits before each check, then doubles the wait up to the cap: checks come 5, 10, 20, 40,
         * 60, 60... seconds apart. The interval belongs to each thread instance, so a restarted
         * thread begins at five seconds again.
         */
        private static final int START_RECONNECT_INTERVAL = 5 * 1000;
        private static final int MAX_RECONNECT_INTERVAL   = 60 * 1000;
        private int reconnectInterval = START_RECONNECT_INTERVAL;
        private boolean shouldStop = false;
        
        /**
         * interrupt wakes a sleeping loop at once; the stop flag is checked both before and after
         * checkConnectivityState.
         */
        public void stopReconnectThread() {
        	Log.v(TAG, "[reconnect] stopReconnectThread");
            shouldStop = true;
            interrupt();
        }
        
        public void run(){
            while(!shouldStop) {
                Log.v(TAG, "[reconnect] runReconnectThread loop");
                try {
                    sleep(reconnectInterval);
                } catch (InterruptedException e) {
                }
                if(shouldStop) break;
                checkConnectivityState();
                if(shouldStop) break;
                if (reconnectInterval < MAX_RECONNECT_INTERVAL) {
                    Log.d(TAG, "[reconnect] ReconnectThread - increment timeout");
                    reconnectInterval = reconnectInterval * 2;
                    if (reconnectInterval > MAX_RECONNECT_INTERVAL) {
                        reconnectInterval = MAX_RECONNECT_INTERVAL;
                    }
                }
            }
        }
    };

    /**
     * Returns the supported call settings, retrieving and storing them if not cached yet.
     */
    public CallSettingsData getCallSettingsData() {
    	// Fetched lazily and persisted; on an XsiException null is returned and the next call
    	// tries again.
    	if (callSettingsData == null) {
    		try {
    			callSettingsData = app.getXsiRequestManager().getCallSettingsSupportedServicesRequest();
    			UCSharedPreference.storeCallSettings(callSettingsData);
    		}
    		catch (XsiException e) {}
    	}
    	return callSettingsData;
    }
    
    /**
     * Force update network state
     */
    public void forceUpdateNetworkState() {
        // Only when no reconnect thread is running and an enabled SIP or XMPP channel is down;
        // updateNetworkState itself does nothing unless the network changed.
        synchronized (networkReciever) {
            if (reconnectThread == null && app.isLoggedIn()) {
                if ((app.isSipEnabled() && !app.isSipConnected()) || (app.isXmppEnabled() && !app.isXmppConnected())) {
                    networkReciever.updateNetworkState();
                }
            }
        }
    }
    
    /**
     * removes the cached IPs for dns names
     */
    private void refreshDNS(){
		// start it in a thread, so that retrieval of localhost works in the main thread
		new Thread(){
			@Override
			public void run() {
        		// Reloads the dnsjava resolver configuration, so later lookups use the servers of
        		// the current network.
        		ResolverConfig.refresh();
			}
		}.start();
    }

    /**
     * Subscribe a listener for network state change.
     */
    public boolean registerNetworkStateChangeListener(OnNetworkStateChangedListener networkStateChangedListener) {
        // Returns the receiver's last known connected flag, which is false before its first
        // update.
        return networkReciever.registerListener(networkStateChangedListener);
    }

    /**
     * Unregister a listener for network state change.
     */
    public void unregisterNetworkStateChangeListener(OnNetworkStateChangedListener networkStateChangedListener) {
        networkReciever.unregisterListener(networkStateChangedListener);
    }
    
	/**
	 * called after successfully call 911 method
	 */
	@Override
	public void onVerificationSuccessful() {
		// The Call911 callbacks below are forwarded to every login listener.
		Log.d(TAG, "onVerificationSuccessful");
		 synchronized (loginListeners) {
			 for (LoginEventsListener loginListener : loginListeners) {
				 loginListener.onLocationVerificationSuccessfulUpdated();
			 }
		 }
	}
	
	@Override
	public void onVerificationFailed(int reasonCode) {
		Log.d(TAG, "onVerificationFailed");
		 synchronized (loginListeners) {
			 for (LoginEventsListener loginListener : loginListeners) {
				 loginListener.onLocationVerificationFailed();
			 }
		 }
	}

	@Override
	public void onRedirectUrl(String url) {
		Log.d(TAG, "onRedirectUrl");
		String urlWithCreds = prependUserAndPassToUrl(url);
		synchronized (loginListeners) {
			 for (LoginEventsListener loginListener : loginListeners) {
				 loginListener.onRedirectUrl(urlWithCreds);
			 }
		 }
	}
	
	private String prependUserAndPassToUrl(String url) {
		String result = url;
		UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
		String urlToUpdate = config.getUpdateEmergencyLocationURL();
		return result;
	}

	@Override
	public void onWaitingForStatus() {
		Log.d(TAG, "onWaitingForStatus");
		 synchronized (loginListeners) {
			 for (LoginEventsListener loginListener : loginListeners) {
				 loginListener.onWaitingForStatus();
			 }
		 }
	}
	
	/**
	 * SSL errors are not ignored. If verification fails to start, or setup throws, the listeners
	 * get a verification failure; on success the outcome arrives through the callbacks above.
	 */
	public void sendEmergencyLocationConfig(String username, String password)  {
		com.belrito.call911.Call911Configuration mcfg = new com.belrito.call911.Call911Configuration();
		mcfg.setIgnoreSslErrors(false);
	    mcfg.setUserAgent(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserAgent());
	    mcfg.setUsername(username);
	    mcfg.setPassword(password);
	    mcfg.setSessionRequestURL(app.getUCConfiguration().getUpdateEmergencyLocationURL());
	    mcfg.setExpirationTimeout(app.getUCConfiguration().getUpdateEmergencyLocationVerificationTimeout());
	    try {
	    	emergencyCall = new Call911(mcfg);
		    emergencyCall.addEventsListener(this);
	    	if (!emergencyCall.startVerifyLocation()) {
	    		synchronized (loginListeners) {
					 for (LoginEventsListener loginListener : loginListeners) {
						 loginListener.onLocationVerificationFailed();
					 }
				 }
	    	}
	    } catch (Exception e) {
	    	Log.e(TAG, "Call911 failed", e);
	    	synchronized (loginListeners) {
				 for (LoginEventsListener loginListener : loginListeners) {
					 loginListener.onLocationVerificationFailed();
				 }
			 }
	    }
	}
	
	public void releaseEmergencyCall() {
		// Releases the current Call911 session, if any, and clears the field.
		if (emergencyCall != null) {
			emergencyCall.release();
			emergencyCall = null;
		}
	}

	public void stopVerifyLocation() {
		if (emergencyCall != null) {
			emergencyCall.stopVerifyLocation(0);
		}
	}
	
	/**
	 * A null listener is ignored. A listener already in the list always goes through
	 * handleNewLoginType. A new one does only while some channel is still waiting for login.
	 */
	public void addLoginListener(LoginEventsListener listener, int loginType) {
	    synchronized (loginListeners) {
	        if (listener != null) {
	            if (loginListeners.contains(listener)) {
	                // If the current login is a full login but the new login type is quick login,
	                // update the login type and mark this user as logged in
	                // (and send login success notification).
	                handleNewLoginType(loginType);
	            } else {
	                loginListeners.add(listener);
	                if (isLoggingIn()) {
	                    handleNewLoginType(loginType);
	                }
	            }
	        }
	    }
	}

	private void handleNewLoginType(int newLoginType) {
	    // Only a FULL_LOGIN upgraded to QUICK_LOGIN is handled. If configuration exists and SIP is
	    // no longer waiting, success is reported at once. Example: the UI starts again during a
	    // full login whose SIP has already connected, and its quick-login request marks the user
	    // logged in.
	    if (newLoginType == QUICK_LOGIN && this.loginType == FULL_LOGIN) {
	        this.loginType = newLoginType;
	        if (app.hasUCConfiguration() && sipState != STATE_WAITING_LOGIN_RESULT) {
	            app.setLoggedIn(true);
	            WiFiWakeService.setAlarm(app);
	            app.notifyActivityStateChanged();
	            notifyLoginSuccess();
	        }
	    }
	}
	
	public void removeLoginListener(LoginEventsListener listener) {
        synchronized (loginListeners) {
            loginListeners.remove(listener);
        }
	}

    public boolean isLoggingIn() {
        // True while any of the three channels is still waiting for its login result.
        return xsiState == STATE_WAITING_LOGIN_RESULT
                || sipState == STATE_WAITING_LOGIN_RESULT || xmppState == STATE_WAITING_LOGIN_RESULT;
    }
    
    public void onPNRegisterSuccesfull(){
    	// Called with the result of a call-push registration; a failure also schedules a retry
    	// through the reconnect thread.
    	pnState = STATE_CONNECTED;
        for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
            connectionEventListener.onConnectivityChange();
        }
    }
    
    public void onPNRegisterFailed(){
    	pnState = STATE_DISCONNECTED;
        startReconnectThread();
        for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
            connectionEventListener.onConnectivityChange();
        }
    }
    
    public boolean arePNDisconnected(){
    	return pnState == STATE_DISCONNECTED;
    }
    
    public boolean arePNConnected(){
    	return pnState == STATE_CONNECTED;
    }

    public boolean arePNForChatConnected(){
        return pnChatState == STATE_CONNECTED;
    }
    
    /**
     * Chat registration results only update pnChatState; unlike the call case, connection
     * listeners are not told.
     */
    public void onChatPNRegisterSuccesfull(){
    	pnChatState = STATE_CONNECTED;
    }
    
    public void onChatPNRegisterFailed(){
    	pnChatState = STATE_DISCONNECTED;
        startReconnectThread();
    }
    
    public void loginSipOnly() {
        // onConnected treats SINGLE_CONNECTING like a reconnect and tells the connection
        // listeners.
        sipState = STATE_SINGLE_CONNECTING;
        loginSIP();
    }
    
    public void logoutSipOnly() {
        sipState  = STATE_SINGLE_DISCONNECTING;
        logoutSIP();
    }

    /**
     * cellularNetwork is set by NetworkListener when the requested network becomes available;
     * boundNetwork is non-null while the process is bound to it.
     */
    private Network cellularNetwork;
    private Network boundNetwork;
    
    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("NewApi")
    public boolean lockCellularNetwork() {
        // Version 6 and up uses bindProcessToNetwork, and version 5 setProcessDefaultNetwork.
        // Earlier versions only set the mobile network preference and report success. An existing
        // binding gives true; no cellular network or an exception gives false.
        boolean result = false;
        Log.d(TAG, "[network_lock] lockCellularNetwork");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (boundNetwork == null) {
                    if (cellularNetwork != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            result = cm.bindProcessToNetwork(cellularNetwork);
                        }
                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            result = ConnectivityManager.setProcessDefaultNetwork(cellularNetwork);
                        }
                        if (result) {
                            boundNetwork = cellularNetwork;
                        }
                        Log.d(TAG, "[network_lock] lockCellularNetwork, success = " + result);
                    }
                    else {
                        Log.d(TAG, "[network_lock] No cellular network available");
                    }
                }
                else {
                    Log.d(TAG, "[network_lock] Already bound to network " + boundNetwork);
                    result = true;
                }
            }
            else {
                cm.setNetworkPreference(ConnectivityManager.TYPE_MOBILE);
                result = true;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "[network_lock] lockCellularNetwork", e);
        }
        return result;
    }
    
    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("NewApi")
    public boolean unlockCellularNetwork() {
        // On version 5 and up without a binding nothing happens and false is returned.
        // boundNetwork is cleared even if the unbind call returned false.
        boolean result = false;
        Log.d(TAG, "[network_lock] unlockCellularNetwork");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (boundNetwork != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        result = cm.bindProcessToNetwork(null);
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        result = ConnectivityManager.setProcessDefaultNetwork(null);
                    }
                    boundNetwork = null;
                    Log.d(TAG, "[network_lock] unlockCellularNetwork, success = " + result);
                }
            }
            else {
                cm.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
                result = true;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "[network_lock] unlockCellularNetwork", e);
        }
        return result;
    }
    
    @SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean hasCellularLock() {
        // Version 5 and up checks for a binding; earlier versions check whether the network
        // preference is mobile.
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = boundNetwork != null;
        }
        else {
            result = cm.getNetworkPreference() == ConnectivityManager.TYPE_MOBILE;
        }
        return result;
    }

    /**
     * Remembers the last network ID and connected flag. On each change it tells its listeners, the
     * SIP stack, XMPP and the XSI managers, then starts the reconnect thread.
     */
    private class NetworkReciever extends BroadcastReceiver {
        private String previousNetworkID = null;
        private boolean previousNetworkConnectedState = false;
        private ArrayList<OnNetworkStateChangedListener> listeners = new ArrayList<OnNetworkStateChangedListener>();
        
		public NetworkReciever() {
			// Refreshes DNS each time a receiver is made, which happens on every login.
			refreshDNS();
		}
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Work moves off the broadcast thread, because updateNetworkState waits for the
            // manager lock and makes native calls.
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
                new Thread() {
                    public void run() {
                        updateNetworkState();
                    }
                }.start();
            }

        }
        
        public boolean registerListener(OnNetworkStateChangedListener networkStateChangedListener){
            listeners.add(networkStateChangedListener);
            return previousNetworkConnectedState;
        }
        
        public void unregisterListener(OnNetworkStateChangedListener networkStateChangedListener){
            listeners.remove(networkStateChangedListener);
        }
        
        public void updateNetworkState(){
            synchronized (ConnectionManager.this) {
                
                Log.v(TAG, "[reconnect] onNetwork State change Receive");
                
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                
                final String currentNetworkID = getNetworkID();
                
                // On the first call previousNetworkID is null, so any ID, even "", counts as a
                // change. Later, switching from Wi-Fi to no network changes both the ID and the
                // flag.
                final boolean hasNetworkChanged = !currentNetworkID.equals(previousNetworkID) || isConnected != previousNetworkConnectedState;
                
                Log.v(TAG, "[reconnect] updateNetworkState -> isConnected: " 
                        + isConnected + ", previousNetworkConnectedState: " 
                        + previousNetworkConnectedState + ", networkID: " + currentNetworkID 
                        + ", previousNetworkID: " + previousNetworkID);
                
                if (hasNetworkChanged) {
                    // first to notify listeners i.e. the services monitors
	                    for (OnNetworkStateChangedListener listener : listeners) {
	                        listener.onNetworkStateChanged(isConnected);
	                    }
                    
                    // second to set network unavailable on the SIP stack
                    Log.v(TAG, "[reconnect] onNetwork State change Receive: send net unavailable");
                    if(app.isSipEnabled()){
                        int[] networkTypes = null;
                        String[] networkIDs = null;
                        if (isConnected) {
                        	String currentNetworkType = activeNetwork.getTypeName();
                            // Connected networks are mapped by type name: WIFI to 0, MOBILE to 1,
                            // anything else to 2. With no network both arrays stay null, which
                            // tells the stack the internet is unavailable.
                            int netType = 2;
                        	if (currentNetworkType.equalsIgnoreCase("WIFI")) {
                        		netType = 0;
                        	} else if (currentNetworkType.equalsIgnoreCase("MOBILE")) {
                        		netType = 1;
                        	}
                            networkTypes = new int[] { netType };
                            networkIDs = new String[] { currentNetworkID };
                        }
                        Log.v(TAG, "[reconnect] onNetwork State change Receive: send net " + (isConnected ? "available" : "unavailable"));
                        app.getTPJniManager().internetAvailabilityChanged(networkTypes, networkIDs);
                    }
                    if (!isConnected && app.isXmppEnabled()) {
                    	ClientCommonApplication.getInstance().getXmppManager().closeXmpp();
                    }
                    
                    // third to notify the Call & Request Managers
                    app.getXsiCallManager().internetUnavailable();
                    app.getXsiRequestManager().internetUnavailable();

                    // fourth start reconnect thread or set the network available/connection usable for XSI/TP
                    if (isConnected) {
                        app.getXsiCallManager().internetAvailable();
                        app.getXsiRequestManager().internetAvailable();
                        app.setIsCelluarNetwork(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
                    }
                    // Started on any change unless a logout is waiting; startReconnectThread also
                    // requires the app to be logged in.
                    if (sipState != STATE_WAITING_LOGOUT_RESULT && xmppState != STATE_WAITING_LOGOUT_RESULT) {
                    	startReconnectThread();
                    }

                    // Saved only when something changed, so the next comparison is against the
                    // last reported network.
                    previousNetworkID = currentNetworkID;
    				previousNetworkConnectedState = isConnected;
                }
            }
        }

        private String getNetworkID() {
            String networkID = "";
            // Built as the type name, a colon and the extra info, or "" when disconnected; a null
            // extra info appears as "null", for example "MOBILE:null".
            final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                StringBuilder result = new StringBuilder();
    			result.append(activeNetwork.getTypeName());
    			result.append(':');
    			result.append(activeNetwork.getExtraInfo());
    			networkID = result.toString();
    		}
            return networkID;
        }
    };

	private void initLogin() {
		// When connectSip returns and we verifyLoginCompleted we need userProfileData
        XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
        // A profile request failure is ignored, and SIP, XMPP and XSI are started anyway.
        try {
            UserProfileData profileData = xsiRequestManager.getProfileRequest();
            ClientCommonApplication.getInstance().setUserProfileData(profileData);
        } catch (XsiException xe) {}

		// SIP and XMPP start first, and XSI last on its own thread. If SIP is disabled, initSIP
		// checks completion at once; this does nothing because XMPP and XSI are still waiting.
		initSIP();
		initXMPP();
		initXSI(callSettingsData);
	}

}
