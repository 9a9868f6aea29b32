/*
 * Shows chat participants as list rows, one row per ParticipantData, and reuses inflated rows
 * through a Holder kept in each view's tag. Each row shows an avatar (with the participant's
 * initials passed as a fallback) and a presence status looked up by the participant URI. It also
 * shows the name, highlighted when a search string is set. In checkbox mode the row adds a
 * selection box and an "already in the chat" label; otherwise it shows an owner or moderator
 * badge. update() swaps in a new list and search term, then asks the list to redraw.
 */
package com.belrito.android.xmpp;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.view.utils.TextHighlighter;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ResUtils;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ParticipantAdapter extends BaseAdapter {

    /**
     * Backing list read by getCount, getItem and getView; update() replaces it by reference, so
     * later changes to the passed list show up on the next redraw.
     */
    private List<ParticipantData> mParticipants;
    /**
     * Fixed at construction; it picks between selection mode (checkbox and in-chat label) and role
     * mode (owner or moderator badge) for every row.
     */
    private boolean mUseCheckBox;
    private XmppAvatarManager xmppAvatarManager;
    /**
     * Null until update() is called; null or empty means names are shown without highlighting.
     */
    private String mSearchStr;
    private TextHighlighter textHighlighter;
    private LayoutInflater layoutInflater;

    public ParticipantAdapter(Context context, List<ParticipantData> participants, boolean useCheckBox) {
        mUseCheckBox = useCheckBox;
        mParticipants = participants;
        this.xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();
        this.textHighlighter = new TextHighlighter(context);
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Holder holder;

        // A new row is inflated only when no recycled view is given; the Holder saved as the tag
        // spares later calls from repeating findViewById.
        if (v == null) {
            holder = new Holder();

            v = layoutInflater.inflate(R.layout.chatlist_item, parent, false);

            holder.contactrole = (TextView) v.findViewById(R.id.message_text_view);
            holder.avatar = (ImageView) v.findViewById(R.id.avatar);
            holder.presence = (TextView) v.findViewById(R.id.status_text);
            holder.contactname = (TextView) v.findViewById(R.id.contactname);
            holder.checkbox = (CheckBox) v.findViewById(R.id.buddy_selected);

            v.setTag(holder);
        } else {
            holder = (Holder) v.getTag();
        }

        ParticipantData entity = mParticipants.get(position);

        String uri = entity.getContactUri();
        // Tags the avatar view with the URI of the row it now shows before the image is requested.
        holder.avatar.setTag(uri);
        xmppAvatarManager.displayImage(uri, holder.avatar, ContactUtils.getInitials(entity));

        // Presence is taken from the contact manager, looked up by the same URI, not from the
        // participant object.
        XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(uri);

        ResUtils.populateListXMPPStatusResId(contact, holder.presence);

        populateNameField(holder, entity);

        if (mUseCheckBox) {
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setChecked(entity.isSelected());
            
            // Clears any compound drawable on the role view, because in selection mode this view
            // carries only the in-chat text.
            holder.contactrole.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            if (entity.isInChat()) {
                holder.contactrole.setText(R.string.already_in_the_chat);
                holder.contactrole.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the label's space, so rows stay the same height
                // whether or not the label shows.
                holder.contactrole.setVisibility(View.INVISIBLE);
            }

        } else {
            // In role mode only owner and moderator get a visible label and badge; any other role
            // hides the label.
            String role = entity.getRole();
            if (GroupChatBean.isRoleOwner(role)) {
                holder.contactrole.setText(entity.getLocalizedRole(role));
                holder.contactrole.setVisibility(View.VISIBLE);
                holder.contactrole.setCompoundDrawablesWithIntrinsicBounds(R.drawable.badge_owner, 0, 0, 0);
                
            } else if (GroupChatBean.isRoleModerator(role)) {
                holder.contactrole.setText(entity.getLocalizedRole(role));
                holder.contactrole.setVisibility(View.VISIBLE);
                holder.contactrole.setCompoundDrawablesWithIntrinsicBounds(R.drawable.badge_moderator, 0, 0, 0);
                
            } else {
                // Both visibility and drawable are reset because a recycled row may still carry a
                // badge from an earlier owner or moderator row.
                holder.contactrole.setVisibility(View.INVISIBLE);
                holder.contactrole.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

        }

        return v;
    }

    /**
     * Flips the checkbox inside the given row view; the participant's isSelected flag is not
     * changed here. The view must come from the chatlist_item layout, or findViewById returns no
     * checkbox.
     */
    public void updateBuddySelection(View v) {
        CheckBox selected = (CheckBox) v.findViewById(R.id.buddy_selected);
        selected.setChecked(!selected.isChecked() ? true : false);
    }

    /* UI update helper methods. */
    public void update(ArrayList<ParticipantData> list, String searchStr) {
        // Storing the search term here and then calling notifyDataSetChanged makes every visible
        // row run getView again, so highlighting follows the new term.
        mParticipants = list;
        mSearchStr = searchStr;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mParticipants.size();
    }

    @Override
    public Object getItem(int position) {
        return mParticipants.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids are not stable across update() calls.
        return position;
    }

    /**
     * Caches the five child views of one row so getView can rebind them without looking them up
     * again.
     */
    private static class Holder {
        ImageView avatar;
        TextView presence;
        TextView contactname;
        TextView contactrole;
        CheckBox checkbox;

    }

    private void populateNameField(Holder holder, ParticipantData contact) {
        // For example, with no search term the name is set as is; with the term "an",
        // TextHighlighter builds the highlighted text for "Anna".
        if (TextUtils.isEmpty(mSearchStr)) {
            holder.contactname.setText(contact.getContactName());
        } else {
            holder.contactname.setText(textHighlighter.getHighlightedName(contact.getContactName(), mSearchStr));
        }
    }
}
