/*
 * Shows the voicemail settings as a six-row list and lets the user change them. A background
 * thread fetches a BroadWorksVoiceMailData object through the application's XSI request manager,
 * and then, on the UI thread, showList turns it into entries that VoiceListAdapter draws. Tapping
 * a row opens a checkbox dialog or an email dialog. If OK is pressed with a changed value, a new
 * thread edits the shared voicemailData, sends it back with a put request and calls
 * retrieveFeatureRequest again, so the list is rebuilt from a fresh fetch. The window's
 * indeterminate spinner is visible while a fetch runs.
 */
package com.welmelin.android.common.ui.setting;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.XsiErrorToastUtil;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class VoiceManageActivity extends ListActivity {

	/**
	 * Holds the latest settings. Each fetch in retrieveFeatureRequest replaces it, and the dialog
	 * threads change it in place before a put. It is a default-constructed object until the first
	 * fetch returns.
	 */
	private BroadWorksVoiceMailData voicemailData = new BroadWorksVoiceMailData();

	/**
	 * Each constant is both a switch case and an index into featureNames. Index 4 has no constant,
	 * so its label is never shown, and the rows after the fourth have a childId one higher than
	 * their position.
	 */
	final int FEATURE_VOICE_MESSAGING = 0;
	final int FEATURE_VOICE_SEND_ALL_CALLS = 1;
	final int FEATURE_VOICE_SEND_BUSY_CALLS = 2;
	final int FEATURE_VOICE_SEND_UNANSWERED_CALLS = 3;
	final int FEATURE_VOICE_CARBON_COPY = 5;
	final int FEATURE_VOICE_NOTIFY_ME = 6;

	private Toolbar toolbar;

	/**
	 * Title string ids indexed by childId, read by VoiceListAdapter.getView.
	 */
	private static final int[] featureNames = {
			R.string.voicemail_voice_messaging,
            R.string.voicemail_send_all_calls,
            R.string.voicemail_send_busy_calls,
            R.string.voicemail_send_unanswed_calls,
            R.string.voicemail_number_of_messages,
            R.string.voicemail_carbon_copy,
            R.string.voicemail_notify_me_mail };

	private ListView expandableList;
	/**
	 * Created by the first showList call and reused afterwards. It stays null until a fetch
	 * succeeds.
	 */
	private VoiceListAdapter voiceListAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content is added. It enables the spinner that setProgressBarIndeterminateVisibility
		// toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.voice_manage_activity_layout);

		toolbar = (Toolbar) findViewById(R.id.call_settings_toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle(R.string.callsettings_voice_managment);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		setProgressBarIndeterminateVisibility(true);

		expandableList = getListView();
		expandableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Uses the entry's childId rather than the position because the rows skip index 4.
				// For example, tapping position 4 gives childId 5, the carbon copy row.
				int childPos = voiceListAdapter.voicemailArrayList.get(
						position).childId;
				createConfigDialog(childPos);
			}
		});

		retrieveFeatureRequest();
	}

	private void retrieveFeatureRequest() {
		// Runs the request off the UI thread and posts only the view updates back with
		// runOnUiThread. On success it updates the app-wide voicemail flag from isActive and
		// rebuilds the list. On XsiException it hides the spinner and leaves the list as it was.
		Thread th = new Thread() {
			public void run() {
				ClientCommonApplication app = ClientCommonApplication
						.getInstance();
				try {
					voicemailData = app.getXsiRequestManager()
							.getVoiceMessagingServiceRequest();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							CallSettings.getInstance().setHasVoiceMail(
									voicemailData.isActive());
							showList();
							setProgressBarIndeterminateVisibility(false);
						}
					});
				} catch (XsiException e) {
					XsiErrorToastUtil.showToast(VoiceManageActivity.this, e);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setProgressBarIndeterminateVisibility(false);
						}
					});
				}
			}
		};
		th.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tells the application this activity is in front; onStop sends the matching state change.
		ClientCommonApplication.getInstance().notifyActivityResume();
        
        if (toolbar != null) {
	        // Announces the toolbar title to accessibility services each time the screen returns.
	        ContextUtils.announceForAccessibilityCompat(this, findViewById(android.R.id.content), toolbar.getTitle());
        }
	}

	@Override
	protected void onStop() {
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
		super.onStop();
	}

	private void createConfigDialog(int childPosition) {
		// Picks the dialog for the tapped feature: a checkbox for the four on/off features and a
		// text field for the two email features. Any other value opens nothing.
		switch (childPosition) {
		case FEATURE_VOICE_MESSAGING:
			createCheckboxDialog(voicemailData.isActive(),
					FEATURE_VOICE_MESSAGING);
			break;
		case FEATURE_VOICE_SEND_ALL_CALLS:
			createCheckboxDialog(voicemailData.toSendAllCalls(),
					FEATURE_VOICE_SEND_ALL_CALLS);
			break;
		case FEATURE_VOICE_SEND_BUSY_CALLS:
			createCheckboxDialog(voicemailData.toSendBusyCalls(),
					FEATURE_VOICE_SEND_BUSY_CALLS);
			break;
		case FEATURE_VOICE_SEND_UNANSWERED_CALLS:
			createCheckboxDialog(voicemailData.isToSendUnansweredCalls(),
					FEATURE_VOICE_SEND_UNANSWERED_CALLS);
			break;
		case FEATURE_VOICE_CARBON_COPY:
			createEditTextDialog(voicemailData.getCarbonCopyEmail(), FEATURE_VOICE_CARBON_COPY);
			break;
		case FEATURE_VOICE_NOTIFY_ME:
			createEditTextDialog(voicemailData.getNotifyMeEmail(), FEATURE_VOICE_NOTIFY_ME);
			break;
		}
	}

	private void showList() {
		ArrayList<VoiceManageListDataEntry> voicemailList = new ArrayList<VoiceManageListDataEntry>();
		// Loops over every featureNames index, but the switch has no case 4, so that index adds no
		// entry and the list ends with six rows.
		for (int i = 0; i < featureNames.length; i++) {
			VoiceManageListDataEntry entry = new VoiceManageListDataEntry();
			// Set appropriate value for each feature
			switch (i) {
			case FEATURE_VOICE_MESSAGING:
				// The on/off features show a localized on or off summary.
				if (voicemailData.isActive()) {
					entry.setEntry(i, getString(R.string.call_setting_on));
				} else {
					entry.setEntry(i, getString(R.string.call_setting_off));
				}
				voicemailList.add(entry);
				break;
			case FEATURE_VOICE_SEND_ALL_CALLS:
				if (voicemailData.toSendAllCalls()) {
					entry.setEntry(i, getString(R.string.call_setting_on));
				} else {
					entry.setEntry(i, getString(R.string.call_setting_off));
				}
				voicemailList.add(entry);
				break;
			case FEATURE_VOICE_SEND_BUSY_CALLS:
				if (voicemailData.toSendBusyCalls()) {
					entry.setEntry(i, getString(R.string.call_setting_on));
				} else {
					entry.setEntry(i, getString(R.string.call_setting_off));
				}
				voicemailList.add(entry);
				break;
			case FEATURE_VOICE_SEND_UNANSWERED_CALLS:
				if (voicemailData.isToSendUnansweredCalls()) {
					entry.setEntry(i, getString(R.string.call_setting_on));
				} else {
					entry.setEntry(i, getString(R.string.call_setting_off));
				}
				voicemailList.add(entry);
				break;
			case FEATURE_VOICE_CARBON_COPY:
				// The email rows show the address itself. A null or empty address hides the
				// summary in getView.
				entry.setEntry(i, voicemailData.getCarbonCopyEmail());
				voicemailList.add(entry);
				break;
			case FEATURE_VOICE_NOTIFY_ME:
				entry.setEntry(i, voicemailData.getNotifyMeEmail());
				voicemailList.add(entry);
				break;
			}
		}
		// The first call attaches the adapter. Later calls, made after each refetch, swap in the
		// new list and notify the same adapter.
		if (voiceListAdapter == null) {
			voiceListAdapter = new VoiceListAdapter(this, voicemailList);
			setListAdapter(voiceListAdapter);
		} else {
			voiceListAdapter.voicemailArrayList = voicemailList;
			voiceListAdapter.notifyDataSetChanged();
		}

	}

	private void createCheckboxDialog(boolean featureEnabled, int feature) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final CheckBox enabled = new CheckBox(this);
		enabled.setChecked(featureEnabled);
		enabled.setText(R.string.enable_question);
		builder.setView(enabled);
		builder.setTitle(R.string.mobility_enabled);
		// Captured so that OK sends a request only when the checkbox state differs from the state
		// the dialog opened with. An unchanged box does nothing.
		final boolean featureIsEnabled = featureEnabled;
		final int value = feature;
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final boolean isEnabled = enabled.isChecked();
				if (isEnabled != featureIsEnabled) {
					Thread th = new Thread() {
						public void run() {
							// Changes the shared voicemailData before the put, so the request
							// carries every current setting with only this one flag changed.
							updateMobilityData(isEnabled, value);

							try {
								ClientCommonApplication app = ClientCommonApplication
										.getInstance();
								app.getXsiRequestManager()
										.putVoiceMessagingServiceRequest(
												voicemailData);
								CallSettings.getInstance().setHasVoiceMail(
										isEnabled);
							} catch (XsiException e) {
								XsiErrorToastUtil.showToast(
										VoiceManageActivity.this, e);
							}
							// Refetches whether or not the put succeeded, so the list shows the
							// server's state in both cases.
							retrieveFeatureRequest();
						};
					};
					th.start();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Sets one of the four on/off fields, chosen by value. The email feature values match no case
	 * and change nothing.
	 */
	private void updateMobilityData(boolean isEnabled, int value) {
		switch (value) {
		case FEATURE_VOICE_MESSAGING:
			voicemailData.setActive(isEnabled);
			break;
		case FEATURE_VOICE_SEND_ALL_CALLS:
			voicemailData.setToSendAllCalls(isEnabled);
			break;
		case FEATURE_VOICE_SEND_BUSY_CALLS:
			voicemailData.setToSendBusyCalls(isEnabled);
			break;
		case FEATURE_VOICE_SEND_UNANSWERED_CALLS:
			voicemailData.setSendUnansweredCalls(isEnabled);
			break;
		}

	}

	private void createEditTextDialog(String currentEmail, final int feature) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText emailField = new EditText(this);
		emailField.setText(currentEmail);
		emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		builder.setView(emailField);
		builder.setTitle(R.string.moblity_mobile_number);
		final String previousEmail = currentEmail;
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String email = emailField.getText().toString();
				if (!TextUtils.isEmpty(email)
						&& !email.equalsIgnoreCase(previousEmail)) {
					Thread th = new Thread() {
						public void run() {
							// Any feature other than carbon copy is treated as notify-me;
							// createConfigDialog passes only these two.
							if (feature == FEATURE_VOICE_CARBON_COPY) {
								voicemailData.setCarbonCopyEmail(email);
							} else {
								voicemailData.setNotifyMeEmail(email);
							}
							try {
								ClientCommonApplication app = ClientCommonApplication
										.getInstance();
								app.getXsiRequestManager()
										.putVoiceMessagingServiceRequest(
												voicemailData);
							} catch (XsiException e) {
								XsiErrorToastUtil.showToast(
										VoiceManageActivity.this, e);
							}
							retrieveFeatureRequest();
						};
					};
					th.start();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * One list row. childId indexes featureNames for the title, and data is the summary text,
	 * which may be null for an unset email.
	 */
	class VoiceManageListDataEntry {
		public String data = null;
		public int childId = 0;

		void setEntry(int childId, String data) {
			this.childId = childId;
			this.data = data;
		}
	}

	/**
	 * Draws VoiceManageListDataEntry rows with the preference layout. On each refresh the activity
	 * replaces voicemailArrayList directly and calls notifyDataSetChanged.
	 */
	public static class VoiceListAdapter extends BaseAdapter {

		private Context mContext;

		private ArrayList<VoiceManageListDataEntry> voicemailArrayList;
		private LayoutInflater mInflater;

		public VoiceListAdapter(Context context,
				ArrayList<VoiceManageListDataEntry> results) {
			mContext = context;
			voicemailArrayList = results;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return voicemailArrayList.size();
		}

		public Object getItem(int position) {
			return voicemailArrayList.get(position);
		}

		public long getItemId(int position) {
			// Returns childId, so item ids match featureNames indices rather than positions.
			return voicemailArrayList.get(position).childId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is given. It caches the title and summary
			// views in a ViewHolder tag, so recycled rows skip the findViewById lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.preference, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(android.R.id.title);
				holder.summary = (TextView) convertView
						.findViewById(android.R.id.summary);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			int childId = voicemailArrayList.get(position).childId;
			holder.title.setText(mContext.getString(featureNames[childId]));
			String data = voicemailArrayList.get(position).data;
			// Hides the summary for a null or empty value and shows it again otherwise. The
			// VISIBLE call is needed because a recycled view may still be hidden from an earlier
			// row.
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
}
