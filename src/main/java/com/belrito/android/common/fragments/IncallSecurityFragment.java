/*
 * Shows two independent sets of in-call controls: the call's security classification level, with a
 * picker to change it, and call-recording buttons whose layout depends on the manager's mode
 * string. onViewCreated wires both sections, hides each one whose manager reports the feature
 * disabled, and registers this fragment as a listener on SecurityClassificationManager and
 * CallRecordingManager. A click sends a request to a manager and puts the controls into a
 * processing state. The managers' callbacks are posted to the UI thread, where they update the
 * buttons, the info bar and the level text. onDestroy closes any open picker and removes the
 * security listener.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.adapter.SpinnerListAdapter;
import com.belrito.android.common.adapter.SpinnerListItem;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.listener.CallRecordingEventListener;
import com.belrito.android.common.listener.SecurityClassificationEventListener;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.SecurityClassificationManager;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class IncallSecurityFragment extends Fragment implements View.OnClickListener,
		SecurityClassificationEventListener, CallRecordingEventListener {

	/**
	 * These are assigned by the init methods; each init method registers its listener only after
	 * the views it uses are found, so callbacks see them set.
	 */
	private LinearLayout securityControls, recordingControls;
	private LinearLayout recInfoBar;
	private TextView recInfoMessage;
	private ImageButton recBtn, stopBtn;

	private ImageView securityOverrideSpinner;
	private TextView callSecurityLevelText;
	/**
	 * Only the latest picker is tracked, because each click on the spinner replaces this reference
	 * with a newly built dialog.
	 */
	private ThemedAlertDialog securityOverrideSpinnerDialog = null;
	/**
	 * Fetched from the application singleton when the fragment is constructed, and used even when
	 * classification is disabled, for example in onDestroy.
	 */
	private SecurityClassificationManager securityManager = ClientCommonApplication
			.getInstance().getSecurityClassificationManager();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.incall_security_layout, container, false);
		return v;
	}

	@Override
	public void onDestroy() {
		// The picker is closed before unregistering, so no dialog tied to this fragment outlives
		// it.
		dismissSecurityOverrideSpinnerDialog();
		securityManager.removeSecurityClassificationEventListener();
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		initSecurityClassification(view);
		initCallRecording(view);
		super.onViewCreated(view, savedInstanceState);
	}

	// Security classification management

	private void initSecurityClassification(View v) {
		securityControls = (LinearLayout) v
				.findViewById(R.id.securityControls);
		// Security classification
		if (!securityManager.isSecurityClassificationEnabled()) {
			securityControls.setVisibility(View.GONE);
		} else {
			securityOverrideSpinner = (ImageView) v
					.findViewById(R.id.securityOverrideSpinner);
			securityOverrideSpinner.setOnClickListener(this);
			callSecurityLevelText = (TextView) v
					.findViewById(R.id.callSecurityLevelText);
			// Shows the lowest level by default and replaces it with the current call's level when
			// there is a call.
			String securityLevel = securityManager.getLowestSecurityLevel();
			Call currentCall = ClientCommonApplication.getInstance()
					.getCallControllerBusinessLogic().getCurrentCall();
			if (currentCall != null) {
				securityLevel = currentCall.getSecurityLevel();
			}
			callSecurityLevelText.setText(securityLevel);
			updateSecurityLevelTextColor();
			securityManager.setSecurityClassificationEventListener(this);
		}
	}

	@Override
	public void onSecurityClassificationLevelModified(
			final String newSecurityClassificationLevel) {
		// Every callback returns at once when the activity is null (detached) or finishing,
		// because the posted work needs the activity and its views.
		if (isParentActivityAlive()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissSecurityOverrideSpinnerDialog();
					callSecurityLevelText.setText(newSecurityClassificationLevel);
					updateSecurityLevelTextColor();
				}
			});
		}
	}

	@Override
	public void onSecurityClassificationIndicationFailed() {
		if (isParentActivityAlive()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissSecurityOverrideSpinnerDialog();
					Toast.makeText(getActivity(),
							R.string.security_classification_change_failed,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onSecurityClassificationUpdated() {
		if (isParentActivityAlive()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The success toast appears only while the picker is open; the colour refresh
					// below runs in every case.
					if (securityOverrideSpinnerDialog != null
							&& securityOverrideSpinnerDialog.isShowing()) {
						dismissSecurityOverrideSpinnerDialog();
						Toast.makeText(getActivity(),
								R.string.security_classification_updated,
								Toast.LENGTH_SHORT).show();
					}
					updateSecurityLevelTextColor();
				}
			});
		}
	}

	@Override
	public void onSecurityClassificationDisabled() {
		if (isParentActivityAlive()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissSecurityOverrideSpinnerDialog();
					Toast.makeText(getActivity(),
							R.string.security_classification_disabled,
							Toast.LENGTH_SHORT).show();
					// Nothing in this class makes the security section visible again once it is
					// hidden here.
					securityControls.setVisibility(View.GONE);
				}
			});
		}
	}

	private void dismissSecurityOverrideSpinnerDialog() {
		if (securityOverrideSpinnerDialog != null
				&& securityOverrideSpinnerDialog.isShowing()) {
			securityOverrideSpinnerDialog.dismiss();
		}
	}

	/**
	 * Change security level text color.
	 */
	private void updateSecurityLevelTextColor() {
		// getContext is null once the fragment is detached, and then the colour is left unchanged.
		Context context = getContext();
		if (context != null) {
			// Text equal to the assigned level is shown in the normal secondary colour; any other
			// level, such as an override, is shown in red.
			if (securityManager.getAssignedSecurityClassificationLevel()
					.equals(callSecurityLevelText.getText())) {
				callSecurityLevelText.setTextColor(ContextCompat.getColor(
						context,
						R.color.SecondaryText));
			} else {
				callSecurityLevelText.setTextColor(ContextCompat.getColor(
						context, R.color.SymbolicRed));
			}
		}
	}

	// Call recording management
	private void initCallRecording(View v) {
		recordingControls = (LinearLayout) v
				.findViewById(R.id.recordingControls);
		recInfoBar = (LinearLayout) v.findViewById(R.id.recordingInfo);
		recInfoMessage = (TextView) v.findViewById(R.id.recordingInfoMessage);

		// Recording button
		recBtn = (ImageButton) v.findViewById(R.id.recBtn);
		// Both buttons start disabled and unfocusable until a recording callback enables them.
		recBtn.setOnClickListener(this);
		recBtn.setSelected(false);
		recBtn.setEnabled(false);
		recBtn.setFocusable(false);

		// Stop button
		stopBtn = (ImageButton) v.findViewById(R.id.stopBtn);
		stopBtn.setOnClickListener(this);
		stopBtn.setEnabled(false);
		stopBtn.setFocusable(false);

		// Hide the recording controls if call recording is disabled
		if (!CallRecordingManager.getInstance().isCallRecordingEnabled()) {
			// INVISIBLE keeps the controls' space in the layout, while GONE on the info views
			// removes theirs.
			recordingControls.setVisibility(View.INVISIBLE);
			recInfoBar.setVisibility(View.GONE);
			recInfoMessage.setVisibility(View.GONE);
		} else {
			recBtn.setBackgroundResource(R.drawable.call_button_security_record_stopped);
			recBtn.setSelected(false);
			recBtn.setFocusable(false);

			// Check recording mode
			String mode = CallRecordingManager.getInstance().getMode();

			// always hides all controls; always-pause-resume and on-demand show only the record
			// button; on-demand-user-start shows both. An unknown mode leaves both present but
			// disabled.
			if ("always".equals(mode)) {
				// Controls are not needed anymore
				recordingControls.setVisibility(View.GONE);
			} else if ("always-pause-resume".equals(mode)) {
				// Pause/Resume button is visible
				stopBtn.setVisibility(View.GONE);
			} else if ("on-demand".equals(mode)) {
				// Only the record button is visible
				stopBtn.setVisibility(View.GONE);
			} else if ("on-demand-user-start".equals(mode)) {
				// Both buttons are visible, but stop button is not enabled for
				// user
				stopBtn.setVisibility(View.VISIBLE);
			}

			// If recording was already started, show the controls
			if (CallRecordingManager.getInstance().isRecording()) {
				// Syncs the buttons with a recording already in progress; the update is posted to
				// the UI thread like any callback.
				onRecordingStarted();
			}
			CallRecordingManager.getInstance().setCallRecordingEventListener(
					this);
		}
	}

	@Override
	public void onRecordingEnabled() {
		if (isParentActivityAlive()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The mode is read again in each callback, not cached from init; modes other
					// than these two are left unchanged here.
					String mode = CallRecordingManager.getInstance().getMode();
					if ("on-demand".equals(mode)) {
						// Record button enabled, stop button hidden
						recBtn.setBackgroundResource(R.drawable.call_button_security_record_started);
						recBtn.setEnabled(true);
						recBtn.setFocusable(true);
						recBtn.setContentDescription(getString(R.string.accessibility_callrecording_start));

						stopBtn.setVisibility(View.GONE);
					} else if ("on-demand-user-start".equals(mode)) {
						// Stopped state
						recBtn.setBackgroundResource(R.drawable.call_button_security_record_stopped);
						recBtn.setEnabled(true);
						recBtn.setFocusable(true);
						recBtn.setContentDescription(getString(R.string.accessibility_callrecording_start));
						stopBtn.setVisibility(View.VISIBLE);
						stopBtn.setEnabled(false);
						stopBtn.setFocusable(false);
					}
				}
			});
		}
	}

	@Override
	public void onRecordingStarted() {
		if (isParentActivityAlive()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String mode = CallRecordingManager.getInstance().getMode();

					// In every mode the started state ends with the info bar showing the recording
					// text; only the button layout differs.
					if ("always".equals(mode)) {
						recBtn.setVisibility(View.GONE);
						stopBtn.setVisibility(View.GONE);
					} else if ("always-pause-resume".equals(mode)) {
						// Pause button
						recBtn.setBackgroundResource(R.drawable.call_button_security_record_started);
						recBtn.setEnabled(true);
						recBtn.setFocusable(true);
						recBtn.setSelected(true);
						recBtn.setContentDescription(getString(R.string.accessibility_callrecording_pause));
						stopBtn.setVisibility(View.GONE);
					} else if ("on-demand".equals(mode)) {
						// Record button enabled, stop button hidden
						recBtn.setBackgroundResource(R.drawable.call_button_security_record_started);
						recBtn.setEnabled(true);
						recBtn.setFocusable(true);
						recBtn.setSelected(true);
						recBtn.setContentDescription(getString(R.string.accessibility_callrecording_recording));
						stopBtn.setVisibility(View.GONE);
					} else if ("on-demand-user-start".equals(mode)) {
						// Both buttons visible and enabled
						recBtn.setBackgroundResource(R.drawable.call_button_security_record_started);
						recBtn.setEnabled(true);
						recBtn.setFocusable(true);
						recBtn.setSelected(true);
						recBtn.setContentDescription(getString(R.string.accessibility_callrecording_pause));
						stopBtn.setVisibility(View.VISIBLE);
						stopBtn.setEnabled(true);
						stopBtn.setFocusable(true);
					}

					recInfoBar.setVisibility(View.VISIBLE);
					recInfoMessage.setVisibility(View.VISIBLE);
					recInfoMessage.setText(R.string.call_recording_recording);
				}
			});
		}
	}

	@Override
	public void onRecordingStopped() {
		if (isParentActivityAlive()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Stopped state
					recBtn.setBackgroundResource(R.drawable.call_button_security_record_stopped);
					recBtn.setEnabled(true);
					recBtn.setFocusable(true);
					recBtn.setSelected(false);
					recBtn.setContentDescription(getString(R.string.accessibility_callrecording_start));
					stopBtn.setEnabled(false);
					stopBtn.setFocusable(false);

					recInfoBar.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void onRecordingPaused() {
		if (isParentActivityAlive()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Pause state
					recBtn.setSelected(false);
					// The background keeps the started drawable; the unselected state and resume
					// description mark the pause, and stop is enabled so the user can end the
					// recording from here.
					recBtn.setEnabled(true);
					recBtn.setFocusable(true);
					recBtn.setContentDescription(getString(R.string.accessibility_callrecording_resume));
					stopBtn.setEnabled(true);
					stopBtn.setFocusable(true);

					recInfoBar.setVisibility(View.VISIBLE);
					recInfoMessage.setVisibility(View.VISIBLE);
					recInfoMessage.setText(R.string.call_recording_paused);

				}
			});
		}
	}

	@Override
	public void onRecordingActionFail() {
		if (isParentActivityAlive()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Recording cannot be started at the moment
					recBtn.setEnabled(false);
					// Both buttons stay disabled until a later recording callback enables them
					// again.
					recBtn.setFocusable(false);
					recBtn.setContentDescription(getString(R.string.accessibility_callrecording_start));
					stopBtn.setEnabled(false);
					stopBtn.setFocusable(false);

					recInfoBar.setVisibility(View.VISIBLE);
					recInfoMessage.setVisibility(View.VISIBLE);
					recInfoMessage
							.setText(R.string.call_recording_unavailable);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Matched by identity against the stored views, so only the three registered buttons do
		// anything.
		if (v == securityOverrideSpinner) {
			// Popup security level spinner
			final ArrayList<String> items = securityManager
					.getAllowedSecurityClassificationLevels();
			// A null or empty list of allowed levels makes the tap do nothing.
			if (items != null && !items.isEmpty()) {

				// Create list for spinner items
				final ArrayList<SpinnerListItem> spinnerItems = new ArrayList<SpinnerListItem>();
				for (String item : items) {
					SpinnerListItem spinnerItem = new SpinnerListItem(item);
					// The checked row is the current level, compared case-insensitively; this
					// differs from the assigned level that the colour uses.
					if (securityManager.getCurrentSecurityClassificationLevel()
							.equalsIgnoreCase(item)) {
						spinnerItem.setChecked(true);
					}
					spinnerItems.add(spinnerItem);
				}

				ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(
						getActivity());

				ListView list = new ListView(getActivity());

				list.setDivider(ContextCompat.getDrawable(getActivity(),
						R.color.Separators));
				list.setDividerHeight(1);
				list.setCacheColorHint(ContextCompat.getColor(getActivity(),
						R.color.ContentBackground));
				list.setAdapter(new SpinnerListAdapter(getActivity(),
						spinnerItems));
				builder.setTitle(R.string.change_my_classification_level)
						.setContentView(list)
						.setNegativeButton(R.string.cancel, null);
				// Built before the item listener is attached, so the listener can close it through
				// the field.
				securityOverrideSpinnerDialog = builder.build();

				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position indexes items directly because spinnerItems was built from
						// items in the same order.
						dismissSecurityOverrideSpinnerDialog();
						securityManager
								.modifySecurityClassificationLevel(items
										.get(position));
					}

				});
				securityOverrideSpinnerDialog.show();
			}
		} else if (v == recBtn) {
			// Disable recording controls
			recBtn.setEnabled(false);
			// The record button stays disabled with a processing message until a manager callback
			// re-enables it.
			recBtn.setFocusable(false);
			recInfoBar.setVisibility(View.VISIBLE);
			recInfoMessage.setVisibility(View.VISIBLE);
			recInfoMessage.setText(R.string.call_recording_processing);

			// Not recording starts a recording, paused resumes it, and otherwise it pauses, so
			// after starting this button toggles between pause and resume.
			if (!CallRecordingManager.getInstance().isRecording()) {
				CallRecordingManager.getInstance().startRecording();
			} else if (CallRecordingManager.getInstance().isPaused()) {
				CallRecordingManager.getInstance().resumeRecording();
			} else {
				CallRecordingManager.getInstance().pauseRecording();
			}
		} else if (v == stopBtn) {
			// Disable recording controls
			recBtn.setEnabled(false);
			recBtn.setFocusable(false);
			recInfoBar.setVisibility(View.VISIBLE);
			recInfoMessage.setVisibility(View.VISIBLE);
			recInfoMessage.setText(R.string.call_recording_processing);
			// Only the record button is disabled here; the stop button stays enabled until
			// onRecordingStopped disables it.
			CallRecordingManager.getInstance().stopRecording();
		}
	}

	private boolean isParentActivityAlive() {
		// getActivity is checked twice because it returns null once the fragment is detached.
		return getActivity() != null && !getActivity().isFinishing();
	}
}
