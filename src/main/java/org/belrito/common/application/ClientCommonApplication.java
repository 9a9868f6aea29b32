/*
 * Android application object that loads the native media and signalling libraries once per
 * process, then, in onCreate, sets up logging, crash reporting, the native engine and the device
 * form factor. Most service managers are created lazily by getters that recheck the field inside a
 * lock on the manager's class, so racing callers end up with one instance. Session state (login
 * flag, password, UC configuration, feature access codes, voicemail and missed-call counts) lives
 * here. The XSI managers are rebuilt from it when the login type changes. On logout,
 * clearResources drops the session-scoped managers so the next session's getters build fresh ones.
 */
package org.belrito.common.application;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import com.belrito.android.common.activity.LoginActivity;
import com.belrito.android.common.calls.MyRoomDataManager;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.PreferenceManager;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.connection.PaniHeaderInfoProvider;
import com.belrito.android.common.contacts.CallInfoLoader;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.common.listener.ScreenStateListener;
import com.belrito.android.common.module.BackgroundEventManager;
import com.belrito.android.common.module.CallIntentHelper;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.module.SecurityClassificationManager;
import com.belrito.android.common.module.UrlSchemeEvent;
import com.belrito.android.common.notification.ApplicationNotificationManager;
import com.belrito.android.common.permission.PermissionManager;
import com.belrito.android.common.push.BWLocationUtils;
import com.belrito.android.common.push.PushNotificationsManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.task.WakeLockManager;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.receiver.ScreenReceiver;
import com.belrito.android.service.ConnectionStateNotificationForegroundService;
import com.belrito.android.utils.ExceptionHandler;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.IdleStateManager;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiListener;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.FeatureAccessCode;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.bmeintegration.BMEIntegration;
import com.belrito.call911.Call911;
import com.belrito.cpuinfo.CpuInfo;
import com.belrito.dns.DnsUtils;
import com.belrito.network.SecureSocket;
import com.belrito.uss.IUssLoggingCallbackListener;
import com.belrito.uss.UnifiedScreenSharing;
import com.belrito.xsicore.XsiManager;
import com.crashlytics.android.Crashlytics;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.CommonFunction;

import io.fabric.sdk.android.Fabric;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

import org.belrito.android.R;

/**
 * Process-wide application object. getInstance returns it only after onCreate has run with the
 * native libraries loaded; otherwise it stays null and most setup is skipped.
 */
@SuppressLint("NewApi")
public class ClientCommonApplication extends Application {

    private static final String TAG = Log.getTagClient(ClientCommonApplication.class);

    /**
     * Library names without the platform prefix or suffix; System.loadLibrary adds those when it
     * resolves the file.
     */
    private static final String LIBRARY_TP2_JNI = "tp2_integration";
    private static final String LIBRARY_TP2_JNI_NEON = "tp2_integration_neon";

    private static final String LIBRARY_WEBRTC_DSP = "webrtcnative-jni";

    private static final String LIBRARY_GNUSTL_SHARED = "gnustl_shared";

    private static final String LIBRARY_UC_COMMON_CORE = "uc-common-core";

    private static final String LIBRARY_TP2 = "tp2";

    private static final String LIBRARY_BME_INTEGRATION = "BMEIntegration";

    private static final String LIBRARY_USS_CLIENT = "ussclient";

    /**
     * Assigned in onCreate only when areLibsLoaded is true, before the rest of the setup runs.
     */
    private static ClientCommonApplication instance;
    /**
     * Static final, so it is assigned exactly once, at the end of the static block, from the local
     * flag.
     */
    private static final boolean areLibsLoaded;

    static {
        // Stays 0 when CpuInfo is not loaded, so the family check below fails and no native
        // library is loaded.
        int cpuFamily = 0;
        long cpuFeatures = 0;
        boolean loaded = false;
        if (CpuInfo.isLoaded()) {
            cpuFamily = CpuInfo.getCpuFamily();
            cpuFeatures = CpuInfo.getCpuFeatures();
        }
        // Native libraries are only loaded for CPU families 1 and 4
        if (cpuFamily == 1 || cpuFamily == 4) {
            // Steps run in the order written, and the first failure stops the rest. Throwable is
            // caught because System.loadLibrary reports a missing or broken library with
            // UnsatisfiedLinkError, which is an Error rather than an Exception.
            try {
                final String ossslWrapperlibName = "opensslwrapper";
                Log.d("JniManager", "Load OpenSSL wrapper");
                System.loadLibrary(ossslWrapperlibName);

                UnifiedScreenSharing.initializeStaticDependencies();

                final String tp2LibName = LIBRARY_TP2;
                Log.d("JniManager", "Load TP2");
                System.loadLibrary(tp2LibName);

                final String isNeonSupportedString;
                // The result affects only the log wording. It needs family 1 and that feature bit
                // together; nothing else here reads it.
                if (cpuFamily == 1
                        && (cpuFeatures & 4L) != 0L) {

                    isNeonSupportedString = "supported";
                } else {
                    isNeonSupportedString = "not supported";
                }
                Log.d("JniManager", "NEON is " + isNeonSupportedString);

                DnsUtils.initialize();
                SecureSocket.DebugHelper();
                XsiManager.debugHelper();

                final String bmeIntegrationLibName = LIBRARY_BME_INTEGRATION;
                Log.d("JniManager", "Load " + bmeIntegrationLibName);
                System.loadLibrary(bmeIntegrationLibName);

                final String ucCommonCoreLibName = LIBRARY_UC_COMMON_CORE;
                Log.d("JniManager", "Load " + ucCommonCoreLibName);
                System.loadLibrary(ucCommonCoreLibName);

                Log.d("JniManager", "Load TP2-JNI");
                System.loadLibrary(LIBRARY_TP2_JNI);

                // Runs after every library in this block has loaded. The loaded flag turns true
                // only if this call returns normally.
                BMEIntegration.initializeWithExternalRenderers(true);
                loaded = true;
                Log.d("JniManager", "Load Lib successfully");

            } catch (Throwable t) {
                // The process keeps running after a load failure, but areLibsLoaded stays false,
                // so onCreate and onConfigurationChanged skip their work.
                Log.e("JniManager", "Failed to load library", t);
            }
        }
        // The only assignment of the final field; it carries the outcome of the whole try block.
        areLibsLoaded = loaded;
    }
    /**
     * Computed in onCreate from the manifest's debuggable flag. It stays false if onCreate skipped
     * that branch.
     */
    private boolean isDebuggable;

    public static boolean isFipsLoaded() {
        return isFipsLoaded;
    }

    public static boolean areLibsLoaded() {
        return areLibsLoaded;
    }

    /**
     * Static and false until onCreate sets it, so isFipsLoaded reports false before startup
     * finishes.
     */
    private static boolean isFipsLoaded;
    /**
     * Set from outside through setIsCelluarNetwork; read by isSipActive and
     * shouldShowVoipCallWarning.
     */
    private boolean isCelluarNetwork;
    /**
     * Unread voicemail count. Set by notifyVoiceMailMessageCountChanged and reset to 0 by logout.
     */
    private int vmCount;
    /**
     * Gates doLogout; a forced logout does nothing while this is false.
     */
    private boolean isLoggedIn;
    private boolean mIsTablet;
    private WakeLockManager wakeLockManager;
    private BackgroundEventManager backgroundEventManager;
    private TPJniManager tpJniManager;
    private PreferenceManager preferenceManager;
    private XsiCallManager xsiCallManager;
    private XsiRequestManager xsiRequestManager;
    private SipCallManager sipCallManager;
    private UnifiedScreenSharing unifiedScreenSharing;
    private LicenseManager licenseManager;
    private UrlSchemeEvent urlSchemeEvent;
    private String lastEmergencyNumber;

    private XmppManager xmppManager;
    private XMPPContactManager xmppContactManager;
    private UCConfiguration config;

    private CallIntentHelper callIntentHelper;
    private CallControllerBusinessLogic callControllerBusinessLogic;
    private CallInfoLoader callInfoLoader;
    private XmppAvatarManager xmppAvatarManager;

    private OwnAvatarManager ownAvatarManager;
    private OwnPresenceManager ownPresenceManager;
    private MyRoomDataManager myRoomManager;
    private SecurityClassificationManager securityClassificationManager;
    private ApplicationNotificationManager appNotificationManager;
    private IdleStateManager idleStateManager;
    private UserProfileData userProfileData;
    private ContactAvatarManager contactAvatarManager;
    /**
     * Fetched once when the application object is constructed, not lazily like the other managers.
     */
    private MockMSRPChatManager mockMSRPChatManager = MockMSRPChatManager.getInstance();
    /**
     * Incremented per missed call and reset to 0 by notifyNewMissedCallsResolved.
     */
    private int newMissedCallsCount = 0;

    private ConnectionManager connectionManager;
    private PaniHeaderInfoProvider paniHeaderInfoProvider;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Shared receiver singleton. It is registered on login and unregistered on logout, while
     * listeners are added through addScreenstateListener.
     */
    private ScreenReceiver screenReceiver = ScreenReceiver.getInstance();
    private PhoneCallStateHandler telephoneCallStateHandler;
    private PushNotificationsManager pushNotificationsManager;
    private FeatureAccessCodes featureAccessCodes;
    private PermissionManager permissionManager;

    /**
     * Selects the configuration's old XSI root in recreateXsiRequestManager when the current root
     * is absent or empty.
     */
    private boolean isOldLoginProcedure = false;

    /**
     * One timer thread serves every NotificationTimerTask. timerTask keeps the pending task so a
     * later state change can cancel it.
     */
    private Timer timer = new Timer();
    private TimerTask timerTask;

    /**
     * Starts as the empty string and becomes null in clearResources. Its value at the time is
     * baked into the credentials of each new XsiRequestManager.
     */
    private String lastLoggedInPassword = "";

    /**
     * Lazy getter: the first caller creates the loader under the class lock. The inner null check
     * stops a second racing thread from creating another one. Other getters below follow the same
     * shape.
     */
    public CallInfoLoader getCallInfoLoader() {
        if (callInfoLoader == null) {
            synchronized (CallInfoLoader.class) {
                if (callInfoLoader == null) {
                    callInfoLoader = new CallInfoLoader();
                }
            }
        }
        return callInfoLoader;
    }

    /**
     * Non-null after onCreate, which installs a placeholder built with null.
     */
    public FeatureAccessCodes getFeatureAccessCodes() {
        return featureAccessCodes;
    }

    /**
     * Needs a non-null argument and callControllerBusinessLogic, which onCreate creates only when
     * the native engine starts. It pushes the call-park flag to the call controller and then hands
     * the engine two parallel arrays. For example, codes a→*11 and b→*22 give services [a, b] and
     * numbers [*11, *22].
     */
    public void setFeatureAccessCodes(FeatureAccessCodes featureAccessCodes) {
        this.featureAccessCodes = featureAccessCodes;
        callControllerBusinessLogic.updateConfiguration(getUCConfiguration(),
                this.featureAccessCodes.hasCallParkFACs());
        Collection<FeatureAccessCode> facs = featureAccessCodes.getFACs();
        String[] services = new String[facs.size()];
        String[] facNumbers = new String[facs.size()];
        // The arrays are sized from facs.size() and filled in the collection's iteration order.
        // index advances only after both slots for one code are written, so the pairs stay
        // aligned.
        int index = 0;
        for (FeatureAccessCode fac : facs) {
            services[index] = fac.getCodeName();
            facNumbers[index++] = fac.getCode();
        }
        getTPJniManager().setFACNumbers(services, facNumbers);
    }

    /**
     * onCreate also calls this eagerly, so the manager exists before any call is handled.
     */
    public SipCallManager getSipCallManager() {
        if (sipCallManager == null) {
            synchronized (SipCallManager.class) {
                if (sipCallManager == null) {
                    sipCallManager = new SipCallManager();
                }
            }
        }
        return sipCallManager;
    }

    public XsiCallManager getXsiCallManager() {
        if (xsiCallManager == null) {
            synchronized (XsiCallManager.class) {
                if (xsiCallManager == null) {
                    xsiCallManager = new XsiCallManager();
                }
            }
        }
        return xsiCallManager;
    }

    /**
     * The logging callback is registered and enabled only when the instance is created.
     * clearResources releases and drops the instance, so the next call creates one and registers
     * the callback again.
     */
    public UnifiedScreenSharing getUnifiedScreenSharing() {
        if (unifiedScreenSharing == null) {
            synchronized (UnifiedScreenSharing.class) {
                if (unifiedScreenSharing == null) {
                    unifiedScreenSharing = new UnifiedScreenSharing();
                    unifiedScreenSharing.registerUssLogingCallback(new IUssLoggingCallbackListener() {
                        @Override
                        public void onLog(String msg, String level) {
                            Log.d(TAG, "[screen-sharing]:" + level + ": " + msg);
                        }
                    });
                    unifiedScreenSharing.enableLoggingCalback(true);
                }
            }
        }
        return unifiedScreenSharing;
    }

    public CallIntentHelper getCallIntentHelper() {
        if (callIntentHelper == null) {
            synchronized (CallIntentHelper.class) {
                if (callIntentHelper == null) {
                    callIntentHelper = new CallIntentHelper(this);
                }
            }
        }
        return callIntentHelper;
    }

    public OwnAvatarManager getOwnAvatarManager() {
        if (ownAvatarManager == null) {
            synchronized (OwnAvatarManager.class) {
                if (ownAvatarManager == null) {
                    ownAvatarManager = new OwnAvatarManager();
                }
            }
        }
        return ownAvatarManager;
    }

    /**
     * Gets own presence manager.
     *
     * @return the own presence manager
     */
    public OwnPresenceManager getOwnPresenceManager() {
        if (ownPresenceManager == null) {
            synchronized (OwnPresenceManager.class) {
                if (ownPresenceManager == null) {
                    ownPresenceManager = new OwnPresenceManager();
                }
            }
        }
        return ownPresenceManager;
    }

    public ContactAvatarManager getContactAvatarManager() {
        if (contactAvatarManager == null) {
            synchronized (ContactAvatarManager.class) {
                if (contactAvatarManager == null) {
                    contactAvatarManager = new ContactAvatarManager(this);
                }
            }
        }
        return contactAvatarManager;
    }

    public BackgroundEventManager getBackgroundEventManager() {
        if (backgroundEventManager == null) {
            synchronized (BackgroundEventManager.class) {
                if (backgroundEventManager == null) {
                    backgroundEventManager = new BackgroundEventManager();
                }
            }
        }
        return backgroundEventManager;
    }

    public XmppAvatarManager getXmppAvatarManager() {
        if (xmppAvatarManager == null) {
            synchronized (XmppAvatarManager.class) {
                if (xmppAvatarManager == null) {
                    xmppAvatarManager = new XmppAvatarManager();
                }
            }
        }
        return xmppAvatarManager;
    }

    public ApplicationNotificationManager getAppNotificationManager() {
        if (appNotificationManager == null) {
            synchronized (ApplicationNotificationManager.class) {
                if (appNotificationManager == null) {
                    appNotificationManager = new ApplicationNotificationManager();
                }
            }
        }
        return appNotificationManager;
    }

    /**
     * Creation goes through recreateXsiRequestManager, so the first instance is built from the
     * same URL and credential rules as a rebuild.
     */
    public XsiRequestManager getXsiRequestManager() {
        if (xsiRequestManager == null) {
            synchronized (XsiRequestManager.class) {
                if (xsiRequestManager == null) {
                    recreateXsiRequestManager();
                }
            }
        }
        return xsiRequestManager;
    }

    /**
     * Created eagerly in onCreate; the handler receives this application as its context.
     */
    public PhoneCallStateHandler getPhoneCallStateHandler() {
        if (telephoneCallStateHandler == null) {
            synchronized (PhoneCallStateHandler.class) {
                if (telephoneCallStateHandler == null) {
                    telephoneCallStateHandler = new PhoneCallStateHandler(this);
                }
            }
        }
        return telephoneCallStateHandler;
    }

    /**
     * The server URL and actions path default to the stored preferences. A configuration with a
     * non-empty XSI root overrides the URL, and its actions path replaces the stored one only if
     * non-empty. Otherwise, in old-login mode with a configuration present, the old XSI root is
     * used with the stored path. For example, root set but path empty gives the config URL with
     * the preference path.
     */
    private void recreateXsiRequestManager() {
        String xsiServerURL = UCSharedPreference.getServerUrl();
        String xsiActionsPath = UCSharedPreference.getXsiActionsPath();
        // getUCConfiguration never returns null, but without a real configuration it is a fresh
        // default. hasUCConfiguration is checked before any of its values are used.
        UCConfiguration ucConfiguration = getUCConfiguration();
        if (hasUCConfiguration() && !TextUtils.isEmpty(ucConfiguration.getXsiRoot())) {
            xsiServerURL = ucConfiguration.getXsiRoot();
            String xsiActionsPathFromConfig =
                    ucConfiguration.getXsiActionsPath();
            if (!TextUtils.isEmpty(xsiActionsPathFromConfig)) {
                xsiActionsPath = xsiActionsPathFromConfig;
            }
        } else if (isOldLoginProcedure && hasUCConfiguration()) {
            xsiServerURL = ucConfiguration.getOldXsiRoot();
        }

        // The previous manager is released before the field is overwritten, so a rebuild leaves
        // one live manager.
        if (xsiRequestManager != null) {
            xsiRequestManager.release();
        }
        // Credentials capture the last user and password as they are now. A later password change
        // takes effect only after another rebuild.
        xsiRequestManager = new XsiRequestManager(this, getXsiCredentials(xsiServerURL, xsiActionsPath), getXsiListener(), CommonFunction
                .generateUserAgent(this));
    }

    /**
     * NotificationTimerTask reads this field directly rather than through the getter, so it only
     * requests a wake lock once something has created the manager.
     */
    public WakeLockManager getWakeLockManager() {
        if (wakeLockManager == null) {
            synchronized (WakeLockManager.class) {
                if (wakeLockManager == null) {
                    wakeLockManager = new WakeLockManager(this);
                }
            }
        }
        return wakeLockManager;
    }

    public PushNotificationsManager getPushNotificationsManager() {
        if (pushNotificationsManager == null) {
            synchronized (PushNotificationsManager.class) {
                if (pushNotificationsManager == null) {
                    pushNotificationsManager = new PushNotificationsManager(this);
                }
            }
        }

        return pushNotificationsManager;
    }

    public PermissionManager getPermissionManager() {
        if (permissionManager == null) {
            synchronized (PermissionManager.class) {
                if (permissionManager == null) {
                    permissionManager = new PermissionManager();
                }
            }
        }

        return permissionManager;
    }

    /**
     * Rebuilds both XSI managers so the old or new server root applies immediately.
     */
    public void setIsOldLoginType(boolean isOld) {
        isOldLoginProcedure = isOld;
        recreateXsiManagers();

    }

    /**
     * The request manager is rebuilt first. The call manager's logic is then cleared and replaced
     * under its class lock, so the lazy getter never sees a half-swapped field.
     */
    public void recreateXsiManagers() {
        recreateXsiRequestManager();
        synchronized (XsiCallManager.class) {
            if (xsiCallManager != null) {
                xsiCallManager.clearXsiCallLogic();
            }
            xsiCallManager = new XsiCallManager();
        }
    }

    public boolean isOldLoginProcedure() {
        return isOldLoginProcedure;
    }

    /**
     * Whether all HTTP certificates are accepted is fixed at build time and passed straight into
     * the credentials.
     */
    private XsiCredentials getXsiCredentials(String serverURL, String xsiActionsPath) {
        return new XsiCredentials(UCSharedPreference.getLastLoggedInUser(), lastLoggedInPassword, serverURL,
                xsiActionsPath, UCBuildTimeProperties.ARE_ALL_HTTP_CERTIFICATES_ALLOWED);
    }

    /**
     * Each forced-logout path passes its own reason code: 10 for XSI authentication failure, 20
     * for onForceLogout, 30 for onPNForceLogout.
     */
    private XsiListener getXsiListener() {
        return new XsiListener() {
            @Override
            public void onAuthenticationFailed() {
                doLogout(10);
            }
        };
    }

    public void onForceLogout() {
        doLogout(20);
    }

    public void onPNForceLogout() {
        doLogout(30);
    }

    /**
     * Does nothing unless a session is active, and does not change isLoggedIn itself. It starts
     * the login screen with the logout action and reason extra; FLAG_ACTIVITY_CLEAR_TASK clears
     * the existing task before that activity starts.
     */
    private void doLogout(int logoutReason) {
        if (isLoggedIn) {
            Intent logoutIntent =
                    IntentUtils.createSingleTopActivityIntent(this, LoginActivity.class);
            logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            logoutIntent.setAction("com.belrito.android.common.activity.LoginActivity.ACTION_LOGOUT");
            logoutIntent.putExtra("com.belrito.android.common.activity.LoginActivity.EXTRA_LOGOUT_REASON", logoutReason);
            startActivity(logoutIntent);
        }
    }

    /**
     * First created during handleLogging in onCreate, and never dropped by clearResources, so the
     * engine manager lives for the whole process.
     */
    public TPJniManager getTPJniManager() {
        if (tpJniManager == null) {
            synchronized (TPJniManager.class) {
                if (tpJniManager == null) {
                    tpJniManager = new TPJniManager();
                }
            }
        }
        return tpJniManager;
    }

    public XmppManager getXmppManager() {
        if (xmppManager == null) {
            synchronized (XmppManager.class) {
                if (xmppManager == null) {
                    xmppManager =
                            new XmppManager();
                }
            }
        }
        return xmppManager;
    }

    public XMPPContactManager getXmppContactManager() {
        if (xmppContactManager == null) {
            synchronized (XMPPContactManager.class) {
                if (xmppContactManager == null) {
                    xmppContactManager =
                            new XMPPContactManager();
                }
            }
        }
        return xmppContactManager;
    }

    public ConnectionManager getConnectionManager() {
        if (connectionManager == null) {
            synchronized (ConnectionManager.class) {
                if (connectionManager == null) {
                    connectionManager =
                            new ConnectionManager();
                }
            }
        }
        return connectionManager;
    }

    public MyRoomDataManager getMyRoomDataManager() {
        if (myRoomManager == null) {
            synchronized (MyRoomDataManager.class) {
                if (myRoomManager == null) {
                    myRoomManager =
                            new MyRoomDataManager();
                }
            }
        }
        return myRoomManager;
    }

    public SecurityClassificationManager getSecurityClassificationManager() {
        if (securityClassificationManager == null) {
            synchronized (SecurityClassificationManager.class) {
                if (securityClassificationManager == null) {
                    securityClassificationManager =
                            new SecurityClassificationManager();
                }
            }
        }
        return securityClassificationManager;
    }

    /**
     * Registers the new manager as a screen-state listener once, at creation. clearResources keeps
     * this field, so the registration is not repeated.
     */
    public IdleStateManager getIdleStateManager() {
        if (idleStateManager == null) {
            synchronized (IdleStateManager.class) {
                if (idleStateManager == null) {
                    idleStateManager = new IdleStateManager();
                    addScreenstateListener(idleStateManager);
                }
            }
        }
        return idleStateManager;
    }

    public PreferenceManager getPreferenceManager() {
        if (preferenceManager == null) {
            synchronized (PreferenceManager.class) {
                if (preferenceManager == null) {
                    preferenceManager = new PreferenceManager(this);
                }
            }
        }
        return preferenceManager;
    }

    /**
     * Passing null only clears the field and leaves the call controller's previous settings in
     * place. A non-null value is pushed with the current call-park flag, which needs
     * featureAccessCodes and callControllerBusinessLogic to exist.
     */
    public void setUCConfiguration(UCConfiguration config) {
        this.config = config;
        if (this.config != null) {
            callControllerBusinessLogic.updateConfiguration(this.config, featureAccessCodes.hasCallParkFACs());
        }
    }

    /**
     * Never returns null. When nothing is set, each call builds a new default object, so changes
     * made to it are not kept.
     */
    public UCConfiguration getUCConfiguration() {
        return config == null ? new UCConfiguration() : config;
    }

    public boolean hasUCConfiguration() {
        return config != null;
    }

    public int getVMCount() {
        return vmCount;
    }

    public int getNewMissedCallsCount() {
        return newMissedCallsCount;
    }

    public String getLastLoggedInPassword() {
        return lastLoggedInPassword;
    }

    public void setLastLoggedInPassword(String lastLoggedInPassword) {
        this.lastLoggedInPassword = lastLoggedInPassword;
    }

    /**
     * True only when the app's activity is on top and the screen is on.
     */
    public boolean hasFocus() {
        return !isAppRunAtBackground() && !isScreenOff();
    }

    /**
     * Asks for the single top task. It defaults to background when no task info comes back, and
     * reports foreground only when the top activity's class name resolves in this process.
     */
    public boolean isAppRunAtBackground() {
        boolean result = true;
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (taskInfo != null && taskInfo.size() > 0) {
            ActivityManager.RunningTaskInfo runningTaskInfo = taskInfo.get(0);
            ComponentName componentInfo = runningTaskInfo.topActivity;
            String name = componentInfo.getClassName();
            // The top activity counts as ours only if its class can be loaded here
            try {
                Class.forName(name);
                // Reached only when Class.forName succeeds.
                result = false;
            } catch (ClassNotFoundException e) {
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (areLibsLoaded) {
            instance = this;
            licenseManager = LicenseManager.getInstance();
            handleLogging();
            Log.d(TAG, "[maintenance] onCreate");
            // Applies the stored language on a worker thread after a one-second pause. An
            // interrupt only shortens the wait.
            new Thread() {
                public void run() {
                    try {
                        sleep(1000);
                    }catch (InterruptedException ie) {
                    }
                    updateLanguage();
                }
            }.start();

            getPhoneCallStateHandler();
            getSipCallManager();
            paniHeaderInfoProvider = new PaniHeaderInfoProvider(this);

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A placeholder with null input, so setUCConfiguration has an object to ask about
            // call-park codes before real codes arrive.
            featureAccessCodes = new FeatureAccessCodes(null);

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Created but not acquired here; the engine receives it in startTP.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "TPWakeLock");
            // enableFIPS is false, so the condition below cannot be true. isFipsLoaded becomes
            // true and the engine starts whatever enableFIPS returns.
            boolean enableFIPS = false;
            boolean es = getTPJniManager().enableFIPS(enableFIPS);
            if (enableFIPS && !es) {
                isFipsLoaded = false;
            } else {
                isFipsLoaded = true;
                getTPJniManager().startTP(wakeLock);
                getTPJniManager().initWebRTC(this);
                Configuration configuration = getResources().getConfiguration();
                // A build-time form factor of phone or tablet, in any letter case, overrides the
                // screen. Otherwise a screenLayout size of large or xlarge counts as a tablet; for
                // example, SIZE_LARGE (3) ≥ 3 is a tablet and SIZE_NORMAL (2) is not.
                String buildFormFactor = UCBuildTimeProperties.FORM_FACTOR;
                if ("phone".equalsIgnoreCase(buildFormFactor)) {
                    mIsTablet = false;
                } else if ("tablet".equalsIgnoreCase(buildFormFactor)) {
                    mIsTablet = true;
                } else {
                    mIsTablet = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
                }

                if (mIsTablet) {
                    Log.d(TAG, "Device: Tablet. Version: " + getString(R.string.version_tablet));
                } else {
                    Log.d(TAG, "Device: Phone. Version: " + getString(R.string.version_mobile));
                }
                // Created only in this branch. setFeatureAccessCodes and setUCConfiguration
                // dereference it.
                callControllerBusinessLogic = new CallControllerBusinessLogic(this);

                // Bitwise test of the debuggable flag in the installed application's info.
                isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

                XsiManager.debugHelper();
                Call911.debugHelper();
                // SQLCipher's native libraries are loaded here, before the thread below sets up
                // database encryption.
                SQLiteDatabase.loadLibs(this);

                // Encryption setup runs concurrently with the rest of startup, keyed by the
                // package name.
                new Thread(){
                    public void run() {
                        getXmppManager().initDatabaseEncryption(getApplicationContext().getPackageName());
                    }
                }.start();

            }
        }
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "[maintenance] onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "[maintenance] onTrimMemory");
        super.onTrimMemory(level);
    }

    public boolean isDebuggable() {
        return isDebuggable;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (areLibsLoaded) {
            updateLanguage();
        }
    }

    public boolean hasBluetoothHardware() {
        // BluetoothAdapter.getDefaultAdapter returns null on devices without Bluetooth, so this
        // mirrors the hardware.
        return bluetoothAdapter != null;
    }

    /**
     * A build flag can force five logging-related preferences off before they are read. Native
     * logging is first set to off, then turned on with the file-writing choice, logs directory and
     * version when logging is enabled. If the package lookup fails, the version stays empty and
     * the application name is not set.
     */
    private void handleLogging() {
        if (UCBuildTimeProperties.DISABLE_LOGGING) {
            UCSharedPreference.setLoggingEnabled(false);
            UCSharedPreference.setPacketLoggingEnabled(false);
            UCSharedPreference.setLogWritingEnabled(false);
            UCSharedPreference.setCrashReportingEnabled(false);
            UCSharedPreference.setCallQualityInfoEnabled(false);
        }

        boolean isEnabled =
                UCSharedPreference.isLoggingEnabled();
        String applicationVersion = "";
        try {
            applicationVersion =
                    getPackageManager().getPackageInfo(getPackageName(),
                            0).versionName;
            Log.setApplicationName(getString(getApplicationInfo().labelRes),
                    applicationVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        getTPJniManager().setLoggingInfo(false, false, "",
                "");
        if (isEnabled) {
            Log.enableLogging();
            boolean isWritingEnabled =
                    UCSharedPreference.isLogWritingEnabled();
            if (isWritingEnabled) {
                Log.enableWriteToFile();
            } else {
                Log.disableWriteToFile();
            }
            getTPJniManager().setLoggingInfo(true,
                    isWritingEnabled, Log.getLogsDirectory().getAbsolutePath(),
                    applicationVersion);
        } else {
            Log.disableLogging();
            Log.disableWriteToFile();
        }
        initCrashReporting();
    }

    /**
     * The exception handler's enabled state always follows the preference. The method returns true
     * only when reporting is enabled and crashes are not kept locally. Fabric is set up at most
     * once per process, guarded by isInitialized.
     */
    private boolean initCrashReporting() {
        boolean result = true;
        boolean isCrashReportingEnabled =
                UCSharedPreference.isCrashReportingEnabled();
        ExceptionHandler.getInstance().setEnabled(isCrashReportingEnabled);
        if (!isCrashReportingEnabled
                || UCBuildTimeProperties.SAVE_CRASHES_LOCALLY) {
            result = false;
        } else if (!Fabric.isInitialized()) {
            Crashlytics crashlytics = new Crashlytics();
            Fabric fabric = new Fabric.Builder(this).kits(crashlytics)
                    .appIdentifier("org.belrito.android").build();
            Fabric.with(fabric);
        }
        return result;
    }

    /**
     * Re-evaluates crash-reporting settings on every call, so preference changes since startup
     * apply. The native crash text goes to Crashlytics only when initCrashReporting returns true.
     */
    public void logNativeCrash(String crashDetails) {
        if (initCrashReporting()) {
            Crashlytics.log(6, TAG, crashDetails);
        }
    }

    public PaniHeaderInfoProvider getPaniHeaderInfoProvider() {
        return paniHeaderInfoProvider;
    }

    public static ClientCommonApplication getInstance() {
        return instance;
    }

    /**
     * A positive count is kept only when a voicemail centre number is configured. For example, 3
     * with a centre number stores 3 and shows the notification; 3 without one, or 0, stores 0 and
     * cancels it.
     */
    public void notifyVoiceMailMessageCountChanged(int vmNewMessages) {
        if (vmNewMessages > 0 && !TextUtils.isEmpty(getUCConfiguration().getVoicemailCenterNumber())) {
            vmCount = vmNewMessages;
            getAppNotificationManager().showVoicemailNotification(vmNewMessages);
        } else {
            vmCount = 0;
            getAppNotificationManager().cancelVoicemailNotification();
        }
    }

    /**
     * Clears the voicemail count and every app notification, then leaves the rest to the
     * connection manager. isLoggedIn is not changed here.
     */
    public void logout(LoginEventsListener loginEventsListener) {
        vmCount = 0;
        getAppNotificationManager().cancelAll();
        getConnectionManager().logout(loginEventsListener);
    }

    public void notifyNewMissedCall() {
        newMissedCallsCount++;
    }

    public void notifyNewMissedCallsResolved() {
        newMissedCallsCount = 0;
    }

    /**
     * SIP is active only when audio is licensed, VoIP mode is not switched off by the user while
     * the configuration enables it, and on cellular neither the configuration ("always-off") nor
     * the user ("user-control" with the preference off) blocks it. Example: licensed, on cellular,
     * "user-control", preference off gives false; the same on Wi-Fi gives true.
     */
    public boolean isSipActive() {
        UCConfiguration ucConfig = getUCConfiguration();
        boolean isSipReallyEnabled = true;
        boolean isVoipModeActive = true;
        if (ucConfig.isVoipModeEnabled() && !UCSharedPreference.isVoipModeActive()) {
            isVoipModeActive = false;
        }

        boolean isVoipOverCellularDisabledByUser = false;
        if ("user-control".equals(ucConfig.getVoipOverCellularState()) && (!UCSharedPreference.isVoipOverCellularEnabled())) {
            isVoipOverCellularDisabledByUser = true;
        }

        boolean isVoipOverCellularDisabledByConfig = "always-off".equals(ucConfig.getVoipOverCellularState());

        // && binds tighter than ||, so the two cellular checks apply only while isCelluarNetwork
        // is true.
        if (!isSipEnabled() || !isVoipModeActive ||
                isCelluarNetwork && (isVoipOverCellularDisabledByConfig ||
                        isVoipOverCellularDisabledByUser)) {
            isSipReallyEnabled = false;
        }
        return isSipReallyEnabled;
    }

    /**
     * Relies on licenseManager, which is set only in onCreate after a successful native load.
     */
    public boolean isSipEnabled() {
        return licenseManager.isAudioLicensed();
    }

    /**
     * A warning is due only on cellular with the configuration set to "always-on-warn".
     */
    public boolean shouldShowVoipCallWarning() {
        return isCelluarNetwork && "always-on-warn".equals(getUCConfiguration().getVoipOverCellularState());
    }

    public boolean isXmppEnabled() {
        return licenseManager.isChatLicensed() && licenseManager.isXMPPEnabled();
    }

    /**
     * The config null check comes first, so the default configuration from getUCConfiguration is
     * never consulted here.
     */
    public boolean isPaniEnabled() {
        return config != null && isSipActive() && config.isPaniEnabled();
    }

    /**
     * Returns false without querying the engine when audio is not licensed.
     */
    public boolean isSipConnected() {
        boolean isSipConnected = isSipEnabled() ? getTPJniManager().isSipConnected() : false;
        return isSipConnected;
    }

    public boolean isXmppConnected() {
        return isXmppEnabled() ? getXmppManager().isConnected() : false;
    }

    public boolean isXmppConnecting() {
        return isXmppEnabled() ? getConnectionManager().isXmppConnecting() : false;
    }

    /**
     * With push notifications disabled this reports false, meaning not disconnected, rather than
     * asking the connection manager.
     */
    public boolean arePNDisconnected() {
        return getUCConfiguration().arePushNotificationsEnabled() ?
                getConnectionManager().arePNDisconnected() : false;
    }

    public boolean arePNConnected() {
        return getUCConfiguration().arePushNotificationsEnabled() ?
                getConnectionManager().arePNConnected() : false;
    }

    /**
     * Each licensed feature must have its push channel enabled, and an unlicensed one adds no
     * requirement. Example: SIP licensed, chat unlicensed and SIP push on gives true even with
     * chat push off. Neither licensed also gives true.
     */
    public boolean isPNEnabledClient() {
        return (!isSipEnabled() || getUCConfiguration().arePushNotificationsEnabled()) &&
                (!isXmppEnabled() || getUCConfiguration().arePushNotificationsForChatEnabled());
    }

    /**
     * Same rule as isPNEnabledClient, applied to connection state instead of configuration.
     */
    public boolean isPNConnectedClient() {
        return (!isSipEnabled() || arePNConnected()) &&
                (!isXmppEnabled() || arePNForChatConnected());
    }

    public boolean arePNForChatConnected() {
        return getUCConfiguration().arePushNotificationsForChatEnabled() ?
                getConnectionManager().arePNForChatConnected() : false;
    }

    /**
     * XMPP counts as live whenever it is licensed and enabled, even if it is not connected.
     */
    public boolean hasLiveConnection() {
        return isSipActive() || isXmppEnabled();
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * The flag is also persisted in preferences. On login, the XSI call manager is created and the
     * connection-state foreground service runs only when the client does not rely on push, then
     * screen events are registered. On logout, the service stops, screen events are unregistered
     * and session resources are cleared.
     */
    public void setLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
        UCSharedPreference.setLoggedIn(isLoggedIn);
        Intent notificationServiceIntent =
                new Intent(this, ConnectionStateNotificationForegroundService.class);
        if (isLoggedIn) {
            getXsiCallManager();
            if (isPNEnabledClient()) {
                stopService(notificationServiceIntent);
            } else {
                startService(notificationServiceIntent);
            }
            screenReceiver.register(this);
            BWLocationUtils.handleBWServices();
        } else {
            stopService(notificationServiceIntent);
            screenReceiver.unregister(this);
            clearResources();
        }
    }

    /**
     * Drops session-scoped managers so the next session's getters build fresh ones from new
     * credentials and configuration. Process-wide managers such as the engine, SIP, XMPP,
     * connection and idle-state managers are kept. The password becomes null, not the initial
     * empty string. Clearing config makes getUCConfiguration return defaults again.
     */
    private void clearResources() {
        lastLoggedInPassword = null;

        if (xsiRequestManager != null) {
            xsiRequestManager.release();
            xsiRequestManager = null;
        }

        if (xsiCallManager != null) {
            xsiCallManager.clearXsiCallLogic();
            xsiCallManager = null;
        }

        if (unifiedScreenSharing != null) {
            unifiedScreenSharing.release();
            unifiedScreenSharing= null;
        }

        xmppContactManager = null;
        ownAvatarManager = null;
        ownPresenceManager = null;
        myRoomManager = null;
        securityClassificationManager = null;

        contactAvatarManager = null;
        xmppAvatarManager = null;
        userProfileData = null;
        CallSettings.clear();
        CallHistoryManager.getInstance().clear();

        config = null;
    }

    /**
     * Three resource-qualifier style values map to explicit locales; any other stored value is
     * used as a language code. For example, "fr-rCA" gives Canadian French and "de" gives new
     * Locale("de"). Locale.setDefault changes the default for the whole process.
     */
    public void updateLanguage() {
        String lang = UCSharedPreference.getLanguage();

        Locale locale;
        if ("zh-rTW".equals(lang)) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if ("fr-rCA".equals(lang)) {
            locale = Locale.CANADA_FRENCH;
        } else if ("es-rAR".equals(lang)) {
            locale = new Locale("es", "AR");
        } else {
            locale = new Locale(lang);
        }
        Locale.setDefault(locale);
        // Copies the current configuration, so only the locale differs from what the resources
        // already use.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = locale;
        getResources().updateConfiguration(config, null);
    }

    /**
     * Cancelling the pending check keeps a resume that comes soon after a state change from being
     * reported as background. Usage is then signalled directly.
     */
    public void notifyActivityResume() {
        if (timerTask != null) {
            timerTask.cancel();
            timer.purge();
        }
        getIdleStateManager().notifyUsage();
    }

    /**
     * Debounces activity transitions: each call cancels any pending check and schedules a new one
     * 100 ms later. A fresh task is needed because a TimerTask cannot be scheduled again. Example:
     * a pause then a resume within 50 ms leaves no background check.
     */
    public void notifyActivityStateChanged() {
        if (timerTask != null) {
            timerTask.cancel();
            timer.purge();
        }

        timerTask = new NotificationTimerTask();
        timer.schedule(timerTask, 100);
    }

    /**
     * Runs on the timer's thread. In the background it notifies the idle-state manager and, during
     * a SIP call, asks an existing wake-lock manager for a partial wake lock; in the foreground it
     * reports usage.
     */
    private class NotificationTimerTask extends TimerTask {

        @Override
        public void run() {
            if (isAppRunAtBackground()) {
                getIdleStateManager().notifyBackground();
                if (wakeLockManager != null && getSipCallManager().isCurrentlyCalling()) {
                    wakeLockManager.requestPartialWakeLock();
                }
            } else {
                getIdleStateManager().notifyUsage();
            }
        }
    }

    /**
     * Listeners are attached to the shared receiver; they get events only while it is registered,
     * between login and logout.
     */
    public void addScreenstateListener(ScreenStateListener listener) {
        screenReceiver.addScreenStateListener(listener);
    }

    public boolean isScreenOff() {
        return screenReceiver.isScreenOff();
    }

    public boolean isTablet() {
        return mIsTablet;
    }

    public void setUserProfileData(UserProfileData profileData) {
        userProfileData = profileData;
    }

    public UserProfileData getUserProfileData() {
        return userProfileData;
    }

    public CallControllerBusinessLogic getCallControllerBusinessLogic() {
        return callControllerBusinessLogic;
    }

    /**
     * Detects displays whose natural orientation is landscape. For example, rotation 0 with a
     * landscape configuration gives true; rotation 90 with portrait gives true; a phone at
     * rotation 90 showing landscape gives false.
     */
    public boolean isDefaultOrientationLandscape() {
        Configuration config = getResources().getConfiguration();
        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                && config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                        && config.orientation == Configuration.ORIENTATION_PORTRAIT);

    }

    public String getLastEmergencyNumber() {
        return lastEmergencyNumber;
    }

    public void setLastEmergencyNumber(String lastEmergencyNumber) {
        this.lastEmergencyNumber = lastEmergencyNumber;
    }

    /**
     * Read by isSipActive and shouldShowVoipCallWarning; nothing here updates it on its own.
     */
    public void setIsCelluarNetwork(boolean isCelluarNetwork) {
        this.isCelluarNetwork = isCelluarNetwork;
    }

    /**
     * The event is kept until it is replaced. The getter below does not clear it.
     */
    public void setPendingUrlSchemeEvent(UrlSchemeEvent urlSchemeEvent) {
        this.urlSchemeEvent = urlSchemeEvent;
    }

    public UrlSchemeEvent getPendingUrlSchemeEvent() {
        return urlSchemeEvent;
    }
}
