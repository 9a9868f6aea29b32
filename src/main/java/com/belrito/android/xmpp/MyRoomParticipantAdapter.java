/*
 * Shows room guests followed by participants in one list. Positions below the guest count map into
 * the guest stack, and the rest map into the participant list shifted by that count. getView
 * reuses inflated rows through a Holder tag. It switches each row between a participant layout
 * (avatar, presence and role badge) and a guest layout whose accept and decline buttons forward to
 * the XMPP manager. Both update methods replace a backing collection and request a redraw.
 */
package com.belrito.android.xmpp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.xmpp.android.core.GuestIQ;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ResUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class MyRoomParticipantAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private List<ParticipantData> mParticipants;
    private Stack<GuestIQ> mGuests;
    private XmppAvatarManager xmppAvatarManager;

    /**
     * partipants must not be null, because getCount and getItem use it without a check; guests
     * stay null until updateGuests is called.
     */
    public MyRoomParticipantAdapter(Context context, List<ParticipantData> partipants,
            boolean useCheckBox) {
        this.mParticipants = partipants;
        this.xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final Object entity = getItem(position);
        // Only new rows are inflated and get a Holder. Recycled rows keep their old views, so each
        // branch below resets the visibility that the other branch changes.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.chatlist_item, parent, false);
            Holder holder = new Holder();
            holder.contactrole = (TextView) convertView.findViewById(R.id.message_text_view);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.presence = (TextView) convertView.findViewById(R.id.status_text);
            holder.contactname = (TextView) convertView.findViewById(R.id.contactname);
            holder.guestLayout = convertView.findViewById(R.id.guest_buttons);
            holder.guestAccept = convertView.findViewById(R.id.guest_accept);
            holder.guestDecline = convertView.findViewById(R.id.guest_decline);
            convertView.setTag(holder);
        }
        Holder holder = (Holder) convertView.getTag();

        if (entity instanceof ParticipantData) {
            ParticipantData partipant = (ParticipantData) entity;
            String contactUri = partipant.getContactUri();
            holder.avatar.setTag(contactUri);
            xmppAvatarManager.displayImage(contactUri, holder.avatar,
                    ContactUtils.getInitials(partipant));

            // Rows without an XMPP contact hide the presence text entirely.
            if (partipant.hasXmppContact()) { 
                ResUtils.populateListXMPPStatusResId(partipant.getXmppContact(), holder.presence);
            } else {
                holder.presence.setVisibility(View.GONE); 
            }
            holder.contactname.setText(partipant.getContactName());

            holder.guestLayout.setVisibility(View.GONE);
            holder.contactrole.setVisibility(View.VISIBLE);
            holder.contactrole.setText(R.string.participant);
            holder.contactrole.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.myroom_participant_badge, 0, 0, 0);
        } else if (entity instanceof GuestIQ) {
            final GuestIQ guest = (GuestIQ) entity;
            // Guests carry only a display name, so the avatar is a default image built from its
            // initials.
            AvatarUtils.setDefaultAvatar(holder.avatar, ContactUtils.getInitials(guest.getDisplayName()));
            holder.presence.setVisibility(View.GONE);
            holder.contactname.setText(guest.getDisplayName());

            holder.guestLayout.setVisibility(View.VISIBLE);
            holder.contactrole.setVisibility(View.GONE);
            // Listeners are reassigned on every bind because a recycled row may still hold
            // listeners for an earlier guest; the captured final guest ties each click to this
            // row.
            holder.guestAccept.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ClientCommonApplication.getInstance().getXmppManager().acceptRoomGuestClientRequest(guest);
				}
			});
            holder.guestDecline.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ClientCommonApplication.getInstance().getXmppManager().rejectRoomGuestClientRequest(guest);
				}
			});
            // Content descriptions combine the accept or decline label with the guest's name, so
            // each button is announced distinctly.
            holder.guestAccept.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.accept) + " " + guest.getDisplayName());
            holder.guestDecline.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.decline) + " " + guest.getDisplayName());
        }
        return convertView;
    }

    public void updateParticipants(ArrayList<ParticipantData> participants) {
        mParticipants = participants;
        notifyDataSetChanged(); 
    }

    public void updateGuests(Stack<GuestIQ> guests) {
        mGuests = guests;
        notifyDataSetChanged();
    }

    /**
     * Guests add to the participant count; for example, 3 participants and 2 guests give 5 rows.
     */
    public int getCount() {
        int count = mParticipants.size();
        if (mGuests != null && !mGuests.empty()) {
            count = count + mGuests.size();
        }
        return count;
    }

    /**
     * Stack.get reads by index from the oldest element. For example, with 2 guests, position 1 is
     * the second guest and position 3 is participant index 1.
     */
    public Object getItem(int position) {
        if (mGuests != null && !mGuests.empty()) {
            if (position < mGuests.size()) {
                return mGuests.get(position);
            } else {
                return mParticipants.get(position - mGuests.size());
            }
        } else {
            return mParticipants.get(position);
        }
    }

    /**
     * Ids are plain positions, so they shift whenever guests are added or removed.
     */
    public long getItemId(int position) {
        return position;
    } 

    /**
     * Caches a row's child views so a recycled row skips findViewById.
     */
    private static class Holder {
        TextView contactrole;
        ImageView avatar;
        TextView presence;
        TextView contactname;

        private View guestLayout;
        private View guestAccept;
        private View guestDecline;
    }
}
