/*
 * Runs the sign-in screen: it fills a LoginWindow from stored credentials, starts or joins a login
 * through the application's ConnectionManager, and reacts to that manager's callbacks. The
 * anonymous LoginEventsListener turns connection events into dialogs for confirmation, emergency
 * warnings, emergency-location updates and permissions. Most dialog buttons end by calling
 * continueLogin or cancelLogin on the manager. The intent action picks the mode: ACTION_LOGIN
 * builds the login page, ACTION_LOGOUT shows a sign-out page and logs out, and an unaccepted
 * licence sends the user to EulaActivity instead. On success the credentials are stored,
 * MainActivity is started, any authenticator response gets the account name and type, and the
 * activity finishes.
 */
package com.belrito.android.common.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.common.listener.OnLoginEventListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.CryptoUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.widget.ILoginWindowAdapter;
import com.welmelin.android.common.widget.LoginWindow;
import com.welmelin.android.common.widget.ThemedAlertDialog;
import com.welmelin.android.common.widget.stub.SigningUserInfo;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Main use case Activity. Provides the initial login screen for application. Here the user provides credentials. After  logging in the activity
 * displays {@link MainActivity}
 * 
 */
public class LoginActivity extends AppCompatActivity implements OnLoginEventListener, OnLanguageChangedListener {

	/**
	 * Current login or sign-out window. It is rebuilt by initActivity and disconnectFromServer and
	 * is null before either runs, which is why onKeyDown and onConfigurationChanged test it.
	 */
	private ILoginWindowAdapter loginWindowAdapter;
	/**
	 * Guards initActivity so a repeated ACTION_LOGIN intent does not rebuild the window and reload
	 * credentials. Only onLanguageChanged clears it, to force a rebuild.
	 */
	private boolean isLogingIn;
	/**
	 * Language preference captured in onCreate and again whenever a change is handled. onResume
	 * compares it with the live preference to spot a change made while this screen was hidden.
	 */
	private String usedLanguage;
	/**
	 * Credentials of the pending login, first built by initActivity and then replaced by
	 * onStartLogin. The redirect and emergency-location handlers and onLoginSuccess read the
	 * account and password from it.
	 */
	private SigningUserInfo currentUserInfo;
    /**
     * Set in onCreate before initActivity runs, because initActivity reads or clears passwords
     * through it.
     */
    private AccountManager accountManager;

    private static final String TAG = Log.getTagClient(LoginActivity.class);

    /**
     * One listener instance is passed to login, addLoginListener, removeLoginListener, cancelLogin
     * and logout, so every registration and removal refers to the same object.
     */
    private final LoginEventsListener connectionEventListener = new LoginEventsListener() {

        @Override
        public void onLoginFailed(String errorMsg) {
            // The first three callbacks forward directly, since the target methods switch to the
            // UI thread themselves.
            LoginActivity.this.onLoginFailed(errorMsg);
        }

        @Override
        public void onLoginSuccess() {
            LoginActivity.this.onLoginSuccess();
        }

        @Override
        public void onLogoutSuccess() {
            LoginActivity.this.onLogoutSuccess();
        }

        @Override
        public void onXMPPConnectionUnauthorised() {
            // Posted to the UI thread because toasts and dialogs are created there. runOnUiThread
            // runs the block at once when already on that thread.
            LoginActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(LoginActivity.this, R.string.xmpp_server_certificate_not_trusted, Toast.LENGTH_LONG).show();
                    Toast.makeText(LoginActivity.this, R.string.xmpp_login_aborted, Toast.LENGTH_LONG).show();
                }
            });

        }

        @Override
        public void onLoginRequiresConfirmation() {
            LoginActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The confirmation dialog appears only when it is enabled and either the
                    // preference still asks for it or the configuration makes it recurring.
                    // Otherwise the emergency warning dialog is shown. Example: enabled,
                    // preference false, recurring false gives the warning dialog.
                    if (ClientCommonApplication.getInstance().getUCConfiguration().isConfirmationDialogEnabled()
                        && (UCSharedPreference.shouldShowConfirmationDialog() || ClientCommonApplication.getInstance()
                            .getUCConfiguration().isConfirmationDialogRecurring())) {
                        LoginActivity.this.createConfirmationDialog();
                    } else {
                        LoginActivity.this.createEmergencyWarningDialog();
                    }
                }
            });

        }

        @Override
        public void onLoginUpdateEmergencyLocation(final boolean isBasic) {
            LoginActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Under any policy other than one-time, the preference is forced back to true
                    // so the dialog appears on every login. Under one-time, a preference already
                    // cleared skips this step and login continues.
                    if (!LoginActivity.this.isRecurringOnce()) {
                        UCSharedPreference.setShowEmergencyLocationDialog(true);
                    } else if (!UCSharedPreference.shouldShowEmergencyLocationDialog()) {
                        ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
                        return;
                    }

                    final String url = ClientCommonApplication.getInstance().getUCConfiguration()
                        .getUpdateEmergencyLocationURL();

                    // Without an update URL, basic mode simply continues. Advanced mode cannot
                    // proceed, so the login is cancelled and the login page is shown again.
                    if (url == null || StringUtils.isEmpty(url)) {
                        if (isBasic) {
                            ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
                        } else {
                            Toast.makeText(LoginActivity.this.getApplicationContext(),
                                LoginActivity.this.getString(R.string.incomplete_emergency_location_configuration),
                                Toast.LENGTH_LONG).show();
                            ClientCommonApplication.getInstance().getConnectionManager().cancelLogin();
                            LoginActivity.this.onLoginConfirmationDeclined();
                        }
                        return;
                    }

                    // isBasic comes from createConfirmationDialog as the inverse of
                    // isUpdateEmergencyLocationRequired, so a required update gets the advanced
                    // dialog.
                    if (isBasic) {
                        LoginActivity.this.showBasicEmergencyLocationDialog();
                    } else {
                        LoginActivity.this.showAdvancedEmergencyLocationDialog();
                    }
                }
            });

        }

        @Override
        public void onLocationVerificationSuccessfulUpdated() {
            LoginActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog exists only if onWaitingForStatus ran earlier, hence the
                    // null check before dismissing it.
                    if (LoginActivity.this.emergencyLocationProgressDialog != null
                        && LoginActivity.this.emergencyLocationProgressDialog.isShowing()) {
                        LoginActivity.this.emergencyLocationProgressDialog.dismiss();
                    }

                    Toast.makeText(LoginActivity.this.getApplicationContext(),
                        LoginActivity.this.getString(R.string.location_updated_successfully), Toast.LENGTH_LONG).show();

                    // With the one-time policy, a successful verification stops the dialog from
                    // appearing on later logins.
                    if (LoginActivity.this.isRecurringOnce()) {
                        UCSharedPreference.setShowEmergencyLocationDialog(false);
                    }

                    ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
                }
            });

        }

        @Override
        public void onLocationVerificationFailed() {
            LoginActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Same null-safe dismissal as the success path, before offering a retry.
                    if (LoginActivity.this.emergencyLocationProgressDialog != null
                        && LoginActivity.this.emergencyLocationProgressDialog.isShowing()) {
                        LoginActivity.this.emergencyLocationProgressDialog.dismiss();
                    }

                    LoginActivity.this.showEmergencyLocationUpdateRetryDialog();
                }
            });
        }

        @Override
        public void onRedirectUrl(final String redirectUrl) {
            LoginActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    String url;
                    if (ClientCommonApplication.getInstance().getUCConfiguration().isBasicAuthEnabled()) {
                        url = LoginActivity.this.prependUsernameAndPasswordToURL(redirectUrl, LoginActivity.this.currentUserInfo.getAccount(), LoginActivity.this.currentUserInfo.getPassword());
                    } else {
                        url = LoginActivity.this.appendUsernameAndPasswordToURL(redirectUrl, LoginActivity.this.currentUserInfo.getAccount(), LoginActivity.this.currentUserInfo.getPassword());
                    }
                    LoginActivity.this.openInExternalBrowser(url);
                }
            });
        }

        @Override
        public void onWaitingForStatus() {
            LoginActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Shows or reuses the single progress dialog while the location status is
                    // pending.
                    LoginActivity.this.showEmergencyLocationStatusWaitingDialog();
                }
            });
        }

        @Override
        public void onPermissionsRequired() {
            LoginActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The permission result comes back in onRequestPermissionsResult, which
                    // reports it to the connection manager.
                    LoginActivity.this.checkAllPermissions();
                }
            });
        }
    };


    /**
     * Intent extra holding the logout reason as an int.
     */
    public static final String EXTRA_LOGOUT_REASON = "com.belrito.android.common.activity.LoginActivity.EXTRA_LOGOUT_REASON";


    /**
     * Use this action to display {@link LoginActivity} for login purpose.
     */
    public static final String ACTION_LOGIN = "com.belrito.android.common.activity.LoginActivity.ACTION_LOGIN";

    /**
     * Use this action to handle user logout. {@link LoginActivity} will be finished.
     */
    public static final String ACTION_LOGOUT = "com.belrito.android.common.activity.LoginActivity.ACTION_LOGOUT";

    /**
     * Logout reason not specified.
     */
    public static final int LOGOUT_REASON_NOT_SPECIFIED = 0;

    /**
     * User logout forced by an unauthorized XSI response.
     */
    public static final int LOGOUT_REASON_XSI_UNAUTHORIZED = 10;

    /**
     * User logout forced by SIP.
     */
    public static final int LOGOUT_REASON_SIP_FORCE_LOGOUT = 20;

    /**
     * User logout forced by push notification.
     */
    public static final int LOGOUT_REASON_PN_FORCE_LOGOUT = 30;



    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Startup order matters: the account manager must exist before initActivity, and the
        // language baseline is read afterwards.
        Log.i(TAG, "onCreate()#started this=" + this.toString());
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // initActivity depends on this field to look up and clear stored passwords.
        accountManager = AccountManager.get(this.getBaseContext());

        initActivity();

        // Baseline that onResume compares against to detect a language switch.
        usedLanguage = UCSharedPreference.getLanguage();

        //deal with orientation for different devices
        if (ClientCommonApplication.getInstance().isTablet()) {
            // Tablets follow the sensor between the two landscape directions; phones are fixed to
            // portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }



    }

    @Override
    protected void onResume() {
        super.onResume();
        String currentAppLanguage = UCSharedPreference.getLanguage();
        // A changed language rebuilds the login window through onLanguageChanged so the new
        // strings are used.
        if (!currentAppLanguage.equals(usedLanguage)) {
            usedLanguage = currentAppLanguage;
            onLanguageChanged();
        }

        // Set by updateBasicEmergencyLocation just before the browser opens. On the first resume
        // after that it is consumed once and the paused login continues.
        if (isBasicEmergencyLocationUpdated) {
            isBasicEmergencyLocationUpdated = false;
            ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
        }
    }

    public LoginActivity() {
        super();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the intent makes initActivity read the new action instead of the one that
        // first created the activity.
        setIntent(intent);
        initActivity();

    }

    private void initActivity() {
        final String action = getIntent().getAction();
        // The licence check runs before any action is handled. If it fails, EulaActivity is
        // started and this activity finishes without building a window.
        if (!UCSharedPreference.isLisenceAccepted()) {
            Intent eulaIntent = IntentUtils.createSingleTopActivityIntent(this, EulaActivity.class);
            startActivity(eulaIntent);
            finish();
        } else if (ACTION_LOGIN.equals(action)) {
            if (!isLogingIn) {
                isLogingIn = true;

				// if user was previously signed in this will be restored.
                boolean shouldRestoreLastSession = UCSharedPreference.hasRestoreInfo();
                // A session is restored only when restore info exists and restoreInfo reports
                // success. Only then is the in-memory password from the last login reused.
                if (shouldRestoreLastSession) {
                    shouldRestoreLastSession = UCSharedPreference.restoreInfo();
                }

				// check if user has password to custom (device) AccountManager
                String lastLoggedInUser = UCSharedPreference.getLastLoggedInUser();
				String lastUserPass = "";
				// if we can resume session use the stored password in memory
                if (shouldRestoreLastSession) {
                    lastUserPass = ClientCommonApplication.getInstance().getLastLoggedInPassword();
                    boolean shouldRememberPass = true;
                    currentUserInfo = new SigningUserInfo(lastLoggedInUser, lastUserPass, shouldRememberPass);
                } else if (UCBuildTimeProperties.REMEMBER_PASSWORD) {
                    boolean shouldRememberPass = UCSharedPreference.shouldRememberPassword();
                    if (shouldRememberPass) {
                        Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_type));
                        for (Account account : accounts) {
                            if (account.name.equals(lastLoggedInUser)) {
                                String encryptedPassword = accountManager.getPassword(account);
                                lastUserPass = CryptoUtils.decrypt(this, lastLoggedInUser, encryptedPassword);
                                break;
                            }
                        }
                    }
                    // A password still held in shared preferences is removed there. It is used
                    // only when the account manager supplied none, so the account password wins
                    // when both exist.
                    String preferencePassword = UCSharedPreference.getLastLoggedInPassword();

					if (!TextUtils.isEmpty(preferencePassword)) { // remove stored password from shared preference and store in memory if possible
                        UCSharedPreference.clearLastLoggedInPassword();
                        if (TextUtils.isEmpty(lastUserPass)) {
                            lastUserPass = preferencePassword;
                        }
                    }

                    currentUserInfo = new SigningUserInfo(lastLoggedInUser, lastUserPass, shouldRememberPass);

                } else {
                    // With remembering disabled at build time, every stored password is wiped and
                    // the window starts with an empty password.
                    UCSharedPreference.clearLastLoggedInPassword();
                    clearAllPasswords();
                    currentUserInfo = new SigningUserInfo(lastLoggedInUser, lastUserPass, false);
                }

                loginWindowAdapter = new LoginWindow(this, this, currentUserInfo);
                setContentView(loginWindowAdapter.getView());
                // Without storage write permission, file logging is disabled both in preferences
                // and in the logger.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    UCSharedPreference.setLogWritingEnabled(false);
                    Log.disableWriteToFile();
                }
            }
        } else if (ACTION_LOGOUT.equals(action)) {
            // Logout needs no login window state, so the isLogingIn guard is not consulted.
            disconnectFromServer();
        }
    }

    public void checkAllPermissions() {
        // permissionsNeeded collects readable group labels for the rationale message.
        // permissionsList collects every permission not yet granted.
        ArrayList<String> permissionsNeeded = new ArrayList<>();

        final ArrayList<String> permissionsList = new ArrayList<>();

        if (!addPermission(permissionsList, Manifest.permission.CAMERA))
            permissionsNeeded.add(getString(R.string.permission_group_camera));
        if (!addPermission(permissionsList, Manifest.permission.RECORD_AUDIO))
            permissionsNeeded.add(getString(R.string.permission_group_audio));
        // The non-short-circuit & makes every permission in a group go through addPermission, so
        // all ungranted ones are requested. The group label is added if any one of them returned
        // false.
        if (!(addPermission(permissionsList, Manifest.permission.READ_CONTACTS)
                & addPermission(permissionsList, Manifest.permission.GET_ACCOUNTS))) {
            permissionsNeeded.add(getString(R.string.permission_group_contacts));
        }
        if (!(addPermission(permissionsList, Manifest.permission.PROCESS_OUTGOING_CALLS)
                & addPermission(permissionsList, Manifest.permission.CALL_PHONE)
                & addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))) {
            permissionsNeeded.add(getString(R.string.permission_group_calls));
        }
        // Storage is considered only when the ring-tone permission is missing. The short-circuit
        // && then leaves WRITE_EXTERNAL_STORAGE unchecked in every other case.
        if (!ClientCommonApplication.getInstance().getPermissionManager().hasRingTonePermission()
                && !addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add(getString(R.string.permission_group_storage));

        // When everything is already granted, nothing is requested and onRequestPermissionsResult
        // is not reached.
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                // Need Rationale
                String message = permissionsNeeded.get(0);
                for (int i = 1; i < permissionsNeeded.size(); i++) {
                    message = message + ", " + permissionsNeeded.get(i);
                }

                showPermissionsRequestDialog(getString(R.string.permission_message_title),
                        String.format(getString(R.string.permission_message_body), message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request code 101 is the one onRequestPermissionsResult
                                // matches.
                                ActivityCompat.requestPermissions(LoginActivity.this, permissionsList.toArray(new String[permissionsList.size()]), 101);
                                dialog.dismiss();
                            }
                        }
                );
            } else {
                // With no labels collected, the request goes out without the explanatory dialog.
                ActivityCompat.requestPermissions(LoginActivity.this, permissionsList.toArray(new String[permissionsList.size()]), 101);
            }
        }
    }
    /**
     * Adds an ungranted permission to the list. It returns false only when the permission is
     * ungranted and no rationale should be shown; it returns true when the permission is granted
     * or a rationale is due.
     */
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    private void showPermissionsRequestDialog(String title, String message, DialogInterface.OnClickListener okListener) {
        // Not cancelable, so the user can leave only through OK, which triggers the system
        // request.
        new ThemedAlertDialog.Builder(LoginActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, okListener)
                .setCancelable(false)
                .build()
                .show();
    }

    private void clearAllPasswords() {
        // Clears the password of every account of this app's type, not only the last user's.
        Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_type));
        for (Account account : accounts) {
            accountManager.clearPassword(account);
        }
    }

    private void disconnectFromServer() {
        // The sign-out page is shown before the logout starts. onLogoutSuccess later finishes the
        // activity or shows the forced-sign-out dialog.
        loginWindowAdapter = new LoginWindow(this, this, 5);
        setContentView(loginWindowAdapter.getView());
        loginWindowAdapter.showSignOutPage();
        onStartSignout();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press of a repeat is checked. If the window's onBeforeGoBack returns
        // false, the event is consumed and the activity stays.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

            if (loginWindowAdapter != null) {
                if (!loginWindowAdapter.onBeforeGoBack()) {
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        Log.v(TAG, "onConfigurationChanged");
        // Both orientations have the window rebuild its layout through changeLoginView.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.v(TAG, "onConfigurationChanged ORIENTATION_LANDSCAPE");
            if (loginWindowAdapter != null) {
                Log.v(TAG, "onConfigurationChanged ORIENTATION_LANDSCAPE loginWindowAdapter");
                loginWindowAdapter.changeLoginView();
            }
        }

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.v(TAG, "onConfigurationChanged ORIENTATION_PORTRAIT");
            if (loginWindowAdapter != null) {
                Log.v(TAG, "onConfigurationChanged ORIENTATION_PORTRAIT loginWindowAdapter");
                loginWindowAdapter.changeLoginView();
            }
        }
    }

    protected void startMainActivity() {
        // The single-top intent from IntentUtils is used for MainActivity, as it is for
        // EulaActivity.
        Intent mainIntent = IntentUtils.createSingleTopActivityIntent(this, MainActivity.class);
        startActivity(mainIntent);
    }

    private void onLoginSuccess() {
        ConnectionManager connectionManager = ClientCommonApplication.getInstance().getConnectionManager();
        // The listener is removed first so later connection events no longer reach this finishing
        // activity.
        connectionManager.removeLoginListener(connectionEventListener);
        connectionManager.releaseEmergencyCall();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // MainActivity is started before the password is stored and the authenticator
                // response is sent. finish runs last.
                startMainActivity();

                final Bundle data = new Bundle();
                final String userName = currentUserInfo.getAccount();
                // Whether the password is kept depends on the remember flag chosen for this login.
                UCSharedPreference.handleStorePassword(accountManager, currentUserInfo.getRememberPassword(), userName, currentUserInfo.getPassword());

                data.putString(AccountManager.KEY_ACCOUNT_NAME, userName);
                data.putString(AccountManager.KEY_ACCOUNT_TYPE, (getString(R.string.account_type)));

                // When extras are present they are expected to hold the authenticator response
                // from an AccountManager.addAccount launch. That response receives the account
                // name and type.
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    AccountAuthenticatorResponse response = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                    response.onResult(data);
                }
                finish();
            }

        });

    }

    //------------------------------------------------------------------------------------------------
    // OnLoginEventListener method's implementation
    //------------------------------------------------------------------------------------------------

    @Override
    public void onStartLogin(SigningUserInfo currentUserInfo) {
        // The in-memory password set here is the one initActivity reuses when restoring a session.
        this.currentUserInfo = currentUserInfo;

        UCSharedPreference.setLastLoggedInUser(currentUserInfo.getAccount());
        ClientCommonApplication.getInstance().setLastLoggedInPassword(currentUserInfo.getPassword());
        UCSharedPreference.setRememberPassword(currentUserInfo.getRememberPassword());

        ConnectionManager connectionManager = ClientCommonApplication.getInstance().getConnectionManager();
        // If a login is already running, this listener joins it instead of starting a second
        // login.
        if (connectionManager.isLoggingIn()) {
            connectionManager.addLoginListener(connectionEventListener, 1);
        } else {
            connectionManager.login(connectionEventListener, 1);
        }
    }

    @Override
    public void onStartSignout() {
        // Logout goes through the application object, which reports back through onLogoutSuccess
        // on the same listener.
        ClientCommonApplication.getInstance().logout(connectionEventListener);
    }

    @Override
    public void onCancelLogin() {
        Log.i(TAG, "onCancelLogin()#started");
        // The listener is passed so the manager can stop reporting this login to it.
        ClientCommonApplication.getInstance().getConnectionManager().cancelLogin(connectionEventListener);
        Log.i(TAG, "onCancelLogin()#finished");
    }

    protected void onLoginFailed(final String errorMsg) {
        ConnectionManager connectionManager = ClientCommonApplication.getInstance().getConnectionManager();
        // Removed before switching threads, so no further login events reach this activity after a
        // failure.
        connectionManager.removeLoginListener(connectionEventListener);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.i(TAG, "onLoginFailed()#started");
                // The login page comes back before the error toast. Empty or null messages produce
                // no toast.
                loginWindowAdapter.showLoginPage();

                if (!TextUtils.isEmpty(errorMsg)) {
                    Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
                Log.i(TAG, "onLoginFailed()#finished");
            }
        });

    }

    protected void onLoginConfirmationDeclined() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "onLoginConfirmationDeclined()");
                // Every decline path (cancel buttons, missing advanced URL) ends here after
                // cancelLogin.
                loginWindowAdapter.showLoginPage();
            }
        });

    }

    private void onLogoutSuccess() {
        ConnectionManager connectionManager = ClientCommonApplication.getInstance().getConnectionManager();
        // Unregistered before the UI work, matching the success and failure paths.
        connectionManager.removeLoginListener(connectionEventListener);
        Log.i(TAG, "[trace] onLogoutSuccess()");
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(LoginActivity.this, R.string.logout_successful, Toast.LENGTH_SHORT).show();

                // The reason comes from the launching intent and defaults to
                // LOGOUT_REASON_NOT_SPECIFIED when absent.
                int logoutReason = getIntent().getIntExtra(EXTRA_LOGOUT_REASON, LOGOUT_REASON_NOT_SPECIFIED);

                // Only a SIP-forced logout shows a blocking dialog. Its OK restarts login through
                // startLoginActivity; every other reason just finishes.
                if (LOGOUT_REASON_SIP_FORCE_LOGOUT == logoutReason) {
                    ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(LoginActivity.this);
                    builder.setTitle(null)
                            .setMessage(getString(R.string.sip_forced_signout_dialog_message, getString(com.belrito.ums.R.string.app_name)));
                    builder.setPositiveButton(R.string.ok, new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            LoginActivity.this.finish();
                            startLoginActivity(LoginActivity.this);
                        }
                    });

                    builder.setCancelable(false);

                    ThemedAlertDialog dialog = builder.build();
                    dialog.show();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public void onLanguageChanged() {
        Log.d(TAG, "LoginActivity onLanguageChanged");
        // Clearing the guard lets initActivity rebuild the window with the new language. The
        // rebuild happens only when the current action is ACTION_LOGIN.
        isLogingIn = false;
        initActivity();
    }

    private void createEmergencyWarningDialog() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        builder.setTitle(R.string.emergency_warning_title).setMessage(R.string.emergency_warning_text);
        // OK resumes the paused login; Cancel aborts it and returns to the login page. The dialog
        // cannot be dismissed any other way.
        builder.setPositiveButton(R.string.ok, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getConnectionManager().cancelLogin();
                onLoginConfirmationDeclined();
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);

        ThemedAlertDialog dialog = builder.build();
        dialog.show();
    }

    private void createConfirmationDialog() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        builder.setTitle(R.string.confirmation_title).setMessage(R.string.confirmation_text);
        builder.setPositiveButton(R.string.ok, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication app = ClientCommonApplication.getInstance();
                UCConfiguration ucConfiguration = app.getUCConfiguration();
                // The recurring flag is saved as the next show preference, so a non-recurring
                // confirmation appears only until it has been accepted once.
                UCSharedPreference.setShowConfirmationDialog(ucConfiguration.isConfirmationDialogRecurring());
				// Devices without phone capabilities get the emergency warning first when the
				// configuration asks for it.
				if (!ContextUtils.hasPhoneCapabilities(app) && ucConfiguration.shouldShowWarningDialogForEmergencyDialing()) {
                    createEmergencyWarningDialog();
                } else {
                    if (ucConfiguration.isEnableUpdateEmergencyLocationAtLogin() && connectionEventListener != null) {
                        // The listener is called directly on the UI thread. Its runOnUiThread runs
                        // at once, with isBasic true when the update is not required.
                        connectionEventListener.onLoginUpdateEmergencyLocation(!ucConfiguration.isUpdateEmergencyLocationRequired());
                    } else {
                        app.getConnectionManager().continueLogin();
                    }
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getConnectionManager().cancelLogin();
                onLoginConfirmationDeclined();
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);

        ThemedAlertDialog dialog = builder.build();
        dialog.show();
    }

    public static void startLoginActivity(Activity currentActivity) {
        // The activity is passed, so the framework launches the registered authenticator's intent
        // for this app's account type.
        AccountManager accountManager = AccountManager.get(currentActivity);
        accountManager.addAccount(currentActivity.getString(R.string.account_type), null, null, null, currentActivity, null, null);
    }
    // ------------------------------------------------------------------------------------------------
    // Emergency location
    // ------------------------------------------------------------------------------------------------

    protected boolean isBasicEmergencyLocationUpdated;
    /**
     * Created lazily by showEmergencyLocationStatusWaitingDialog and reused afterwards. The
     * verification callbacks dismiss it.
     */
    private ProgressDialog emergencyLocationProgressDialog;

    private void showBasicEmergencyLocationDialog() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);

        builder.setMessage(R.string.emergency_location_dialog_body_text);

        // Three choices: update through the browser, accept and continue, or cancel the login.
        builder.setNeutralButton(R.string.update_911_location, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateBasicEmergencyLocation();
                dialog.dismiss();
            }

        });

        builder.setPositiveButton(R.string.accept, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accepting under the one-time policy stops the dialog from appearing on later
                // logins.
                if (isRecurringOnce()) {
                    UCSharedPreference.setShowEmergencyLocationDialog(false);
                }
                ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
                dialog.dismiss();
            }

        });

        builder.setNegativeButton(R.string.cancel, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getConnectionManager().cancelLogin();
                onLoginConfirmationDeclined();
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        // Two-line buttons are used because this dialog has three buttons.
        builder.useTwoLineButtons(true);

        ThemedAlertDialog dialog = builder.build();

        // Callbacks can arrive after the activity is destroyed. Showing a dialog then would fail,
        // so the dialog is built but not shown.
        if (!isDestroyed()) {
            dialog.show();
        }
    }

    private void showAdvancedEmergencyLocationDialog() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);

        builder.setMessage(R.string.emergency_location_dialog_body_text);

        // Advanced mode has no accept button. Update sends the location configuration to the
        // server with the pending credentials, and the result arrives through the verification
        // callbacks.
        builder.setPositiveButton(R.string.update_911_location, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getConnectionManager()
                    .sendEmergencyLocationConfig(currentUserInfo.getAccount(), currentUserInfo.getPassword());
                dialog.dismiss();
            }

        });

        builder.setNegativeButton(R.string.cancel, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getConnectionManager().cancelLogin();
                onLoginConfirmationDeclined();
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        builder.useTwoLineButtons(true);

        ThemedAlertDialog dialog = builder.build();

        if (!isDestroyed()) {
            dialog.show();
        }
    }

    private void showEmergencyLocationStatusWaitingDialog() {
        // Built once, with a cancel button that stops verification, releases the emergency call
        // and returns to the advanced dialog.
        if (emergencyLocationProgressDialog == null) {
            emergencyLocationProgressDialog = new ProgressDialog(this);
            emergencyLocationProgressDialog.setMessage(getString(R.string.validating_location));
            emergencyLocationProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClientCommonApplication.getInstance().getConnectionManager().stopVerifyLocation();
                        ClientCommonApplication.getInstance().getConnectionManager().releaseEmergencyCall();
                        showAdvancedEmergencyLocationDialog();
                        dialog.dismiss();
                    }
                });

        }

        // Skipped when the activity is destroyed or the dialog is already up, so repeated waiting
        // events do not stack dialogs.
        if (!isDestroyed() && !emergencyLocationProgressDialog.isShowing()) {
            emergencyLocationProgressDialog.show();
        }

    }

    private void showEmergencyLocationUpdateRetryDialog() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);

        builder.setMessage(R.string.unable_to_validate_location);

        // Try again resends the same configuration. Cancel aborts the login as the other dialogs
        // do.
        builder.setPositiveButton(R.string.try_again, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getConnectionManager()
                    .sendEmergencyLocationConfig(currentUserInfo.getAccount(), currentUserInfo.getPassword());
                dialog.dismiss();
            }

        });

        builder.setNegativeButton(R.string.cancel, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getConnectionManager().cancelLogin();
                onLoginConfirmationDeclined();
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);

        ThemedAlertDialog dialog = builder.build();

        if (!isDestroyed()) {
            dialog.show();
        }
    }

    private void updateBasicEmergencyLocation() {
        // Under the one-time policy, choosing to update counts as handling the prompt.
        if (isRecurringOnce()) {
            UCSharedPreference.setShowEmergencyLocationDialog(false);
        }

        // Set before the browser opens so onResume continues the login when the user returns.
        isBasicEmergencyLocationUpdated = true;
        final String url = ClientCommonApplication.getInstance().getUCConfiguration().getUpdateEmergencyLocationURL();
        openInExternalBrowser(url);
    }

    private void openInExternalBrowser(String url) {
        // A null URL does nothing, and no flag is reset.
        if (url != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            try {
                startActivity(browserIntent);
            } catch (Exception e) {
                // If no activity can handle the URL, an error toast appears and the matching
                // emergency dialog is shown again, advanced when the update is required.
                BackgroundToast.show(LoginActivity.this, getString(R.string.emergency_location_update_error));

                if (ClientCommonApplication.getInstance().getUCConfiguration().isUpdateEmergencyLocationRequired()) {
                    showAdvancedEmergencyLocationDialog();
                } else {
                    showBasicEmergencyLocationDialog();
                }
            }
        }
    }

    private String prependUsernameAndPasswordToURL(String url, String username, String password) {
        final String resourceSpecifier = url.substring(0, url.indexOf("//") + 2);
        return String.format("%s%s:%s@%s", resourceSpecifier, username, password, url.replace(resourceSpecifier, ""));
    }

    private String appendUsernameAndPasswordToURL(String redirectUrl, String username, String password) {
        return String.format("%s&user=%s&pass=%s", redirectUrl, username, password);
    }

    private boolean isRecurringOnce() {
        // True only when the configured recurrence policy equals exactly "one-time".
        return ClientCommonApplication.getInstance().getUCConfiguration().getUpdateEmergencyLocationRecurring()
                .equals("one-time");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 101:
                // Any result for code 101 reports completion to the connection manager, whether or
                // not permissions were granted. Other codes go to the superclass.
                ClientCommonApplication.getInstance().getConnectionManager().onPermissionsHandled();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
