/*
 * Builds the form in code, then loads the current data with FetchSimRingDataTask. The check boxes,
 * the add row and the remove buttons change SimRingBusinessLogic's state directly, and Save sends
 * that state with PutSimRingDataTask. The check boxes and the add row are guarded by
 * isDataFetched, so they change nothing before a fetch succeeds. A failed fetch closes the screen;
 * a failed save keeps it open and redraws it from the business logic. Both tasks show a progress
 * dialog the user cannot cancel while they run.
 */
package com.welmelin.android.common.ui.setting;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrito.android.common.activity.ActivityBase;
import com.belrito.android.common.module.SimRingBusinessLogic;
import com.belrito.android.xsilibrary.core.SimRingLocData;

import org.belrito.android.R;

/**
 * Screen of the BroadWorks Simultaneous Ring Personal service: on/off,
 * "do not ring when on a call" and the numbers rung along with this phone.
 * Data is fetched and saved through SimRingBusinessLogic.
 */
public class SimRingActivity extends ActivityBase {

    /**
     * One instance per activity; it holds the fetched data that the UI edits and the save sends.
     */
    private final SimRingBusinessLogic businessLogic = new SimRingBusinessLogic();

    private CheckBox enabledCheckBox;
    private CheckBox doNotRingCheckBox;
    private LinearLayout locationsLayout;
    private EditText newLocationEdit;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.callsettings_sim_ringing);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        enabledCheckBox = new CheckBox(this);
        enabledCheckBox.setText(R.string.sim_ring_enabled);
        content.addView(enabledCheckBox);

        doNotRingCheckBox = new CheckBox(this);
        doNotRingCheckBox.setText(R.string.sim_ring_do_not_ring);
        content.addView(doNotRingCheckBox);

        TextView locationsTitle = new TextView(this);
        locationsTitle.setText(R.string.sim_ring_locations);
        content.addView(locationsTitle);

        locationsLayout = new LinearLayout(this);
        locationsLayout.setOrientation(LinearLayout.VERTICAL);
        content.addView(locationsLayout);

        LinearLayout addRow = new LinearLayout(this);
        newLocationEdit = new EditText(this);
        newLocationEdit.setHint(R.string.sim_ring_new_location);
        newLocationEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        addRow.addView(newLocationEdit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button addButton = new Button(this);
        addButton.setText(R.string.add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLocation();
            }
        });
        addRow.addView(addButton);
        content.addView(addRow);

        Button saveButton = new Button(this);
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PutSimRingDataTask().execute();
            }
        });
        content.addView(saveButton);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);

        // These listeners write to the business logic only once data has been fetched, so ticks
        // made earlier are not recorded; updateUI's setChecked also fires them, writing back the
        // same value.
        enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (businessLogic.isDataFetched()) {
                    businessLogic.setEnabled(isChecked);
                }
            }
        });
        doNotRingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (businessLogic.isDataFetched()) {
                    businessLogic.setDoNotRing(isChecked);
                }
            }
        });

        // The fetch starts last, after every view exists, because its onPostExecute calls
        // updateUI, which uses them.
        new FetchSimRingDataTask().execute();
    }

    /**
     * Adds the typed number as a location without answer confirmation. Blank input, unfetched
     * data, or a number equal to an existing address is ignored and the text stays in the field.
     * The match is exact after trimming, so "123" and "1 23" count as different. The row appears
     * at once, but nothing is sent until Save.
     */
    private void addLocation() {
        String number = newLocationEdit.getText().toString().trim();
        if (TextUtils.isEmpty(number) || !businessLogic.isDataFetched()) {
            return;
        }
        for (SimRingLocData loc : businessLogic.getSimRingItems()) {
            if (number.equals(loc.getAddress())) {
                return;
            }
        }
        SimRingLocData loc = new SimRingLocData();
        loc.setAddress(number);
        loc.setAnswerConfirmationRequired(false);
        businessLogic.getSimRingItems().add(loc);
        newLocationEdit.setText("");
        updateUI();
    }

    /**
     * Rebuilds the whole view from the business logic: the check boxes from its state, and every
     * location row from scratch; each row's remove button drops its own loc object from the list
     * and redraws.
     */
    private void updateUI() {
        enabledCheckBox.setChecked(businessLogic.isEnabled());
        doNotRingCheckBox.setChecked(businessLogic.isDoNotRing());
        locationsLayout.removeAllViews();
        for (final SimRingLocData loc : businessLogic.getSimRingItems()) {
            LinearLayout row = new LinearLayout(this);
            TextView number = new TextView(this);
            number.setText(loc.getAddress());
            row.addView(number, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button remove = new Button(this);
            remove.setText(R.string.remove);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    businessLogic.getSimRingItems().remove(loc);
                    updateUI();
                }
            });
            row.addView(remove);
            locationsLayout.addView(row);
        }
    }

    private void showProgress() {
        // Indeterminate and not cancelable, so only hideProgress closes it.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.please_wait), true, false);
    }

    /**
     * Clearing the field after dismissing means a second call does nothing.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    private class FetchSimRingDataTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return businessLogic.fetchSimRingData(SimRingActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            hideProgress();
            // Skips UI work when the activity is already closing.
            if (isFinishing()) {
                return;
            }
            if (success) {
                updateUI();
            } else {
                // A failed fetch closes the screen; no message is shown here.
                finish();
            }
        }
    }

    private class PutSimRingDataTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Short-circuits: without fetched data no put request is made and the result is false.
            return businessLogic.isDataFetched() && businessLogic.putSimRingData(SimRingActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            hideProgress();
            if (isFinishing()) {
                return;
            }
            if (success) {
                // Success closes the screen; after a failure with fetched data, the redraw makes
                // the UI match the business logic's state.
                finish();
            } else if (businessLogic.isDataFetched()) {
                // the business logic restored the last saved data
                updateUI();
            }
        }
    }
}
