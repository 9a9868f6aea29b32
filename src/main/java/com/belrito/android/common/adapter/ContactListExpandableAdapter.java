/*
 * Feeds an expandable contact list in which each group header shows a name and contact count, and
 * each child row shows one contact or a single placeholder row. The displayed groups are built by
 * generateAllGroups, which adds a non-empty favorites group at the front and a synthetic "all
 * contacts" group at the end of the caller's group list. Header clicks, Enter/Space/D-pad-center
 * key releases and child clicks are not handled here. They are passed as positions to the
 * GroupEventListener, which must expand, collapse or act on them. Filter text, the favorites group
 * and the selected contact are adapter state; changing any of them rebuilds or redraws the rows
 * through notifyDataSetChanged.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.fragments.GroupOverflowFragment;
import com.belrito.android.common.view.TintableImageView;
import com.belrito.android.common.view.utils.TextHighlighter;
import com.belrito.android.xmpp.GeoLocation;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ResUtils;

import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ContactListExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * View types returned by getChildType, so that a recycled placeholder view is only handed back
     * for another placeholder, and a contact row only for another contact.
     */
    private static final int TYPE_EMPTY = 0;
    private static final int TYPE_CONTACT = 1;

    public static final String GROUP_OVERFLOW_FRAGMENT_TAG = "GROUP_OVERFLOW_FRAGMENT_TAG";

    /**
     * Child id reported for the single placeholder row of an empty group.
     */
    private static final int EMPTY_GROUP_ID = -1000;
    /**
     * Id given to the synthetic all-contacts group; code compares against it to hide the overflow
     * button and to choose the empty-group text.
     */
    private static final int ALL_CONTACTS_GROUP_ID = -100;

    private LayoutInflater layoutInflater;
    private Context context;
    private List<AbstractContact> list;
    private Group favorites;
    private String searchStr;
    private XmppAvatarManager xmppAvatarManager;
    private TextHighlighter textHighlighter;
    /**
     * Compared with equals in populateItemSelection; null means no row is highlighted.
     */
    private AbstractContact mSelectedContact;

    private GroupEventListener groupEventListener;

    /**
     * Holds the very list object the caller passed in, after generateAllGroups has added to it.
     */
    private List<Group> allGroups;

    /**
     * @param context            context
     * @param list               contacts
     * @param favoritesGroup     group of favorite contacts
     * @param groups             other groups
     * @param groupEventListener listener
     */
    public ContactListExpandableAdapter(Context context, List<AbstractContact> list, Group favoritesGroup,
            List<Group> groups, GroupEventListener groupEventListener) {
        // An empty search string means names are shown without highlighting.
        this(context, list, favoritesGroup, "", groups, groupEventListener);
    }

    /**
     * @param context            context
     * @param list               contact list
     * @param searchStr          search string
     * @param allUserGroups      full list of user groups
     * @param groupEventListener listener
     */
    public ContactListExpandableAdapter(Context context, List<AbstractContact> list, String searchStr,
            List<Group> allUserGroups, GroupEventListener groupEventListener) {
        // No favorites group is built in this mode, so only user groups and the all-contacts group
        // appear.
        this(context, list, null, searchStr, allUserGroups, groupEventListener);
    }

    /**
     * @param context            context
     * @param list               contacts
     * @param favoritesGroup     null if it should not be created separated group
     * @param displayString      search string
     * @param groups             other groups
     * @param groupEventListener listener
     */
    private ContactListExpandableAdapter(Context context, List<AbstractContact> list, Group favoritesGroup,
            String displayString, List<Group> groups, GroupEventListener groupEventListener) {
        this.list = list;
        this.context = context;
        this.favorites = favoritesGroup;
        this.searchStr = displayString;
        xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();
        textHighlighter = new TextHighlighter(context);

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.groupEventListener = groupEventListener;

        // Must run last, because generateAllGroups reads favorites, list and context set above.
        generateAllGroups(groups);
    }

    /**
     * Adds to the caller's list in place rather than building a new one. For example, groups
     * [Work, Family], favorites holding 2 contacts and a list of 5 contacts give [Favorites, Work,
     * Family, All contacts].
     */
    private void generateAllGroups(List<Group> groups) {
        // A null or contact-less favorites group is left out entirely; otherwise it is renamed to
        // the localized favorites title before being put at index 0.
        if (favorites != null && favorites.getContacts().size() > 0) {
            favorites.setName(context.getString(R.string.favorites));
            groups.add(0, favorites);
        }

        // With no contacts at all, the all-contacts group is not added.
        if (!list.isEmpty()) {
            Group allContactsGroup = new Group();
            allContactsGroup.setName(context.getString(R.string.all_contacts));
            allContactsGroup.setContacts(list);
            allContactsGroup.setId(ALL_CONTACTS_GROUP_ID);
            groups.add(allContactsGroup);
        }

        allGroups = groups;
    }

    @Override
    public int getGroupCount() {
        return allGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Group group = allGroups.get(groupPosition);
        List<AbstractContact> contactList = group.getContacts();

        // An empty group normally has no children, but an empty all-contacts or default-id group
        // reports 1 so that getEmptyView can show its message. For example, an empty user group
        // gives 0, an empty default-id group gives 1, and a group of 3 contacts gives 3.
        return contactList.isEmpty() ? ((group.getId() == ALL_CONTACTS_GROUP_ID || group.hasDefaultId()) ? 1 : 0)
                : contactList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return allGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return allGroups.get(groupPosition).getContacts().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return allGroups.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        List<AbstractContact> contacts = allGroups.get(groupPosition).getContacts();
        // The placeholder row has no contact behind it, so it gets the fixed EMPTY_GROUP_ID
        // instead.
        return contacts.isEmpty() ? EMPTY_GROUP_ID : contacts.get(childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from Group and contact getId values, with EMPTY_GROUP_ID used for placeholders.
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {

        GroupViewHolder groupHolder;

        // A new header view is built only when there is none to recycle. The overflow drawable is
        // tinted once per inflated view, and the holder is stored in the tag for later binds.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.addressbook_item_title, parent, false);

            groupHolder = new GroupViewHolder();
            groupHolder.titleLayout = (RelativeLayout) convertView.findViewById(R.id.title_layout);
            groupHolder.title = (TextView) convertView.findViewById(R.id.title);
            groupHolder.favoriteIndicator = (ImageView) convertView.findViewById(R.id.favorite_indicator);
            groupHolder.groupIndicator = (TintableImageView) convertView.findViewById(R.id.group_indicator);
            groupHolder.groupOverflow = (ImageView) convertView.findViewById(R.id.group_overflow);

            Drawable mGroupOverflow = ResUtils
                    .generateReusableTintedDrawable(R.drawable.group_overflow_regular, R.color.PrimaryButton);
            groupHolder.groupOverflow.setImageDrawable(mGroupOverflow);

            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupViewHolder) convertView.getTag();
        }

        final Group group = allGroups.get(groupPosition);
        // The count uses the real contact list, so an empty group reads, for example, "Work (0)"
        // even while it shows a placeholder child.
        StringBuffer title = new StringBuffer(group.getName());
        title.append(" (");
        title.append(group.getContacts().size());
        title.append(')');

        groupHolder.title.setText(title.toString());

        // With favorites null this comparison is false, so no header shows the indicator.
        if (group.equals(favorites)) {
            groupHolder.favoriteIndicator.setVisibility(View.VISIBLE);
        } else {
            groupHolder.favoriteIndicator.setVisibility(View.GONE);
        }

        if (isExpanded) {
            groupHolder.groupIndicator.setImageResource(R.drawable.group_indicator_arrow_expanded);
        } else {
            groupHolder.groupIndicator.setImageResource(R.drawable.group_indicator_arrow);
        }

        // The overflow button is shown only on tablets, and only for user groups; default-id
        // groups and the all-contacts group never get it.
        if (group.hasDefaultId() || group.getId() == ALL_CONTACTS_GROUP_ID
                || !ClientCommonApplication.getInstance().isTablet()) {
            groupHolder.groupOverflow.setVisibility(View.GONE);
        } else {
            groupHolder.groupOverflow.setVisibility(View.VISIBLE);
        }

        // Listeners are set again on every bind, because a recycled view would otherwise keep
        // acting on the group it was first bound to.
        groupHolder.groupOverflow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Requires the adapter's context to be a MainActivity; any other context fails
                // this cast when the button is tapped.
                FragmentManager fragmentManager = ((MainActivity) context).getSupportFragmentManager();
                GroupOverflowFragment groupOverflowFragment = new GroupOverflowFragment();
                int[] position = new int[2];

                // get the location of the view in the window, fill it into the
                // buttons array
                view.getLocationInWindow(position);

                // pass along group overflow x,y coordinates and its size
                Bundle args = new Bundle();
                // The bounds are in window coordinates. For example, a 48x48 button at (100, 200)
                // sends left 100, top 200, right 148 and bottom 248.
                args.putInt("LOC_LEFT", position[0]);
                args.putInt("LOC_TOP", position[1]);
                args.putInt("LOC_RIGHT", position[0] + view.getMeasuredWidth());
                args.putInt("LOC_BOTTOM", position[1] + view.getMeasuredHeight());
                groupOverflowFragment.setArguments(args);

                // pass group data to fragment
                groupOverflowFragment.setGroup(group);
                // Shown under a public tag constant so other code can look the dialog up in the
                // fragment manager.
                groupOverflowFragment.show(fragmentManager, GROUP_OVERFLOW_FRAGMENT_TAG);
            }
        });

        // isExpanded is the state captured when the header was bound. The adapter does not toggle
        // anything itself; it asks the listener to collapse or expand.
        groupHolder.titleLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isExpanded) {
                    groupEventListener.onCollapseGroup(groupPosition);
                } else {
                    groupEventListener.onExpandGroup(groupPosition);
                }
            }
        });

        // Enter, Space and D-pad center act like a tap, but only on key release.
        groupHolder.titleLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SPACE)
                            || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                        if (isExpanded) {
                            groupEventListener.onCollapseGroup(groupPosition);
                        } else {
                            groupEventListener.onExpandGroup(groupPosition);
                        }
                        return true;
                    }
                } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The matching key press is consumed too, so the platform's own handling of
                    // that key does not run as well.
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SPACE)
                            || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                        return true;
                    }
                }
                return false;
            }
        });

        // Spoken description: the visible title, followed by the localized word for expanded or
        // collapsed.
        convertView.setContentDescription(groupHolder.title.getText() + "\n"
                + (isExpanded ? context.getString(R.string.accessibility_expanded)
                : context.getString(R.string.accessibility_collapsed)));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {

        Group group = allGroups.get(groupPosition);
        List<AbstractContact> contacts = group.getContacts();
        View childView;

        // An empty group reaches this path only for its single placeholder position.
        if (contacts.isEmpty()) {
            childView = getEmptyView(convertView, group, parent);
        } else {
            AbstractContact abstractContact = contacts.get(childPosition);
            // Any contact that is not an XMPPContact is cast to ExtendedContact, so the lists must
            // hold only these two kinds.
            childView = abstractContact instanceof XMPPContact ?
                    getXMPPContactView(groupPosition, childPosition, convertView, parent,
                            (XMPPContact) abstractContact) :
                    getExtendedContactView(groupPosition, childPosition, convertView, parent,
                            (ExtendedContact) abstractContact);
        }

        return childView;
    }

    /**
     * A recycled convertView here is always a placeholder view, because getChildType separates the
     * two layouts.
     */
    private View getEmptyView(View convertView, Group group, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.empty_contacts_view, parent, false);
        }

        // The all-contacts id is checked first, then a default id, and any other group gets the
        // generic empty-group text.
        if (group.getId() == ALL_CONTACTS_GROUP_ID) {
            ((TextView) convertView.findViewById(R.id.contactsEmptyText)).setText(context.getString(R.string.no_contacts));
        } else if (group.hasDefaultId()) {
            ((TextView) convertView.findViewById(R.id.contactsEmptyText)).setText(context.getString(R.string.no_favorites));
        } else {
            ((TextView) convertView.findViewById(R.id.contactsEmptyText)).setText(context.getString(R.string.empty_group));
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * @param contactsList contacts
     * @param favoritesGrp favorites group
     * @param groups       other groups
     */
    public void updateContacts(List<AbstractContact> contactsList, Group favoritesGrp, List<Group> groups) {
        // Keeps the favorites group and clears any search filter.
        updateContacts(contactsList, favoritesGrp, "", groups);
    }

    /**
     * @param contactsList contacts
     * @param groups       other groups
     */
    public void updateContacts(List<AbstractContact> contactsList, List<Group> groups) {
        // Drops the favorites group and clears the filter.
        updateContacts(contactsList, null, "", groups);
    }

    /**
     * @param contactsList contacts
     * @param filter       search string
     * @param groups       other groups
     */
    public void updateContacts(List<AbstractContact> contactsList, String filter, List<Group> groups) {
        // Search mode: the favorites group is dropped, and names are highlighted against filter.
        updateContacts(contactsList, null, filter, groups);
    }

    private void updateContacts(List<AbstractContact> contactsList, Group favoritesGrp, String filter, List<Group> groups) {
        this.list = contactsList;
        this.favorites = favoritesGrp;
        this.searchStr = filter;

        // Adds the favorites and all-contacts groups into the caller's list, then redraws every
        // row.
        generateAllGroups(groups);

        notifyDataSetChanged();
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return allGroups.get(groupPosition).getContacts().isEmpty() ? TYPE_EMPTY : TYPE_CONTACT;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    private View getExtendedContactView(final int groupPosition, final int childPosition, View convertView,
            ViewGroup parent, ExtendedContact extendedContact) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.chatlist_item, parent, false);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
            // Lets the row take key focus, so keyboard and D-pad users can reach each contact.
            convertView.setFocusable(true);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        populateNameField(holder, ContactUtils.getDisplayName(extendedContact));

        // An extended contact with a linked XMPP contact gets presence, avatar and note; one
        // without gets a static avatar and blank status.
        final XMPPContact xmppContact = getXMPPContact(extendedContact);
        if (xmppContact == null) {
            populateNonXMPPContact(holder, extendedContact);
        } else {
            populateXMPPContact(holder, xmppContact, extendedContact);
        }

        populateItemSelection(convertView, extendedContact);

        // Click and context-menu events are forwarded as positions only. The listener must map
        // them back to contacts through getChild.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupEventListener.onChildClick(groupPosition, childPosition);
            }
        });

        convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                groupEventListener.onChildContext(groupPosition, childPosition);
            }
        });

        return convertView;
    }

    /**
     * Binds a bare XMPP contact. null is passed as the extended contact, so initials come from the
     * XMPP contact alone.
     */
    private View getXMPPContactView(final int groupPosition, final int childPosition, View convertView, ViewGroup parent,
            XMPPContact contact) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.chatlist_item, parent, false);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
            convertView.setFocusable(true);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        populateNameField(holder, contact.getDisplayName());

        populateXMPPContact(holder, contact, null);

        populateItemSelection(convertView, contact);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupEventListener.onChildClick(groupPosition, childPosition);
            }
        });

        convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                groupEventListener.onChildContext(groupPosition, childPosition);
            }
        });

        return convertView;
    }

    private void populateItemSelection(View view, AbstractContact contact) {
        // equals is called on the row's contact, so a null mSelectedContact simply leaves every
        // row unselected.
        if (contact.equals(mSelectedContact)) {
            view.setBackgroundResource(R.drawable.listitem_background_selected);
        } else {
            view.setBackgroundResource(R.drawable.listitem_background);
        }
    }

    private ViewHolder createViewHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.statusText = (TextView) convertView.findViewById(R.id.status_text);
        holder.freeText = (TextView) convertView.findViewById(R.id.message_text_view);
        holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
        holder.name = (TextView) convertView.findViewById(R.id.contactname);
        return holder;
    }

    private void populateNameField(ViewHolder holder, String displayName) {
        // TextUtils.isEmpty also treats a null filter as empty.
        if (TextUtils.isEmpty(searchStr)) {
            holder.name.setText(displayName);
        } else {
            holder.name.setText(textHighlighter.getHighlightedName(displayName, searchStr));
        }
    }

    private void populateXMPPContact(final ViewHolder holder, XMPPContact xmppContact, ExtendedContact extendedContact) {
        // The avatar view is tagged with the contact URI, and that URI is also the key passed to
        // the avatar manager.
        final String key = xmppContact.getUri();
        holder.avatar.setTag(key);

        String initials = ContactUtils.getInitials(extendedContact, xmppContact);
        xmppAvatarManager.displayImage(key, holder.avatar, initials);

        ResUtils.populateListXMPPStatusResId(xmppContact, holder.statusText);

        // A status line is shown only for a subscribed, online contact while the app's XMPP
        // connection is up. A non-empty geolocation string takes priority over the contact's note.
        if (xmppContact.isSubscribed() && !xmppContact.isOffline()
                && ClientCommonApplication.getInstance().isXmppConnected()) {
            GeoLocation location = xmppContact.getLatestGeolocation();
            if (location != null && !TextUtils.isEmpty(location.getDisplayString())) {
                holder.freeText.setText(location.getDisplayString());
            } else {
                holder.freeText.setText(xmppContact.getNote());
            }
        } else
            /*
             * The text should be left blank for non-subscribed contacts or
             * contacts which are offline.
             */ {
            holder.freeText.setText("");
        }
    }

    private void populateNonXMPPContact(ViewHolder holder, ExtendedContact extendedContact) {
        // when the contact is removed from, or not, xmpp contact
        // if we already had an text assigned to the element, set it to be
        // empty if there is no box
        holder.avatar.setTag(null);
        // A contact with conference numbers gets the tinted conference icon; any other contact
        // gets an initials avatar.
        if (!extendedContact.getConfNumberList().isEmpty()) {
            holder.avatar.setImageDrawable(
                    ResUtils.generateReusableTintedDrawable(R.drawable.avatar_conference, R.color.PrimaryButton));
        } else {
            String initials = ContactUtils.getInitials(extendedContact);
            AvatarUtils.setDefaultAvatar(holder.avatar, initials);
        }

        holder.freeText.setText("");
        // INVISIBLE, not GONE, so the row keeps the same layout as an XMPP row.
        holder.statusText.setVisibility(View.INVISIBLE);
    }

    private XMPPContact getXMPPContact(ExtendedContact extendedContact) {
        XMPPContact xmppContact = null;
        // Only the first JID is looked up. This yields null when the contact has no JIDs or when
        // the manager finds no matching contact.
        if (!extendedContact.getJidList().isEmpty()) {
            String key = extendedContact.getJidList().get(0);
            xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(key);
        }
        return xmppContact;
    }

    /**
     * Redraws every row, so the old highlight is removed and the new one drawn.
     */
    public void setSelectedContact(AbstractContact contact) {
        mSelectedContact = contact;
        notifyDataSetChanged();
    }

    public void removeSelection() {
        mSelectedContact = null;
        notifyDataSetChanged();
    }

    private static class GroupViewHolder {

        TextView title;
        ImageView favoriteIndicator;
        TintableImageView groupIndicator;
        ImageView groupOverflow;
        RelativeLayout titleLayout;
    }

    private static class ViewHolder {

        TextView freeText;
        TextView name;
        ImageView avatar;
        TextView statusText;
    }

    public interface GroupEventListener {

        /**
         * The returned boolean is ignored by this adapter.
         */
        boolean onChildClick(int groupPosition, int childPosition);

        void onChildContext(int groupPosition, int childPosition);

        void onExpandGroup(int groupPosition);

        void onCollapseGroup(int groupPosition);
    }
}
