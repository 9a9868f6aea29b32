/*
 * Supplies the rows of an Android contact list: a plain list whose names can be highlighted for a
 * search string, or, when a favorites group is given, a list split into a favorites section and an
 * all-contacts section under title rows. getCount and getItem map a flat row position onto title
 * strings, the group's contacts and the main list. getItemViewType and getView then branch on
 * whether the item is a String title, an XMPPContact or an ExtendedContact. Rows are recycled
 * through a ViewHolder kept in each view's tag, and every setter that changes the list, group,
 * search text or selection calls notifyDataSetChanged so the list redraws.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.view.utils.TextHighlighter;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ResUtils;

import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Adapter for contact lists, optionally headed by a favorites section
 *
 */
public class ContactListAdapter extends BaseAdapter
{
    private List<AbstractContact> list;
    private Context context;
    /**
     * Empty means names are shown as is; non-empty means matches in names, and possibly in
     * hiragana names, are highlighted.
     */
    private String searchStr;
    private XmppAvatarManager xmppAvatarManager;
    private TextHighlighter textHighlighter;
    private LayoutInflater layoutInflater;
    /**
     * Compared by equals in populateItemSelection; null means no row is highlighted.
     */
    private AbstractContact mSelectedContact;
    /**
     * When null, no title rows exist and each position maps straight onto list.
     */
    private Group favorites;

    public ContactListAdapter(Context context, List<AbstractContact> list, Group favorites)
    {
        // Grouped mode shows no search highlighting, so the search string is empty.
        this(context, list, favorites, "");
    }

    public ContactListAdapter(Context context, List<AbstractContact> list, String searchStr)
    {
        // Search mode passes no group, so the results show without section titles.
        this(context, list, null, searchStr);
    }

    private ContactListAdapter(Context context, List<AbstractContact> list, Group favorites, String searchStr)
    {
        this.list = list;
        this.context = context;
        this.favorites = favorites;
        this.searchStr = searchStr;
        xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();
        textHighlighter = new TextHighlighter(context);
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position)
    {
        Object o = getItem(position);
        // String items are title rows (type 0) and all others contact rows (type 1), so a recycled
        // view always comes from the matching layout; results must stay below getViewTypeCount.
        return o instanceof String ? 0 : 1;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getCount()
    {
        // With 10 contacts and a group of 3 favorites the count is 10 + 1 + 3 + 1 = 15; with an
        // empty group it is 11. An empty list gives 0, so no title row shows alone.
        int size = list.size();
        if (size != 0 && favorites != null)
        {
            size++; // for All Contacts
            if (!favorites.getContacts().isEmpty())
                size += favorites.getContacts().size() + 1; // for Favorites

        }

        return size;
    }

    @Override
    public Object getItem(int position)
    {
        // Tracing 3 favorites and 10 contacts: position 0 is the favorites title, 1 to 3 are
        // favorites 0 to 2, 4 equals 15 - 10 - 1 and is the all-contacts title, and 5 to 14 map to
        // list indexes 0 to 9 by subtracting 3 + 2.
        if (favorites == null)
            return list.get(position);
        else if (favorites.getContacts().isEmpty())
            return position == 0 ? context.getString(R.string.all_contacts) : list.get(position - 1);
        else
            if (position == 0)
                return context.getString(R.string.favorites);
            else if (position < favorites.getContacts().size() + 1 )
                return favorites.getContacts().get(position - 1);
            else if (position == getCount() - list.size() - 1)
                return context.getString(R.string.all_contacts);
            else
                return list.get(position - favorites.getContacts().size() - 2);

    }

    @Override
    public long getItemId(int position)
    {
        // The id is only the position, so it does not follow a contact when the list changes.
        return position;
    }

    public void updateContacts(List<AbstractContact> contactList, Group favorites)
    {
        updateContacts(contactList, favorites, "");
    }

    public void updateContacts(List<AbstractContact> contactList)
    {
        updateContacts(contactList, null, "");
    }

    public void updateContacts(List<AbstractContact> contactList, String searchStr)
    {
        updateContacts(contactList, null, searchStr);
    }

    /**
     * The list reference is held as passed, and each public overload sets either a group or a
     * search string, never both.
     */
    private void updateContacts(List<AbstractContact> contactList, Group favorites, String searchStr)
    {
        this.list = contactList;
        this.favorites = favorites;
        this.searchStr = searchStr;
        notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Object contact = getItem(position);
        // Contact rows must be XMPPContact or ExtendedContact; any other AbstractContact fails the
        // cast.
        return contact instanceof String ? getTitleView(convertView, parent, (String)contact) :
               contact instanceof XMPPContact ? getXMPPContactView(convertView, parent, (XMPPContact)contact) :
                                                getExtendedContactView(convertView, parent, (ExtendedContact)contact);
    }

    private View getTitleView(View convertView, ViewGroup parent, String title)
    {
        ViewHolder holder;
        // A null convertView means no title view to reuse, so one is inflated and its holder
        // stored in the tag.
        if(convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.addressbook_item_title, parent, false);
            holder = new ViewHolder();

            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.favoriteIndicator = (ImageView)convertView.findViewById(R.id.favorite_indicator);
            holder.groupOverflow = (ImageButton)convertView.findViewById(R.id.group_overflow);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder)convertView.getTag();

        holder.title.setText(title);
        // The indicator shows only when the title text equals the group's name, and is hidden
        // otherwise so a recycled view does not keep it.
        if (favorites != null && favorites.getName().equals(title))
            holder.favoriteIndicator.setVisibility(View.VISIBLE);
        else
            holder.favoriteIndicator.setVisibility(View.GONE);
        // The overflow button is hidden on every title row this adapter builds.
        holder.groupOverflow.setVisibility(View.GONE);

        return convertView;
    }

    private View getExtendedContactView(View convertView, ViewGroup parent, ExtendedContact contact)
    {
        ViewHolder holder;
        if(convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.chatlist_item, parent, false);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder)convertView.getTag();

        populateNameField(holder, ContactUtils.getDisplayName(contact));

        // A null result means the contact has no XMPP identity, so it gets an initials or
        // conference avatar and no status.
        XMPPContact xmppContact = ContactUtils.getXMPPContact(contact);
        // The hiragana name lets the free-text line show a highlighted match when the search hits
        // it.
        populateFreeTextField(holder,xmppContact,contact.getHgName());
        if (xmppContact == null)
            populateNonXMPPContact(holder, contact);
        else
            populateXMPPContact(holder, xmppContact, contact);

        populateItemSelection(convertView, contact);

        return convertView;
    }

    private View getXMPPContactView(View convertView, ViewGroup parent, XMPPContact contact)
    {
        ViewHolder holder;
        if(convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.chatlist_item, parent, false);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder)convertView.getTag();

        populateNameField(holder, contact.getDisplayName());
        // An XMPPContact has no hiragana name here, so the free text can only be its note or
        // empty.
        populateFreeTextField(holder, contact,null);
        // With no extended contact, initials come from the XMPP contact alone.
        populateXMPPContact(holder, contact, null);
        populateItemSelection(convertView, contact);

        return convertView;
    }

    /**
     * Contact rows leave title, favoriteIndicator and groupOverflow null; the separate view types
     * keep these holders out of getTitleView.
     */
    private ViewHolder createViewHolder(View convertView)
    {
        ViewHolder holder = new ViewHolder();
        holder.statusText = (TextView)convertView.findViewById(R.id.status_text);
        holder.freeText = (TextView)convertView.findViewById(R.id.message_text_view);
        holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
        holder.name = (TextView)convertView.findViewById(R.id.contactname);
        return holder;
    }

    private void populateNameField(ViewHolder holder, String name)
    {
        if (TextUtils.isEmpty(searchStr))
            holder.name.setText(name);
        else
            holder.name.setText(textHighlighter.getHighlightedName(name, searchStr));
    }

    private void populateXMPPContact(ViewHolder holder, XMPPContact xmppContact, ExtendedContact extendedContact)
    {
        String uri = xmppContact.getUri();
        // The image view's tag records the URI of the row it now shows; non-XMPP rows reset it to
        // null.
        holder.avatar.setTag(uri);
        xmppAvatarManager.displayImage(uri, holder.avatar, ContactUtils.getInitials(extendedContact, xmppContact));
        ResUtils.populateListXMPPStatusResId(xmppContact, holder.statusText);
    }

    private void populateNonXMPPContact(ViewHolder holder, ExtendedContact contact)
    {
        holder.avatar.setTag(null);

        // A contact with conference numbers gets the tinted conference icon instead of initials.
        if (!contact.getConfNumberList().isEmpty())
            holder.avatar.setImageDrawable(ResUtils
                    .generateReusableTintedDrawable(R.drawable.avatar_conference, R.color.PrimaryButton));
        else
            AvatarUtils.setDefaultAvatar(holder.avatar, ContactUtils.getInitials(contact));
        // INVISIBLE keeps the status text's layout space, so names line up with XMPP rows.
        holder.statusText.setVisibility(View.INVISIBLE);
    }

    private void populateFreeTextField(ViewHolder holder,XMPPContact xmppContact,String hgName)
    {
        // The hiragana name is shown only if the configuration enables it, it is non-empty, the
        // search is non-empty and it contains the search as a case-sensitive substring. Otherwise
        // the note is shown for an online contact while XMPP is connected, and the text is cleared
        // in all other cases so a recycled row shows no stale note.
        if ((ClientCommonApplication.getInstance().getUCConfiguration().areHiraganaNamesEnabled())&&(!TextUtils.isEmpty(hgName)&&(!TextUtils.isEmpty(searchStr)&&(hgName.contains(searchStr)))))
        {
            holder.freeText.setText(textHighlighter.getHighlightedName(hgName, searchStr));
        }
           else if (xmppContact!=null && !xmppContact.isOffline() && ClientCommonApplication.getInstance().isXmppConnected())
                holder.freeText.setText(xmppContact.getNote());
           else
                holder.freeText.setText("");

    }

    /*
     * This is the place where selecting/ de-selecting of items happens.
     */
    private void populateItemSelection(View convertView, AbstractContact contact)
    {
        // Both backgrounds are set explicitly because a recycled row may have been the selected
        // one; a null selection never equals a shown contact.
        if (contact.equals(mSelectedContact))
            convertView.setBackgroundResource(R.drawable.listitem_background_selected);
        else
            convertView.setBackgroundResource(R.drawable.listitem_background);
    }

    public void setSelectedContact(AbstractContact contact)
    {
        // Redrawing every row moves the highlight from the old selection to the new one.
        mSelectedContact = contact;
        notifyDataSetChanged();
    }

    public void removeSelection()
    {
        mSelectedContact = null;
        notifyDataSetChanged();
    }

    /**
     * One holder type serves both layouts; each layout fills only the fields it has.
     */
    private static class ViewHolder
    {
        TextView freeText;
        TextView statusText;
        TextView name;
        ImageView avatar;
        TextView title;
        ImageView favoriteIndicator;
        ImageButton groupOverflow;
    }

}
