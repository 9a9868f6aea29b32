/*
 * Two equal-width buttons that choose between the own room and the project rooms. The selected
 * button marks the current filter. Clicking a button or calling setCurrentFilter stores the
 * filter, updates the selection and tells the listener the old and new filter. A click on the
 * current filter is ignored. Hiding either button hides the whole bar, since one option leaves
 * nothing to choose.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrito.android.common.view.listener.OnFilterChangeEventListener;

import org.belrito.android.R;

/**
 * Switches the rooms tab between the own room and the project rooms, like
 * CallLogTypeSwitcherBar does for the call logs.
 */
public class RoomTypeSwitcherBar extends LinearLayout implements View.OnClickListener {
    /** The own room. */
    public static final int FILTER_MY_ROOM = 16;
    /** The project rooms. */
    public static final int FILTER_ROOMS = 32;

    private final Button btnMyRoom;
    private final Button btnRooms;
    /**
     * The bar starts on the own room, without telling the listener.
     */
    private int currentFilter = FILTER_MY_ROOM;
    private OnFilterChangeEventListener filterChangedListener;

    public RoomTypeSwitcherBar(Context context) {
        this(context, null);
    }

    public RoomTypeSwitcherBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Button order sets their order on screen: own room left, project rooms right.
        btnMyRoom = addButton(context, R.string.my_room, FILTER_MY_ROOM);
        btnRooms = addButton(context, R.string.project_rooms, FILTER_ROOMS);
        updateButtons();
    }

    private Button addButton(Context context, int textResId, int filter) {
        Button button = new Button(context);
        button.setText(textResId);
        // The filter is kept as the tag and read back in onClick.
        button.setTag(filter);
        button.setOnClickListener(this);
        // A width of zero with weight 1 gives both buttons equal width.
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    public void setFilterChangedListener(OnFilterChangeEventListener listener) {
        filterChangedListener = listener;
    }

    /**
     * Called directly, it notifies the listener even when the filter is unchanged. Only clicks
     * skip that case.
     */
    public void setCurrentFilter(int filter) {
        int oldFilter = currentFilter;
        currentFilter = filter;
        updateButtons();
        // Without a listener, the filter changes silently.
        if (filterChangedListener != null) {
            filterChangedListener.onFilterChanged(oldFilter, currentFilter);
        }
    }

    private void updateButtons() {
        btnMyRoom.setSelected(currentFilter == FILTER_MY_ROOM);
        btnRooms.setSelected(currentFilter == FILTER_ROOMS);
    }

    public void hideMyRoomFilter() {
        btnMyRoom.setVisibility(View.GONE);
        updateBarVisibility();
    }

    public void hideRoomsFilter() {
        btnRooms.setVisibility(View.GONE);
        updateBarVisibility();
    }

    /** A single choice left is no choice: the bar hides with it. */
    private void updateBarVisibility() {
        // Both buttons must be visible for the bar to show. Once hidden, a button is never made
        // visible again here.
        boolean bothShown = btnMyRoom.getVisibility() == View.VISIBLE && btnRooms.getVisibility() == View.VISIBLE;
        setVisibility(bothShown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The tag holds an Integer filter set by addButton.
        int filter = (Integer) v.getTag();
        // Clicking the current filter does nothing and sends no callback.
        if (filter != currentFilter) {
            setCurrentFilter(filter);
        }
    }
}
