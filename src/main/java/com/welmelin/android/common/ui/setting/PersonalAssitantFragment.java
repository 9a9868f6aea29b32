/*
 * Shows and edits the personal-assistant settings: a presence value, an expiry time, a transfer
 * number and a ring-splash switch. On creation it fetches the settings on a background task behind
 * a progress dialog, then builds four list entries from the PersonalAssistantBusinessLogic
 * singleton and binds them through the inner adapter. Each user action (presence chooser, transfer
 * dialog, the until child fragment, switch toggles) writes into the singleton and into the
 * matching entry, then refreshes the adapter. The save button appears once the progress dialog is
 * dismissed; it uploads the settings and closes the activity on success.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.belrito.android.common.adapter.CheckedListAdapter;
import com.belrito.android.common.adapter.CheckedListItem;
import com.belrito.android.common.module.PersonalAssistantBusinessLogic;
import com.belrito.android.common.view.listener.SwitchToggleListener;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.belrito.android.R;

/**
 * Implements SwitchToggleListener so the adapter can hand switch clicks back here through
 * toggleSwitch.
 */
public class PersonalAssitantFragment extends ListFragment implements SwitchToggleListener {

    public static final int UNTIL_REQUEST_CODE = 10;
    public static final String FOREVER_EXTRA = "FOREVER_EXTRA";
	public static final String DATE_EXTRA = "DATE_EXTRA";

	private static final String TAG = Log.getTagClient(PersonalAssitantFragment.class);

	private PersonalAssistantBusinessLogic personalAssitantBusinessLogic;
    /**
     * Entries are added in feature-id order, so a feature constant doubles as its list index; the
     * get(FEATURE_...) lookups below depend on that order.
     */
    private ArrayList<PersonalAssistantListEntry> personalAssitantList = new ArrayList<PersonalAssistantListEntry>();
    /**
     * Filled once in onCreate with the ten presence tags, in the order the presence chooser lists
     * them.
     */
    final ArrayList<CheckedListItem> presenceListItems = new ArrayList<CheckedListItem>();

	private PersonalAssistantListAdapter adapter;
    private PersonalAssistantListEntry untilEntry;

	private LinearLayout untilFragmentLayout;
    private ThemedAlertDialog transferDialog;

	private ProgressDialog mProgressDialog;
	private Button saveButton;
	private LinearLayout personalAssistantFragmentLayout;
	private ThemedAlertDialog mPresenceDialog;
	/**
	 * Maps a presence tag, or UntilFragment.FOREVER, to a string resource id. A lookup for a key
	 * not added here returns null, and unboxing that null for getString throws.
	 */
	private HashMap<String, Integer> xsiTagToLocalizedStringMap = new HashMap<String, Integer>();

	private PersonalAssistantListEntry transferEntry;
	private PersonalAssistantListEntry ringSplashEntry;
	private PersonalAssistantListEntry presenceEntry;

	private Toolbar toolbar;

	/**
	 * Ids 0 to 3 match the order initUI adds the entries to the list.
	 */
	final int FEATURE_PRESENCE = 0;
	final int FEATURE_UNTIL = 1;
	final int FEATURE_TRANSFER = 2;
	final int FEATURE_RING_SPLASH = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get data model
		personalAssitantBusinessLogic = PersonalAssistantBusinessLogic.getInstance();

		// Must run before any initUI or setPresence call, because both look up the display text in
		// the map this fills.
		populatePresenceList();
		xsiTagToLocalizedStringMap.put(UntilFragment.FOREVER, R.string.forever);
		// Starts the asynchronous fetch; the list and adapter exist only after it succeeds, so
		// adapter stays null until then.
		getPersonalAssistantData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.personal_assistant_fragment_layout, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		saveButton = (Button) view.findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				putPersonalAssitantData();
			}
		});
		// Kept hidden until the first progress dialog is dismissed, so nothing can be saved before
		// the fetched data is on screen.
		saveButton.setVisibility(View.GONE);

		toolbar = (Toolbar) view.findViewById(R.id.personal_assistant_toolbar);
		Activity activity = getActivity();
		if (toolbar != null && activity instanceof AppCompatActivity) {
			toolbar.setTitle(R.string.personal_assitant);
			toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
			((AppCompatActivity) activity).setSupportActionBar(toolbar);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		}

		// Registered before the two layouts are looked up. That order works because the callback
		// runs only on later back-stack changes.
		getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// Returning from the until screen: show the main list again and rebuild it
				if(getChildFragmentManager().getBackStackEntryCount() == 0) {
					personalAssistantFragmentLayout.setVisibility(View.VISIBLE);
					untilFragmentLayout.setVisibility(View.GONE);
					// Rebuilds the entries from the singleton so the list reflects whatever the
					// until screen stored there.
					updateUI();
				}
			}
		});

		personalAssistantFragmentLayout = (LinearLayout) view.findViewById(R.id.personal_assistant_layout);
		untilFragmentLayout = (LinearLayout) view.findViewById(R.id.until_fragment_layout);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the until summary from the singleton, which may have been changed while this
		// fragment was paused.
		refreshUntilEntry();
		if (toolbar != null) {
			ContextUtils.announceForAccessibilityCompat(getActivity(), getView(), toolbar.getTitle());
		}
	}

	/**
	 * Rewrites the until entry from the singleton's expiration settings. It is skipped while the
	 * entry is disabled (presence "None"), so its cleared state stays empty.
	 */
	public void refreshUntilEntry() {
		if (untilEntry != null && untilEntry.isEnabled()) {
			if (personalAssitantBusinessLogic.isExpirationTimeEnabled()) {
				untilEntry.setState(formatDate(personalAssitantBusinessLogic.getExpirationTime()));
			} else {
				untilEntry.setState(UntilFragment.FOREVER);
			}

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);

	    // Switches on the entry's id rather than the position. Ring splash falls to default
	    // because only its switch reacts, through toggleSwitch.
	    switch(personalAssitantList.get(position).getId()) {
	    case FEATURE_PRESENCE:
	        showPresenceChooserDialog();
	        break;
	    case FEATURE_UNTIL :
            showUntilFragment();
	        break;
        case FEATURE_TRANSFER:
            showTransferNumberDialog();
            break;
        default :
            break;
	    }
	}

    private void showTransferNumberDialog() {

        // Opens a new dialog only if none is showing, so repeated taps cannot stack dialogs.
        if(transferDialog == null || !transferDialog.isShowing()) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(
                    R.layout.personal_assistant_transfer_dialog, null);
            final EditText phoneNumberField = (EditText) linearLayout
                    .findViewById(R.id.configdialogedit);

            // Pre-fills the field with the transfer number shown on the entry, if there is one.
            String currentTransferNumber = personalAssitantList.get(FEATURE_TRANSFER).getState();
            if(!StringUtils.isEmpty(currentTransferNumber)) {
                phoneNumberField.setText(currentTransferNumber);
            }

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());

            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// The typed text is applied only on OK; cancel leaves the number unchanged.
                	setTransferNumber(phoneNumberField.getText().toString());
                    dialog.dismiss();
                }
            };

            builder.setContentView(linearLayout)
                    .setTitle(getString(R.string.transfer)).setCancelable(true)
            .setPositiveButton(R.string.ok, onClickListener)
                    .setNegativeButton(R.string.cancel, null);

            transferDialog = builder.build();
            transferDialog.show();
        }
    }

    /**
     * An empty number turns transfer-to-attendant off in the singleton, and any other text turns
     * it on. Either way the text is stored as the attendant number and shown on the entry.
     */
    private void setTransferNumber(String phoneNumber) {
        if(StringUtils.isEmpty(phoneNumber)) {
        	personalAssitantBusinessLogic.setTransferToAttendantEnabled(false);
        } else {
        	personalAssitantBusinessLogic.setTransferToAttendantEnabled(true);
        }

        personalAssitantBusinessLogic.setAttendantNumber(phoneNumber);
        personalAssitantList.get(FEATURE_TRANSFER).setState(phoneNumber);
        adapter.notifyDataSetChanged();
    }

	/**
	 * Creates fresh entries from the singleton and adds them to personalAssitantList, then sets a
	 * new adapter on that list. It appends to the list it finds, so updateUI replaces the list
	 * before calling it.
	 */
	private void initUI() {
		presenceEntry = new PersonalAssistantListEntry(getString(R.string.availability), FEATURE_PRESENCE);
		presenceEntry.setToggleEnabled(false);
		untilEntry = new PersonalAssistantListEntry(getString(R.string.until), FEATURE_UNTIL);
		transferEntry = new PersonalAssistantListEntry(getString(R.string.transfer), FEATURE_TRANSFER);
		ringSplashEntry = new PersonalAssistantListEntry(getString(R.string.callsettings_ringsplash), FEATURE_RING_SPLASH);

		// The none presence should turn off all features
		if("None".equals(personalAssitantBusinessLogic.getPresence())) {
			presenceEntry.setChecked(false);
			presenceEntry.setHasToggleButton(true);
			untilEntry.setEnabled(false);
			transferEntry.setEnabled(false);
			ringSplashEntry.setEnabled(false);
			ringSplashEntry.setHasToggleButton(true);
			ringSplashEntry.setToggleEnabled(false);
		} else {
			presenceEntry.setHasToggleButton(true);
			presenceEntry.setChecked(true);
			// Expects the presence to be one of the tags registered in populatePresenceList,
			// because getString needs a resource id.
			presenceEntry.setState(getString(xsiTagToLocalizedStringMap.get(personalAssitantBusinessLogic.getPresence())));

			if (personalAssitantBusinessLogic.isExpirationTimeEnabled()) {
				untilEntry.setState(formatDate(personalAssitantBusinessLogic.getExpirationTime()));
			} else {
				untilEntry.setState(UntilFragment.FOREVER);
			}

			// The transfer number is shown only when the feature is on; otherwise the entry's
			// state stays null and its summary is hidden.
			if (personalAssitantBusinessLogic.isTransferToAttendantEnabled()) {
				transferEntry.setState(personalAssitantBusinessLogic.getAttendantNumber());
			}

			ringSplashEntry.setHasToggleButton(true);
			ringSplashEntry.setEnabled(true);
			ringSplashEntry.setChecked(personalAssitantBusinessLogic.isRingSplashEnabled());
		}

		personalAssitantList.add(presenceEntry);
		personalAssitantList.add(untilEntry);
		personalAssitantList.add(transferEntry);
		personalAssitantList.add(ringSplashEntry);

		adapter = new PersonalAssistantListAdapter(getActivity(), personalAssitantList, this);
		setListAdapter(adapter);
	}

	/**
	 * On a fetch error, OK closes the activity because there is no data to edit. On a save error
	 * it rebuilds the list from the singleton and stays on screen.
	 */
	private void showXsiErrorDialog(final boolean isFetchError) {
		ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.call_center_xsi_problem));
		builder.setPositiveButton(R.string.ok, null);

		ThemedAlertDialog dialog = builder.build();
		dialog.setPositiveListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if(isFetchError) {
					getActivity().finish();
				} else {
					updateUI();
				}

				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Replaces the list instead of clearing it, so the old adapter keeps its old list while initUI
	 * builds and sets a new adapter.
	 */
	private void updateUI() {
		personalAssitantList = new ArrayList<PersonalAssistantListEntry>();
		initUI();
	}

	/**
	 * Shows the progress dialog.
	 */
	private void showProgressDialog() {

		String message = getString(R.string.please_wait);
		if(mProgressDialog == null || !mProgressDialog.isShowing()) {
			// Skips creating a second dialog while one is already showing. The dialog is
			// indeterminate and has an empty title.
			mProgressDialog = ProgressDialog.show(getActivity(), "", message, true);
		}
	}
	/**
	 * Hides the progress dialog.
	 */
	private void hideProgressDialog() {

		// The save button becomes visible only here, when a showing dialog is dismissed after a
		// fetch or save ends.
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			saveButton.setVisibility(View.VISIBLE);
		}
	}

	private void putPersonalAssitantData() {
		showProgressDialog();
		new PutPersonalAssiantDataTask().execute();
	}

	private void getPersonalAssistantData() {
		showProgressDialog();
		new FetchPersonalAssitantDataTask().execute();
	}

	private class PutPersonalAssiantDataTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the main thread; the Boolean result from the singleton decides what
			// onPostExecute does.
			return personalAssitantBusinessLogic.putPersonalAssistantData();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			hideProgressDialog();

			Activity activity = getActivity();
			// Acts on the result only while the fragment is attached and its activity is not
			// finishing, since both branches need the activity.
			if (!isDetached() && activity != null && !activity.isFinishing()) {
				if (success ) {
					activity.finish();
				} else {
					showXsiErrorDialog(false);
				}
			}
		}
	}

	private class FetchPersonalAssitantDataTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return personalAssitantBusinessLogic.fetchPersonalAssistantData();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			hideProgressDialog();

			// A successful fetch builds the list for the first time; a failed one shows the error
			// dialog that closes the activity.
			if(!isDetached() && getActivity() != null && !getActivity().isFinishing()) {
				if (success) {
					initUI();
				} else {
					showXsiErrorDialog(true);
				}
			}
		}
	}

	private void showPresenceChooserDialog() {

	    // Marks only the item whose tag equals the current presence, so the chooser opens with the
	    // current value checked.
	    for (CheckedListItem item : presenceListItems) {
	        item.setChecked(item.getTag().equals(personalAssitantBusinessLogic.getPresence()));
	    }

	    CheckedListAdapter listAdapter = new CheckedListAdapter(getActivity(), presenceListItems);

	    ListView list = new ListView(getActivity());
		list.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
		list.setDividerHeight(1);
		list.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.ContentBackground));
	    list.setAdapter(listAdapter);

	    ThemedAlertDialog.Builder dialogBuilder = new ThemedAlertDialog.Builder(getActivity());
	    dialogBuilder.setTitle(getActivity().getResources().getString(R.string.availability));

    	dialogBuilder.setContentView(list)
    		.setCancelable(true)
    		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int some) {
	    			dialog.cancel();
	    		}
	    	});

	    dialogBuilder.setCanceledOnTouchOutside(true);
	    mPresenceDialog = dialogBuilder.build();

	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
	            // Applies the picked tag at once: entries, adapter and singleton are all updated
	            // before the dialog closes.
	            setPresence(presenceListItems.get(position).getTag());
	            mPresenceDialog.hide();
	        }
	     });

	    // The cancel listener does nothing, so cancelling leaves presence and every entry
	    // unchanged.
	    mPresenceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface d) {
	        }
	    });

	    mPresenceDialog.show();
	}

	/**
	 * Updates the presence entry, enables or clears the other entries, and picks a default expiry
	 * from the tag. It then stores the tag in the singleton, so the save task uploads it.
	 */
	protected void setPresence(String presenceTag) {
	    presenceEntry.setState(getString(xsiTagToLocalizedStringMap.get(presenceTag)));
	    // "None" clears and disables every non-presence entry; disableListItems does not change
	    // the expiry or transfer values stored in the singleton.
	    if ("None".equals(presenceTag)) {
	        disableListItems();
			presenceEntry.setChecked(false);
	    } else {
	        enableListItems();
			presenceEntry.setChecked(true);
			// Re-enables the ring-splash switch, which initUI or disableListItems may have
			// disabled.
			ringSplashEntry.setToggleEnabled(true);
	        if ("Out Of Office".equals(presenceTag)
	                || "Unavailable".equals(presenceTag)
	                || "Vacation".equals(presenceTag)) {
	            // These three tags have no end time, so the expiry is turned off.
	            setUntilTime(UntilFragment.FOREVER);
	        } else if ("Lunch".equals(presenceTag)
	                   || "Meeting".equals(presenceTag)
	                   || "Temporarily Out".equals(presenceTag)) {
                Calendar cal = Calendar.getInstance();
	            // Adds one hour to the current time through the 12-hour field, relying on Calendar
	            // rolling over. For example, 10:15 becomes 11:15 today.
	            cal.set(Calendar.HOUR,  cal.get(Calendar.HOUR)+1);
	            setUntilTime(PersonalAssistantBusinessLogic.formatTimeDate(cal));
	        } else if ("Business Trip".equals(presenceTag)
	                   || "Gone for the Day".equals(presenceTag)
	                   || "Training".equals(presenceTag)) {
                Calendar cal = Calendar.getInstance();
	            // Sets the expiry to 23:59 on the current day, keeping today's date.
	            cal.set(Calendar.HOUR_OF_DAY, 23);
	            cal.set(Calendar.MINUTE, 59);
	            setUntilTime(PersonalAssistantBusinessLogic.formatTimeDate(cal));
	        }
	    }

	    adapter.notifyDataSetChanged();
	    personalAssitantBusinessLogic.setPresence(presenceTag);
	}

    private void setUntilTime(String untilTime) {
        // FOREVER turns expiration off and stores an empty time. Any other value turns it on and
        // is stored as given.
        if(UntilFragment.FOREVER.equals(untilTime)) {
        	personalAssitantBusinessLogic.setExpirationTimeEnabled(false);
        	personalAssitantBusinessLogic.setExpirationTime("");
        } else {
        	personalAssitantBusinessLogic.setExpirationTimeEnabled(true);
        	personalAssitantBusinessLogic.setExpirationTime(untilTime);
        }

        // The entry is updated only while attached, because formatDate uses the activity. For
        // FOREVER the adapter shows the localized text, provided formatDate passes the string
        // through unchanged.
        if(getActivity()!= null && !isDetached()) {
            personalAssitantList.get(FEATURE_UNTIL).setState(formatDate(untilTime));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Enables every entry except presence. Checked state and summaries are left for the caller to
     * set.
     */
    private void enableListItems() {
        for (PersonalAssistantListEntry entry : personalAssitantList) {
            if (entry.getId() != FEATURE_PRESENCE) {
                entry.setEnabled(true);
            }
        }
    }

    /**
     * Unchecks, disables and blanks every non-presence entry, so their summaries are hidden until
     * they are set again.
     */
    private void disableListItems() {
        for (PersonalAssistantListEntry entry : personalAssitantList) {
            if (entry.getId() != FEATURE_PRESENCE) {
                entry.setChecked(false);
                entry.setEnabled(false);
                entry.setToggleEnabled(false);
                entry.setState("");
            }
        }
    }

    /**
     * Holds the same list object the fragment edits, so a notifyDataSetChanged call is enough to
     * show entry changes.
     */
    public class PersonalAssistantListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private ArrayList<PersonalAssistantListEntry> entryList;
        private SwitchToggleListener mToggleListener;

        public PersonalAssistantListAdapter(Context context, ArrayList<PersonalAssistantListEntry> personalAssitantList, SwitchToggleListener toggleListener) {
            entryList = personalAssitantList;
            mInflater = LayoutInflater.from(context);
            mToggleListener = toggleListener;
        }

        @Override
        public boolean isEnabled(int position) {
            return entryList.get(position).isEnabled();
        }

        @Override
        public int getCount() {
            return entryList.size();
        }

        @Override
        public Object getItem(int position) {
            return entryList.get(position);
        }

        @Override
        public long getItemId(int postion) {
            return postion;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.personal_assitant_preference, null);
                viewHolder = createViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            PersonalAssistantListEntry entry = entryList.get(position);

            viewHolder.title.setText(entry.getName());

            String data = entry.getState();

            if(TextUtils.isEmpty(data)) {
                viewHolder.summary.setVisibility(View.GONE);
            } else {
                viewHolder.summary.setVisibility(View.VISIBLE);
                // A FOREVER state is stored as the raw key and turned into localized text only
                // here, at display time.
                if (UntilFragment.FOREVER.equals(data)) {
                    viewHolder.summary.setText(getString(xsiTagToLocalizedStringMap.get(UntilFragment.FOREVER)));
                } else {
                    viewHolder.summary.setText(data);
                }
            }

            if(entry.hasToggleButton()) {
                viewHolder.toggle.setVisibility(View.VISIBLE);
                // Tags the switch with its row position so the shared click handler can find which
                // entry was toggled.
                viewHolder.toggle.setTag(position);
                viewHolder.toggle.setChecked(entry.isChecked());

                // A switch that is not toggle-enabled still shows its checked state but cannot be
                // focused or clicked.
                if (entry.isToggleEnabled()) {
                    viewHolder.toggle.setFocusable(true);
                    viewHolder.toggle.setClickable(true);
                    viewHolder.toggle.setEnabled(true);
                } else {
                    viewHolder.toggle.setFocusable(false);
                    viewHolder.toggle.setClickable(false);
                    viewHolder.toggle.setEnabled(false);
                }
            }

            convertView.setEnabled(isEnabled(position));

            return convertView;
        }

        class ViewHolder {
            TextView title;
            TextView summary;
            Switch toggle;
        }

        private ViewHolder createViewHolder(View v) {
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) v.findViewById(android.R.id.title);
            viewHolder.summary = (TextView) v.findViewById(android.R.id.summary);
            viewHolder.toggle = (Switch) v.findViewById(R.id.toggle);
            // One listener per holder, attached when the view is inflated. It reads the position
            // from the view tag each time, so it stays correct when the row is recycled.
            viewHolder.toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    if(mToggleListener != null) {
                        mToggleListener.toggleSwitch(position);
                    }
                }
            });

            return viewHolder;
        }

        /**
         * Swaps in another list object; the fragment's own field is not changed by this call.
         */
        public void updatePersonalAsssitantList(ArrayList<PersonalAssistantListEntry> newEntryList) {
        	entryList = newEntryList;
            notifyDataSetChanged();
        }
    }

    @Override
    public void toggleSwitch(int position) {
        if(personalAssitantList.get(position).getId() == FEATURE_RING_SPLASH) {
            toggleRingSplash();
        }
    }

	/**
	 * Holds what one row shows. State is the summary text, with FOREVER as a special value;
	 * checked, enabled and toggle-enabled drive the switch and row; the id is one of the feature
	 * constants.
	 */
	class PersonalAssistantListEntry {
	    private String entryName;
	    private String entryState;
	    /**
	     * Rows start enabled with no switch; a switch, once added, starts clickable and unchecked.
	     */
	    private boolean isEnabled = true;
	    private boolean hasToggleButton = false;
	    private boolean isToggleEnabled = true;
	    private boolean isChecked = false;
	    private int entryId;

	    public PersonalAssistantListEntry(String name, int id) {
	        this.entryName = name;
	        entryId = id;
	    }

	    public String getName() {
	        return entryName;
	    }
	    public void setName(String name) {
	        this.entryName = name;
	    }
	    public String getState() {
	        return entryState;
	    }
	    public void setState(String state) {
	        this.entryState = state;
	    }
	    public boolean isEnabled() {
	        return isEnabled;
	    }
	    public void setEnabled(boolean state) {
	        isEnabled = state;
	    }

	    public boolean hasToggleButton() {
	        return hasToggleButton;
	    }

	    public void setHasToggleButton(boolean state) {
	        hasToggleButton = state;
	    }

	    public boolean isChecked() {
	        return isChecked;
	    }

	    public void setChecked(boolean state) {
	        isChecked = state;
	    }

	    public void toggle() {
	        isChecked = !isChecked;
	    }

	    public int getId() {
	        return entryId;
	    }

	    public void setToggleEnabled(boolean state) {
	        isToggleEnabled = state;
	    }

	    public boolean isToggleEnabled() {
	        return isToggleEnabled;
	    }
	}

	/**
	 * Flips the entry and the singleton separately, so they stay in step only while both started
	 * with the same value; initUI seeds the entry from the singleton.
	 */
	public void toggleRingSplash() {
	    PersonalAssistantListEntry entry = personalAssitantList.get(FEATURE_RING_SPLASH);
	    entry.toggle();
	    personalAssitantBusinessLogic.toggleRingSplash();
	    adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int reqestCode, int resultCode, Intent data) {
		if(reqestCode == UNTIL_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			setUntilTime(data.getExtras().getString("TIME"));
		}
	}

	/**
	 * Parses the stored time and formats it with UntilFragment for display. If parsing throws
	 * ParseException, it logs the error and returns the input unchanged.
	 */
	private String formatDate(String time) {
		String output = time;

		try {
			Calendar callendar = PersonalAssistantBusinessLogic.getCalendarFromDateString(time);
			output = UntilFragment.formatDate(callendar, getActivity());
		} catch (ParseException e) {
			Log.e(TAG, e.toString());
		}

		return output;
	}

	/**
	 * Lists every tag setPresence handles, in chooser order; "None" comes first.
	 */
	private void populatePresenceList() {
	    addToPresenceList("None", R.string.presence_none);
	    addToPresenceList("Business Trip", R.string.presence_business_trip);
	    addToPresenceList("Gone for the Day", R.string.presence_gone_for_the_day);
	    addToPresenceList("Lunch", R.string.presence_launch);
	    addToPresenceList("Meeting", R.string.presence_meeting);
	    addToPresenceList("Out Of Office", R.string.presence_out_of_office);
	    addToPresenceList("Temporarily Out", R.string.presence_temprorarily_out);
	    addToPresenceList("Training", R.string.presence_training);
	    addToPresenceList("Unavailable", R.string.presence_unavailable);
	    addToPresenceList("Vacation", R.string.presence_vacation);
	}

	/**
	 * Registers one tag both as a chooser item and in the display-text map, so the two stay in
	 * step.
	 */
	private void addToPresenceList(String xsiPresenceTag, int localizedStringId) {
	    presenceListItems.add(new CheckedListItem(xsiPresenceTag, localizedStringId));
	    xsiTagToLocalizedStringMap.put(xsiPresenceTag, localizedStringId);
	}

	/**
	 * Hides the main list and shows the until container, then adds the child fragment on the back
	 * stack. Popping it fires the back-stack listener, which restores the list.
	 */
	public void showUntilFragment() {
	    personalAssistantFragmentLayout.setVisibility(View.GONE);
	    untilFragmentLayout.setVisibility(View.VISIBLE);
	    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
	    ft.add(untilFragmentLayout.getId(), new UntilFragment());
	    ft.addToBackStack(null);
	    ft.commit();
	}

	/**
	 * Returns true when it pops the until screen, so the caller should skip its default back
	 * action; it returns false when nothing is on the child back stack.
	 */
	public boolean onBackPressed() {
		if(getChildFragmentManager().getBackStackEntryCount() > 0) {
			getChildFragmentManager().popBackStack();
			return true;
		}

		return false;
	}

}
