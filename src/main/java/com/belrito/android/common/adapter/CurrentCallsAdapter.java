/*
 * Lists the calls in progress, one row per CallItem. Each row fetches the live Call by its id from
 * the call controller at bind time. Rows show a status label and hold, mute and end buttons. Each
 * button's enabled state and action depend on whether the row's call is the controller's current
 * call. When the lookup finds no call, only the name is set. A selected call, set through
 * onSelectCall, gets a highlighted background.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.view.CallItem;
import com.belrito.android.common.view.CurrentCallMuteButton;
import com.belrito.android.common.view.TintableImageView;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CurrentCallsAdapter extends BaseAdapter {

    private ArrayList<CallItem> items;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Matched with equals against each row's Call; null means no highlight.
     */
    private Call selectedCall;

    /**
     * @param context current context
     * @param items   items
     */
    public CurrentCallsAdapter(Context context, ArrayList<CallItem> items) {
        this.context = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = mInflater.inflate(R.layout.call_item, null);

            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.mobile = (TextView) convertView.findViewById(R.id.mobile);

            holder.hold = (TintableImageView) convertView.findViewById(R.id.hold);
            holder.mute = (CurrentCallMuteButton) convertView.findViewById(R.id.mute);
            holder.end = (TintableImageView) convertView.findViewById(R.id.end);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // The item supplies only a display name and a call id; all state shown below is read from
        // the controller.
        CallItem callItem = getItem(position);
        holder.name.setText(callItem.getCurrentName());

        final Call call = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCall(callItem.getCallId());
        final Call currentCall = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCurrentCall();

        if (call != null) {
            // Label precedence: local hold first, then an unanswered outgoing call, otherwise
            // ongoing. For example, an outgoing, unanswered call that is on hold shows the on-hold
            // label.
            int resId = R.string.ongoing_call;
            if (call.isOnHold()) {
                resId = R.string.onhold_uppercase;
            } else if (call.isOutgoing() && !call.isAccepted()) {
                resId = R.string.callingnull;
            }
            holder.mobile.setText(context.getString(resId));

            // The resume icon appears for a local or a remote hold, but the hold button is
            // disabled below during a remote hold.
            if (call.isOnHold() || call.isRemoteHold()) {
                holder.hold.setImageResource(R.drawable.active_call_btn_resume_pressed);
            } else {
                holder.hold.setImageResource(R.drawable.active_call_btn_hold_pressed);
            }

            // Hold is enabled only for an answered call that is not held by the far end, and only
            // while no video is being added.
            boolean isToEnable =
                    call.isAccepted() && !call.isRemoteHold() && !ClientCommonApplication.getInstance().getCallControllerBusinessLogic().isAddingVideo();
            holder.hold.setEnabled(isToEnable);

            // Tapping hold toggles hold on the current call; on any other call it swaps to that
            // call. With no current call, the hold listener and description are not set on this
            // bind.
            if (currentCall != null) {
                if (currentCall.getId() == call.getId()) {
                    holder.hold.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ClientCommonApplication.getInstance().getCallControllerBusinessLogic().toggleHold();
                        }
                    });
                } else {
                    holder.hold.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ClientCommonApplication.getInstance().getCallControllerBusinessLogic().swapCalls(call);
                        }
                    });
                }
                holder.hold.setContentDescription(
                        (call.isOnHold()) ? context.getString(R.string.btn_call_resume_value)
                                : context.getString(R.string.btn_call_hold_value));
            }
            holder.mute.setToggle(call.isMuted());
            // Mute is usable only on an answered call that neither side has on hold.
            isToEnable = call.isAccepted() && !call.isOnHold() && !call.isRemoteHold();
            holder.mute.setEnabled(isToEnable);
            holder.mute.setContentDescription(
                    (call.isMuted()) ? context.getString(R.string.btn_call_unmute_value)
                            : context.getString(R.string.btn_call_mute_value));
            holder.mute.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ClientCommonApplication.getInstance().getCallControllerBusinessLogic().executeMute();
                }
            });
            holder.end.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ClientCommonApplication.getInstance().getCallControllerBusinessLogic().endCall(call.getId());
                }
            });

            // Tapping a background call swaps to it; tapping the current call sends a
            // call-selected intent.
            if (currentCall != null) {
                if (currentCall.getId() != call.getId()) {
                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ClientCommonApplication.getInstance().getCallControllerBusinessLogic().swapCalls(call);
                        }
                    });
                } else {
                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ClientCommonApplication.getInstance().getCallIntentHelper().sendCallSelectedIntent(call.getId());
                        }
                    });
                }
            }

            if (call.equals(selectedCall)) {
                convertView.setBackground(ContextCompat.getDrawable(context, R.drawable.listitem_background_selected));
            } else {
                convertView.setBackground(ContextCompat.getDrawable(context, R.drawable.listitem_background));
            }
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CallItem getItem(int position) {
        return items.get(position);
    }

    /**
     * @param list new list of calls
     */
    public void updateCalls(ArrayList<CallItem> list) {
        // Replaces the backing list reference and redraws; the list passed in is not copied here.
        items = list;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they change when calls are added or removed.
        return position;
    }

    public ArrayList<CallItem> getItems() {
        return items;
    }

    public void onSelectCall(Call call) {
        selectedCall = call;
        notifyDataSetChanged();
    }

    public void removeSelection() {
        selectedCall = null;
        notifyDataSetChanged();
    }

    private class Holder {

        TextView name;
        TextView mobile;
        TintableImageView hold;
        CurrentCallMuteButton mute;
        TintableImageView end;
    }
}
