/*
 * Lets the user pick one contact for a one-to-one chat from a filterable list. onViewCreated keeps
 * at most one XMPP contact per address-book contact, turns them into sorted ParticipantData in
 * initBuddieList and shows them through ParticipantAdapter. Each text change cancels the previous
 * SearchBuddieTask and starts a new one; its result becomes mFilteredBuddies and refreshes the
 * adapter. Tapping a row passes that entry's contact URI to the registered
 * SingleChatChooserListener. With no contacts at all, a toast is shown and the activity is
 * finished.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.common.listener.SingleChatChooserListener;
import com.belrito.android.xmpp.ParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class SingleChatChooserFragment extends BaseFragment {
    public static final String SELECTED_BUDDY_EXTRA = "SELECTED_BUDDY_EXTRA";
    private Context mContext;
    /**
     * Full sorted list built once in initBuddieList and used as the source for every search.
     */
    private ArrayList<ParticipantData> mBuddies;
    /**
     * Rows currently shown; it starts as the same instance as mBuddies, and row clicks index into
     * it.
     */
    private ArrayList<ParticipantData> mFilteredBuddies;

    private ParticipantAdapter mAdapter;

    private SingleChatChooserListener mSingleChatChooserListener;
    private EditText mSearchField;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept here and used for the toast shown when the activity is
        // finished.
        mContext = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_single_chat_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
        final List<AbstractContact> onlineContacts = new ArrayList<>();
        List<AbstractContact> contacts = Collections.unmodifiableList(ClientCommonApplication.getInstance()
                .getXmppContactManager().getContacts());
        for (AbstractContact contact : contacts) {
            // Walks the contact's JIDs and adds the first XMPP contact found by URI, or else a
            // temporary one built from the contact; break keeps one entry per contact.
            // Non-extended contacts are added as they are.
            if (contact instanceof ExtendedContact) {
                ArrayList<String> jids = ((ExtendedContact) contact).getJidList();
                if (!jids.isEmpty()) {
                    for (String jid : jids) {
                        AbstractContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
                                .findContactByXmppUri(jid);
                        if (xmppContact == null) {
                            xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
                                    .createTempXmppContact((ExtendedContact) contact);
                        }
                        if (xmppContact != null) {
                            onlineContacts.add(xmppContact);
                            break;
                        }
                    }
                }
            } else {
                onlineContacts.add(contact);
            }
        }

        // finish() does not return from this method, so setup below still runs on the empty list.
        if (onlineContacts.size() == 0) {
            Toast.makeText(mContext, R.string.group_chat_no_contacts_found, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        initBuddieList(onlineContacts);

        TextWatcher searchRoomTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A task cancelled this way does not call onPostExecute, so a stale search cannot
                // overwrite the newer result once it is cancelled.
                if (searchBuddieTask != null) {
                    searchBuddieTask.cancel(true);
                }
                // mBuddies is set by initBuddieList above, so this check passes once the view is
                // set up.
                if (mBuddies != null) {
                    searchBuddieTask = new SearchBuddieTask(mBuddies);
                    searchBuddieTask.execute(mSearchField.getText().toString().trim());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        mSearchField = (EditText) view.findViewById(R.id.search_buddies);
        if (mSearchField != null) {
            mSearchField.addTextChangedListener(searchRoomTextWatcher);
        }

        // The adapter starts with the full list; each finished search replaces its contents.
        mAdapter = new ParticipantAdapter(getActivity(), mBuddies, false);
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mSingleChatChooserListener != null) {
                    // Valid because mFilteredBuddies and the adapter rows are set from the same
                    // result in onPostExecute.
                    mSingleChatChooserListener.onParticipantChosen(mFilteredBuddies.get(position).getContactUri());
                }
            }
        });

        showKeyboard(mSearchField);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null) {
            ContextUtils.announceForAccessibilityCompat(getActivity(), getView(), toolbar.getTitle());
        }
    }

    private void initToolbar(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        updateToolbar();
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setTitle(R.string.start_new_chat);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(mSearchField);
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void updateToolbar() {
        if (getActivity() != null && !isDetached()) {
            getActivity().supportInvalidateOptionsMenu();
        }
        if (toolbar != null) {
            // The toolbar's own menu is also prepared through this fragment's
            // onPrepareOptionsMenu.
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    private void initBuddieList(List<AbstractContact> contacts) {
        mBuddies = new ArrayList<>();
        mFilteredBuddies = mBuddies;
        for (AbstractContact contact : contacts) {
            String sortName;
            String displayName;
            String firstName = "";
            String lastName = "";
            // Every contact passed in must be an XMPPContact, or this cast throws.
            XMPPContact xmppContact = (XMPPContact) contact;
            String uri = xmppContact.getUri();
            ExtendedContact exContact;
            ArrayList<ExtendedContact> exContacts = ClientCommonApplication.getInstance().getXmppContactManager()
                    .getAddressbook().getContactsByJid(xmppContact.getUri());
            // Names come from the first address-book entry with this JID; without one, the XMPP
            // display name serves as both sort and display name, and first and last names stay
            // empty.
            if (exContacts != null && !exContacts.isEmpty()) {
                exContact = exContacts.get(0);
                sortName = exContact.getName();
                displayName = ContactUtils.getDisplayName(exContact);
                firstName = exContact.getFirstName();
                lastName = exContact.getLastName();
            } else {
                sortName = xmppContact.getDisplayName();
                displayName = sortName;
            }
            mBuddies.add(new ParticipantData(uri, xmppContact, sortName, displayName, firstName, lastName));
        }
        // Sorted once here, so every search works on the sorted list.
        ContactUtils.sortParticipants(mBuddies);
    }

    public void setSingleChatChooserListener(SingleChatChooserListener mSingleChatChooserListener) {
        this.mSingleChatChooserListener = mSingleChatChooserListener;
    }

    private SearchBuddieTask searchBuddieTask;

    private class SearchBuddieTask extends AsyncTask<String, Void, ArrayList<ParticipantData>> {
        /**
         * Takes the outer list reference at creation and hides the outer field of the same name
         * inside the task.
         */
        private ArrayList<ParticipantData> mBuddies;

        public SearchBuddieTask(ArrayList<ParticipantData> buddies) {
            this.mBuddies = buddies;
        }

        @Override
        protected ArrayList<ParticipantData> doInBackground(String... params) {
            ArrayList<ParticipantData> result;
            // An empty query returns the full list instance itself, so mFilteredBuddies and
            // mBuddies become the same list again.
            if (!TextUtils.isEmpty(params[0])) {
                result = ClientCommonApplication.getInstance().getXmppContactManager().searchParticipants(params[0],
                        Collections.unmodifiableList(mBuddies));
            } else {
                result = mBuddies;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<ParticipantData> result) {
            mFilteredBuddies = result;
            // The adapter gets the current field text untrimmed, while the search above used the
            // trimmed text.
            mAdapter.update(result, mSearchField.getText().toString());
        }
    }

    @Override
    protected View getFocusPool() {
        return null;
    }
}
