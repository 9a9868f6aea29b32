/*
 * Shows the user's call service settings as a list of rows and lets each row be changed, either
 * through a dialog built here or by opening a separate activity. On view creation a worker thread
 * asks the XSI request manager which services are supported, then posts to the UI thread to
 * rebuild the list and start one background fetch per supported service. Each successful fetch
 * writes its result into the shared callSettingsData on the UI thread and calls showList again. A
 * counter of outstanding fetches, changed only in synchronized methods, hides the progress spinner
 * once the last one reports back. The FEATURE_* indices tie it together: each row stores one, and
 * the same index picks the command code in featureSetCommands and the title in featureNames;
 * server edits go through handleCallServicesUpdate, which writes a value, reads it back and stores
 * what the server returned.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.fragments.BaseListFragment;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.module.PersonalAssistantBusinessLogic;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.Constants;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.core.BroadWorksServiceInfo;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.util.XsiErrorToastUtil;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CallSettingsFragment extends BaseListFragment {

    /**
     * The tag is built from CallSettingsActivity, so log lines from this fragment carry that
     * activity's tag.
     */
    private final String TAG = Log.getTagClient(CallSettingsActivity.class);

    /**
     * Captured in onCreate and used for string lookups, as the list adapter's context and for the
     * user profile.
     */
    private ClientCommonApplication app;
    /**
     * Bound to the UI thread because it is created in onViewCreated, so every worker thread here
     * posts its view and data updates through it.
     */
    private Handler uiHandler;
    private XsiRequestManager xsiRequestManager;
    /**
     * Holds supported and enabled flags plus per-service data, keyed by XSI command code rather
     * than by FEATURE_* index. It starts as an empty instance and is replaced by the fetched
     * result; most later writes happen inside runnables posted to uiHandler.
     */
    private CallSettingsData callSettingsData;
    /**
     * Shared local settings such as the user's own number, the outgoing call option and the VoIP
     * over cellular state, read whenever rows and dialogs are built.
     */
    private CallSettings callSettings = CallSettings.getInstance();

    private ProgressBar progressBar;
    /**
     * Shown when a fetch or update fails and hidden again by the next success; showList never
     * changes it.
     */
    private LinearLayout errorMessageLayout;

    /**
     * The ListView from getListView; the row click listener is attached to it.
     */
    private ListView expandableList;

    static final int DIALOG_CONFIG_ID = 0;

    /**
     * Modal wait indicator shown while a write or a service info request runs; showProgressDialog
     * creates at most one at a time.
     */
    private ProgressDialog progressDialog;

    /**
     * Single slot for the current settings dialog. showOwnNumberDialog, showCallWaitingDialog,
     * showConfigDialog and handleOutgoingCallsConfigOption return early while it is showing, and
     * the outgoing call option helpers find their radio buttons through it, so it must be assigned
     * before they run.
     */
    private ThemedAlertDialog configDialog;
    private Toolbar toolbar;

    /**
     * Row identifiers. Each value is both the childId stored in a list row and the index into
     * featureSetCommands and featureNames, so a new feature needs a new value plus entries at that
     * same position in both arrays.
     */
    final int FEATURE_DND                               = 0;
    final int FEATURE_CALLFWDALWAYS                     = 1;
    final int FEATURE_CALLFWDBUSY                       = 2;
    final int FEATURE_CALLFWDNOANSWER                   = 3;
    final int FEATURE_CALLFWDNOTREACHABLE               = 4;
    final int FEATURE_REMOTEOFFICE                      = 5;
    final int FEATURE_CALLINGIDBLOCKING                 = 6;
    final int FEATURE_BROADWORKSANYWHERE                = 7;
    final int FEATURE_BROADWORKSMOBILITY_SETTINGS       = 8;
    final int FEATURE_CALL_TYPE                         = 9;
    final int FEATURE_VOIPOVERCELLULARSTATE             = 10;
    final int FEATURE_SIMRINGPERSONAL                   = 11;
    final int FEATURE_CALLWAITING                       = 12;
    final int FEATURE_OWNPHONENUMBER                    = 13;
    final int FEATURE_MY_ROOM_BRIDGE                    = 14;
    final int FEATURE_VOICE_MANAGE                      = 15;
    final int FEATURE_THIRD_PARTY_VOICE_MESSAGE_SUPPORT = 16;
    final int FEATURE_PERSONAL_ASSITANT                 = 17;
    final int FEATURE_DUAL_PERSONA_MANAGEMENT           = 18;
    
    /**
     * Choices for the no-answer ring count, 2 to 20. The spinner position is the ring count minus
     * 2: 5 rings sits at position 3, and saving position 3 sends 3 + 2 = 5.
     */
    private final static Integer[] number_of_rings = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};

    // XSI command codes, indexed by the FEATURE_* constants
    private final int[] featureSetCommands = 
            new int[]{ Constants.CALLCONFIG_MSG_DONOTDISTURB,
                       Constants.CALLCONFIG_MSG_CALLFWDALWAYS,
                       Constants.CALLCONFIG_MSG_CALLFWDBUSY,
                       Constants.CALLCONFIG_MSG_CALLFWDNOANSWER,
                       Constants.CALLCONFIG_MSG_CALLFWDNOTREACHABLE,
                       Constants.CALLCONFIG_MSG_REMOTEOFFICE,
                       Constants.CALLCONFIG_MSG_CALLINGIDBLOCKING,
                       Constants.CALLCONFIG_MSG_BROADWORKSANYWHERE, 
                       Constants.CALLCONFIG_MSG_BROADWORKSMOBILITY,
                       Constants.CALLCONFIG_MSG_BROADWORKSMOBILITY, 
                       CALLCONFIG_VOIPOVERCELLUARSTATE, 
                       Constants.CALLCONFIG_MSG_SIMRINGPERSONAL,
                       Constants.CALLCONFIG_MSG_CALLWAITING,
                       CALLCONFIG_MSG_OWNPHONENUMBER,
                       CALLCONFIG_MSG_MY_ROOM_BRIDGE_CREDENTIALS,
                       Constants.CALLCONFIG_MSG_VOICE_MESSAGING,
                       Constants.THIRD_PARTY_VOICE_MESSAGE_SUPPORT,
                       Constants.CALLCONFIG_MSG_PERSONAL_ASSISTANT,
                       Constants.CALLCONFIG_MSG_DUAL_PERSONA };
    
    
    
    /**
     * Title resources in FEATURE_* order, parallel to featureSetCommands. Indices 8 and 9 share
     * one mobility command code there but get separate titles here. It is static because the
     * static ConfigListAdapter reads it.
     */
    private static final int[] featureNames =
            new int[] { R.string.callsettings_dnd,
                        R.string.callsettings_call_forward_always,
                        R.string.callsettings_call_forward_busy,
                        R.string.callsettings_call_forward_no_answer,
                        R.string.callsettings_call_forward_unreachable,
                        R.string.callsettings_remote_office,
                        R.string.callsettings_hide_number,
                        R.string.callsettings_broadworks_anywhere,
                        R.string.mobility_enabled,
                        R.string.callsettings_broadworks_dialing_service,
                        R.string.callsettings_voip_calls,
                        R.string.callsettings_sim_ringing,
                        R.string.callsettings_call_waiting,
                        R.string.callsettings_this_phone_number,
                        R.string.my_room,
                        R.string.callsettings_voice_managment,
                        R.string.callsettings_support_third_party_voice_mail,
                        R.string.personal_assitant,
                        R.string.callsettings_dual_persona_dialog_title };

    /**
     * One list row: childId is a FEATURE_* index and data is the summary text, where null or empty
     * means the row shows its title only.
     */
    private class CallSettingsListDataEntry {
        public String data = null;
        public int childId = 0;
        
        void setEntry(int id, String entry) {
            this.childId = id;
            this.data = entry;
        }
    }

    /**
     * Local command codes that fill the featureSetCommands slots for own number, VoIP over
     * cellular and the room bridge. Those rows have their own click branches and are built without
     * a support check, so within this class these codes never reach callSettingsData or the
     * request manager.
     */
    public static final int CALLCONFIG_MSG_OWNPHONENUMBER         = 301;
    public static final int CALLCONFIG_VOIPOVERCELLUARSTATE       = 302;
    public static final int CALLCONFIG_MSG_MY_ROOM_BRIDGE_CREDENTIALS         = 303;

    /**
     * Adapter over the row list built by showList. showList replaces configArrayList directly and
     * calls notifyDataSetChanged instead of creating a new adapter, so the list must only be
     * swapped on the UI thread.
     */
    public static class ConfigListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<CallSettingsListDataEntry> configArrayList;

        public ConfigListAdapter(Context context,
                ArrayList<CallSettingsListDataEntry> results) {
            mContext = context;
            configArrayList = results;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return configArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return configArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the FEATURE_* index, not the position, so the id handed to click listeners
            // identifies the feature.
            return configArrayList.get(position).childId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Rows are recycled: a new view gets a ViewHolder stored as its tag, and a recycled
            // view reuses it, avoiding repeated findViewById calls.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.preference, null);
                holder = new ViewHolder();
                // Title and summary are found by platform ids, so the preference layout must
                // declare android.R.id.title and android.R.id.summary.
                holder.title = (TextView) convertView.findViewById(android.R.id.title);
                holder.summary = (TextView) convertView.findViewById(android.R.id.summary);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            int childId = configArrayList.get(position).childId;

            // childId must be a valid featureNames index, 0 to 18.
            holder.title.setText(mContext.getString(featureNames[childId]));

            String data = configArrayList.get(position).data;

            // Rows built with null data, such as the room bridge and voice manage rows, take this
            // branch and hide the summary; visibility is set both ways because a recycled view
            // keeps its last state.
            if (TextUtils.isEmpty(data)) {
                holder.summary.setVisibility(View.GONE);
            } else {
                holder.summary.setVisibility(View.VISIBLE);
                holder.summary.setText(data);
            }

            return convertView;
        }

        static class ViewHolder {
            TextView title;
            TextView summary;
        }
    }
    
    /**
     * Created by the first showList call that finds the fragment attached and null until then; the
     * click listener reads its list.
     */
    private ConfigListAdapter configListAdapter = null;

    /**
     * Order matters: views and uiHandler are set up, an empty CallSettingsData is installed so
     * showList and clicks have something to read, the click listener is attached, a first list is
     * shown, and only then does the background fetch start.
     */
    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        toolbar = (Toolbar) root.findViewById(R.id.call_settings_toolbar);
        if(toolbar != null) {
            toolbar.setTitle(R.string.pre_call_settings);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            // Back navigation on the toolbar behaves like the device back button.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
        progressBar = (ProgressBar)root.findViewById(R.id.progress_spinner);
        // Stays visible until retrieveAllConfig finds nothing to fetch or the last outstanding
        // fetch brings the counter to zero.
        progressBar.setVisibility(View.VISIBLE);

        errorMessageLayout = (LinearLayout)root.findViewById(R.id.error_message);

        // Created here on the UI thread, so runnables posted to it run there.
        uiHandler = new Handler();

        // Placeholder until retrieveSupportedFeatureRequest replaces it; if that request fails the
        // placeholder stays in use.
        callSettingsData = new CallSettingsData();
        xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();

        expandableList = getListView();

        expandableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The row's FEATURE_* index is read from the adapter's current list at the clicked
                // position; it chooses the branch below and, in most branches, the command code
                // whose support is checked.
                int childPos = configListAdapter.configArrayList.get(position).childId;
                // Rows that open their own activity do so only when the server reports the service
                // as supported; otherwise the tap does nothing.
                if (FEATURE_BROADWORKSANYWHERE == childPos) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        Intent i = new Intent(getActivity(), BroadWorksAnywhereActivity.class);
                        startActivity(i);
                    }
                } else if (FEATURE_BROADWORKSMOBILITY_SETTINGS == childPos) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        Intent i = new Intent(getActivity(), MobilitySettingsActivity.class);
                        startActivity(i);
                    }
                } else if (FEATURE_SIMRINGPERSONAL == childPos) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        Intent i = new Intent(getActivity(), SimRingActivity.class);
                        startActivity(i);
                    }
                } else if (FEATURE_VOICE_MANAGE == childPos) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        Intent i = new Intent(getActivity(), VoiceManageActivity.class);
                        startActivity(i);
                    }
                } else if (FEATURE_MY_ROOM_BRIDGE == childPos) {
                    // The room bridge row opens its activity without a support check, matching
                    // handleCallBridge, which adds the row without one.
                    Intent i = new Intent(getActivity(), MyRoomCallBridgeCredentialsActivity.class);
                    CallSettingsFragment.this.startActivity(i);
                } else if (FEATURE_CALL_TYPE == childPos
                        && ClientCommonApplication.getInstance().getUCConfiguration().isDefaultCallTypeShown()) {
                    // The call type row opens its dialog only while the configuration shows it;
                    // otherwise the click falls to the last branch.
                    handleOutgoingCallsConfigOption();
                } else if (FEATURE_CALLWAITING == childPos) {
                    showCallWaitingDialog();
                } else if (FEATURE_OWNPHONENUMBER == childPos) {
                    showOwnNumberDialog(false);
                } else if (FEATURE_VOIPOVERCELLULARSTATE == childPos) {
                    showVOIPOvewCelluarDialog();
                } else if (FEATURE_DUAL_PERSONA_MANAGEMENT == childPos) {
                    // Dual persona choices need a personal number first; without one the user is
                    // asked to set it, and that path reopens this dialog after saving.
                    if (TextUtils.isEmpty(callSettings.getOwnPhoneNumber())) {
                        showNumberNotSetDialog();
                    } else {
                        showDualPersonaSettingsDialog();
                    }
                } else if (FEATURE_PERSONAL_ASSITANT == childPos) {
                    startActivity(new Intent(getActivity(), PersonalAssistantActivity.class));
                } else {
                    // Remaining rows, such as do not disturb, the forwarding variants, remote
                    // office and hidden number, share the generic edit dialog when supported.
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        showConfigDialog(childPos);
                    }
                }
            }
        });

        // First pass: callSettingsData is still empty here, so only rows that skip the support
        // check can appear before the fetch returns.
        showList();

        // Starts the worker thread; everything after it arrives through uiHandler.
        retrieveSupportedFeatureRequest(root);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain the spinner and error views looked up in onViewCreated.
        return inflater.inflate(R.layout.callsettings_fragment_layout, container, false);
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here because onCreate runs before onViewCreated, and showList needs it for strings
        // and as the adapter context.
        app = ClientCommonApplication.getInstance();
    }

    @Override
    public void onResume() {
        Log.detector(TAG, "onResume()#started");
        super.onResume();

        ClientCommonApplication.getInstance().notifyActivityResume();
        // Refreshes the personal assistant state on each resume without touching the fetch
        // counter; retrieveAllConfig may start a second, counted fetch of the same data. onResume
        // follows onViewCreated, so uiHandler already exists.
        retrievePersonalAssistantRequest(false);

        if(toolbar != null) {
            // Announces the toolbar title to accessibility services when the screen resumes.
            ContextUtils.announceForAccessibilityCompat(
                    getActivity(),
                    getView(),
                    toolbar.getTitle());
        }

        Log.detector(TAG, "onResume()#finished");
    }

    /**
     * Rebuilds every row from scratch out of three sources: the configuration flags, the server
     * data in callSettingsData and the local values in callSettings. Rows appear in the order of
     * the checks below. It is called after every data change and touches the adapter, so it runs
     * on the UI thread.
     */
    private void showList() {

        ArrayList<CallSettingsListDataEntry> callSettingsList =
                new ArrayList<CallSettingsListDataEntry>();

        UCConfiguration ucConfiguration =
                ClientCommonApplication.getInstance().getUCConfiguration();

        // Rows added through addFeatureIfSupportedAndEnabled appear only when the server supports
        // the service, and they show on or off text.
        if (ucConfiguration.isDoNotDisturbShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_DND, new CallSettingsListDataEntry(), callSettingsList);
        }

        if (ucConfiguration.isPersonalAssistantShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_PERSONAL_ASSITANT, new CallSettingsListDataEntry(), callSettingsList);
        }
        
        if (ucConfiguration.isCallForwardingAlwaysShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_CALLFWDALWAYS, new CallSettingsListDataEntry(), callSettingsList);
        }

        if (ucConfiguration.isCallForwardingBusyShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_CALLFWDBUSY, new CallSettingsListDataEntry(), callSettingsList);
        }

        if (ucConfiguration.isCallForwardingNoAnswerShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_CALLFWDNOANSWER, new CallSettingsListDataEntry(), callSettingsList);
        }

        if (ucConfiguration.isCallForwardingNotReachableShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_CALLFWDNOTREACHABLE, new CallSettingsListDataEntry(), callSettingsList);
        }

        if (ucConfiguration.isRemoteOfficeShown()) {
            handleRemoteOffice(callSettingsList);
        }

        // The persona dialog sets calling line blocking itself through setHiddenNumber, which is
        // why the separate hidden number row is dropped in this case.
        if (ucConfiguration.isBroadworksMobilityPersonaManagementShown() && callSettings.isBroadWorksVersionAbove21()) {
            handlePersonaManagement(callSettingsList);
        // If dual persona management is available then hide the call anonymously configuration
        } else if (ucConfiguration.isCallingLineIdDeliveryBlockingShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_CALLINGIDBLOCKING, new CallSettingsListDataEntry(), callSettingsList);
        }

        if (ucConfiguration.isBroadworksAnywhereShown()) {
            handleBroadworksAnywhere(callSettingsList);
        }

        if (ucConfiguration.isBroadworksMobilityShown()) {
            handleBroadworksMobility(callSettingsList);
        }

        if (ucConfiguration.isDefaultCallTypeShown()) {
            handleDefaultCallType(callSettingsList);
        }

        // The VoIP over cellular row needs SIP enabled and the configured state to be exactly
        // "user-control"; any other state string leaves it out.
        if (ClientCommonApplication.getInstance().isSipEnabled()
                && "user-control".equals(ucConfiguration.getVoipOverCellularState())) {
            handleVOIPOverCellularState(callSettingsList);
        }

        if (ucConfiguration.isSimultaneousRingPersonalShown()) {
            handleSimRing(callSettingsList);
        }

        // Voice management has no configuration flag; its row depends only on server support.
        handleVoiceManage(callSettingsList);

        if (ucConfiguration.isCallWaitingShown()) {
            handleCallWaiting(callSettingsList);
        }

        // The own number row needs the device to have phone capabilities as well as the
        // configuration flag.
        if (ContextUtils.hasPhoneCapabilities(ClientCommonApplication.getInstance())
            && ucConfiguration.isMyTelephoneNumberShown()) {
            handleOwnNumber(callSettingsList);
        }
        
        // When shouldAutodetectMyRoomConference or isUvsAudioLicensed returns true, the bridge
        // credentials row is left out.
        boolean isAutoProvisioned = ClientCommonApplication
                .getInstance().getUCConfiguration().shouldAutodetectMyRoomConference() 
                || LicenseManager.getInstance().isUvsAudioLicensed();
        
        if (ucConfiguration.isMyRoomEnabled() 
                && !isAutoProvisioned) {            
            handleCallBridge(callSettingsList);
        }

        // The first call creates the adapter, but only when the fragment is attached; if not, the
        // new list is dropped and the adapter stays null so the next call tries again.
        if (configListAdapter == null) {
            final Activity activity = getActivity();
            if (activity == null || isDetached())
                return;
            configListAdapter = new ConfigListAdapter(app, callSettingsList);
            setListAdapter(configListAdapter);
        } else {
            // Later calls swap the list in place and notify, keeping the adapter instance that the
            // click listener reads from.
            configListAdapter.configArrayList = callSettingsList;
            configListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Added without a support check and with no summary, so the row shows its title only.
     */
    private void handleCallBridge(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        CallSettingsListDataEntry item =  new CallSettingsListDataEntry();
        item.setEntry(FEATURE_MY_ROOM_BRIDGE, null);
        callSettingsList.add(item);
    }
    /**
     * The summary is the locally stored number; an empty number hides the summary.
     */
    private void handleOwnNumber(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        CallSettingsListDataEntry item =  new CallSettingsListDataEntry();
        String ownNumber = CallSettings.getInstance().getOwnPhoneNumber();

        item.setEntry(FEATURE_OWNPHONENUMBER, ownNumber);
        callSettingsList.add(item);
    }

    /**
     * The summary is a state label from CallSettings, which needs the activity; the row is skipped
     * if the fragment has lost its activity.
     */
    private void handleVOIPOverCellularState(
            ArrayList<CallSettingsListDataEntry> callSettingsList) {

        CallSettingsListDataEntry item =  new CallSettingsListDataEntry();

        final Activity activity = getActivity();
        if (activity == null || isDetached())
            return;

        String stateLabel = CallSettings.getInstance().getVOIPOverCellularState(activity);
        item.setEntry(FEATURE_VOIPOVERCELLULARSTATE, stateLabel);
        callSettingsList.add(item);
    }

    /**
     * Shown only when supported; the summary reflects the enabled flag last written by
     * retrieveCallWaitingRequest or the call waiting dialog.
     */
    private void handleCallWaiting(ArrayList<CallSettingsListDataEntry> callSettingsList) {

        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_CALLWAITING])) {
            CallSettingsListDataEntry item =  new CallSettingsListDataEntry();

            if (callSettingsData.isFeatureEnabled(featureSetCommands[FEATURE_CALLWAITING])) {
                item.setEntry(FEATURE_CALLWAITING, app.getString(R.string.call_setting_on));
            } else {
                item.setEntry(FEATURE_CALLWAITING, app.getString(R.string.call_setting_off));
            }

            callSettingsList.add(item);
        }
    }

    /**
     * The summary is fixed text, since simultaneous ring settings are edited in SimRingActivity.
     */
    private void handleSimRing(ArrayList<CallSettingsListDataEntry> callSettingsList) {

        CallSettingsListDataEntry item =  new CallSettingsListDataEntry();

        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_SIMRINGPERSONAL])) {
            item.setEntry(FEATURE_SIMRINGPERSONAL, app.getString(R.string.callsettings_sim_ringing_config));
            callSettingsList.add(item);
        }
    }

    private void handleVoiceManage(ArrayList<CallSettingsListDataEntry> callSettingsList) {

        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_VOICE_MANAGE])) {
            CallSettingsListDataEntry item =  new CallSettingsListDataEntry();
            item.setEntry(FEATURE_VOICE_MANAGE, null);
            callSettingsList.add(item);
        }
    }

    /**
     * Fixed summary; tapping the row opens MobilitySettingsActivity.
     */
    private void handleBroadworksMobility(ArrayList<CallSettingsListDataEntry> callSettingsList) {

        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_BROADWORKSMOBILITY_SETTINGS])) {
            CallSettingsListDataEntry item =  new CallSettingsListDataEntry();
            item.setEntry(FEATURE_BROADWORKSMOBILITY_SETTINGS, app.getString(R.string.pre_mobility_settings));
            callSettingsList.add(item);
        }
    }

    /**
     * Fixed summary; tapping the row opens BroadWorksAnywhereActivity.
     */
    private void handleBroadworksAnywhere(ArrayList<CallSettingsListDataEntry> callSettingsList) {

        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_BROADWORKSANYWHERE])) {
            CallSettingsListDataEntry item =  new CallSettingsListDataEntry();
            item.setEntry(FEATURE_BROADWORKSANYWHERE, app.getString(R.string.callsettings_configure_broadworks_anywhere));
            callSettingsList.add(item);
        }
    }

    /**
     * When enabled, the summary is the forward number from the CallForwardData that
     * retrieveConfigRequest or handleCallServicesUpdate stored for remote office; otherwise it
     * reads off.
     */
    private void handleRemoteOffice(ArrayList<CallSettingsListDataEntry> callSettingsList) {

        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_REMOTEOFFICE])) {
            CallSettingsListDataEntry item =  new CallSettingsListDataEntry();
            if (callSettingsData.isFeatureEnabled(featureSetCommands[FEATURE_REMOTEOFFICE])) {
                item.setEntry(FEATURE_REMOTEOFFICE, ((CallForwardData)callSettingsData.getFeatureData(featureSetCommands[FEATURE_REMOTEOFFICE])).getForwardNumber());
            } else {
                item.setEntry(FEATURE_REMOTEOFFICE, app.getString(R.string.call_setting_off));
            }
            callSettingsList.add(item);
        }
    }

    /**
     * Without a personal number the summary reads as personal with the not set text, whatever
     * option is stored; otherwise it reflects the stored option.
     */
    private void handlePersonaManagement(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        CallSettingsListDataEntry callOptionEntry = new CallSettingsListDataEntry();

        String option;

        if (TextUtils.isEmpty(callSettings.getOwnPhoneNumber())) {
            option = String.format(app.getString(R.string.dual_persona_personal), app.getString(R.string.not_set));
        } else {
            option = getDualPersonaCallOptionString(UCSharedPreference.getDualPersonaManagementCallOption());
        }

        callOptionEntry.setEntry(FEATURE_DUAL_PERSONA_MANAGEMENT, option);

        callSettingsList.add(callOptionEntry);
    }

    /**
     * Turns a stored option into display text: 0 is business, using the number from the user
     * profile; 1 is personal, using the number in CallSettings; 2 is hidden number; 3 and any
     * other value keep the always ask default. An empty number is shown with the not set text, so
     * option 0 with no profile number gives the business string formatted with not set.
     */
    private String getDualPersonaCallOptionString(int callOption) {
        String option = app.getString(R.string.dual_persona_always_ask);

        switch (callOption) {
        case 0:
            String businessNumber = app.getUserProfileData().getOwnPhoneNumber();

            if (TextUtils.isEmpty(businessNumber)) {
                option = String.format(app.getString(R.string.dual_persona_business), app.getString(R.string.not_set));
            } else {
                option = String.format(app.getString(R.string.dual_persona_business), businessNumber);
            }
            break;
        case 1:
            String personalNumber = callSettings.getOwnPhoneNumber();

            if (TextUtils.isEmpty(personalNumber)) {
                option = String.format(app.getString(R.string.dual_persona_personal), app.getString(R.string.not_set));
            } else {
                option = String.format(app.getString(R.string.dual_persona_personal), personalNumber);
            }
            break;
        case 2:
            option = app.getString(R.string.dual_persona_hidden_number);
            break;
        default:
            break;
        }

        return option;
    }

    /**
     * Codes map 0 call through, 1 call back, 2 mobile, 3 VoIP, 4 ask; any other value is shown as
     * ask. showOutgoingCallsConfigDialog and initOutgoingCallSettings use the same codes.
     */
    private void handleDefaultCallType(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        CallSettingsListDataEntry item =  new CallSettingsListDataEntry();
        switch(callSettings.getOutgoingCallOption()) {
        case 0 :
            item.setEntry(FEATURE_CALL_TYPE, app.getString(
                    R.string.callsettings_broadworks_option_call_through));
            callSettingsList.add(item);
            break;
        case 1 :
            item.setEntry(FEATURE_CALL_TYPE, app.getString(
                    R.string.callsettings_broadworks_option_call_back));
            callSettingsList.add(item);
            break;
        case 2 :
            item.setEntry(FEATURE_CALL_TYPE, app.getString(
                    R.string.callsettings_broadworks_option_mobile));
            callSettingsList.add(item);
            break;
        case 3 :
            item.setEntry(FEATURE_CALL_TYPE, app.getString(
                    R.string.callsettings_broadworks_option_voip));
            callSettingsList.add(item);
            break;
        case 4 :
            item.setEntry(FEATURE_CALL_TYPE, app.getString(
                    R.string.callsettings_broadworks_option_ask));
            callSettingsList.add(item);
            break;
        default:
            item.setEntry(FEATURE_CALL_TYPE, app.getString(
                    R.string.callsettings_broadworks_option_ask));
            callSettingsList.add(item);
            break;
        }
    }

    /**
     * Adds the row whenever the service is supported, with on text if it is enabled and off text
     * if not; unsupported services add nothing. The caller's item is filled and added, so each
     * call needs a fresh entry. For example, i = FEATURE_DND looks up the do not disturb command
     * code in featureSetCommands.
     */
    private void addFeatureIfSupportedAndEnabled(final int i,
            CallSettingsListDataEntry item,
            ArrayList<CallSettingsListDataEntry> callSettingsList) {

        if (callSettingsData.isFeatureSupported(featureSetCommands[i])) {
            if (callSettingsData.isFeatureEnabled(featureSetCommands[i])) {
                item.setEntry(i, app.getString(R.string.call_setting_on));
            }
            else {
                item.setEntry(i, app.getString(R.string.call_setting_off));
            }
            callSettingsList.add(item);
        }
    }

    /**
     * Runs the supported services request off the UI thread, then posts back to rebuild the list
     * and start per-service fetches. On failure the toast is raised only if the fragment is still
     * attached, the error message is shown, and retrieveAllConfig still runs against whatever
     * callSettingsData holds.
     */
    private void retrieveSupportedFeatureRequest(final View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                CallSettingsData result = null;
                try {
                    // A blocking network call, which is why it runs on this worker thread.
                    result = xsiRequestManager.getCallSettingsSupportedServicesRequest();
                    callSettingsData = result;
                    // The result is also persisted through UCSharedPreference.
                    UCSharedPreference.storeCallSettings(callSettingsData);
                }
                catch (XsiException e) {
                    final Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        XsiErrorToastUtil.showToast(activity, e);
                    }
                }

                // Copied into a final variable for the posted runnable; null means the request
                // threw.
                final CallSettingsData finalResult = result;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalResult == null) {
                            // A null result shows the error message; a success hides it.
                            errorMessageLayout.setVisibility(View.VISIBLE);
                        }
                        else {
                            errorMessageLayout.setVisibility(View.GONE);
                        }
                        // showList runs before retrieveAllConfig so supported rows appear at once,
                        // with on or off text from the supported services result, while their
                        // details load.
                        showList();
                        retrieveAllConfig();
                    }
                });
            }
        }).start();
    }

    /**
     * type is an XSI command code, not a FEATURE_* index. Each path decrements the counter exactly
     * once: after the request succeeds or fails, or straight away when type is not positive, so
     * the count set by initRemainingSettings drains.
     */
    private void retrieveConfigRequest(final int type) {
        if (type > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final CallForwardData result = xsiRequestManager.getCallForwardServicesRequest(type);
                        // The success post and the later spinner post both come from this thread
                        // to the same handler, so the row update runs before the spinner can hide.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Stores the active flag, for the row summary, and the full data,
                                // which showConfigDialog uses to prefill its fields.
                                callSettingsData.setFeatureEnabled(type, result.isActive());
                                callSettingsData.setFeatureData(type, result);
                                errorMessageLayout.setVisibility(View.GONE);
                                showList();
                            }
                        });
                    }
                    catch (XsiException e) {
                        // The toast is raised only while the fragment still has an activity.
                        final Activity activity = getActivity();
                        if (activity != null && !isDetached()) {
                            XsiErrorToastUtil.showToast(activity, e);
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                errorMessageLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    decrementRemainingSettings();
                }
            }).start();
        } else {
            // Non-positive codes are skipped but still counted down, keeping the counter balanced.
            decrementRemainingSettings();
        }
    }

    /**
     * Number of fetches started by retrieveAllConfig that have not yet reported back. It is reset
     * and decremented only inside synchronized methods; volatile lets retrieveAllConfig read it
     * right after the reset.
     */
    private volatile int remainingSettingsToFetch = 0;

    /**
     * The counter is set before any request starts, so a fast response cannot take it to zero
     * early. The nine checks here must stay in step with initRemainingSettings, one increment per
     * request started. For example, if only forwarding always, do not disturb and call waiting are
     * supported, the count is 3 and the spinner hides after the third fetch finishes.
     */
    private void retrieveAllConfig() {

        initRemainingSettings();
        // With nothing supported no fetch will ever decrement, so the spinner is hidden here.
        if (remainingSettingsToFetch <= 0) {
            progressBar.setVisibility(View.GONE);
        }

        // Call waiting and personal assistant use their own fetches; the others share
        // retrieveConfigRequest.
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLFWDALWAYS))
            retrieveConfigRequest(Constants.CALLCONFIG_MSG_CALLFWDALWAYS);
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_DONOTDISTURB))
            retrieveConfigRequest(Constants.CALLCONFIG_MSG_DONOTDISTURB);
        if(callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLFWDNOANSWER))
            retrieveConfigRequest(Constants.CALLCONFIG_MSG_CALLFWDNOANSWER);
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLFWDBUSY))
            retrieveConfigRequest(Constants.CALLCONFIG_MSG_CALLFWDBUSY);
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLFWDNOTREACHABLE))
            retrieveConfigRequest(Constants.CALLCONFIG_MSG_CALLFWDNOTREACHABLE);
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_REMOTEOFFICE))
            retrieveConfigRequest(Constants.CALLCONFIG_MSG_REMOTEOFFICE);
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLINGIDBLOCKING))
            retrieveConfigRequest(Constants.CALLCONFIG_MSG_CALLINGIDBLOCKING);
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLWAITING))
            retrieveCallWaitingRequest();
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_PERSONAL_ASSISTANT))
            retrievePersonalAssistantRequest(true);
    }

    /**
     * Counts the supported services among the nine that retrieveAllConfig fetches; synchronized
     * with decrementRemainingSettings so a reset and a decrement never interleave.
     */
    private synchronized void initRemainingSettings() {
        remainingSettingsToFetch = 0;

        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLFWDALWAYS)) remainingSettingsToFetch++;
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_DONOTDISTURB)) remainingSettingsToFetch++;
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLFWDNOANSWER)) remainingSettingsToFetch++;
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLFWDBUSY)) remainingSettingsToFetch++;
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLFWDNOTREACHABLE)) remainingSettingsToFetch++;
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_REMOTEOFFICE)) remainingSettingsToFetch++;
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLINGIDBLOCKING)) remainingSettingsToFetch++;
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLWAITING)) remainingSettingsToFetch++;
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_PERSONAL_ASSISTANT)) remainingSettingsToFetch++;
    }

    /**
     * Called from worker threads, so the spinner change is posted to the UI thread. Any count at
     * or below zero hides it, so an extra decrement still leaves the spinner hidden.
     */
    private synchronized void decrementRemainingSettings() {
        --remainingSettingsToFetch;
        if (remainingSettingsToFetch <= 0) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Fetches personal assistant data on a new thread, then records its enabled flag in
     * callSettingsData on the UI thread and rebuilds the list. The flag says whether this fetch
     * was counted by initRemainingSettings: true from retrieveAllConfig, false from onResume.
     */
    private void retrievePersonalAssistantRequest(final boolean toDecrementRemainingSettings) {

        new Thread() {
            public void run() {
                PersonalAssistantBusinessLogic.getInstance().fetchPersonalAssistantData();

                final boolean paIsEnabled = PersonalAssistantBusinessLogic.getInstance().isPersonalAssistantEnabled();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the enabled flag is recorded here; the assistant data itself stays
                        // with PersonalAssistantBusinessLogic.
                        callSettingsData.setFeatureEnabled(Constants.CALLCONFIG_MSG_PERSONAL_ASSISTANT, paIsEnabled);
                        showList();
                    }
                });
                // The decrement comes after the post, so the row update is queued ahead of any
                // spinner hide.
                if(toDecrementRemainingSettings) {
                    decrementRemainingSettings();
                }
            }
        }.start();  
    }

    /**
     * Reads the call waiting state on a new thread; success writes the flag on the UI thread and
     * rebuilds the list, failure shows a toast and the error message. Either way the counter is
     * decremented once.
     */
    private void retrieveCallWaitingRequest() {

        new Thread() {
            @Override
            public void run() {
                try {
                    final boolean callWaitingEnabled = xsiRequestManager.getCallWaitingServicesRequest();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callSettingsData.setFeatureEnabled(Constants.CALLCONFIG_MSG_CALLWAITING, callWaitingEnabled);
                            showList();
                        }
                    });
                } catch (XsiException e) {
                    final Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        XsiErrorToastUtil.showToast(activity, e);
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            errorMessageLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
                decrementRemainingSettings();
            }
        }.start();
    }

    /**
     * Edits the locally stored own number with the shared configuration layout, hiding the enable
     * checkbox. showDualPersonaDialog is true only when called from the number not set prompt, so
     * that a newly saved number leads straight into the persona dialog.
     */
    private void showOwnNumberDialog(final boolean showDualPersonaDialog) {
        // Ignores the tap while another settings dialog is showing.
        if (configDialog != null && configDialog.isShowing()) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null || isDetached())
            return;

        LinearLayout content = (LinearLayout) ((LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.configuration_dialog, null);

        final EditText configDialogEdit = (EditText) content.findViewById(R.id.configdialogedit);
        CheckBox chkboxEnable = (CheckBox) content.findViewById(R.id.configchkboxenable);

        // The number field is the only input in this dialog.
        chkboxEnable.setVisibility(View.GONE);
        configDialogEdit.setText(callSettings.getOwnPhoneNumber());

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String enteredNumber = configDialogEdit.getText().toString();
                // stripSeparators keeps only dialable characters, so a number typed with spaces or
                // dashes is saved as a plain digit string; an empty entry is saved as empty.
                String ownPhoneNumber = PhoneNumberUtils.stripSeparators(enteredNumber);
                callSettings.setOwnPhoneNumber(ownPhoneNumber);
                // Rebuilt right away so the own number and persona rows show the new value.
                showList();
                dialog.dismiss();

                // The persona dialog follows only when persona management is offered, the version
                // check passes and a non-empty number was saved.
                if (app.getUCConfiguration()
                        .isBroadworksMobilityPersonaManagementShown() && callSettings.isBroadWorksVersionAbove21()) {
                    if (showDualPersonaDialog && !TextUtils.isEmpty(ownPhoneNumber)) {
                        showDualPersonaSettingsDialog();
                    }
                }
            }
        };

        builder.setContentView(content)
        .setTitle(R.string.callsettings_this_phone_number)
        .setCancelable(true)
        .setPositiveButton(R.string.ok, listener)
        .setNegativeButton(R.string.cancel, negativeDialogButtonListener);
        configDialog = builder.build();
        configDialog.show();
    }

    /**
     * Shared Cancel handler for every dialog here; it only dismisses.
     */
    private DialogInterface.OnClickListener negativeDialogButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Toggles call waiting through the shared layout, with the number field hidden and the
     * checkbox preset to the current flag. The change is sent on a worker thread behind the
     * progress dialog.
     */
    private void showCallWaitingDialog() {
        if (configDialog != null && configDialog.isShowing()) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null || isDetached())
            return;

        LinearLayout content = (LinearLayout) ((LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.configuration_dialog, null);

        final EditText configDialogEdit = (EditText) content.findViewById(R.id.configdialogedit);
        final CheckBox chkboxEnable = (CheckBox) content.findViewById(R.id.configchkboxenable);

        configDialogEdit.setVisibility(View.GONE);
        chkboxEnable.setChecked(callSettingsData.isFeatureEnabled(Constants.CALLCONFIG_MSG_CALLWAITING));

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        DialogInterface.OnClickListener listener =
              new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                      showProgressDialog();

                      new Thread(new Runnable() {
                          @Override
                          public void run() {
                              try {
                                  // The checkbox state is sent as the new call waiting value.
                                  xsiRequestManager.putCallWaitingServicesRequest(chkboxEnable.isChecked());

                                  uiHandler.post(new Runnable() {
                                      @Override
                                      public void run() {
                                          hideProgressDialog();
                                          // On success the local flag is set from the checkbox
                                          // rather than read back from the server.
                                          callSettingsData.setFeatureEnabled(Constants.CALLCONFIG_MSG_CALLWAITING, chkboxEnable.isChecked());
                                          errorMessageLayout.setVisibility(View.GONE);
                                          showList();
                                      }
                                  });
                              }

                              catch (XsiException e) {
                                  final Activity activity = getActivity();
                                  if (activity != null && !isDetached()) {
                                      XsiErrorToastUtil.showToast(activity, e);
                                  }
                                  uiHandler.post(new Runnable() {
                                      @Override
                                      public void run() {
                                          hideProgressDialog();
                                          errorMessageLayout.setVisibility(View.VISIBLE);
                                      }
                                  });
                              }
                          }
                      }).start();
                      // The settings dialog closes at once; success or failure is reported later
                      // through the progress dialog, a toast and the error message.
                      dialog.dismiss();
                  }
              };

        builder.setContentView(content)
        .setTitle(R.string.callsettings_call_waiting)
        .setCancelable(true)
        .setPositiveButton(R.string.ok, listener)
        .setNegativeButton(R.string.cancel, negativeDialogButtonListener);
        configDialog = builder.build();
        configDialog.show();
    }

    /**
     * feature is a FEATURE_* index whose command code finds the CallForwardData stored by
     * retrieveConfigRequest. Without that data, because the fetch has not finished or failed, the
     * tap does nothing. The switch decides which fields of the shared layout each service shows.
     */
    private void showConfigDialog(final int feature) {

        if (configDialog != null && configDialog.isShowing()) {
            return;
        }

        // Feature data is keyed by command code, so feature is translated through
        // featureSetCommands first.
        CallForwardData data = 
                (CallForwardData)callSettingsData.getFeatureData(featureSetCommands[feature]);

        if (data == null) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null || isDetached())
            return;

        LinearLayout content = (LinearLayout) ((LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.configuration_dialog, null);

        final EditText configDialogEdit = (EditText) content.findViewById(R.id.configdialogedit);
        final CheckBox chkboxEnable = (CheckBox) content.findViewById(R.id.configchkboxenable);
        final CheckBox chkboxRingSplash = (CheckBox) content.findViewById(R.id.configchkboxringsplash);
        final Spinner numerOfRingsSpinner = (Spinner) content.findViewById(R.id.number_of_rings_spinner);

        // Checkboxes start from the server values, so saving without changes sends them back as
        // they were.
        chkboxEnable.setChecked(data.isActive());
        chkboxRingSplash.setChecked(data.isRingSplashEnabled());

        switch (feature) {
        case FEATURE_DND :
            configDialogEdit.setVisibility(View.GONE);
            chkboxRingSplash.setVisibility(View.VISIBLE);
            break;
        case FEATURE_CALLFWDALWAYS :
            chkboxRingSplash.setVisibility(View.VISIBLE);
            configDialogEdit.setText(data.getForwardNumber());
            break;
        // Only the no-answer case shows the ring count spinner; it then continues into the busy
        // case to fill the forward number.
        case FEATURE_CALLFWDNOANSWER :
            content.findViewById(R.id.number_of_rings_layout).setVisibility(View.VISIBLE);
            ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<Integer>(activity,
                    android.R.layout.simple_spinner_item, Arrays.asList(number_of_rings));
            numerOfRingsSpinner.setAdapter(dataAdapter);
            // The position is the ring count minus 2, so a stored count of 3 selects position 1,
            // the entry 3.
            numerOfRingsSpinner.setSelection(data.getNbRings() - 2);
            // fall through
        case FEATURE_CALLFWDBUSY :
            configDialogEdit.setText(data.getForwardNumber());
            break;
        case FEATURE_CALLFWDNOTREACHABLE :
            configDialogEdit.setText(data.getForwardNumber());
            break;
        case FEATURE_REMOTEOFFICE :
            // Remote office also shows its description text next to the number field.
            TextView descriptionView = (TextView) content.findViewById(R.id.description_view).findViewById(
                    R.id.description_text_view);
            content.findViewById(R.id.description_view).setVisibility(View.VISIBLE);
            descriptionView.setText(R.string.callsettings_remote_office_description);
            configDialogEdit.setText(data.getForwardNumber());
            break;
        // Hidden number has no number field; only the enable checkbox matters.
        case FEATURE_CALLINGIDBLOCKING :
            configDialogEdit.setVisibility(View.GONE);
            break;
        default :
            break;
        }


        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        DialogInterface.OnClickListener listener =
              new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                      // Do not disturb and hidden number carry no forward number, so for them
                      // alone an active setting with an empty number is allowed.
                      boolean featureHasNumber = true;
                      if (FEATURE_DND == feature || FEATURE_CALLINGIDBLOCKING == feature) {
                          featureHasNumber = false;
                      }

                      // The spinner position is mapped back by adding 2, the inverse of the
                      // preselection above.
                      CallForwardData dataSet = new CallForwardData(chkboxEnable.isChecked(),
                              configDialogEdit.getText().toString(),
                              chkboxRingSplash.isChecked(),
                              numerOfRingsSpinner.getSelectedItemPosition() + 2);

                      // An active numbered service with an empty number raises the missing number
                      // toast and dismiss is not called on that path; otherwise the update is sent
                      // and the dialog is dismissed.
                      if (dataSet.isActive() && TextUtils.isEmpty(dataSet.getForwardNumber()) && featureHasNumber) {
                          XsiErrorToastUtil.showToast(activity, new MissingNumberException());
                      } else {
                          handleCallServicesUpdate(feature, dataSet);
                          dialog.dismiss();
                      }
                  }
              };

              builder.setContentView(content)
              .setTitle(featureNames[feature])
              .setCancelable(true)
              .setPositiveButton(R.string.ok, listener)
              .setNegativeButton(R.string.cancel, negativeDialogButtonListener);

              configDialog = builder.build();
              configDialog.show();
    }

    /**
     * Sends the hidden number state through the same write and read back path as the edit dialog,
     * with no number and ring splash off.
     */
    private void setHiddenNumber(final boolean enable) {
        CallForwardData dataSet = new CallForwardData(enable, null, false, -1);
        handleCallServicesUpdate(FEATURE_CALLINGIDBLOCKING, dataSet);
    }

    /**
     * Loads service info on a worker thread behind the progress dialog and opens the call type
     * dialog only after callSettings holds it, since the option helpers read callSettings when
     * enabling buttons.
     */
    private void handleOutgoingCallsConfigOption() {

        if (configDialog != null && configDialog.isShowing()) {
            return;
        }
        showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                BroadWorksServiceInfo serviceInfo =
                        xsiRequestManager.getBroadWorksEnabledServicesRequest(
                                ClientCommonApplication.getInstance().getConnectionManager().getCallSettingsData(),
                                callSettings.isBroadWorksVersionAbove20());
                callSettings.setServiceInfo(serviceInfo);

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showOutgoingCallsConfigDialog();
                        hideProgressDialog();
                    }
                });
            }
        }).start();
    }

    /**
     * Lets the user turn VoIP over cellular on or off. The choice is saved through
     * UCSharedPreference and mirrored into CallSettings, which supplies the row label.
     */
    private void showVOIPOvewCelluarDialog() {

        final Activity activity = getActivity();
        if (activity == null || isDetached())
            return;

        LinearLayout content = (LinearLayout)((LayoutInflater)activity.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.config_dialog_voip_over_celluar, null);

        final RadioGroup voipOverCellular = (RadioGroup) content.findViewById(R.id.voip_over_cellular_settings);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        DialogInterface.OnClickListener listener =
              new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      int checkedButtonId = voipOverCellular.getCheckedRadioButtonId();

                      // If no radio button is checked, the preference keeps its old value and that
                      // value is still copied into CallSettings.
                      if (checkedButtonId == R.id.voip_over_cellular_off) {
                          UCSharedPreference.setVoipOverCellularEnabled(false);
                      } else if (checkedButtonId == R.id.voip_over_cellular_on) {
                          UCSharedPreference.setVoipOverCellularEnabled(true);
                      }
                      callSettings.setVOIPOverCellularState(UCSharedPreference.isVoipOverCellularEnabled());

                      Log.d(TAG, "VoIP over cellular enabled: "
                              + UCSharedPreference.isVoipOverCellularEnabled());

                      dialog.dismiss();
                      showList();
                  }
              };

        builder.setContentView(content)
        .setTitle(R.string.callsettings_voip_calls)
        .setCancelable(true)
        .setPositiveButton(R.string.ok, listener)
        .setNegativeButton(R.string.cancel, negativeDialogButtonListener);
        configDialog = builder.build();

        // The current preference is checked after the dialog is built, so it opens with that
        // option selected.
        if (UCSharedPreference.isVoipOverCellularEnabled()) {
            voipOverCellular.check(R.id.voip_over_cellular_on);
        }
        else {
            voipOverCellular.check(R.id.voip_over_cellular_off);
        }
        configDialog.show();
    }

    /**
     * Offers the outgoing call types as radio buttons. configDialog is assigned before the option
     * helpers run because they find their buttons through it; each helper hides or disables one
     * option based on configuration and device capability, and the current option is then
     * preselected.
     */
    private void showOutgoingCallsConfigDialog() {

        final Activity activity = getActivity();
        if (activity == null || isDetached())
            return;

        LinearLayout content = (LinearLayout)((LayoutInflater)activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.config_dialog_mobility, null);

        final RadioGroup mobility = (RadioGroup) content.findViewById(R.id.mobility_settings);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        DialogInterface.OnClickListener listener =
              new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      int checkedButtonId = mobility.getCheckedRadioButtonId();

                      // Radio buttons map to the codes that handleDefaultCallType reads: mobile 2,
                      // call back 1, VoIP 3, call through 0, ask 4; no selection also stores 4.
                      if (checkedButtonId == R.id.mobility_mobile) {
                          callSettings.setOutgoingCallOption(2);
                      } else if (checkedButtonId == R.id.mobility_callback) {
                          callSettings.setOutgoingCallOption(1);
                      } else if  (checkedButtonId == R.id.mobility_voip) {
                          callSettings.setOutgoingCallOption(3);
                      } else if (checkedButtonId == R.id.mobility_callthrough) {
                          callSettings.setOutgoingCallOption(0);
                      } else if (checkedButtonId == R.id.mobility_ask) {
                          callSettings.setOutgoingCallOption(4);
                      } else {
                          callSettings.setOutgoingCallOption(4);
                      }

                      dialog.dismiss();
                      showList();
                  }
              };

        builder.setContentView(content)
        .setTitle(R.string.callsettings_broadworks_dialing_service)
        .setCancelable(true)
        .setPositiveButton(R.string.ok, listener)
        .setNegativeButton(R.string.cancel, negativeDialogButtonListener);
        configDialog = builder.build();

        UCConfiguration ucConfiguration =
                ClientCommonApplication.getInstance().getUCConfiguration();

        //handle mobile circuit switched
        handleMobile(ucConfiguration);

        //handle callthrough
        handleCallThrough(ucConfiguration);

        //handle Callback
        handleCallBack(ucConfiguration);

        //handle VoIP option
        handleVOIP(ucConfiguration);

        //handle ask option
        handleAsk(ucConfiguration);

        //handle default call setting
        initOutgoingCallSettings(mobility);
        configDialog.show();
    }


    /**
     * The persona dialog has no OK button: picking an option applies it at once, closes the dialog
     * and rebuilds the list. The business and personal labels carry their numbers from
     * getDualPersonaCallOptionString.
     */
    private void showDualPersonaSettingsDialog() {
        final Activity activity = getActivity();
        if (activity == null || isDetached())
            return;

        LinearLayout content = (LinearLayout)((LayoutInflater)activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.config_dialog_persona_management, null);

        RadioButton businessNumberRadioButton = (RadioButton) content.findViewById(R.id.persona_management_business);
        businessNumberRadioButton.setText(getDualPersonaCallOptionString(0));

        RadioButton personalNumberRadioButton = (RadioButton) content.findViewById(R.id.persona_management_personal);
        personalNumberRadioButton.setText(getDualPersonaCallOptionString(1));

        final RadioGroup dualPersonaRadioGroup = (RadioGroup) content.findViewById(R.id.dual_persona_settings);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);

        builder.setContentView(content)
            .setTitle(R.string.callsettings_dual_persona_dialog_title)
            .setCancelable(true)
            .setCanceledOnTouchOutside(true)
            .setNegativeButton(R.string.cancel, negativeDialogButtonListener);
        configDialog = builder.build();

        // The stored option is checked before the listener is attached, so opening the dialog does
        // not itself send any update.
        dualPersonaRadioGroup.check(getDualPersonaRadioButtonId(UCSharedPreference.getDualPersonaManagementCallOption()));

        dualPersonaRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every choice sends the hidden number state: on for hidden, off for the other
                // three options.
                if (checkedId == R.id.persona_management_hidden_number) {
                    setHiddenNumber(true);
                } else {
                    setHiddenNumber(false);
                }

                // Stored options use the codes read by getDualPersonaCallOptionString. Business
                // and personal also update the mobility calling line state on the server; hidden
                // and always ask do not.
                switch (checkedId) {
                case R.id.persona_management_business:
                    UCSharedPreference.setDualPersonaManagementCallOption(0);
                    updateMobilityCallingId(false);
                    break;
                case R.id.persona_management_personal:
                    UCSharedPreference.setDualPersonaManagementCallOption(1);
                    updateMobilityCallingId(true);
                    break;
                case R.id.persona_management_hidden_number:
                    UCSharedPreference.setDualPersonaManagementCallOption(2);
                    break;
                case R.id.persona_management_always_ask:
                    UCSharedPreference.setDualPersonaManagementCallOption(3);
                    break;
                default:
                    break;
                }
                // configDialog is this persona dialog here, since it was assigned just above.
                configDialog.dismiss();
                showList();
            }
        });

        configDialog.show();
    }
    
    /**
     * Explains that no personal number is set and offers to set one; the set number button opens
     * showOwnNumberDialog(true), which continues into the persona dialog once a number is saved.
     */
    private void showNumberNotSetDialog() {
        final Activity activity = getActivity();

        if (activity == null || isDetached())
            return;

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        builder.setMessage(R.string.phone_number_not_set)
               .setPositiveButton(R.string.set_number, new DialogInterface.OnClickListener() {
                   @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The prompt is dismissed first, so the configDialog guard in
                        // showOwnNumberDialog lets the number dialog open.
                        showOwnNumberDialog(true);
                }
               })
               .setCancelable(true)
               .setCanceledOnTouchOutside(true)
               .setNegativeButton(R.string.cancel, negativeDialogButtonListener);

        configDialog = builder.build();
        configDialog.show();
    }

    /**
     * Finds the mobility identity that matches the own number and passes isPersonalNumber to
     * putMobilityCallingLineIdState for it. If no identity matches, nothing is sent and the
     * incorrect number toast is shown.
     */
    private void updateMobilityCallingId(final boolean isPersonalNumber) {
        showProgressDialog();

        new Thread(new Runnable() {
            // Kept as a field of the runnable rather than a local so the posted runnable can read
            // the value set in run.
            boolean isMobileIdentityMatched;

            @Override
            public void run() {
                try {
                    // Both the identity lookup and the update are blocking requests, so they run
                    // on this thread.
                    String mobileIdentityUrl = getMobileIdentityUrl(CallSettings.getInstance().getOwnPhoneNumber());
                    if (!TextUtils.isEmpty(mobileIdentityUrl)) {
                        isMobileIdentityMatched = true;
                        xsiRequestManager.putMobilityCallingLineIdState(mobileIdentityUrl, isPersonalNumber);
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (!isMobileIdentityMatched) {
                                // An unmatched number is reported, but the error message is still
                                // hidden as on success.
                                Toast.makeText(app, R.string.incorrect_my_telephone_number, Toast.LENGTH_LONG).show();
                            }

                            hideProgressDialog();
                            errorMessageLayout.setVisibility(View.GONE);
                            showList();
                        }
                    });
                } catch (XsiException e) {

                    final Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        XsiErrorToastUtil.showToast(activity, e);
                    }

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            errorMessageLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns the identity URI of the first identity whose mobile number matches by
     * StringUtils.isPhoneMatch, or an empty string when none does; updateMobilityCallingId treats
     * that empty string as no match.
     */
    private String getMobileIdentityUrl(String ownPhoneNumber) throws XsiException {
        String identityUrl = "";

        ArrayList<BroadWorksMobileIdentity> identityList = xsiRequestManager.getBroadWorksMobilityMobileIdentitiesRequest();

        for (BroadWorksMobileIdentity identity : identityList) {
            // Stops at the first match, so duplicate numbers resolve to the earlier identity in
            // the list.
            if (StringUtils.isPhoneMatch(identity.getMobileNumber(), ownPhoneNumber)) {
                identityUrl = identity.getIdentityUri();
                break;
            }
        }
        return identityUrl;
    }

    /**
     * Inverse of the option codes stored by the persona dialog: 0 business, 1 personal, 2 hidden;
     * 3 and any unknown value select always ask.
     */
    private int getDualPersonaRadioButtonId(int option) {
        int buttonId;

        switch (option) {
        case 0:
            buttonId = R.id.persona_management_business;
            break;
        case 1:
            buttonId = R.id.persona_management_personal;
            break;
        case 2:
            buttonId = R.id.persona_management_hidden_number;
            break;
        default:
            buttonId = R.id.persona_management_always_ask;
            break;
        }

        return buttonId;
    }

    /**
     * Preselects the button for the stored option using the handleDefaultCallType codes; unknown
     * values select ask.
     */
    private void initOutgoingCallSettings(RadioGroup mobility) {
        switch(callSettings.getOutgoingCallOption()) {
        case 0:
            mobility.check(R.id.mobility_callthrough);
            break;
        case 1:
            mobility.check(R.id.mobility_callback);
            break;
        case 2 :
            mobility.check(R.id.mobility_mobile);
            break;
        case 3 :
            mobility.check(R.id.mobility_voip);
            break;
        case 4 :
            mobility.check(R.id.mobility_ask);
            break;
        default:
            mobility.check(R.id.mobility_ask);
            break;
        }
    }

    /**
     * Ask is only ever hidden here, never disabled.
     */
    private void handleAsk(UCConfiguration ucConfiguration) {
        RadioButton askOption = (RadioButton)configDialog.findViewById(R.id.mobility_ask);
        if (!ucConfiguration.isAlwaysAskShown()) {

            askOption.setVisibility(View.GONE);
        }
    }

    /**
     * VoIP stays visible when configured but is selectable only while SIP is active.
     */
    private void handleVOIP(UCConfiguration ucConfiguration) {
        RadioButton voipOption = (RadioButton)configDialog.findViewById(R.id.mobility_voip);

        if (ucConfiguration.isVoipShown()) {
            voipOption.setEnabled(ClientCommonApplication.getInstance().isSipActive());
        }
        else {
            voipOption.setVisibility(View.GONE);
        }
    }

    /**
     * Call back is enabled only when callSettings reports that call back is possible.
     */
    private void handleCallBack(UCConfiguration ucConfiguration) {
        RadioButton callbackOption = (RadioButton)configDialog.findViewById(R.id.mobility_callback);
        if (ucConfiguration.isCallBackShown()) {

            callbackOption.setEnabled(callSettings.canCallBack());
        }
        else {
            callbackOption.setVisibility(View.GONE);
        }
    }

    /**
     * Call through needs phone capabilities and the configuration flag; without either it is
     * hidden.
     */
    private void handleCallThrough(UCConfiguration ucConfiguration) {
        RadioButton callthroughOption = (RadioButton)configDialog.findViewById(R.id.mobility_callthrough);
        if (ContextUtils.hasPhoneCapabilities(ClientCommonApplication.getInstance())) {
            if (ucConfiguration.isCallThroughShown()) {

                callthroughOption.setEnabled(callSettings.canCallThrough());
            }
            else {
                callthroughOption.setVisibility(View.GONE);
            }
        } else {
            callthroughOption.setVisibility(View.GONE);
        }

    }

    /**
     * Mobile needs circuit switched calls and the mobile option enabled in configuration; it is
     * then selectable only on a device with phone capabilities.
     */
    private void handleMobile(UCConfiguration ucConfiguration) {
        RadioButton mobileOption = (RadioButton)configDialog.findViewById(R.id.mobility_mobile);
        if (ucConfiguration.isCallsCircuitSwitchedEnabled() &&
                ucConfiguration.isMobileShown()) {

            mobileOption.setEnabled(ContextUtils
                    .hasPhoneCapabilities(ClientCommonApplication.getInstance()));
        }
        else {
            mobileOption.setVisibility(View.GONE);
        }

    }

    /**
     * Creates a new progress dialog only when none is showing, so overlapping operations share
     * one.
     */
    private void showProgressDialog() {

        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                String message = app.getString(R.string.please_wait);
                if (progressDialog == null || progressDialog.isShowing() == false) {
                    progressDialog = ProgressDialog.show(getActivity(), "", message, true);
                }
            }
        });
    }

    /**
     * Dismisses the dialog only if it is showing; with none created it does nothing.
     */
    private void hideProgressDialog() {

        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    @Override
    public void onStop() {
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        super.onStop();
    }

    /**
     * Writes the dialog's values for one service, then reads them back, so the stored flag and
     * data reflect what the server holds rather than what was sent. feature is a FEATURE_* index
     * translated through featureSetCommands.
     */
    private void handleCallServicesUpdate(final int feature, final CallForwardData dataSet) {
        showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    xsiRequestManager.putCallForwardServicesRequest(featureSetCommands[feature], dataSet);
                    // Read back after the write so the stored data matches the server.
                    final CallForwardData dataGet =
                            xsiRequestManager.getCallForwardServicesRequest(featureSetCommands[feature]);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            callSettingsData.setFeatureEnabled(featureSetCommands[feature], dataGet.isActive());
                            callSettingsData.setFeatureData(featureSetCommands[feature], dataGet);
                            errorMessageLayout.setVisibility(View.GONE);
                            // Remote office also mirrors its active state into callSettings.
                            if (Constants.CALLCONFIG_MSG_REMOTEOFFICE == featureSetCommands[feature]) {
                                callSettings.setHasRemoteOffice(dataGet.isActive());
                            }
                            showList();
                        }
                    });
                }
                catch (XsiException e) {
                    final Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        XsiErrorToastUtil.showToast(activity, e);
                    }

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the progress dialog closes and the error message is
                            // shown; the stored data is left as it was.
                            hideProgressDialog();
                            errorMessageLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }
}
