/*
 * Feeds a ListView with call center queues, building each row in code as a weighted name label and
 * a switch, and recycling rows through a holder kept in the view tag. A tap on a switch does not
 * change the queue data. It only reports the row position to the SwitchToggleListener. The owner
 * then supplies the new state through updateQueueList, which redraws the list.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.belrito.android.common.view.listener.SwitchToggleListener;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;

import java.util.ArrayList;

/**
 * The call center queues of the agent, each with a switch for being
 * available in it; queues the agent may not leave keep their switch locked.
 */
public class CallCenterQueueListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Never null: both the constructor and updateQueueList put an empty list in place of null, so
     * getCount returns 0 instead of throwing.
     */
    private ArrayList<CallCenterQueueData> queues;
    /**
     * May be null, in which case switch taps reach no one.
     */
    private final SwitchToggleListener toggleListener;

    public CallCenterQueueListAdapter(Context context, ArrayList<CallCenterQueueData> queues,
            SwitchToggleListener toggleListener) {
        this.context = context;
        this.queues = queues != null ? queues : new ArrayList<CallCenterQueueData>();
        this.toggleListener = toggleListener;
    }

    public void updateQueueList(ArrayList<CallCenterQueueData> queues) {
        this.queues = queues != null ? queues : new ArrayList<CallCenterQueueData>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return queues.size();
    }

    @Override
    public CallCenterQueueData getItem(int position) {
        return queues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not follow a queue when updateQueueList reorders
        // the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // 16dp converted to pixels. For example, at density 2.0 this gives 32px of horizontal
            // padding and 16px of vertical padding.
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding / 2, padding, padding / 2);
            holder = new Holder();
            holder.name = new TextView(context);
            holder.name.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            // Width 0 with weight 1 lets the name take all the space the switch leaves, which
            // pushes the switch to the row's right edge.
            row.addView(holder.name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            holder.available = new Switch(context);
            row.addView(holder.available);
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (Holder) convertView.getTag();
        }

        CallCenterQueueData queue = getItem(position);
        holder.name.setText(queue.getServiceUserId());
        // Clears any checked-change listener so that setting the state of a recycled row fires no
        // checked-change callback.
        holder.available.setOnCheckedChangeListener(null);
        holder.available.setChecked(queue.isAvailable());
        // When the agent may not log off from this queue, the switch is disabled but still shows
        // whether the agent is available.
        holder.available.setEnabled(queue.isLogOffAllowed());
        // A click listener only fires on user taps, never on setChecked. A new listener is set on
        // every bind so that it holds this row's current position, because a recycled row may have
        // shown another queue before.
        holder.available.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleListener != null) {
                    toggleListener.toggleSwitch(position);
                }
            }
        });
        return convertView;
    }

    private static class Holder {
        TextView name;
        Switch available;
    }
}
