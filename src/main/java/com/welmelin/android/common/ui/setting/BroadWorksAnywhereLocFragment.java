/*
 * Shows a settings screen for adding or editing one alert location and sends what the user enters
 * to the server. onViewCreated picks add or edit mode from whether a telephone number argument was
 * passed, wires the three buttons and removes optional fields the configuration hides. Done and
 * Delete each run their request on a worker thread, copy a successful result into the CallSettings
 * singleton and finish the activity through uiHandler. The shared-preference listener, registered
 * only between onResume and onPause, keeps field summaries current and enables the Add button once
 * a number exists.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.preference.EditTextPreference;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.XsiErrorToastUtil;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * 
 * UI object for TAS alert location attributes.
 * 
 */
public class BroadWorksAnywhereLocFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private XsiRequestManager xsiRequestManager;
    /**
     * True only when no number argument was given; it picks POST over PUT in addUpdateLocRequest
     * and lets the listener control Done.
     */
    private boolean bAddingLoc = false;
    /**
     * Number of the location being edited, taken from the arguments; it is the key for PUT, delete
     * and the CallSettings list lookups, and null means a new location.
     */
    private String tn;

    public static final String EXTRA_TELEPHONE_NUMBER = "alertloc_tn";
    private Button btnDelete;
    private Button btnRevert;
    private Button btnDone;
    /**
     * Created on the main thread in onViewCreated, so worker threads post their finishing steps to
     * it.
     */
    private Handler uiHandler;
    private Toolbar toolbar;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.broadworksanywhereloc, container, false);
        return v;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(R.id.broadworksanywhereloc_toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.callsettings_broadworks_anywhere);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        // Must run before any findPreference call below, which would otherwise return null.
        addPreferencesFromResource(R.xml.broadworksanywherelocpref);

        if (getArguments() != null) {
            tn = getArguments().getString(EXTRA_TELEPHONE_NUMBER);
        }
        uiHandler = new Handler();
        xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
        btnDone = (Button) view.findViewById(R.id.broadworksanywherelocdonebutton);
        btnDelete = (Button) view.findViewById(R.id.broadworksanywherelocdeletebutton);
        btnRevert = (Button) view.findViewById(R.id.broadworksanywherelocrevertbutton);

        // In add mode Done stays disabled until onSharedPreferenceChanged sees a non-empty number,
        // and Delete is hidden because nothing exists yet to delete.
        if (tn == null) {
            bAddingLoc = true;
            btnDone.setText(R.string.add);
            btnDone.setEnabled(false);
            btnDelete.setVisibility(View.GONE);
        }

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addUpdateLocRequest(bAddingLoc, tn);
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLocRequest(tn);
            }
        });
        btnRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without sending any request to the server.
                getActivity().finish();
            }
        });

        // The removals below cast this preference to PreferenceGroup, so it must be the group
        // holding the optional location fields.
        Preference alert_locations = findPreference("alert_locations");

        // Hide the optional location attributes that are not configured to be shown
        if (alert_locations != null) {
            SharedPreferences sp = getPreferenceScreen().getSharedPreferences();

            Preference description = findPreference("alertloc_description");

            UCConfiguration ucConfiguration = ClientCommonApplication.getInstance()
                    .getUCConfiguration();

            if (!ucConfiguration.isBroadworksAnywhereDescriptionShown()) {
                ((PreferenceGroup) alert_locations).removePreference(description);
            } else {
                // Summaries start from the stored values here; onSharedPreferenceChanged updates
                // them after edits.
                description.setSummary(sp.getString("alertloc_description", ""));
            }

            Preference telephone_number = findPreference("alertloc_tn");
            telephone_number.setSummary(sp.getString("alertloc_tn", ""));

            CheckBoxPreference call_control = (CheckBoxPreference) findPreference("alertloc_call_control");

            if (!ucConfiguration.isBroadworksAnywhereCallControlShown()) {
                ((PreferenceGroup) alert_locations).removePreference(call_control);
            }

            if (!ucConfiguration.isBroadworksAnywhereDiversionInhibitorShown()) {
                CheckBoxPreference diversion_inhibitor = (CheckBoxPreference) findPreference("alertloc_diversion_inhibitor");
                ((PreferenceGroup) alert_locations).removePreference(diversion_inhibitor);
            }

            if (!ucConfiguration.isBroadworksAnywhereAnswerConfirmationShown()) {
                CheckBoxPreference answer_confirmation = (CheckBoxPreference) findPreference("alertloc_answer_confirmation");
                ((PreferenceGroup) alert_locations).removePreference(answer_confirmation);
            }
        }
    }

    /**
     * Use the XSI handler to update/add an alert location.
     * 
     * @param _tn
     *            Telephone number.
     */
    private void addUpdateLocRequest(final boolean bAdding, final String _tn) {
        // The XSI request runs off the UI thread; only the closing of the activity comes back
        // through uiHandler.
        new Thread(new Runnable() {
            public void run() {
                UCConfiguration ucConfiguration = ClientCommonApplication.getInstance()
                        .getUCConfiguration();
                BroadWorksAnywhereLocData config = new BroadWorksAnywhereLocData();

                SharedPreferences sharedPrefs = BroadWorksAnywhereLocFragment.this
                        .getPreferenceScreen()
                        .getSharedPreferences();

                // The location is built from the stored preference values rather than from the
                // widgets. For each checkbox with no stored value, such as one removed above and
                // never set, the configured default is sent instead.
                config.setTelephoneNumber(new String(sharedPrefs.getString(
                        "alertloc_tn",
                        "")));
                config.setDescription(new String(sharedPrefs.getString(
                        "alertloc_description",
                        "")));

                config.setActive(sharedPrefs.getBoolean("alertloc_active", false));
                config.setCallControl(sharedPrefs.getBoolean(
                        "alertloc_call_control",
                        ucConfiguration.getBroadworksAnywhereCallControlDefault()));

                config.setUseDiversionInhibitor(sharedPrefs.getBoolean(
                        "alertloc_diversion_inhibitor",
                        ucConfiguration.getBroadworksAnywhereDiversionInhibitorDefault()));

                config.setAnswerConfirmation(sharedPrefs.getBoolean(
                        "alertloc_answer_confirmation",
                        ucConfiguration.getBroadworksAnywhereAnswerConfirmationDefault()));

                boolean hasError = false;
                try {
                    if (bAdding) {
                        xsiRequestManager.postBroadWorksAnywhereLocServicesRequest(config);
                    } else {
                        // The PUT is addressed by the original number, while config may carry a
                        // new number the user typed.
                        xsiRequestManager.putBroadWorksAnywhereLocServicesRequest(_tn, config);
                    }
                } catch (XsiException e) {
                    // The fragment may have been detached while the request ran, so the toast is
                    // shown only when an activity is still attached.
                    Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        XsiErrorToastUtil.showToast(activity, e);
                    }

                    hasError = true;
                }

                // The cached list in CallSettings changes only after the server accepted the
                // request, so a failed request leaves the cache unchanged; updateLocation appends
                // the entry if no stored number matches _tn.
                if (!hasError) {
                    if (bAdding) {
                        CallSettings.getInstance().addLocation(config);
                    } else {
                        CallSettings.getInstance().updateLocation(_tn, config);
                    }
                    // Finishing the activity must happen on the main thread, hence the post.
                    BroadWorksAnywhereLocFragment.this.uiHandler.post(new Runnable() {
                        public void run() {
                            Activity activity = getActivity();
                            if (activity != null && !isDetached()) {
                                activity.finish();
                            }
                        };
                    });
                }
            }
        }).start();
    }

    /**
     * Use the XSI handler to delete an alert location.
     * 
     * @param _tn
     *            Telephone number.
     */
    private void deleteLocRequest(final String _tn) {
        new Thread(new Runnable() {
            public void run() {
                boolean response = false;
                try {
                    // An XsiException leaves response false, so it is treated like a refused
                    // delete: the cache keeps the entry and an error toast is shown.
                    response = xsiRequestManager.deleteBroadWorksAnywhereLocServicesRequest(_tn);
                } catch (XsiException e) {
                    // There is nothing we can do anyway
                }
                if (response) {
                    CallSettings.getInstance().removeLocation(_tn);
                }

                // Copied to a final local so the posted Runnable can read it.
                final boolean finalResponse = response;
                BroadWorksAnywhereLocFragment.this.uiHandler.post(new Runnable() {
                    public void run() {
                        Activity activity = getActivity();
                        if (activity != null && !isDetached()) {
                            if (finalResponse) {
                                activity.finish();
                            } else {
                                Toast.makeText(
                                        activity,
                                        getString(R.string.error)
                                                + getString(R.string.callsettings_alertloc_delete_loc_failure),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                });
            }
        }).start();
    }

    @Override
    public void onPause() {
        // Stops listening while the screen is not in front; finishing here also means leaving the
        // screen by any route closes it.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        getActivity().finish();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration pairs with the unregister in onPause, so edits made while visible update
        // summaries and the Done button.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        if (toolbar != null) {
            ContextUtils.announceForAccessibilityCompat(getActivity(), getView(), toolbar.getTitle());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key whose preference was removed above, or any other unmatched key, gives null; the
        // instanceof check then skips it.
        Preference pref = findPreference(key);

        if (pref instanceof EditTextPreference) {
            EditTextPreference etp = (EditTextPreference) pref;
            if (pref.getKey().equals("alertloc_tn")) {
                pref.setSummary(etp.getText());

                if (bAddingLoc) {
                    // With an empty number Done is disabled; typing a single character enables it,
                    // and clearing the field disables it again.
                    if (etp.getText().length() > 0) {
                        btnDone.setEnabled(true);
                    } else {
                        btnDone.setEnabled(false);
                    }
                }
            }
            if (pref.getKey().equals("alertloc_description")) {
                pref.setSummary(etp.getText());
            }
        }
    }
}
