/*
 * Wraps the application's preference manager behind typed static getters and setters, each bound
 * to a fixed key string. Every value is stored as text: booleans and ints go through
 * String.valueOf and are parsed back, with the caller's default returned when a key is absent.
 * Writing null deletes the key. Beyond plain settings, the class keeps the remembered password in
 * the device account and falls back to build-time properties for server, help and language values.
 * It also keeps a restore set (configuration XML, serialized call settings, password) that
 * restoreInfo reads back before an automatic login.
 */
package com.belrito.android.common.configuration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.xmpp.android.core.util.CryptoUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

/**
 * Static access to the user's stored settings. The values live in the encrypted
 * preference database of {@link PreferenceManager}.
 */
public class UCSharedPreference {

    private static final String TAG = Log.getTagClient(UCSharedPreference.class);

    private static final String KEY_LICENSE_ACCEPTED = "uc_license_accepted";
    private static final String KEY_LOGGED_IN = "uc_logged_in";
    private static final String KEY_LAST_USER = "uc_last_logged_in_user";
    private static final String KEY_LAST_PASSWORD = "uc_last_logged_in_password";
    private static final String KEY_REMEMBER_PASSWORD = "uc_remember_password";
    private static final String KEY_XSI_URL = "uc_xsi_url";
    private static final String KEY_XSI_ACTIONS_PATH = "uc_xsi_actions_path";
    private static final String KEY_HELP_URL = "uc_help_url";
    private static final String KEY_LANGUAGE = "uc_language";
    private static final String KEY_NAME_DISPLAY_ORDER = "uc_name_display_order";
    private static final String KEY_NAME_SORT_ORDER = "uc_name_sort_order";
    private static final String KEY_SHORT_NAME_ORDER = "uc_short_name_order";
    private static final String KEY_LOGGING = "uc_logging_enabled";
    private static final String KEY_LOG_WRITING = "uc_log_writing_enabled";
    private static final String KEY_PACKET_LOGGING = "uc_packet_logging_enabled";
    private static final String KEY_CRASH_REPORTING = "uc_crash_reporting_enabled";
    private static final String KEY_CALL_QUALITY_INFO = "uc_call_quality_info_enabled";
    private static final String KEY_VOIP_MODE_ACTIVE = "uc_voip_mode_active";
    private static final String KEY_VOIP_OVER_CELLULAR = "uc_voip_over_cellular";
    private static final String KEY_OUTGOING_CALL_OPTION = "uc_outgoing_call_option";
    private static final String KEY_DUAL_PERSONA_OPTION = "uc_dual_persona_call_option";
    private static final String KEY_OWN_PHONE_NUMBER = "uc_own_phone_number";
    private static final String KEY_OWN_LINE_PORT = "uc_own_line_port";
    private static final String KEY_SCA_INCOMING_LINE_PORT = "uc_sca_incoming_line_port";
    private static final String KEY_SCA_OUTGOING_LINE_PORT = "uc_sca_outgoing_line_port";
    private static final String KEY_LAST_DIALED_NUMBER = "uc_last_dialed_number";
    private static final String KEY_SHOW_ANYWHERE_REMINDER = "uc_show_anywhere_reminder";
    private static final String KEY_SHOW_WELCOME_DIALOG = "uc_show_welcome_dialog";
    private static final String KEY_SHOW_CONFIRMATION_DIALOG = "uc_show_confirmation_dialog";
    private static final String KEY_SHOW_EMERGENCY_LOCATION_DIALOG = "uc_show_emergency_location_dialog";
    private static final String KEY_ONE_TIME_EMERGENCY_DIALOG = "uc_one_time_emergency_dialog_accepted";
    private static final String KEY_REGISTRATION_ID = "uc_registration_id";
    private static final String KEY_TOKEN = "uc_token";
    private static final String KEY_UMS_REGISTRATION_ID = "uc_ums_registration_id";
    private static final String KEY_UMS_TOKEN = "uc_ums_token";
    private static final String KEY_CALL_SETTINGS = "uc_call_settings";
    private static final String KEY_RESTORE_CONFIG = "uc_restore_config";
    private static final String KEY_RESTORE_CALL_SETTINGS = "uc_restore_call_settings";
    private static final String KEY_RESTORE_PASSWORD = "uc_restore_password";

    /**
     * Default for all three name-order settings when none is stored.
     */
    private static final String DEFAULT_NAME_ORDER = "first";

    private UCSharedPreference() {
    }

    /**
     * Looked up on every call rather than cached, so each access goes through the application
     * singleton's current preference manager.
     */
    private static PreferenceManager prefs() {
        return ClientCommonApplication.getInstance().getPreferenceManager();
    }

    private static String get(String key, String defaultValue) {
        return prefs().getPreference(key, defaultValue);
    }

    /**
     * Null removes the key instead of storing the text "null"; this is how every clear method
     * works, and it makes a later get return its default again.
     */
    private static void put(String key, String value) {
        if (value == null) {
            prefs().deletePreference(key);
        } else {
            prefs().storePreference(key, value);
        }
    }

    /**
     * The default goes in as text, so a missing key parses back to it. Any stored text other than
     * "true", ignoring case, reads as false, so "yes" gives false even when the default is true.
     */
    private static boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(get(key, String.valueOf(defaultValue)));
    }

    private static void putBoolean(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    /**
     * Stored text that does not parse, such as an empty string, falls back to the default instead
     * of throwing.
     */
    private static int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(get(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // ---------------------------------------------------------------- login and account

    public static boolean isLisenceAccepted() {
        return getBoolean(KEY_LICENSE_ACCEPTED, false);
    }

    public static void setLisenceAccepted(boolean accepted) {
        putBoolean(KEY_LICENSE_ACCEPTED, accepted);
    }

    public static boolean isLoggedIn() {
        return getBoolean(KEY_LOGGED_IN, false);
    }

    public static void setLoggedIn(boolean loggedIn) {
        putBoolean(KEY_LOGGED_IN, loggedIn);
    }

    public static String getLastLoggedInUser() {
        return get(KEY_LAST_USER, "");
    }

    public static void setLastLoggedInUser(String user) {
        put(KEY_LAST_USER, user);
    }

    public static String getLastLoggedInPassword() {
        return get(KEY_LAST_PASSWORD, "");
    }

    /**
     * Deletes the key through put with null, so getLastLoggedInPassword returns the empty default
     * afterwards.
     */
    public static void clearLastLoggedInPassword() {
        put(KEY_LAST_PASSWORD, null);
    }

    public static boolean shouldRememberPassword() {
        return getBoolean(KEY_REMEMBER_PASSWORD, false);
    }

    public static void setRememberPassword(boolean remember) {
        putBoolean(KEY_REMEMBER_PASSWORD, remember);
    }

    /**
     * Keeps the password (encrypted with the user name) in the device account of the user
     * when he asked to remember it, and removes it otherwise.
     */
    public static void handleStorePassword(AccountManager accountManager, boolean rememberPassword,
                                           String userName, String password) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        String accountType = app.getString(R.string.account_type);
        Account account = null;
        // Walks every account of the app's account type: the one named userName is kept for the
        // update below, and every other one has its password set to null.
        for (Account a : accountManager.getAccountsByType(accountType)) {
            if (a.name.equals(userName)) {
                account = a;
            } else {
                accountManager.setPassword(a, null);
            }
        }
        // Encrypts only when the user asked to remember and the password is non-empty; otherwise
        // stored is null, which removes the password from an existing account below.
        String stored = rememberPassword && !TextUtils.isEmpty(password)
                ? CryptoUtils.encrypt(app, userName, password) : null;
        // A new account is created only when there is a password to store, so declining to
        // remember never adds an account.
        if (account == null) {
            if (stored != null) {
                accountManager.addAccountExplicitly(new Account(userName, accountType), stored, null);
            }
        } else {
            accountManager.setPassword(account, stored);
        }
    }

    // ---------------------------------------------------------------- server

    public static String getXsiURL() {
        return get(KEY_XSI_URL, "");
    }

    public static void setXsiURL(String url) {
        put(KEY_XSI_URL, url);
    }

    /** The Xsi server: the one the user typed in, or the one the build names. */
    public static String getServerUrl() {
        String url = getXsiURL();
        // An empty or absent entry means none was typed in, so the build's login URL is returned.
        return TextUtils.isEmpty(url) ? UCBuildTimeProperties.LOGIN_URL : url;
    }

    public static String getXsiActionsPathFromSharedPreferences() {
        return get(KEY_XSI_ACTIONS_PATH, "");
    }

    public static void setXsiActionsPath(String path) {
        put(KEY_XSI_ACTIONS_PATH, path);
    }

    public static boolean hasHardcodedXsiActionsPath() {
        return !TextUtils.isEmpty(UCBuildTimeProperties.XSI_ACTIONS_PATH);
    }

    public static String getXsiActionsPath() {
        String path = getXsiActionsPathFromSharedPreferences();
        // A non-empty build-time path always wins. The stored path is used only when the build
        // leaves it empty and the stored value is non-empty; when both are empty, the empty build
        // value comes back.
        return hasHardcodedXsiActionsPath() || TextUtils.isEmpty(path) ? UCBuildTimeProperties.XSI_ACTIONS_PATH : path;
    }

    public static String getHelpUrl() {
        String url = get(KEY_HELP_URL, "");
        if (TextUtils.isEmpty(url)) {
            // Picks the tablet or phone help link from the build properties only when no help URL
            // is stored.
            url = ClientCommonApplication.getInstance().isTablet()
                    ? UCBuildTimeProperties.HELPLINKTABLET_URL : UCBuildTimeProperties.HELPLINK_URL;
        }
        return url;
    }

    public static void setHelpUrl(String url) {
        put(KEY_HELP_URL, url);
    }

    // ---------------------------------------------------------------- display

    public static String getLanguage() {
        String lang = get(KEY_LANGUAGE, "");
        if (TextUtils.isEmpty(lang)) {
            lang = UCBuildTimeProperties.DEFAULT_LANGUAGE_VALUE;
        }
        // Falls back twice: stored language first, then the build default, then the device
        // locale's language code when both are empty.
        return TextUtils.isEmpty(lang) ? Locale.getDefault().getLanguage() : lang;
    }

    public static String getNameDisplayOrder() {
        return get(KEY_NAME_DISPLAY_ORDER, DEFAULT_NAME_ORDER);
    }

    public static String getNameSortOrder() {
        return get(KEY_NAME_SORT_ORDER, DEFAULT_NAME_ORDER);
    }

    public static String getShortNameOrder() {
        return get(KEY_SHORT_NAME_ORDER, DEFAULT_NAME_ORDER);
    }

    // ---------------------------------------------------------------- logging

    public static boolean isLoggingEnabled() {
        // Without a stored value, logging follows the build flag, so a build with DISABLE_LOGGING
        // true starts with logging off.
        return getBoolean(KEY_LOGGING, !UCBuildTimeProperties.DISABLE_LOGGING);
    }

    public static void setLoggingEnabled(boolean enabled) {
        putBoolean(KEY_LOGGING, enabled);
    }

    public static boolean isLogWritingEnabled() {
        return getBoolean(KEY_LOG_WRITING, false);
    }

    public static void setLogWritingEnabled(boolean enabled) {
        putBoolean(KEY_LOG_WRITING, enabled);
    }

    public static boolean isPacketLoggingEnabled() {
        return getBoolean(KEY_PACKET_LOGGING, false);
    }

    public static void setPacketLoggingEnabled(boolean enabled) {
        putBoolean(KEY_PACKET_LOGGING, enabled);
    }

    public static boolean isCrashReportingEnabled() {
        return getBoolean(KEY_CRASH_REPORTING, false);
    }

    public static void setCrashReportingEnabled(boolean enabled) {
        putBoolean(KEY_CRASH_REPORTING, enabled);
    }

    public static boolean isCallQualityInfoEnabled() {
        return getBoolean(KEY_CALL_QUALITY_INFO, false);
    }

    public static void setCallQualityInfoEnabled(boolean enabled) {
        putBoolean(KEY_CALL_QUALITY_INFO, enabled);
    }

    // ---------------------------------------------------------------- calls

    public static boolean isVoipModeActive() {
        // VoIP mode and VoIP over cellular both default to on until a false is stored.
        return getBoolean(KEY_VOIP_MODE_ACTIVE, true);
    }

    public static void setVoipModeActive(boolean active) {
        putBoolean(KEY_VOIP_MODE_ACTIVE, active);
    }

    public static boolean isVoipOverCellularEnabled() {
        return getBoolean(KEY_VOIP_OVER_CELLULAR, true);
    }

    public static void setVoipOverCellularEnabled(boolean enabled) {
        putBoolean(KEY_VOIP_OVER_CELLULAR, enabled);
    }

    public static int getOutgoingCallOption() {
        // Returns -1 when no option was ever stored or the stored text is not a number.
        return getInt(KEY_OUTGOING_CALL_OPTION, -1);
    }

    public static void setOutgoingCallOption(int option) {
        // Stored as decimal text so that getInt can parse it back.
        put(KEY_OUTGOING_CALL_OPTION, String.valueOf(option));
    }

    public static int getDualPersonaManagementCallOption() {
        return getInt(KEY_DUAL_PERSONA_OPTION, 0);
    }

    public static void setDualPersonaManagementCallOption(int option) {
        put(KEY_DUAL_PERSONA_OPTION, String.valueOf(option));
    }

    public static String getOwnPhoneNumber() {
        return get(KEY_OWN_PHONE_NUMBER, "");
    }

    public static void setOwnPhoneNumber(String number) {
        put(KEY_OWN_PHONE_NUMBER, number);
    }

    public static String getOwnLinePort() {
        return get(KEY_OWN_LINE_PORT, "");
    }

    public static void setOwnLinePort(String linePort) {
        put(KEY_OWN_LINE_PORT, linePort);
    }

    public static String getScaIncomingLinePort() {
        return get(KEY_SCA_INCOMING_LINE_PORT, "");
    }

    public static void setScaIncomingLinePort(String linePort) {
        put(KEY_SCA_INCOMING_LINE_PORT, linePort);
    }

    public static String getScaOutgoingLinePort() {
        return get(KEY_SCA_OUTGOING_LINE_PORT, "");
    }

    public static void setScaOutgoingLinePort(String linePort) {
        put(KEY_SCA_OUTGOING_LINE_PORT, linePort);
    }

    public static String getLastDialedNumber() {
        return get(KEY_LAST_DIALED_NUMBER, "");
    }

    public static void setLastDialedNumber(String number) {
        put(KEY_LAST_DIALED_NUMBER, number);
    }

    // ---------------------------------------------------------------- dialogs

    public static boolean shouldShowAnywhereReminder() {
        // The four show-dialog flags default to true, so each dialog appears until its setter
        // stores false.
        return getBoolean(KEY_SHOW_ANYWHERE_REMINDER, true);
    }

    public static void setShowAnywhereReminder(boolean show) {
        putBoolean(KEY_SHOW_ANYWHERE_REMINDER, show);
    }

    public static boolean shouldShowWelcomeDialog() {
        return getBoolean(KEY_SHOW_WELCOME_DIALOG, true);
    }

    public static void setShowWelcomeDialog(boolean show) {
        putBoolean(KEY_SHOW_WELCOME_DIALOG, show);
    }

    public static boolean shouldShowConfirmationDialog() {
        return getBoolean(KEY_SHOW_CONFIRMATION_DIALOG, true);
    }

    public static void setShowConfirmationDialog(boolean show) {
        putBoolean(KEY_SHOW_CONFIRMATION_DIALOG, show);
    }

    public static boolean shouldShowEmergencyLocationDialog() {
        return getBoolean(KEY_SHOW_EMERGENCY_LOCATION_DIALOG, true);
    }

    public static void setShowEmergencyLocationDialog(boolean show) {
        putBoolean(KEY_SHOW_EMERGENCY_LOCATION_DIALOG, show);
    }

    public static boolean isOneTimeEmergencyDialogAccepted() {
        return getBoolean(KEY_ONE_TIME_EMERGENCY_DIALOG, false);
    }

    /**
     * Only ever sets the flag to true; nothing in this class resets it.
     */
    public static void acceptOneTimeEmergencyDialog() {
        putBoolean(KEY_ONE_TIME_EMERGENCY_DIALOG, true);
    }

    // ---------------------------------------------------------------- push notifications

    public static String getRegistrationId() {
        return get(KEY_REGISTRATION_ID, "");
    }

    public static void setRegistrationId(String id) {
        put(KEY_REGISTRATION_ID, id);
    }

    public static String getToken() {
        return get(KEY_TOKEN, "");
    }

    public static void setToken(String token) {
        put(KEY_TOKEN, token);
    }

    public static String getUmsRegistrationId() {
        return get(KEY_UMS_REGISTRATION_ID, "");
    }

    public static void setUmsRegistrationId(String id) {
        put(KEY_UMS_REGISTRATION_ID, id);
    }

    public static String getUmsToken() {
        return get(KEY_UMS_TOKEN, "");
    }

    public static void setUmsToken(String token) {
        put(KEY_UMS_TOKEN, token);
    }

    // ---------------------------------------------------------------- call settings and session restore

    public static void storeCallSettings(CallSettingsData callSettingsData) {
        // If the data is null or serialization fails, serialize returns null and put deletes the
        // stored settings.
        put(KEY_CALL_SETTINGS, serialize(callSettingsData));
    }

    /**
     * Keeps what a later start needs to log in again without the user (after a push
     * notification or a process restart): the device configuration, the call settings
     * and the password of the session.
     */
    public static void storeRestoreInfo(String configXml, CallSettingsData callSettingsData) {
        // The password is read from the application's memory, where restoreUserSettings later puts
        // the stored copy back.
        String password = ClientCommonApplication.getInstance().getLastLoggedInPassword();
        String settings = serialize(callSettingsData);
        // Nothing is written unless all three parts are present; existing restore values then stay
        // as they were, so this method never leaves a partly stored session.
        if (TextUtils.isEmpty(configXml) || settings == null || TextUtils.isEmpty(password)) {
            Log.w(TAG, "Session can not be stored for restore");
            return;
        }
        put(KEY_RESTORE_CONFIG, configXml);
        put(KEY_RESTORE_CALL_SETTINGS, settings);
        put(KEY_RESTORE_PASSWORD, password);
    }

    public static boolean hasRestoreInfo() {
        // Call settings are not checked here; restoreInfo adds that check through
        // getStoredCallSettings.
        return !TextUtils.isEmpty(get(KEY_RESTORE_CONFIG, ""))
                && !TextUtils.isEmpty(get(KEY_RESTORE_PASSWORD, ""));
    }

    public static void clearRestoreInfo() {
        put(KEY_RESTORE_CONFIG, null);
        put(KEY_RESTORE_CALL_SETTINGS, null);
        put(KEY_RESTORE_PASSWORD, null);
    }

    /** Puts the stored session back in memory; false when there is none to restore. */
    public static boolean restoreInfo() {
        // Needs the restore keys, a last user name and readable call settings. Because
        // getStoredCallSettings falls back to the settings saved by storeCallSettings, those can
        // also satisfy the check.
        if (!hasRestoreInfo() || TextUtils.isEmpty(getLastLoggedInUser()) || getStoredCallSettings() == null) {
            return false;
        }
        restoreUserSettings();
        return true;
    }

    /** Puts the password of the stored session back in memory for the next login. */
    public static void restoreUserSettings() {
        // An empty stored password leaves the in-memory password untouched.
        String password = get(KEY_RESTORE_PASSWORD, "");
        if (!TextUtils.isEmpty(password)) {
            ClientCommonApplication.getInstance().setLastLoggedInPassword(password);
        }
    }

    public static String getStoredUCConfig() {
        // Returns null, not empty, when no configuration was stored.
        return get(KEY_RESTORE_CONFIG, null);
    }

    public static CallSettingsData getStoredCallSettings() {
        // Prefers the copy saved for restore and falls back to the one written by
        // storeCallSettings when the restore copy is missing.
        String data = get(KEY_RESTORE_CALL_SETTINGS, null);
        if (data == null) {
            data = get(KEY_CALL_SETTINGS, null);
        }
        if (data == null) {
            return null;
        }
        try {
            // Reverses serialize: Base64 without line wrapping is decoded, then Java object
            // deserialization runs, followed by the cast to CallSettingsData.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
            try {
                return (CallSettingsData) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Stored call settings can not be read", e);
            return null;
        }
    }

    private static String serialize(Object object) {
        if (object == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The object must be Serializable or writeObject throws, which is logged below and
            // gives null.
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the object stream into the byte buffer before its bytes are read.
            out.close();
            // NO_WRAP keeps the text on one line and matches the flag getStoredCallSettings
            // decodes with.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Call settings can not be stored", e);
            return null;
        }
    }
}
