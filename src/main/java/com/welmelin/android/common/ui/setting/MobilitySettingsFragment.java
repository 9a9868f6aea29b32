/*
 * Shows the user's mobility call settings as a list with one row per feature, reads them from a
 * MobilityBusinessLogic instance and writes changes back through it. Every reload goes through
 * loadData, which starts FetchMobilityDataTask on the main thread. When the fetch ends, the task
 * either rebuilds the rows with showList or closes the activity if nothing has ever been fetched.
 * Tapping a row maps it back to its feature index and opens a checkbox, text or radio dialog. A
 * confirmed change is stored in mobilityBusinessLogic, written on a new thread and followed by
 * another loadData. A new mobile number can first be checked against Anywhere and sim ring
 * numbers, with a warning dialog that removes the clashing entries if the user accepts.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.fragments.BaseListFragment;
import com.belrito.android.common.module.MobilityBusinessLogic;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.util.XsiErrorToastUtil;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Mobility settings fragment.
 * 
 */
public class MobilitySettingsFragment extends BaseListFragment {
    /**
     * The log tag is built from MobilitySettingsActivity, not from this fragment's class, so log
     * lines from this fragment carry that class's tag.
     */
    private final String TAG = Log.getTagClient(MobilitySettingsActivity.class);

    /**
     * Holds the current mobility values. Every fetch refreshes it, every dialog writes into it,
     * and it is read and changed both on the main thread and on the worker threads the dialogs
     * start.
     */
    private MobilityBusinessLogic mobilityBusinessLogic;

    /**
     * Title resources indexed by the FEATURE_ constants below: eight entries, indices 0 to 7. The
     * order must match those constants, because getView looks titles up with featureNames[childId]
     * and createCheckboxDialog with featureNames[feature].
     */
    private static final int[] featureNames = { R.string.mobility_enabled, R.string.moblity_mobile_number, R.string.mobility_phones_to_ring,
            R.string.mobility_click_to_dial, R.string.mobility_group_paging_calls, R.string.mobility_call_controll, R.string.mobility_prevent_diverting_calls,
            R.string.mobility_answer_confirmation };

    /**
     * Stays null until the first showList call that finds the fragment attached. Later calls only
     * swap its data list and notify it.
     */
    private ConfigListAdapter configListAdapter = null;

    /**
     * Feature indices. Each one is a position in featureNames, the childId stored in a list entry,
     * and the case value that createConfigDialog and updateMobilityData switch on.
     */
    final int FEATURE_MOBILITY_ENABLED = 0;
    final int FEATURE_MOBILITY_PHONE_NUMBER = 1;
    final int FEATURE_MOBILITY_PHONES_TO_CALL = 2;
    final int FEATURE_MOBILITY_CLICK_TO_DIAL = 3;
    final int FEATURE_MOBILITY_GROUP_PAGING_CALLS = 4;
    final int FEATURE_MOBILITY_CALL_CONTROLL = 5;
    final int FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR = 6;
    final int FEATURE_MOBILITY_ANSWER_CONFIRMATION = 7;

    private Toolbar toolbar;

    /**
     * Raw phones-to-ring values handed to mobilityBusinessLogic. localizePhonesToRingString turns
     * them into on-screen labels, and the radio dialog maps a chosen label back to one of them.
     */
    private static final String PHONES_TO_RING_TYPE_FIXED = "Fixed";
    private static final String PHONES_TO_RING_TYPE_MOBILE = "Mobile";
    private static final String PHONES_TO_RING_TYPE_BOTH = "Both";

    /**
     * Configuration list item.
     * 
     */
    class CallSettingsListDataEntry {
        /**
         * Summary text under the title. Null or empty hides the summary line in getView.
         */
        public String data = null;
        /**
         * Feature index of this row, not its list position; it picks the title and decides which
         * dialog a tap opens.
         */
        public int childId = 0;
        /**
         * Returned by the adapter's isEnabled; showList clears it only for the phone-number row.
         */
        public boolean isClickable = true;

        void setEntry(int childId, String data) {
            this.childId = childId;
            this.data = data;
        }
    }

    /**
     * Custom configuration list adapter.
     * 
     */
    public static class ConfigListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private ArrayList<CallSettingsListDataEntry> configArrayList;

        private Context mContext;

        /**
         * A position reported as disabled does not deliver item clicks through the ListView, so a
         * row with isClickable false never reaches createConfigDialog.
         */
        @Override
        public boolean isEnabled(int position) {
            return configArrayList.get(position).isClickable;
        }

        public ConfigListAdapter(Context context, ArrayList<CallSettingsListDataEntry> results) {
            this.mContext = context;
            configArrayList = results;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return configArrayList.size();
        }

        public Object getItem(int position) {
            return configArrayList.get(position);
        }

        /**
         * Returns the feature index rather than the position. With phones-to-ring hidden, the row
         * at position 2 reports id 3.
         */
        public long getItemId(int position) {
            return configArrayList.get(position).childId;
        }

        /**
         * Inflated rows are reused: the first time a ViewHolder caching the two text views is
         * stored as the tag, and recycled views fetch it back instead of searching the layout
         * again.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.preference, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(android.R.id.title);
                holder.summary = (TextView) convertView.findViewById(android.R.id.summary);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The title comes from the row's feature index, so the rows that follow a hidden
            // feature still get their own titles.
            int childId = configArrayList.get(position).childId;
            holder.title.setText(mContext.getString(featureNames[childId]));
            String data = configArrayList.get(position).data;
            // A row with no summary, such as the phone-number row when no number is stored, shows
            // only its title.
            if (TextUtils.isEmpty(data)) {
                holder.summary.setVisibility(View.GONE);
            } else {
                holder.summary.setVisibility(View.VISIBLE);
                holder.summary.setText(data);
            }
            // Keeps the row's enabled look in step with isEnabled, since a recycled view may come
            // from a row with the other state.
            convertView.setEnabled(isEnabled(position));
            return convertView;
        }

        static class ViewHolder {
            TextView title;
            TextView summary;
        }
    }

    private XsiRequestManager xsiRequestManager;
    private ListView expandableList;
    private ProgressBar progressBar;

    /**
     * The first fetch starts here, before any view exists. That is why the task checks progressBar
     * for null and why showList only attaches the adapter once expandableList is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
        mobilityBusinessLogic = new MobilityBusinessLogic();

        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.callsettings_fragment_layout, container, false);
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(R.id.call_settings_toolbar);

        // The layout may lack this toolbar. In that case no title, back arrow or accessibility
        // announcement is set up.
        if (toolbar != null) {
            toolbar.setTitle(R.string.mobility_enabled);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        // The spinner shows from the start; FetchMobilityDataTask hides it when each fetch ends.
        progressBar = (ProgressBar) view.findViewById(R.id.progress_spinner);
        progressBar.setVisibility(View.VISIBLE);
        expandableList = getListView();

        // A description header placed above the rows. Because it is a header, every ListView
        // position is one more than the index in the adapter's list.
        View descriptionView = LayoutInflater.from(getContext()).inflate(R.layout.description_view, null);
        TextView descriptionTextView = (TextView) descriptionView.findViewById(R.id.description_text_view);
        descriptionTextView.setText(R.string.mobility_description);
        expandableList.addHeaderView(descriptionView);
        expandableList.setHeaderDividersEnabled(false);

        expandableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Converts the ListView position to an index into the entry list. With one header,
                // a tap on position 3 gives i = 2, whose childId is 3 if phones-to-ring is hidden.
                // A tap on the header gives -1 and is ignored.
                int i = position - expandableList.getHeaderViewsCount();
                if (i >= 0) {
                    // The dialog is chosen by the entry's feature index, not by its position,
                    // because hidden features shift the rows after them.
                    int childPos = configListAdapter.configArrayList.get(i).childId;
                    createConfigDialog(childPos);
                }
            }
        });

    }

    /**
     * Tells the application this screen resumed and announces the toolbar title for accessibility
     * services.
     */
    @Override
    public void onResume() {
        Log.detector(TAG, "onResume()#started");
        super.onResume();

        ClientCommonApplication.getInstance().notifyActivityResume();

        if (toolbar != null) {
            ContextUtils.announceForAccessibilityCompat(getActivity(), getView(), toolbar.getTitle());
        }

        Log.detector(TAG, "onResume()#finished");
    }

    /**
     * Reports the state change to the application before the base class stops the fragment.
     */
    @Override
    public void onStop() {
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        super.onStop();
    }

    /**
     * Showing the list of Mobility data.
     */
    private void showList() {

        // Rebuilds the rows from the values in mobilityBusinessLogic. The loop walks all eight
        // feature indices in order; rows 0 and 1 are always added, and rows 2 to 7 only when
        // UCConfiguration says to show them, so the list has from two to eight entries.
        ArrayList<CallSettingsListDataEntry> mobilitySettingsList = new ArrayList<CallSettingsListDataEntry>();
        for (int i = 0; i < featureNames.length; i++) {
            CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
            UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
            switch (i) {
            case FEATURE_MOBILITY_ENABLED:
                // On/off rows show the localized "on" or "off" string as their summary; the same
                // pattern repeats for each boolean feature below.
                if (mobilityBusinessLogic.isActive()) {
                    entry.setEntry(i, getString(R.string.call_setting_on));
                } else {
                    entry.setEntry(i, getString(R.string.call_setting_off));
                }
                mobilitySettingsList.add(entry);
                break;
            case FEATURE_MOBILITY_PHONE_NUMBER:
                entry.setEntry(i, mobilityBusinessLogic.getMobilePhoneNumber());
                mobilitySettingsList.add(entry);
                // The entry was already added above, but the list holds that same object, so
                // clearing isClickable here still disables the row.
                if (CallSettings.getInstance().isBroadWorksVersionAbove20()) {
                    entry.isClickable = false;
                }
                break;
            case FEATURE_MOBILITY_PHONES_TO_CALL:
                // Hidden features add no entry at all, so they get no row and cannot be tapped.
                if (ucConfiguration.isBroadworksMobilityPhonesToRingShown()) {
                    // The stored raw value is shown as its label, for example "Mobile" becomes the
                    // mobile label text.
                    String phonesToRingLocalizedValue = localizePhonesToRingString(mobilityBusinessLogic.getPhonesToRing());
                    entry.setEntry(i, phonesToRingLocalizedValue);
                    mobilitySettingsList.add(entry);
                }
                break;
            case FEATURE_MOBILITY_CLICK_TO_DIAL:
                if (ucConfiguration.isBroadworksMobilityClickToDialCallsShown()) {
                    if (mobilityBusinessLogic.toAlertClickToDialCalls()) {
                        entry.setEntry(i, getString(R.string.call_setting_on));
                    } else {
                        entry.setEntry(i, getString(R.string.call_setting_off));
                    }
                    mobilitySettingsList.add(entry);
                }
                break;
            case FEATURE_MOBILITY_GROUP_PAGING_CALLS:
                if (ucConfiguration.isBroadworksMobilityGroupPagingCallsShown()) {
                    if (mobilityBusinessLogic.toAlertGroupPagingCalls()) {
                        entry.setEntry(i, getString(R.string.call_setting_on));
                    } else {
                        entry.setEntry(i, getString(R.string.call_setting_off));
                    }
                    mobilitySettingsList.add(entry);
                }
                break;
            case FEATURE_MOBILITY_CALL_CONTROLL:
                if (ucConfiguration.isBroadworksMobilityCallControlShown()) {
                    if (mobilityBusinessLogic.hasCallControl()) {
                        entry.setEntry(i, getString(R.string.call_setting_on));
                    } else {
                        entry.setEntry(i, getString(R.string.call_setting_off));
                    }
                    mobilitySettingsList.add(entry);
                }
                break;
            case FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR:
                if (ucConfiguration.isBroadworksMobilityDiversionInhibitorShown()) {
                    if (mobilityBusinessLogic.toUseDiversionInhibitor()) {
                        entry.setEntry(i, getString(R.string.call_setting_on));
                    } else {
                        entry.setEntry(i, getString(R.string.call_setting_off));
                    }
                    mobilitySettingsList.add(entry);
                }
                break;
            case FEATURE_MOBILITY_ANSWER_CONFIRMATION:
                if (ucConfiguration.isBroadworksMobilityAnswerConfirmationShown()) {
                    if (mobilityBusinessLogic.hasAnswerConfirmation()) {
                        entry.setEntry(i, getString(R.string.call_setting_on));
                    } else {
                        entry.setEntry(i, getString(R.string.call_setting_off));
                    }
                    mobilitySettingsList.add(entry);
                }
                break;
            }

        }
        // First call: create the adapter over the new list. Later calls reuse it.
        if (configListAdapter == null) {
            Activity activity = getActivity();
            // Check whether the fragment is not detached; otherwise exit from the method.
            if (activity == null || isDetached()) {
                // Leaving early keeps configListAdapter null, so the next showList call tries to
                // create it again.
                return;
            }

            configListAdapter = new ConfigListAdapter(activity, mobilitySettingsList);
            // The adapter is attached only when the list view exists; before onViewCreated,
            // expandableList is still null.
            if (expandableList != null) {
                setListAdapter(configListAdapter);
            }
        } else {
            // Swapping the list and notifying redraws the rows without setting a new adapter.
            configListAdapter.configArrayList = mobilitySettingsList;
            configListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Creates config dialog.
     * 
     * @param child
     *            - configuration list child.
     */
    private void createConfigDialog(int child) {
        // Opens the editor for one feature index. The six boolean features share the checkbox
        // dialog and get their current value plus their own index. The phone number gets a text
        // dialog and phones-to-ring gets a radio dialog. Any other index opens nothing.
        switch (child) {
        case FEATURE_MOBILITY_ENABLED:
            createCheckboxDialog(mobilityBusinessLogic.isActive(), FEATURE_MOBILITY_ENABLED);
            break;
        case FEATURE_MOBILITY_PHONE_NUMBER:
            createEditTextDialog(mobilityBusinessLogic.getMobilePhoneNumber());
            break;
        case FEATURE_MOBILITY_PHONES_TO_CALL:
            createRadioButtonDialog(mobilityBusinessLogic.getPhonesToRing());
            break;
        case FEATURE_MOBILITY_CLICK_TO_DIAL:
            createCheckboxDialog(mobilityBusinessLogic.toAlertClickToDialCalls(), FEATURE_MOBILITY_CLICK_TO_DIAL);
            break;
        case FEATURE_MOBILITY_GROUP_PAGING_CALLS:
            createCheckboxDialog(mobilityBusinessLogic.toAlertGroupPagingCalls(), FEATURE_MOBILITY_GROUP_PAGING_CALLS);
            break;
        case FEATURE_MOBILITY_CALL_CONTROLL:
            createCheckboxDialog(mobilityBusinessLogic.hasCallControl(), FEATURE_MOBILITY_CALL_CONTROLL);
            break;
        case FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR:
            createCheckboxDialog(mobilityBusinessLogic.toUseDiversionInhibitor(), FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR);
            break;
        case FEATURE_MOBILITY_ANSWER_CONFIRMATION:
            createCheckboxDialog(mobilityBusinessLogic.hasAnswerConfirmation(), FEATURE_MOBILITY_ANSWER_CONFIRMATION);
            break;
        default:
            break;
        }
    }

    /**
     * Creates configuration dialog for phones to ring list.
     * 
     * @param phonesToRing
     *            - current phones to ring
     */
    private void createRadioButtonDialog(final String phonesToRing) {
        // Shows three radio buttons for phones to ring with the current choice checked. On OK it
        // stores the matching raw value, writes it on a worker thread and reloads. Cancel does
        // nothing.
        String phonesToRingLocalizedValue = localizePhonesToRingString(phonesToRing);

        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        LinearLayout content = new LinearLayout(getActivity());
        int offsetTopBottom = ContextUtils.translateDimensionToPixels(getActivity(), R.dimen.viewOffsetMedium);
        content.setPadding(0, offsetTopBottom, 0, offsetTopBottom);

        final RadioGroup main = new RadioGroup(getActivity());

        // Each button's view id is set to its label's string resource id. getCheckedRadioButtonId
        // then returns a resource id that getString can turn back into the label.
        RadioButton fixed = new RadioButton(getActivity());
        fixed.setText(R.string.mobility_phones_to_ring_fixed);
        fixed.setId(R.string.mobility_phones_to_ring_fixed);
        main.addView(fixed, params);
        // A button starts checked when its label equals the localized current value, ignoring case
        // and surrounding spaces.
        fixed.setChecked(isSelectedState(R.string.mobility_phones_to_ring_fixed, phonesToRingLocalizedValue));

        RadioButton mobile = new RadioButton(getActivity());
        mobile.setText(R.string.mobility_phones_to_ring_mobile);
        mobile.setId(R.string.mobility_phones_to_ring_mobile);
        mobile.setChecked(isSelectedState(R.string.mobility_phones_to_ring_mobile, phonesToRingLocalizedValue));
        main.addView(mobile, params);

        RadioButton both = new RadioButton(getActivity());
        both.setText(R.string.mobility_phones_to_ring_both);
        both.setId(R.string.mobility_phones_to_ring_both);
        both.setChecked(isSelectedState(R.string.mobility_phones_to_ring_both, phonesToRingLocalizedValue));
        main.addView(both, params);

        content.addView(main, params);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Label text of the button checked when OK is pressed.
                String newPhoneToRing = getString(main.getCheckedRadioButtonId());
                // No write happens when the chosen label equals, ignoring case, the phonesToRing
                // value the dialog was opened with.
                if (!phonesToRing.equalsIgnoreCase(newPhoneToRing)) {
                    // Maps the chosen label back to a raw value. Any label other than fixed or
                    // mobile becomes "Both".
                    if (newPhoneToRing.equals(getString(R.string.mobility_phones_to_ring_fixed))) {
                        mobilityBusinessLogic.setPhonesToRing(PHONES_TO_RING_TYPE_FIXED);
                    } else if (newPhoneToRing.equals(getString(R.string.mobility_phones_to_ring_mobile))) {
                        mobilityBusinessLogic.setPhonesToRing(PHONES_TO_RING_TYPE_MOBILE);
                    } else {
                        mobilityBusinessLogic.setPhonesToRing(PHONES_TO_RING_TYPE_BOTH);
                    }
                    // The write and the reload run on a new thread, off the main thread.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            Activity activity = getActivity();
                            // Check whether the fragment is not detached.
                            if (activity != null && !isDetached()) {
                                // Writing needs the activity as context, so it is skipped once the
                                // fragment has no activity.
                                mobilityBusinessLogic.putMobilityData(activity);
                            }
                            // Reloads even when the write was skipped, so the rows reflect what
                            // the fetch returns.
                            loadData();
                        }
                    };

                    thread.start();
                }
                // Dismisses the dialog at once; the worker thread carries on after it closes.
                dialog.dismiss();
            }
        };
        builder.setContentView(content).setTitle(R.string.mobility_phones_to_ring).setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, null).build().show();
    }

    /**
     * Called from onCreate and from worker threads. It hands the task start to
     * runOnUiThreadIfAttached so that the AsyncTask is created and executed on the main thread.
     */
    private void loadData() {

        /**
         * Update the UI on the screen in the main thread
         */
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // Each reload is a new task, since an AsyncTask instance can only be executed
                // once.
                new FetchMobilityDataTask(getActivity()).execute();
            }
        });

    }

    /**
     * Translates real string value of "phones to ring" parameter to its label which is shown on the screen.
     * 
     * @param phonesToRing
     *            - real "phones to ring" value
     * @return - its label displayed on the screen.
     */
    private String localizePhonesToRingString(final String phonesToRing) {
        // Maps a raw phones-to-ring value to its label, with case-sensitive matching. "Fixed"
        // gives the fixed label and "Mobile" the mobile label. Anything else, including "mobile",
        // null or "Both", gives the both label.
        String phonesToRingLocalizedValue;

        if (PHONES_TO_RING_TYPE_FIXED.equals(phonesToRing)) {
            phonesToRingLocalizedValue = getString(R.string.mobility_phones_to_ring_fixed);
        } else if (PHONES_TO_RING_TYPE_MOBILE.equals(phonesToRing)) {
            phonesToRingLocalizedValue = getString(R.string.mobility_phones_to_ring_mobile);
        } else {
            phonesToRingLocalizedValue = getString(R.string.mobility_phones_to_ring_both);
        }
        return phonesToRingLocalizedValue;
    }

    /**
     * Checks if selected state.
     * 
     * @param id
     *            - string resource id.
     * @param value
     *            - value.
     * 
     * @return <code>true</code>/<code>false</code>.
     */
    private boolean isSelectedState(int id, final String value) {
        // Trims the given value and compares it, ignoring case, with the string resource text. For
        // example, " Mobile Phone " matches a resource reading "mobile phone".
        String trimedValue = value.trim();
        return trimedValue.equalsIgnoreCase(getString(id));
    }

    /**
     * Creates editText dialog.
     * 
     * @param mobilePhoneNumber
     *            - mobile number.
     */
    private void createEditTextDialog(final String mobilePhoneNumber) {

        // Shows a phone-type text field filled with the current number. On OK a changed number
        // goes to handleNewNumber on a new thread; an unchanged one only closes the dialog.
        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout content = new LinearLayout(getActivity());
        int offsetTopBottom = ContextUtils.translateDimensionToPixels(getActivity(), R.dimen.viewOffsetMedium);
        content.setPadding(0, offsetTopBottom, 0, offsetTopBottom);

        final EditText number = new EditText(getActivity());
        number.setText(mobilePhoneNumber);
        // Opens the phone keypad for input.
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        content.addView(number, params);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String phone = number.getText().toString();
                // The comparison ignores case, so only a real change in the text starts any
                // requests.
                if (!phone.equalsIgnoreCase(mobilePhoneNumber)) {

                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            // handleNewNumber may make network lookups for duplicates, so it runs
                            // on this worker thread rather than the main thread.
                            handleNewNumber(phone);
                        }
                    };
                    thread.start();
                }
                dialog.dismiss();
            }
        };
        builder.setContentView(content).setTitle(R.string.moblity_mobile_number).setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, null).build().show();
    }

    /**
     * Creates duplicate warning dialog.
     * 
     * @param phone
     *            - selected item.
     */
    private void createDuplicateWarningDialog(final String phone) {
        // Warns that the new number is already used elsewhere. It runs on the main thread through
        // runOnUiThreadIfAttached and shows nothing once the fragment has no activity.
        Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        builder.setTitle(R.string.xsi_duplicate_title);
        String message = "";
        // Fills the warning text with the feature name. If formatting throws, the message is used
        // without arguments.
        try {
            message = getString(R.string.xsi_duplicate_warning, getString(R.string.mobility_enabled));
        } catch (Exception e) {
            message = getString(R.string.xsi_duplicate_warning);
        }
        builder.setMessage(message);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On OK, a worker thread stores the number, writes the mobility data, removes the
                // clashing sim ring entry and Anywhere location, writes the sim ring data back,
                // and then reloads.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // set the mobile phone number
                            mobilityBusinessLogic.setMobilePhoneNumber(phone);

                            // The write needs the activity as context, so it is skipped once
                            // detached; the sim ring and Anywhere requests below still run.
                            Activity activity = getActivity();
                            // Check whether the fragment is not detached.
                            if (activity != null && !isDetached()) {
                                mobilityBusinessLogic.putMobilityData(activity);
                            }

                            // get Sim Ring data and if duplicate number remove this sim ring number
                            SimRingData simRingData = xsiRequestManager.getSimRingServicesRequest();
                            // Only the first matching entry is removed. The break right after the
                            // removal ends the for-each loop before its iterator moves on through
                            // the changed list.
                            for (SimRingLocData location : simRingData.getSimRingItems()) {
                                if (StringUtils.isPhoneMatch(phone, location.getAddress())) {
                                    simRingData.getSimRingItems().remove(location);
                                    // Removing the last entry also switches sim ring off, so the
                                    // feature is not left enabled with no locations.
                                    if (simRingData.getSimRingItems().size() == 0) {
                                        simRingData.setEnabled(false);
                                    }
                                    break;
                                }
                            }

                            // Deletes the Anywhere location with the same number, then writes the
                            // changed sim ring data back.
                            xsiRequestManager.deleteBroadWorksAnywhereLocServicesRequest(phone);
                            xsiRequestManager.putSimRingServicesRequest(simRingData);

                        } catch (XsiException exception) {
                            // Any XsiException from these requests is shown as a toast while the
                            // fragment is still attached; the reload below runs either way.
                            Activity activity = getActivity();
                            // Check whether the fragment is not detached.
                            if (activity != null && !isDetached()) {
                                XsiErrorToastUtil.showToast(activity, exception);
                            }
                        }
                        // Reloads after both success and failure so the rows show what the server
                        // now holds.
                        loadData();
                    }
                };
                thread.start();

                dialog.dismiss();
            }
        });

        // Cancel reopens the phone-number dialog (index 1 is FEATURE_MOBILITY_PHONE_NUMBER). It is
        // filled with the number stored in mobilityBusinessLogic, not with the number just typed.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                createConfigDialog(1);
            }
        });
        // Back or an outside touch closes the warning without reopening the number dialog.
        builder.setCancelable(true);
        builder.build().show();
    }

    /**
     * Creates checkbox dialog.
     * 
     * @param featureEnabled
     *            - current feature state.
     * @param feature
     *            - feature index.
     */
    private void createCheckboxDialog(final boolean featureEnabled, final int feature) {
        // Shows one "enable?" checkbox set to the feature's current state, titled with that
        // feature's name. On OK a changed state is stored through updateMobilityData, written on a
        // new thread and followed by a reload. An unchanged state only closes the dialog.
        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        LinearLayout content = new LinearLayout(getActivity());
        int offsetTopBottom = ContextUtils.translateDimensionToPixels(getActivity(), R.dimen.viewOffsetMedium);
        content.setPadding(0, offsetTopBottom, 0, offsetTopBottom);

        final CheckBox enabled = new CheckBox(getActivity());
        enabled.setChecked(featureEnabled);
        enabled.setText(R.string.enable_question);
        content.addView(enabled, params);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final boolean isEnabled = enabled.isChecked();
                // Nothing is written when the box still matches the value the dialog opened with.
                if (isEnabled != featureEnabled) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            // Stores the new flag in mobilityBusinessLogic before the write, so
                            // putMobilityData sends the changed value.
                            updateMobilityData(isEnabled, feature);

                            Activity activity = getActivity();
                            // Check whether the fragment is not detached.
                            if (activity != null && !isDetached()) {
                                // If mobility is active but no mobile number is set, a
                                // missing-number toast is shown. The data is still written after
                                // it.
                                if (mobilityBusinessLogic.isActive() && TextUtils.isEmpty(mobilityBusinessLogic.getMobilePhoneNumber())) {
                                    XsiErrorToastUtil.showToast(activity, new MissingNumberException());
                                }
                                mobilityBusinessLogic.putMobilityData(activity);
                            }

                            loadData();
                        }

                    };
                    thread.start();
                }
                dialog.dismiss();
            }
        };
        // The title comes from featureNames, so feature must be a valid index from 0 to 7.
        builder.setContentView(content).setTitle(featureNames[feature]).setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, null).build().show();
    }

    /**
     * Stores a checkbox result into the matching field of mobilityBusinessLogic. The phone-number
     * and phones-to-ring indices, like any other value, match no case and change nothing, since
     * they have their own dialogs.
     */
    private void updateMobilityData(final boolean isEnabled, final int feature) {
        switch (feature) {
        case FEATURE_MOBILITY_ENABLED:
            mobilityBusinessLogic.setActive(isEnabled);
            break;
        case FEATURE_MOBILITY_CLICK_TO_DIAL:
            mobilityBusinessLogic.setToAlertClickToDialCalls(isEnabled);
            break;
        case FEATURE_MOBILITY_GROUP_PAGING_CALLS:
            mobilityBusinessLogic.setToAlertGroupPagingCalls(isEnabled);
            break;
        case FEATURE_MOBILITY_CALL_CONTROLL:
            mobilityBusinessLogic.setHasCallControl(isEnabled);
            break;
        case FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR:
            mobilityBusinessLogic.setToUseDiversionInhibitor(isEnabled);
            break;
        case FEATURE_MOBILITY_ANSWER_CONFIRMATION:
            mobilityBusinessLogic.setHasAnswerConfirmation(isEnabled);
            break;
        }

    }

    /**
     * Stores and writes a new number. When duplicate prevention is on and the number matches an
     * Anywhere or sim ring number, it shows the warning dialog and returns without writing or
     * reloading. The dialog's OK then does the write and reload, and its Cancel reopens the number
     * dialog.
     */
    private void handleNewNumber(final String phone) {
        try {
            // The duplicate lookups run only when UCConfiguration enables duplicate prevention;
            // otherwise the number is stored straight away.
            if (ClientCommonApplication.getInstance().getUCConfiguration().isPreventDuplicationEnabled()) {
                boolean isDuplicateNumber = isDuplicateNumber(phone);
                if (isDuplicateNumber) {
                    /**
                     * Update the UI on the screen in the main thread
                     */
                    runOnUiThreadIfAttached(new Runnable() {

                        @Override
                        public void run() {
                            createDuplicateWarningDialog(phone);
                        }
                    });
                    return;
                }
            }

            // Stored before the attach check, so the new number stays in mobilityBusinessLogic
            // even if the write below is skipped.
            mobilityBusinessLogic.setMobilePhoneNumber(phone);
            Activity activity = getActivity();
            // Check whether the fragment is not detached.
            if (activity != null && !isDetached()) {
                mobilityBusinessLogic.putMobilityData(activity);
            }
        } catch (XsiException exception) {
            // An XsiException thrown inside the try is shown as a toast only while attached; the
            // reload still follows.
            Activity activity = getActivity();
            // Check whether the fragment is not detached.
            if (activity != null && !isDetached()) {
                XsiErrorToastUtil.showToast(activity, exception);
            }
        }
        // Reached on success and after a caught XsiException, but not after the duplicate branch
        // returns.
        loadData();
    }

    /**
     * Checks if duplicate number.
     * 
     * @param phone
     *            - selected item.
     * @return <code>true</code>/<code>false</code>.
     */
    private boolean isDuplicateNumber(String phone) throws XsiException {
        // Strips separators before matching, so "555-123 4567" is compared as "5551234567". It
        // first checks the Anywhere locations, then the sim ring entries, and returns true on the
        // first match from StringUtils.isPhoneMatch.
        phone = PhoneNumberUtils.stripSeparators(phone);
        try {
            BroadWorksAnywhereData anywhereResult = xsiRequestManager.getBroadWorksAnywhereServicesRequest();
            // The fetched Anywhere data is also stored in CallSettings as a side effect of the
            // check.
            CallSettings.getInstance().setAnywhereData(anywhereResult);
            // Check over the BroadWorks Anywhere numbers
            for (BroadWorksAnywhereLocData loc : anywhereResult.getLocations()) {
                String tempNumber = loc.getTelephoneNumber();
                if (StringUtils.isPhoneMatch(phone, tempNumber)) {
                    return true;
                }
            }

        } catch (Exception e) {
        }

        // Any exception from the Anywhere lookup is swallowed above, so that source counts as
        // having no match and the sim ring lookup still runs.
        try {
            SimRingData simRingingResult = xsiRequestManager.getSimRingServicesRequest();
            // Check over the Sim Ringing numbers
            for (SimRingLocData loc : simRingingResult.getSimRingItems()) {
                String tempNumber = loc.getAddress();
                if (StringUtils.isPhoneMatch(phone, tempNumber)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }

        // Reached when neither source matched, or when both lookups threw; both count as no
        // duplicate.
        return false;
    }

    /**
     * Fetches the mobility data off the main thread, then redraws the list or closes the activity.
     * ctx is the activity captured when loadData posted the task.
     */
    private class FetchMobilityDataTask extends AsyncTask<Void, Void, Boolean> {

        private Context ctx;

        public FetchMobilityDataTask(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected void onPreExecute() {
            // progressBar may still be null when the task started from onCreate runs before
            // onViewCreated.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The result is the fetch's success flag; the fetched values stay in
            // mobilityBusinessLogic for showList to read.
            return mobilityBusinessLogic.fetchMobilityData(ctx);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // The activity is closed only if this fetch failed and no data was ever fetched. If a
            // later fetch fails after an earlier one succeeded, the list is rebuilt from whatever
            // mobilityBusinessLogic still holds.
            if (!result && !mobilityBusinessLogic.isDataFetched()) {

                Activity activity = getActivity();
                // Check whether the fragment is not detached.
                if (activity != null && !isDetached()) {
                    activity.finish();
                }
            } else {

                Activity activity = getActivity();
                // Check whether the fragment is not detached.
                if (activity != null && !isDetached()) {
                    // showList runs only while the fragment still has an activity, since it reads
                    // string resources through getString.
                    showList();
                }
            }
        }
    }
}
