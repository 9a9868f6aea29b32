/*
 * Lets the user name a contact group and tick its members from the address book, either creating a
 * group or editing the one chosen by groupId. onCreateView builds the name field, a list and a
 * save button in code. onViewCreated fills the list with one ParticipantData per ExtendedContact,
 * pre-ticks those whose id is in buddiesInGroup, and wires taps and the button. save checks the
 * connection and the name, writes the group into the address book, passes it to the XMPP manager,
 * notifies contact listeners and closes the activity. List taps and save share the contacts list,
 * so both see the same selection flags.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.xmpp.ParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Creates a custom contact group, or edits one (its name and members), in
 * the address book kept in the XMPP contact storage.
 */
public class ContactsGroupFragment extends BaseFragment {
    /**
     * Marks a fragment that has no group to edit; it is compared against groupId and is never
     * stored on a Group, since a new group gets Group.NEW_GROUP_ID instead.
     */
    private static final int NO_GROUP = -101;

    private final int groupId;
    /**
     * May be null for a new group, and then every row starts unticked; holds address-book contact
     * ids, matched against ExtendedContact.getId().
     */
    private final ArrayList<Integer> buddiesInGroup;

    private EditText nameEdit;
    private ArrayList<ParticipantData> contacts;
    private ParticipantAdapter adapter;

    /** A new group. */
    public ContactsGroupFragment() {
        this(NO_GROUP, null);
    }

    /**
     * @param groupId the group to edit
     * @param buddiesInGroup ids of the address-book contacts in the group
     */
    public ContactsGroupFragment(int groupId, ArrayList<Integer> buddiesInGroup) {
        this.groupId = groupId;
        this.buddiesInGroup = buddiesInGroup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        nameEdit = new EditText(inflater.getContext());
        nameEdit.setHint(R.string.group_name_hint);
        nameEdit.setSingleLine(true);
        layout.addView(nameEdit);

        ListView listView = new ListView(inflater.getContext());
        // The fixed ids let onViewCreated find the list and the button again from the returned
        // view.
        listView.setId(android.R.id.list);
        // A height of 0 with weight 1 makes the list take all the height left between the name
        // field and the save button.
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button saveButton = new Button(inflater.getContext());
        saveButton.setId(android.R.id.button1);
        saveButton.setText(R.string.save);
        layout.addView(saveButton);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Addressbook addressbook = getAddressbook();
        // A groupId whose group no longer exists falls back to the new-group title and an empty
        // name, and save then creates a new group as well.
        Group group = groupId == NO_GROUP ? null : addressbook.getGroupById(groupId);
        getActivity().setTitle(group == null ? R.string.contact_add_group : R.string.contact_edit_group);
        if (group != null) {
            nameEdit.setText(group.getName());
        }

        contacts = new ArrayList<>();
        for (AbstractContact contact : addressbook.getContactList()) {
            if (contact instanceof ExtendedContact) {
                ExtendedContact exContact = (ExtendedContact) contact;
                List<String> jids = exContact.getJidList();
                // A contact without any JID gets an empty URI instead of failing on get(0).
                String uri = jids.isEmpty() ? "" : jids.get(0);
                ParticipantData data = new ParticipantData(uri,
                        ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(uri),
                        exContact.getName(), ContactUtils.getDisplayName(exContact), exContact.getFirstName(),
                        exContact.getLastName(), exContact.getId());
                data.setSelected(buddiesInGroup != null && buddiesInGroup.contains(exContact.getId()));
                contacts.add(data);
            }
        }
        // Sorting must come before the adapter is built: click positions index straight into
        // contacts, so the list and the adapter have to share this order.
        ContactUtils.sortParticipants(contacts);

        adapter = new ParticipantAdapter(getActivity(), contacts, true);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Toggles the flag on the shared data object, then lets the adapter redraw only
                // this row instead of the whole list.
                ParticipantData data = contacts.get(position);
                data.setSelected(!data.isSelected());
                adapter.updateBuddySelection(itemView);
            }
        });

        view.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private Addressbook getAddressbook() {
        return ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook();
    }

    private void save() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Checked first, so nothing is written to the address book while offline.
        if (!app.isXmppConnected()) {
            Toast.makeText(getActivity(), R.string.connectionlost, Toast.LENGTH_SHORT).show();
            return;
        }
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getActivity(), R.string.group_name_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        Addressbook addressbook = getAddressbook();
        Group existing = addressbook.findGroupByName(name);
        // Rejects a name that another group already uses, while keeping the same name on the
        // edited group passes because the ids match. Example: editing group 5, named Team, and
        // saving Team finds group 5, and 5 == 5, so it goes on. A new group (groupId -101) saved
        // as Team while group 5 holds that name is refused.
        if (existing != null && existing.getId() != groupId) {
            Toast.makeText(getActivity(), R.string.group_name_exists, Toast.LENGTH_SHORT).show();
            return;
        }

        // Looked up again at save time, so an edit works on the address book's current Group
        // object.
        Group group = groupId == NO_GROUP ? null : addressbook.getGroupById(groupId);
        if (group == null) {
            group = new Group();
            // Only a new Group gets an id and an order here; an existing group keeps its own.
            group.setId(Group.NEW_GROUP_ID);
            group.setOrder(-1);
        }
        group.setName(name);
        List<AbstractContact> members = new ArrayList<>();
        for (ParticipantData data : contacts) {
            if (data.isSelected()) {
                // Members are resolved by id from the address book at save time, and a ticked
                // contact that has since been removed is dropped without notice.
                ExtendedContact contact = addressbook.getContactById(data.getExtendedContactId());
                if (contact != null) {
                    members.add(contact);
                }
            }
        }
        // Replaces the whole member list, so unticking a contact removes it from the group.
        group.setContacts(members);

        // The local address book is updated before the XMPP manager is asked to edit the group,
        // and listeners are notified last so they read the new state.
        addressbook.updateGroup(group);
        app.getXmppManager().editGroup(group, addressbook);
        app.getXmppContactManager().notifyContactDataChanged();
        hideKeyboard(nameEdit);
        getActivity().finish();
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

    @Override
    public void updateToolbar() {
    }
}
