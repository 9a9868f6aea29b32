/*
 * Shows the user's XMPP contacts as a searchable, tickable list and hands the ticked URIs to a
 * GroupChatChooserListener. The two newInstance methods store arguments for one of three starts.
 * With a buddy JID, that row starts ticked. With a session id and an occupant list, those rows are
 * marked as in the chat and can't be toggled. With no arguments, nothing is preset. initBuddyList
 * builds buddies once, and the search field swaps filteredBuddies between buddies and a search
 * result. Taps act on filteredBuddies, while onDone reads buddies and passes the session id, or
 * null, back with the chosen URIs.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.common.listener.GroupChatChooserListener;
import com.belrito.android.xmpp.ParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Chooses the buddies of a group chat: a new one, one grown from a single
 * chat (that buddy is chosen already) or more participants for a running
 * group chat (its occupants are shown as already in the chat).
 */
public class GroupChatChooserFragment extends BaseFragment {
    private static final String ARG_BUDDY_JID = "ARG_BUDDY_JID";
    private static final String ARG_SESSION_ID = "ARG_SESSION_ID";
    private static final String ARG_IN_CHAT_BUDDIES = "ARG_IN_CHAT_BUDDIES";

    /**
     * May stay null; onDone then validates the choice and hides the keyboard but reports nothing.
     */
    private GroupChatChooserListener groupChatChooserListener;
    /**
     * The full, sorted list; onDone reads the selection from this list, not from the filtered
     * view.
     */
    private ArrayList<ParticipantData> buddies;
    /**
     * Starts as the same list object as buddies and is replaced by each search; item taps index
     * into it, so it must match what the adapter shows.
     */
    private ArrayList<ParticipantData> filteredBuddies;
    private ParticipantAdapter adapter;
    private EditText searchField;

    /**
     * @param buddyJID the buddy of the single chat that becomes a group chat
     */
    public static GroupChatChooserFragment newInstance(String buddyJID) {
        GroupChatChooserFragment fragment = new GroupChatChooserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BUDDY_JID, buddyJID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @param sessionId the running group chat
     * @param buddiesInChat its occupants
     */
    public static GroupChatChooserFragment newInstance(String sessionId, ArrayList<String> buddiesInChat) {
        GroupChatChooserFragment fragment = new GroupChatChooserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SESSION_ID, sessionId);
        args.putStringArrayList(ARG_IN_CHAT_BUDDIES, buddiesInChat);
        fragment.setArguments(args);
        return fragment;
    }

    public void setGroupChatChooserListener(GroupChatChooserListener listener) {
        this.groupChatChooserListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        searchField = new EditText(inflater.getContext());
        searchField.setHint(R.string.search);
        searchField.setSingleLine(true);
        layout.addView(searchField);

        ListView listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button doneButton = new Button(inflater.getContext());
        doneButton.setId(android.R.id.button1);
        doneButton.setText(R.string.ok);
        layout.addView(doneButton);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.start_new_chat);

        Bundle args = getArguments();
        String buddyJid = args == null ? null : args.getString(ARG_BUDDY_JID);
        ArrayList<String> inChat = args == null ? null : args.getStringArrayList(ARG_IN_CHAT_BUDDIES);
        initBuddyList(buddyJid, inChat);
        // With no XMPP contacts the screen closes at once, and returning here leaves the adapter
        // and the search listener unset.
        if (buddies.isEmpty()) {
            Toast.makeText(getActivity(), R.string.group_chat_no_contacts_found, Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        adapter = new ParticipantAdapter(getActivity(), filteredBuddies, true);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                ParticipantData buddy = filteredBuddies.get(position);
                // Rows already in the chat ignore taps, so their flags never change here.
                if (!buddy.isInChat()) {
                    buddy.setSelected(!buddy.isSelected());
                    adapter.updateBuddySelection(itemView);
                }
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                // An empty or blank query restores the full list; otherwise the search runs over a
                // read-only view of buddies, so it can't change the master list.
                filteredBuddies = TextUtils.isEmpty(text) ? buddies : ClientCommonApplication.getInstance()
                        .getXmppContactManager().searchParticipants(text, Collections.unmodifiableList(buddies));
                // The adapter is handed the list each time because filteredBuddies now names a
                // different list object.
                adapter.update(filteredBuddies, text);
            }
        });

        view.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });
    }

    private void initBuddyList(String buddyJid, ArrayList<String> inChat) {
        buddies = new ArrayList<>();
        for (XMPPContact xmppContact : ClientCommonApplication.getInstance().getXmppContactManager().getXMPPContacts()) {
            String uri = xmppContact.getUri();
            String sortName = xmppContact.getDisplayName();
            String displayName = sortName;
            // Default names come from the XMPP contact; the first and last names stay empty unless
            // an address-book entry is found.
            String firstName = "";
            String lastName = "";
            ArrayList<ExtendedContact> exContacts = ClientCommonApplication.getInstance().getXmppContactManager()
                    .getAddressbook().getContactsByJid(uri);
            if (exContacts != null && !exContacts.isEmpty()) {
                // When several address-book contacts share this JID, the first one supplies the
                // names.
                ExtendedContact exContact = exContacts.get(0);
                sortName = exContact.getName();
                displayName = ContactUtils.getDisplayName(exContact);
                firstName = exContact.getFirstName();
                lastName = exContact.getLastName();
            }
            ParticipantData buddy = new ParticipantData(uri, xmppContact, sortName, displayName, firstName, lastName);
            // Being in the chat wins over preselection: if buddyJid is also an occupant, that row
            // is marked as in the chat and left unticked. Example: with occupants [a, b] and
            // buddyJid b, row b is in the chat and not selected.
            if (inChat != null && inChat.contains(uri)) {
                buddy.setInChat(true);
            } else if (uri != null && uri.equals(buddyJid)) {
                buddy.setSelected(true);
            }
            buddies.add(buddy);
        }
        // Sorted before filteredBuddies points at it, so the unfiltered view is sorted too.
        ContactUtils.sortParticipants(buddies);
        filteredBuddies = buddies;
    }

    private void onDone() {
        ArrayList<String> chosen = new ArrayList<>();
        for (ParticipantData buddy : buddies) {
            // In-chat rows are skipped even when flagged, so only new participants are sent.
            if (buddy.isSelected() && !buddy.isInChat()) {
                chosen.add(buddy.getContactUri());
            }
        }
        // When nothing new is chosen, the screen stays open with a hint and the listener is not
        // called.
        if (chosen.isEmpty()) {
            Toast.makeText(getActivity(), R.string.group_chat_no_participants_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        hideKeyboard(searchField);
        if (groupChatChooserListener != null) {
            Bundle args = getArguments();
            // The session id is null for the single-buddy and no-argument starts.
            groupChatChooserListener.onMultipleParticipantsChosen(
                    args == null ? null : args.getString(ARG_SESSION_ID), chosen);
        }
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

    @Override
    public void updateToolbar() {
    }
}
