/*
 * Feeds a list view with directory search results, one row per ContactInfo, and highlights the
 * search string in names and numbers. updateDirectoryList swaps in the list and search string.
 * setSelectedContact and removeSelection change which single row gets the selected background,
 * then call notifyDataSetChanged so getView repaints. Avatars come from the application's contact
 * avatar manager for local contacts and from its XMPP avatar manager for all others.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.contacts.NumberTypeMatcher;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;
import com.belrito.android.common.view.utils.TextHighlighter;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.UCPhoneNumber;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class DirectoryListAdapter extends BaseAdapter {

    /**
     * Holder for reused views.
     */
    private static class ViewHolder {
        TextView name;
        TextView number;
        TextView type;
        ImageView avatar;
    }

    private LayoutInflater mInflater;
    
    private ArrayList<ContactInfo> directoryArrayList;
    private String searchStr;
    private TextHighlighter textHighlighter;
    private ContactInfo mSelectedContact;

    /**
     * Fetched once per adapter from the application singleton and used only for local contacts.
     */
    private ContactAvatarManager imageManager = ClientCommonApplication.getInstance().getContactAvatarManager();

    public DirectoryListAdapter(Context context, ArrayList<ContactInfo> results, String searchString) {
        directoryArrayList = results;
        mInflater = LayoutInflater.from(context);
        searchStr = searchString;
        textHighlighter = new TextHighlighter(context);
    }

    /**
     * Replaces both values without notifying the list, so rows keep their old content until the
     * caller triggers a refresh.
     */
    public void updateDirectoryList(ArrayList<ContactInfo> results, String searchString) {
        directoryArrayList = results;
        searchStr = searchString;
    }

    @Override
    public int getCount() {
        return directoryArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return directoryArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids follow list order and not contact identity.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A ViewHolder keeps references to children views to avoid unnecessary
        // calls
        // to findViewById() on each row.
        if (convertView == null) {
            // Inflated with a null parent, so layout parameters on the row's root element in the
            // XML are not applied.
            convertView = mInflater.inflate(R.layout.chatlist_item, null);

            // Creates a ViewHolder and store references to the children
            // views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.contactname);
            // The chat list row layout is reused: its message text holds the number and its time
            // text holds the number type label.
            holder.number = (TextView) convertView.findViewById(R.id.message_text_view);
            holder.type = (TextView) convertView.findViewById(R.id.lastmessage_time);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }
        // Bind the data efficiently with the holder.
        ContactInfo result = directoryArrayList.get(position);

        String displayName = ContactUtils.getDisplayName(result);

        holder.name.setText(textHighlighter.getHighlightedName(displayName, searchStr));

        UCPhoneNumber number = result.getDefaultUCNumber();

        String hgName = result.getHgName();

        // When hiragana names are enabled and the contact's hiragana name contains the search
        // string, the second line shows that name highlighted and the type label is hidden.
        // Otherwise it shows the default number, and the label is made visible again because
        // recycled rows may have hidden it.
        if (ClientCommonApplication.getInstance().getUCConfiguration().areHiraganaNamesEnabled()
                && !TextUtils.isEmpty(hgName) && hgName.contains(searchStr)) {
            holder.number.setText(textHighlighter.getHighlightedName(hgName, searchStr));
            holder.type.setVisibility(View.GONE);
        } else {
            holder.number.setText(textHighlighter.getHighlightedName(number.getNumber(), searchStr));
            holder.type.setVisibility(View.VISIBLE);
        }

        String tag = result.getTagForAvatarSearch();
        // Set on every bind before either manager is called, so a recycled avatar view never keeps
        // the previous contact's tag.
        holder.avatar.setTag(tag);
        
		if (result.isLocal()) {
			imageManager.displayImage(tag,
					holder.avatar, ContactUtils.getInitials(result));
		} else {
			ClientCommonApplication.getInstance().getXmppAvatarManager()
					.displayImage(tag, holder.avatar,
							ContactUtils.getInitials(result));
		}

        // 0 falls back to the number's own label text; any other value is passed to setText as a
        // string resource id.
        int typeId = NumberTypeMatcher.getType(number);

        if (typeId == 0) {
            holder.type.setText(number.getLabel());
        } else {
            holder.type.setText(typeId);
        }

        // Remove any selection from a current list item and add selection to the one that was clicked 
        if (result.equals(mSelectedContact) && (!result.isLocal() || (result.isLocal() &&
                    result.getLocalNumber().equals(mSelectedContact.getLocalNumber())))) {
            // Reached when the contact equals mSelectedContact and, for a local contact, the local
            // numbers also match. The else branch resets recycled rows to the plain background.
            convertView.setBackgroundResource(R.drawable.listitem_background_selected);
        } else {
            convertView.setBackgroundResource(R.drawable.listitem_background);
        }

        return convertView;
    }

    /**
     * Stores the contact that gets the selected background and redraws all visible rows.
     */
    public void setSelectedContact(ContactInfo contact) {
        mSelectedContact = contact;
        notifyDataSetChanged();
    }
    
    public void removeSelection() {
        mSelectedContact = null;
        notifyDataSetChanged();
    }
}
