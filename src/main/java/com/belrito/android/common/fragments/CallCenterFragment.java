/*
 * Shows the user's call center queues and, unless the license is basic, an agent status spinner,
 * all backed by the shared CallCenterBusinessLogic singleton. onCreate shows a progress dialog and
 * fetches the data on a background task; the UI is built only when that fetch succeeds, and a
 * failed fetch shows an error whose dismissal finishes the activity. Each change, whether a status
 * spinner pick, an unavailable code choice or a queue toggle, first updates the business logic and
 * then pushes it with PutCallCenterDataTask; if the push fails, an error dialog redraws the screen
 * from the business logic. onDestroy clears the singleton's data.
 */
package com.belrito.android.common.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.adapter.CallCenterQueueListAdapter;
import com.belrito.android.common.adapter.CallCenterSpinnerAdapter;
import com.belrito.android.common.adapter.CallCenterStatusItem;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.module.CallCenterBusinessLogic;
import com.belrito.android.common.view.CallCenterStatusSpinner;
import com.belrito.android.common.view.listener.SwitchToggleListener;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.belrito.android.R;

public class CallCenterFragment extends BaseFragment implements SwitchToggleListener {

    private ListView mQueuesListView;
    private TextView mStatusDescription;
    private CallCenterStatusSpinner mStatusSpinner;
    private CallCenterSpinnerAdapter mSpinerAdapter;

    private ProgressDialog mProgressDialog;
    private CallCenterBusinessLogic mCallCenterBusinessLogic;
    private CallCenterQueueListAdapter mQueuesAdapter;
    private ArrayList<CallCenterStatusItem> mStatusList;
    private CallCenterStatusItem mCurrentStatus;
    private ThemedAlertDialog mUnavailableCodesDialog;
    private Toolbar toolbar;

    /**
     * Choosing Unavailable while unavailable codes are enabled opens the code picker and defers
     * the status change to it; any other choice is applied and pushed straight away.
     */
    AdapterView.OnItemSelectedListener mStatusSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id){

            //unavailable codes handling
            if("Unavailable".equals(mStatusList.get(position).getTag()) && mCallCenterBusinessLogic.isUnavailableCodesAgentEnabled()){
                showUnavailableCodesDialog();
            }
            else {
                setCurrentACDStatus(mStatusList.get(position));
                //clear selected unavailable code if changed from unavailable
                clearUnavailableCode();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is already attached in onCreate, so the progress dialog shows while the
        // fetch runs.
        showProgressDialog();

        mCallCenterBusinessLogic = CallCenterBusinessLogic.getInstance();
        getCallCenterData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_center_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        initToolbar(view);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null) {
            // Reads the toolbar title aloud through accessibility services each time the screen
            // resumes.
            ContextUtils.announceForAccessibilityCompat(getActivity(), getView(), toolbar.getTitle());
        }
    }

    private void initToolbar(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(R.string.queues);
        updateToolbar();
        
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }
    
    @Override
    public void updateToolbar() {
        if (getActivity() != null && !isDetached()) {
            // Rebuilds the activity's options menu, then prepares the toolbar's own menu with the
            // same onPrepareOptionsMenu logic.
            getActivity().supportInvalidateOptionsMenu();
        }
        
        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    private void getCallCenterData() {
        new FetchCallCenterDataTask().execute();
    }

    /**
     * Called from the fetch task's onPostExecute on the main thread; it relies on getView() being
     * non-null and does nothing if the fragment has lost its activity.
     */
    private void initUI() {

        FragmentActivity activity = getActivity();
        if (activity != null && !isDetached()) {

            //render queues
            mQueuesListView = (ListView) getView().findViewById(R.id.queues);

            if (mCallCenterBusinessLogic.getQueues().isEmpty()) {
                TextView noQueuesTextView = (TextView) getView().findViewById(R.id.noQueuesAssigned);
                noQueuesTextView.setVisibility(View.VISIBLE);
            } else {
                // The queue adapter gets this fragment as its SwitchToggleListener, so toggles
                // come back through toggleSwitch.
                mQueuesAdapter = new CallCenterQueueListAdapter(activity, mCallCenterBusinessLogic.getQueues(), this);
            }
            // With no queues the adapter stays null, so the list shows no rows and the empty-state
            // text is visible.
            mQueuesListView.setAdapter(mQueuesAdapter);

            // The status views are set up only here, so the status methods that use them run only
            // without a basic license.
            if (!mCallCenterBusinessLogic.isBasicLicense()) {
                //render agent services
                mStatusDescription = (TextView) getView().findViewById(R.id.status_description);
                mStatusSpinner = (CallCenterStatusSpinner) getView().findViewById(R.id.status_spinner);

                LinearLayout statusLayout = (LinearLayout) getView().findViewById(R.id.status_layout);
                statusLayout.setVisibility(View.VISIBLE);

                //create status spinner adapter with status descriptions list
                mStatusList = generateACDStatusList();
                // The spinner adapter and mStatusList share the same list, so spinner positions
                // equal list indexes.
                mSpinerAdapter = new CallCenterSpinnerAdapter(activity, mStatusList);
                mStatusSpinner.setAdapter(mSpinerAdapter);

                //set information about currently selected status
                if (mCallCenterBusinessLogic.isStatusUnavailableSelected()) {
                    mSpinerAdapter.setUnavailableCodeDescription(mCallCenterBusinessLogic.getUnavailableCodeDescription());
                }
                refreshStatusMessage();
                // mCurrentStatus has just been set by refreshStatusMessage; an unknown ACD status
                // makes it null and indexOf gives -1.
                mStatusSpinner.setSelection(mStatusList.indexOf(mCurrentStatus), false);

                // The listener is attached after the initial selection is set.
                mStatusSpinner.setOnUnchangedItemSelectedListener(mStatusSpinnerListener);
            }
        }
    }

    /**
     * Tags must match the strings the business logic uses for ACD status, because
     * getCallCenterStatusItem looks items up by tag; the resulting indexes run from 0 for Sign-In
     * to 4 for Wrap-Up.
     */
    private ArrayList<CallCenterStatusItem> generateACDStatusList() {

        ArrayList<CallCenterStatusItem> statusList = new ArrayList<CallCenterStatusItem>();
        statusList.add(new CallCenterStatusItem("Sign-In", R.string.call_center_signed_in, R.string.signed_in_exlanatory_text));
        statusList.add(new CallCenterStatusItem("Sign-Out", R.string.call_center_signed_out, R.string.signed_out_explanatory_text));
        statusList.add(new CallCenterStatusItem("Available", R.string.call_center_available, R.string.available_explanatory_text));
        statusList.add(new CallCenterStatusItem("Unavailable", R.string.call_center_unavailable, R.string.unavailable_explanatory_text));
        statusList.add(new CallCenterStatusItem("Wrap-Up", R.string.call_center_wrapping_up, R.string.wrapping_up_explanatory_text));

        return statusList;
    }

    /**
     * Brings the queues and, when the license is not basic, the spinner and description back in
     * line with the business logic.
     */
    private void refreshUI() {
        refreshQueues();
        if (!mCallCenterBusinessLogic.isBasicLicense()) {
            refreshStatusSpinner();
            refreshStatusMessage();
        }
    }

    private void refreshStatusMessage() {

        if (mCallCenterBusinessLogic != null) {
            mCurrentStatus = getCurrentACDStatus();
            if (mCurrentStatus != null) {
                // An unknown status clears the description instead of leaving stale text.
                mStatusDescription.setText(mCurrentStatus.getStatusDescritionId());
            } else {
                mStatusDescription.setText("");
            }
        }
    }

    private CallCenterStatusItem getCurrentACDStatus() {
        return getCallCenterStatusItem(mCallCenterBusinessLogic.getACDStatus());
    }

    private void refreshQueues() {
        // no adapter is created when no queues are assigned
        if (mQueuesAdapter != null) {
            mQueuesAdapter.updateQueueList(mCallCenterBusinessLogic.getQueues());
        }
    }

    private void refreshStatusSpinner() {
        mCurrentStatus = getCurrentACDStatus();
        // The unavailable code text is refreshed only when the status is Unavailable; for other
        // statuses the adapter keeps whatever code it already holds.
        if (mCurrentStatus != null && "Unavailable".equals(mCurrentStatus.getTag())) {
            mSpinerAdapter.setUnavailableCodeDescription(mCallCenterBusinessLogic.getUnavailableCodeDescription());
        }
        mStatusSpinner.setSelection(mStatusList.indexOf(mCurrentStatus), false);
    }

    private void clearUnavailableCode() {
        if (mSpinerAdapter != null) {
            mSpinerAdapter.clearUnavailableCode();
            mSpinerAdapter.notifyDataSetChanged();
        }
    }

    private void showUnavailableCodesDialog(){
        final ArrayList<String> codeList = mCallCenterBusinessLogic.getUnavailableCodesList();
        HashMap<String, String> codeDescriptionMap = mCallCenterBusinessLogic.getUnavailableCodeDescriptionMap();
        // With no code list nothing opens, and the spinner keeps the Unavailable selection without
        // a status change.
        if (codeList != null) {
            //generate list with code descriptions
            final String none = getString(R.string.none);
            final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
            // A None entry with command -1 is offered only when codes are not forced; each code's
            // command is its index in codeList.
            if (!mCallCenterBusinessLogic.areUnavailableCodesForceUsed()) {
                items.add(new DialogListItem(none, -1));
            }
            int size = codeList.size();
            for (int i = 0; i < size; i++) {
                // Example: codes [X, Y] not forced give items None(-1), X(0), Y(1); clicking
                // position 2 yields command 1 and so codeList.get(1), since position and command
                // differ by one whenever None is present.
                items.add(new DialogListItem(codeDescriptionMap.get(codeList.get(i)), i));
            }

            //dialog for choosing an unavailable code
            FragmentActivity activity = getActivity();
            DialogListAdapter adapter = new DialogListAdapter(activity, items);
            ListView list = new ListView(activity);
            list.setDivider(ContextCompat.getDrawable(activity, org.belrito.android.R.color.Separators));
            list.setDividerHeight(1);

            list.setCacheColorHint(ContextCompat.getColor(activity, org.belrito.android.R.color.ContentBackground));
            list.setAdapter(adapter);

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(org.belrito.android.R.string.unavailable_codes)).setContentView(list)
                    .setCancelable(true).setCanceledOnTouchOutside(true);

            mUnavailableCodesDialog = builder.build();

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dismissUnavailableCodesDialog();
                    // The command, not the position, indexes codeList, because the optional None
                    // row shifts positions.
                    int codeId = items.get(position).getCommand();
                    if (-1 == codeId) { // none
                        //remove unavalaible code from adapter
                        mSpinerAdapter.clearUnavailableCode();
                        //remove unavalaible code if exists
                        mCallCenterBusinessLogic.setUnavailableCode(null);
                    } else {
                        //set selected unavalaible code to adapter
                        mSpinerAdapter.setUnavailableCodeDescription(items.get(position).getText().toString());
                        mCallCenterBusinessLogic.setUnavailableCode(codeList.get(codeId));
                    }
                    //Make sure selected status is UNAVAILABLE
                    setCurrentACDStatus(getCallCenterStatusItem("Unavailable"));
                    mSpinerAdapter.notifyDataSetChanged();
                }
            });
            mUnavailableCodesDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling restores the spinner to mCurrentStatus, which the picker left
                    // unchanged, so the spinner leaves Unavailable if the agent was not already
                    // there.
                    mStatusSpinner.setSelection(mStatusList.indexOf(mCurrentStatus), false);
                }
            });
            mUnavailableCodesDialog.show();
        }
    }

    /**
     * Updates the local field, the business logic and the description text, then pushes
     * everything; the push always starts with a progress dialog.
     */
    protected void setCurrentACDStatus(CallCenterStatusItem aStatus) {
        mCurrentStatus = aStatus;
        mCallCenterBusinessLogic.setACDStatus(aStatus.getTag());
        mStatusDescription.setText(aStatus.getStatusDescritionId());
        putCallCenterData();
    }

    private void putCallCenterData(){
        showProgressDialog();
        new PutCallCenterDataTask().execute();
    }

    protected boolean hasUnavailableCodesDialog(){
        return mUnavailableCodesDialog != null && mUnavailableCodesDialog.isShowing();
    }

    protected void dismissUnavailableCodesDialog(){
        if (hasUnavailableCodesDialog()) {
            mUnavailableCodesDialog.dismiss();
        }
    }

    /**
     * A fetch error leaves no usable screen, so dismissing it closes the activity; a push error
     * instead redraws the UI from the business logic.
     */
    private void showXsiErrorDialog(final boolean isFetchError){
        final FragmentActivity activity = getActivity();
        if (activity != null && !isDetached()) {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            builder.setMessage(getString(R.string.call_center_xsi_problem));

            ThemedAlertDialog dialog = builder.build();
            dialog.setCancelable(true);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (isFetchError) {
                        FragmentActivity activity = getActivity();
                        if (activity != null && !isDetached()) {
                            activity.finish();
                        }
                    } else {
                        refreshUI();
                    }
                }
            });
            dialog.show();
        }
    }


    @Override
    public void toggleSwitch(int pos) {
        // The queue at position pos is toggled in the business logic before the whole data set is
        // pushed.
        mCallCenterBusinessLogic.toggleAvailableStatus(pos);
        putCallCenterData();
    }

    private void showProgressDialog() {
        String message = getString(R.string.please_wait);
        FragmentActivity activity = getActivity();
        // At most one progress dialog is shown at a time, and none while detached.
        if (activity != null && !isDetached() && (mProgressDialog == null || !mProgressDialog.isShowing())) {
            mProgressDialog = ProgressDialog.show(getActivity(), "", message, true);
        }
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Dialogs are closed before the shared business logic data is cleared, so a later instance
        // starts from a fresh fetch.
        hideProgressDialog();
        dismissUnavailableCodesDialog();
        mCallCenterBusinessLogic.clearData();
        super.onDestroy();
    }

    private class PutCallCenterDataTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread; onPostExecute returns to the main thread to hide progress
            // and report failure.
            return mCallCenterBusinessLogic.putCallCenterData();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            hideProgressDialog();
            if (!result) {
                showXsiErrorDialog(false);
            }
        }
    }

    private class FetchCallCenterDataTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return mCallCenterBusinessLogic.fetchCallCenterData();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            hideProgressDialog();
            if (result) {
                initUI();
            } else {
                showXsiErrorDialog(true);
            }
        }
    }

    private CallCenterStatusItem getCallCenterStatusItem(String tag) {
        if (mStatusList != null) {
            for (CallCenterStatusItem item : mStatusList) {
                // Exact, case-sensitive match against the tags from generateACDStatusList; returns
                // null before the status list exists or when no tag matches.
                if (item.getTag().equals(tag)) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    protected View getFocusPool() {
        // Having no focus pool, hideKeyboard() from BaseFragment falls back to the activity's
        // focused view.
        return null;
    }
}
