/*
 * Shows the troubleshooting settings screen and keeps three things in step with it: the values
 * stored in UCSharedPreference, the runtime switches on Log, and the packet-logging and native
 * logging settings held by ClientCommonApplication. Stored values are pushed to the checkboxes and
 * to Log in onCreate and again in onStart. User toggles arrive in onPreferenceChange, which saves
 * the new value, applies it, and then resends the whole logging state to the native manager.
 * Writing logs to a file needs storage permission; the grant or denial comes back through
 * onRequestPermissionsResult. Taps on the email and delete rows are handled in
 * onPreferenceTreeClick.
 */
package com.welmelin.android.common.ui.setting;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.ApplicationVersion;
import com.belrito.android.utils.ExceptionHandler;
import com.belrito.android.utils.Log;
import com.crashlytics.android.Crashlytics;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import io.fabric.sdk.android.Fabric;

import java.io.FileNotFoundException;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class TroubleshootingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    public static final String FRAGMENT_TAG = "TROUBLESHOOTING_FRAGMENT_TAG";
    private static final String TAG = Log.getTagClient(TroubleshootingActivity.class);

    /**
     * Each key must match a preference key in R.xml.troubleshooting_settings, because
     * findPreference looks rows up by these strings.
     */
    private static final String LOGS_ENABLED_KEY = "logs_enabled_checkbox";
    private static final String LOGS_DELETE_LOGS_KEY = "delete_logs";
    private static final String LOGS_EMAIL_LOGS_KEY = "email_logs";
    private static final String PACKET_LOGS_ENABLED_KEY = "packet_logs_enabled_checkbox";
    private static final String LOGS_WRITING_ENABLED_KEY = "logs_writing_enabled_checkbox";
    private static final String CALL_QUALITY_INFO_ENABLED_KEY = "call_quality_info_enabled_checkbox";
    private static final String CRASH_REPORTING_ENABLED_KEY = "crash_reporting_enabled_checkbox";

    public TroubleshootingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    /**
     * Loads the preference XML and copies each stored flag into its checkbox, applying it at once.
     * Packet logging is pushed to the XMPP manager here, so its state holds even before the user
     * touches the checkbox.
     */
    private void initView() {
        addPreferencesFromResource(R.xml.troubleshooting_settings);

        // allows/disallows tracing
        CheckBoxPreference enableLogging = (CheckBoxPreference) findPreference(LOGS_ENABLED_KEY);
        boolean isEnabled = UCSharedPreference.isLoggingEnabled();
        if (isEnabled) {
            Log.enableLogging();
        } else {
            Log.disableLogging();
        }
        enableLogging.setChecked(isEnabled);
        enableLogging.setOnPreferenceChangeListener(this);

        CheckBoxPreference enableLogWriting = (CheckBoxPreference) findPreference(LOGS_WRITING_ENABLED_KEY);
        boolean isWritingEnabled = UCSharedPreference.isLogWritingEnabled();
        enableLogWriting.setChecked(isWritingEnabled);
        if (isWritingEnabled) {
            Log.enableWriteToFile();
        } else {
            Log.disableWriteToFile();
        }
        enableLogWriting.setOnPreferenceChangeListener(this);

        CheckBoxPreference enablePacketLogging = (CheckBoxPreference) findPreference(PACKET_LOGS_ENABLED_KEY);
        boolean isPacketLoggingEnabled = UCSharedPreference.isPacketLoggingEnabled();
        enablePacketLogging.setChecked(isPacketLoggingEnabled);
        ClientCommonApplication.getInstance().getXmppManager().updatePacketLogging(isPacketLoggingEnabled);
        enablePacketLogging.setOnPreferenceChangeListener(this);

        // Crash reporting is only reflected in the checkbox here; ExceptionHandler and Fabric are
        // changed only when the user toggles it.
        CheckBoxPreference enableCrashReporting = (CheckBoxPreference) findPreference(CRASH_REPORTING_ENABLED_KEY);
        enableCrashReporting.setChecked(UCSharedPreference.isCrashReportingEnabled());
        enableCrashReporting.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        Log.detector(TAG, "onResume()#started");
        super.onResume();

        ClientCommonApplication.getInstance().notifyActivityResume();
        Log.detector(TAG, "onResume()#finished");
    }

    @Override
    public void onStart() {
        super.onStart();

        // allows/disallows tracing
        CheckBoxPreference enableLogging = (CheckBoxPreference) findPreference(LOGS_ENABLED_KEY);
        boolean isEnabled = UCSharedPreference.isLoggingEnabled();
        enableLogging.setChecked(isEnabled);
        if (isEnabled) {
            Log.enableLogging();
            CheckBoxPreference enableLogWriting = (CheckBoxPreference) findPreference(LOGS_WRITING_ENABLED_KEY);
            boolean isWritingEnabled = UCSharedPreference.isLogWritingEnabled();
            enableLogWriting.setChecked(isWritingEnabled);
            if (isWritingEnabled) {
                Log.enableWriteToFile();
            } else {
                Log.disableWriteToFile();
            }
            CheckBoxPreference enablePacketLogging = (CheckBoxPreference) findPreference(PACKET_LOGS_ENABLED_KEY);
            boolean isPacketLoggingEnabled = UCSharedPreference.isPacketLoggingEnabled();
            enablePacketLogging.setChecked(isPacketLoggingEnabled);
            ClientCommonApplication.getInstance().getXmppManager().updatePacketLogging(isPacketLoggingEnabled);
        } else {
            Log.disableLogging();
            Log.disableWriteToFile();
            ClientCommonApplication.getInstance().getXmppManager().updatePacketLogging(false);
        }
    }

    @Override
    public void onStop() {
        ClientCommonApplication.getInstance().notifyActivityStateChanged();

        super.onStop();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();

        // Turning master logging on or off always resets file writing and packet logging to off:
        // in storage, on their checkboxes, in Log and in the XMPP manager. Enabling it therefore
        // starts with both sub-options unchecked.
        if (LOGS_ENABLED_KEY.equals(key)) {
            boolean isEnabled = (Boolean) newValue;
            UCSharedPreference.setLoggingEnabled(isEnabled);
            UCSharedPreference.setPacketLoggingEnabled(false);
            UCSharedPreference.setLogWritingEnabled(false);

            // enable/disable tracing
            if (isEnabled) {
                Log.enableLogging();
            } else {
                Log.disableLogging();
            }

            CheckBoxPreference writeLogs = (CheckBoxPreference) findPreference(LOGS_WRITING_ENABLED_KEY);
            if (writeLogs != null) {
                writeLogs.setChecked(false);
            }

            Log.disableWriteToFile();

            CheckBoxPreference logPacketLogs = (CheckBoxPreference) findPreference(PACKET_LOGS_ENABLED_KEY);
            if (logPacketLogs != null) {
                logPacketLogs.setChecked(false);
            }

            ClientCommonApplication.getInstance().getXmppManager().updatePacketLogging(false);
        } else if (PACKET_LOGS_ENABLED_KEY.equals(key)) {
            boolean isEnabled = (Boolean) newValue;
            UCSharedPreference.setPacketLoggingEnabled(isEnabled);

            ClientCommonApplication.getInstance().getXmppManager().updatePacketLogging(isEnabled);
        } else if (LOGS_WRITING_ENABLED_KEY.equals(key)) {
            boolean isEnabled = (Boolean) newValue;
            UCSharedPreference.setLogWritingEnabled(isEnabled);

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (isEnabled) {
                    Log.enableWriteToFile();
                } else {
                    Log.disableWriteToFile();
                }
            } else {
                requestPermission();
            }
        } else if (CRASH_REPORTING_ENABLED_KEY.equals(key)) {
            boolean isEnabled = (Boolean) newValue;

            UCSharedPreference.setCrashReportingEnabled(isEnabled);
            ExceptionHandler.getInstance().setEnabled(isEnabled);

            if (!UCBuildTimeProperties.SAVE_CRASHES_LOCALLY) {
                if (isEnabled) {
                    // Starts Fabric with a Crashlytics kit when reporting is switched on.
                    Fabric.with(getActivity(), new Crashlytics());
                } else {
                    // Switching reporting off only shows an informational dialog with an OK
                    // button; no call here stops Fabric.
                    ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.pref_crash_reporting));
                    builder.setMessage(getString(R.string.crash_reporting_is_turned_off));
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    ThemedAlertDialog dialog = builder.build();
                    dialog.show();
                }
            }
        }

        // Whatever key changed, the native layer receives the current state: logging on or off,
        // whether logs go to a file, the logs directory path and the app's version name. If the
        // package lookup throws NameNotFoundException, the trace is printed and nothing is sent
        // for that change. When logging is off, both flags are false and both strings are empty.
        if (UCSharedPreference.isLoggingEnabled()) {
            try {
                ClientCommonApplication.getInstance().getTPJniManager().setLoggingInfo(true, UCSharedPreference.isLogWritingEnabled(), Log.getLogsDirectory().getAbsolutePath(), getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            ClientCommonApplication.getInstance().getTPJniManager().setLoggingInfo(false, false, "", "");
        }

        return true;
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE with request code 102, the same code
     * onRequestPermissionsResult checks. When the platform says a rationale should be shown, a
     * dialog that cannot be cancelled explains the need first and makes the request only when OK
     * is pressed.
     */
    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            new ThemedAlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.permission_message_title))
                    .setMessage(String.format(getString(R.string.permission_message_body), getString(R.string.permission_group_storage)))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    102);
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .build()
                    .show();
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    102);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                boolean isEnabled = UCSharedPreference.isLogWritingEnabled();
                if (isEnabled) {
                    Log.enableWriteToFile();
                } else {
                    Log.disableWriteToFile();
                }
            }else{
                UCSharedPreference.setLogWritingEnabled(false);

                CheckBoxPreference enableLogWriting = (CheckBoxPreference) findPreference(LOGS_WRITING_ENABLED_KEY);
                enableLogWriting.setChecked(false);
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        String key = preference.getKey();

        try {
            if (LOGS_EMAIL_LOGS_KEY.equals(key)) {
                // Builds an ACTION_SEND intent for a zip attachment and lets the user pick the
                // sending app through a chooser.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("application/zip");

                // A recipient is added only when the build sets a non-empty troubleshooting
                // address; otherwise the user fills one in.
                if (!TextUtils.isEmpty(UCBuildTimeProperties.TROUBLESHOOTING_EMAIL)) {
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{UCBuildTimeProperties.TROUBLESHOOTING_EMAIL});
                }

                String subject;
                // The subject format is filled with the app name, the device model and OS release
                // (for example "Pixel 13"), and the app version. If any of these calls throws, the
                // plain subject string is used without arguments.
                try {
                    subject = getString(R.string.log_report_email_subject, getString(com.belrito.ums.R.string.app_name), Build.MODEL + " " + Build.VERSION.RELEASE, ApplicationVersion.getApplicationVersion(getActivity()));
                } catch (Exception ex) {
                    subject = getString(R.string.log_report_email_subject);
                }
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.log_report_email_body));
                // The attachment Uri comes from Log; when no log archive exists this throws
                // FileNotFoundException, handled below.
                emailIntent.putExtra(Intent.EXTRA_STREAM, Log.getLogsArchiveUri());
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_chooser_text)));
            } else if (LOGS_DELETE_LOGS_KEY.equals(key)) {
                // Deleting asks for confirmation first; logs are removed and a toast shown only on
                // the positive button. Cancel, back or a touch outside just closes the dialog.
                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
                builder.setMessage(R.string.clear_all_logs_question_mark);
                builder.setPositiveButton(R.string.clear_logs, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.deleteAllLogs();
                        Toast.makeText(getActivity(), R.string.logs_deleted, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(true);
                builder.setCanceledOnTouchOutside(true);
                ThemedAlertDialog dialog = builder.build();
                dialog.show();
            } else {
                // The call-quality checkbox has no change listener, so its stored value is set
                // from the checkbox's checked state when the row is clicked.
                if (CALL_QUALITY_INFO_ENABLED_KEY.equals(key)) {
                    CheckBoxPreference callQualityCheckbox = (CheckBoxPreference) preference;
                    UCSharedPreference.setCallQualityInfoEnabled(callQualityCheckbox.isChecked());
                }
                return false;
            }
        } catch (FileNotFoundException ex) {
            // Email pressed but no file
            Toast.makeText(getActivity(), R.string.no_log_file, Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
