/*
 * Runs one form for adding an IM contact, adding a conference contact or editing a stored contact,
 * with the mode taken from the EXTRA_ACTION argument. onCreate sets the title and conference flag
 * and, for edits, loads the contact from the address book; the fragment backs out when the
 * arguments, id or contact are missing. onCreateView builds labelled fields from a shared row
 * layout, hides the rows that do not fit the mode, and pre-fills them from the contact or from the
 * name and number extras. The OK button validates the input, then starts a ContactTask whose
 * success callback returns to the previous screen. GroupListAdapter shows group names in a
 * spinner.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.task.ContactTask;
import com.belrito.android.common.view.listener.OnContactAddListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;

import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ContactAddFragment extends BaseFragment
    implements View.OnClickListener, OnContactAddListener {

	private static final String TAG = "ContactAddActivity";

	public static final String EXTRA_NUMBER = "extra_number";

	public static final String EXTRA_CONTACT_ID = "extra_contact_id";

	/**
	 * Display names longer than this are rejected in onClick with a toast.
	 */
	public static final int CONTACT_DISPLAYNAME_MAXLENGTH = 100;

	public static final String EXTRA_NAME = "extra_name";

    /**
     * Holds one of the three ACTION_ values; any other value leaves the title, conference flag and
     * contact id at their field defaults.
     */
    public static String EXTRA_ACTION = "extra_action";
    public static String ACTION_ADD_IM = "action_add_im";
    public static String ACTION_ADD_CONFERENCE = "action_add_conference";
    public static String ACTION_EDIT_CONTACT = "action_edit_contact";

	private EditText webUrlEditText;
	private EditText displayNameEditText;
	private EditText chatIdEditText;
    // home
    private EditText homeNumberEditText;
    // conference
    private EditText confNumberEditText;
    private EditText pin1EditText;
    private EditText pin2EditText;

	private Button ok_button;
	private Button cancel_button;

	/**
	 * Zero for a new contact, otherwise the id of the contact being edited; passed on to
	 * ContactTask.
	 */
	private int contactID;
    private boolean isConference;
	private ContactTask contactTask;
	/**
	 * Non-null only in edit mode; this hides the chat id row, selects contact data for pre-fill
	 * and skips the duplicate check.
	 */
	private ExtendedContact contact;
	/**
	 * Given to the base class through getFocusPool.
	 */
	private View focusPool;

    /**
     * String resource id chosen in onCreate and read later by initToolbar during onCreateView.
     */
    private int toolbarTitle;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        // Without arguments the mode cannot be known, so the fragment leaves at once.
        Bundle args = getArguments();
        if (args == null) {
            getActivity().onBackPressed();
            return;
        }

            String action = args.getString(EXTRA_ACTION);
            if (ACTION_ADD_CONFERENCE.equals(action)) {
                toolbarTitle = R.string.contact_add_conf;
                isConference = true;
                contactID = 0;
            } else if (ACTION_ADD_IM.equals(action)) {
                toolbarTitle = R.string.add_contact;
                isConference = false;
                contactID = 0;
            } else if (ACTION_EDIT_CONTACT.equals(action)) {
                // Zero is the default when the id is absent, and it is treated as a missing
                // contact.
                contactID = args.getInt(EXTRA_CONTACT_ID, 0);
                if (contactID == 0) {
                    getActivity().onBackPressed();
                    return;
                }

                contact = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
                        .getContactById(contactID);
                if (contact == null) {
                    getActivity().onBackPressed();
                    return;
                }

                toolbarTitle = R.string.contact_profile;
                // In edit mode the conference layout is chosen from the stored contact's type
                // instead of the action.
                isConference = "conference".equals(contact.getType());
            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every field row reuses the same child ids, so each label and edit text must be looked up
        // inside its own row view rather than the root.
        View view = inflater.inflate(R.layout.contact_add_fragment, container, false);
        initToolbar(view);

        focusPool = view.findViewById(R.id.focusPool);

        View displayNameLayout = view.findViewById(R.id.display_name_layout);
        ((TextView)displayNameLayout.findViewById(R.id.phone_number_label)).setText(R.string.display_name);
        displayNameEditText = (EditText)displayNameLayout.findViewById(R.id.phone_number_edit);
        displayNameEditText.setHint(R.string.hintdisplayname);
        displayNameEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

        View chatIdLayout = view.findViewById(R.id.chat_id_layout);
        ((TextView)chatIdLayout.findViewById(R.id.phone_number_label)).setText(R.string.im_address);
        chatIdEditText = (EditText)chatIdLayout.findViewById(R.id.phone_number_edit);
        chatIdEditText.setHint(R.string.hintimaddress);
        chatIdEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        View homeNumberLayout = view.findViewById(R.id.home_number_layout);
        ((TextView)homeNumberLayout.findViewById(R.id.phone_number_label)).setText(R.string.personal_phone);
        homeNumberEditText = (EditText)homeNumberLayout.findViewById(R.id.phone_number_edit);
        homeNumberEditText.setHint(R.string.hintnumber);

        View confNumberLayout = view.findViewById(R.id.conference_number_layout);
        ((TextView)confNumberLayout.findViewById(R.id.phone_number_label)).setText(R.string.dial_in_number);
        confNumberEditText = (EditText)confNumberLayout.findViewById(R.id.phone_number_edit);
        confNumberEditText.setHint(R.string.hintnumber);

        View pin1Layout = view.findViewById(R.id.conference_pin1_layout);
        ((TextView)pin1Layout.findViewById(R.id.phone_number_label)).setText(R.string.pre_bridge_conf_id);
        pin1EditText = (EditText)pin1Layout.findViewById(R.id.phone_number_edit);
        pin1EditText.setHint(R.string.hintconferenceid);

        View pin2Layout = view.findViewById(R.id.conference_pin2_layout);
        ((TextView)pin2Layout.findViewById(R.id.phone_number_label)).setText(R.string.pre_bridge_security_pin);
        pin2EditText = (EditText)pin2Layout.findViewById(R.id.phone_number_edit);
        pin2EditText.setHint(R.string.hintsecuritypin);

        View webUrlLayout = view.findViewById(R.id.web_url_layout);
        ((TextView)webUrlLayout.findViewById(R.id.phone_number_label)).setText(R.string.web_url);
        webUrlEditText = (EditText)webUrlLayout.findViewById(R.id.phone_number_edit);
        webUrlEditText.setHint(R.string.web_url);
        webUrlEditText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        // The URL row stays hidden, but its text is still pre-filled and sent to ContactTask.
        webUrlLayout.setVisibility(View.GONE);

        // Completes a bare user name with a default domain once the field loses focus.
        setupMessagingIdLostFocusListener(chatIdEditText);
    	ok_button = (Button)view.findViewById(R.id.ok);
    	ok_button.setOnClickListener(this);
    	cancel_button = (Button)view.findViewById(R.id.cancel);
    	cancel_button.setOnClickListener(this);

        if (isConference) {
            homeNumberLayout.setVisibility(View.GONE);
        }

        // The chat id row is shown only when adding a non-conference contact.
        if (isConference || contact != null) {
            chatIdLayout.setVisibility(View.GONE);
        }

    	Bundle extras = getArguments();
        // Only the first entry of each contact list is shown; for new contacts the extras fill the
        // number and name, with empty strings when a key is absent.
        if (contact != null) {
    		if (!contact.getJidList().isEmpty()) {
				chatIdEditText.setText(contact.getJidList().get(0));
			}
    		displayNameEditText.setText(contact.getName());

            if (!contact.getHomePhoneList().isEmpty()) {
                homeNumberEditText.setText(contact.getHomePhoneList().get(0).getNumber());
            }

            if (!contact.getConfNumberList().isEmpty()) {
                Communication confNumber = contact.getConfNumberList().get(0);
                confNumberEditText.setText(confNumber.getNumber());
                pin1EditText.setText(confNumber.getPinOne());
                pin2EditText.setText(confNumber.getPinTwo());
            }

            webUrlEditText.setText(contact.getWeb());
    	} else if (extras != null) {
            homeNumberEditText.setText(extras.getString(EXTRA_NUMBER,""));
            displayNameEditText.setText(extras.getString(EXTRA_NAME,""));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar is set in initToolbar, so it is null only if the view was never created.
        if (toolbar != null) {
            ContextUtils.announceForAccessibilityCompat(getActivity(), getView(), toolbar.getTitle());
        }
    }

    private void initToolbar(View root) {
        toolbar = (Toolbar) root.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);

        updateToolbar();

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setTitle(toolbarTitle);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Invalidates the activity's menu only while attached, then prepares this toolbar's own menu
     * directly because it is not the activity's action bar.
     */
    @Override
    public void updateToolbar() {
        if (getActivity() != null && !isDetached()) {
            getActivity().supportInvalidateOptionsMenu();
        }

        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    private void setupMessagingIdLostFocusListener(final EditText editMessagingId) {
        if(editMessagingId != null) {
            View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    String username = null;
                    // On gaining focus username stays null, so the empty branch only logs and the
                    // text is left alone.
                    if(hasFocus==false) {
                        username = editMessagingId.getText().toString();
                    }

                    if(TextUtils.isEmpty(username)) {
                        Log.i(TAG, "setupMessagingIdLostFocusListener()#onFocusChange()#    username is empty");
                    } else if (ClientCommonApplication.getInstance().isXmppEnabled() == false || username.contains("@")) {
                        return;
                    } else {
                        addDefaultDomain(username);
                    }
                }

				private void addDefaultDomain(String userPart) {
					String user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
					String defaultXmppDomain = ClientCommonApplication.getInstance().getUCConfiguration().getXmppDomain();
					if(!TextUtils.isEmpty(user)) {
						if (user.indexOf('@') > -1) {
							defaultXmppDomain = user.substring(user.indexOf('@') + 1);
						}
					}
					String newUserName = userPart + "@" + defaultXmppDomain;
					editMessagingId.setText(newUserName);
				}
            };
            editMessagingId.setOnFocusChangeListener(mOnFocusChangeListener);
        }
    }

	@Override
	public void onClick(View view) {
		Activity activity = getActivity();
		// Clicks that arrive after the fragment has lost its activity are ignored.
		if (activity != null && !isDetached()) {
        if (view.getId() == R.id.cancel) {
        	hideKeyboard();
        	onBackPressed();
        } else if (view.getId() == R.id.ok) {
        	hideKeyboard();
        	String displayname = displayNameEditText.getText().toString();
            // Lowercased here, so the JID check, self comparison and duplicate lookup all work on
            // lower-case text.
            String chatId = chatIdEditText.getText().toString().toLowerCase();
			String number = homeNumberEditText.getText().toString();
            String conferenceNumber = confNumberEditText.getText().toString();
            String pin1 = pin1EditText.getText().toString();
            String pin2 = pin2EditText.getText().toString();
            String url = webUrlEditText.getText().toString();

            // At least one of chat id, conference number or home number is required; PINs or a URL
            // alone are not enough, and the message depends on the mode.
            if (TextUtils.isEmpty(chatId) && TextUtils.isEmpty(conferenceNumber) && TextUtils.isEmpty(number)) {
                if (isConference) {
                    Toast.makeText(activity, getString(R.string.please_input_conference_information), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, getString(R.string.please_input_contact_information), Toast.LENGTH_SHORT).show();
                }
                return;
            }

            if(!TextUtils.isEmpty(chatId)) {
                // A chat id is only accepted once the XMPP parameters are confirmed.
                if (ClientCommonApplication.getInstance().getXmppManager().hasConfirmedParams() == false) {
                    Toast.makeText(activity, getString(R.string.xmppremind), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A result of 0 also catches a leading '@': "@x" is treated as a bare user part
                // and gets the default domain through the R.string.uri format.
                if (chatId.indexOf('@') <= 0) {
                    String user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
                    String defaultXmppDomain = ClientCommonApplication.getInstance().getUCConfiguration()
                            .getXmppDomain();
                    if (!TextUtils.isEmpty(user) && user.indexOf('@') > -1) {
                        defaultXmppDomain = user.substring(user.indexOf('@') + 1);
                    }
                    chatId = getString(R.string.uri, chatId, defaultXmppDomain);
                }

                // The full JID check runs after the domain has been added.
                if (!StringUtils.isMatchFullJID(chatId)) {
                    Toast.makeText(activity, getString(R.string.invalidcontactname), Toast.LENGTH_SHORT).show();
                    return;
                }

                UCConfiguration configuration = ClientCommonApplication.getInstance().getUCConfiguration();
                String userForCompared = configuration.getXmppUserName();
                // Stops the user from adding their own account, compared without regard to case.
                if (chatId.equalsIgnoreCase(userForCompared)) {
                    Toast.makeText(activity, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only new contacts are checked for duplicates; an edit keeps its existing
                // address.
                boolean contactAlreadyExists = false;
                if (contact == null) {
                    contactAlreadyExists = ClientCommonApplication.getInstance().getXmppContactManager()
                            .findContactByXmppUri(chatId) != null;
                }
                if (contactAlreadyExists) {
                    String errorText;
                    try {
                        // The message shows the text as typed, not the completed chatId; if
                        // formatting throws, the plain string is used.
                        String tempId = chatIdEditText.getText().toString().toLowerCase();
                        errorText = getString(R.string.search_exists, tempId);
                    } catch (Exception e) {
                        errorText = getString(R.string.search_exists);
                    }
                    Toast.makeText(activity, errorText, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

			// Checked after the chat id rules, so chat id errors are reported first.
			if (displayname.length() > CONTACT_DISPLAYNAME_MAXLENGTH) {
				Toast.makeText(activity, getString(R.string.contactdisplaynametoolong), Toast.LENGTH_SHORT).show();
				return;
			}

            // The task runs only when the address book can be uploaded; otherwise the schema error
            // toast is shown and nothing is saved.
            boolean isAddressbookSchemaLoaded = ClientCommonApplication.getInstance().getXmppContactManager()
                        .getAddressbook().canUploadAddressBook();
            if(isAddressbookSchemaLoaded) {
                // chatId may be empty when only phone or conference numbers were entered;
                // contactID and isConference tell the task whether to add or edit.
                contactTask = new ContactTask(activity, chatId, displayname, number,
                        conferenceNumber, pin1, pin2, url, contactID, isConference);
                contactTask.setOnContactAddSuccessListener(this);
                contactTask.execute();
            } else {
                BackgroundToast.show(activity,
                        activity.getString(R.string.address_book_schema_error));
            }
        }
		}
    }

    @Override
	public void onDestroy() {
		// Closes the task's dialog before the fragment is destroyed.
		if (contactTask != null)
			contactTask.dismissDialog();
		super.onDestroy();
	}

	@Override
	protected View getFocusPool() {
		return focusPool;
	}

    /**
     * Called by ContactTask after a successful save, and closes the form.
     */
    @Override
    public void onContactSuccessfullyAdded() {
        onBackPressed();
    }

    /**
     * The keyboard is hidden first; getActivity() is null once the fragment is detached, so the
     * back call is skipped then.
     */
    private void onBackPressed() {
        hideKeyboard();
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Group spinner list adapter class
     */
    public static class GroupListAdapter extends ArrayAdapter<Group> {
        /**
         * Kept so each row can read its group's name by position.
         */
        private List<Group> groups;
        public GroupListAdapter(Context context, List<Group> groups) {
            // simple_spinner_item is a single TextView, which is why getView can cast the row to
            // TextView.
            super(context, android.R.layout.simple_spinner_item, groups);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.groups = groups;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row text is replaced with the group name instead of the adapter's default text
            // for the item.
            View view = super.getView(position, convertView, parent);
            if (view != null) {
                TextView tv = (TextView) view;
                Group g = groups.get(position);
                String gDesc = g.getName();
                tv.setText(gDesc);
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view != null) {
                TextView tv = (TextView) view;
                Group g = groups.get(position);
                String gDesc = g.getName();
                tv.setText(gDesc);
            }
            return view;
        }
    }
}
