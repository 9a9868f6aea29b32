/*
 * Shows a row of four call-log filter buttons and, on tablets only, a delete-all button. Each
 * filter button carries its filter constant as its tag, so a click goes through onClick into
 * setCurrentFilter. That method marks the matching button as selected and clears the others. It
 * removes the click listener from the selected button and reports the old and new filter to the
 * registered listener. Both constructors inflate the layout and then run initView, so the buttons
 * exist before setCurrentFilter first touches them.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.listener.OnDeleteCallLogsListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.view.listener.OnFilterChangeEventListener;
import com.welmelin.android.common.util.ResUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CallLogTypeSwitcherBar extends LinearLayout implements View.OnClickListener,
        OnLanguageChangedListener {
    /**
     * Filter all types of logs.
     */
    public static final int FILTER_ALL = 0x10;

    /**
     * Filter missed logs.
     */
    public static final int FILTER_MISSED = 32;

    /**
     * Filter received logs.
     */
    public static final int FILTER_RECEIVED = 64;

    /**
     * Filter placed logs.
     */
    public static final int FILTER_PLACED = 128;

    /**
     * Kept for the string lookups in initView and onLanguageChanged, and for the long-press toast
     * text.
     */
    private Context mContext;
    private Button btnLogAll;
    private Button btnLogMissed;
    private Button btnLogReceived;
    private Button btnLogPlaced;
    private ImageButton btnDeleteCallLogs;
    /**
     * Starts at FILTER_ALL, and initView passes it to setCurrentFilter, so a new bar opens with
     * the All button selected.
     */
    private int currentFilter = FILTER_ALL;
    /**
     * Null until setFilterChangedListener is called. Because the constructors run setCurrentFilter
     * before any caller can set it, the initial FILTER_ALL selection is never reported.
     */
    private OnFilterChangeEventListener mFilterChangedListener;
    private OnDeleteCallLogsListener mDeleteCallLogsListener;

    /**
     * Constructor.
     * @param context
     *            - application context.
     */
    public CallLogTypeSwitcherBar(Context context) {
        super(context);
        mContext = context;
        // Attaches the inflated children to this view, so the findViewById calls in initView can
        // find them.
        LayoutInflater.from(context).inflate(R.layout.call_log_type_switcher_bar, this, true);
        initView();
    }

    /**
     * Constructor.
     * @param context
     *            - application context.
     * @param attrs
     *            - attribute set.
     */
    public CallLogTypeSwitcherBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.call_log_type_switcher_bar, this, true);
        initView();
    }

    private void initView() {
        btnLogAll = (Button)findViewById(R.id.btn_log_filter_all);
        // The tag holds the filter constant as an Integer. onClick casts it back and passes it to
        // setCurrentFilter, so the tag and the constants must stay in step.
        btnLogAll.setTag(FILTER_ALL);
        btnLogAll.setOnClickListener(this);
        // The spoken description is the accessibility filter prefix, a space, then the button's
        // current text. onLanguageChanged rebuilds it the same way.
        btnLogAll.setContentDescription(mContext.getString(R.string.accessibility_calllog_filter)
                + ' ' + btnLogAll.getText());

        btnLogMissed = (Button)findViewById(R.id.btn_log_filter_missed);
        btnLogMissed.setTag(FILTER_MISSED);
        btnLogMissed.setOnClickListener(this);
        btnLogMissed.setContentDescription(mContext.getString(R.string.accessibility_calllog_filter)
                + ' ' + btnLogMissed.getText());

        btnLogReceived = (Button)findViewById(R.id.btn_log_filter_received);
        btnLogReceived.setTag(FILTER_RECEIVED);
        btnLogReceived.setOnClickListener(this);
        btnLogReceived.setContentDescription(mContext.getString(R.string.accessibility_calllog_filter)
                + ' ' + btnLogReceived.getText());

        btnLogPlaced = (Button)findViewById(R.id.btn_log_filter_placed);
        btnLogPlaced.setTag(FILTER_PLACED);
        btnLogPlaced.setOnClickListener(this);
        btnLogPlaced.setContentDescription(mContext.getString(R.string.accessibility_calllog_filter)
                + ' ' + btnLogPlaced.getText());

        // Only tablets show the delete call logs button; on phones its layout is hidden
        btnDeleteCallLogs = (ImageButton)findViewById(R.id.delete_call_logs);

        if (ClientCommonApplication.getInstance().isTablet()) {
            // The layout may not contain the delete button, so the listeners and icon are only
            // attached when it is found.
            if (btnDeleteCallLogs != null) {
                btnDeleteCallLogs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click is forwarded only when a listener has been set with
                        // setDeleteCallLogsListener. Otherwise nothing happens.
                        if (mDeleteCallLogsListener != null) {
                            mDeleteCallLogsListener.onDeleteAllCallLogs();
                        }
                    }
                });
                btnDeleteCallLogs.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                    	// A long press shows the delete-history title as a toast. Returning true
                    	// consumes the event, so no click follows.
                    	MainActivity.showTabTitleToast(v,
                                mContext.getString(R.string.delete_call_history));
                        return true;
                    }
                });
                Drawable deleteCallLogs = ResUtils.generateReusableTintedDrawable(
                        R.drawable.action_delete_regular, R.color.PrimaryButton);
                btnDeleteCallLogs.setImageDrawable(deleteCallLogs);
            }
        } else {
            // On phones the whole delete container is set to GONE, not just the button, so it
            // takes up no space in the row.
            LinearLayout deleteCallLogLayout = (LinearLayout)findViewById(
                    R.id.delete_call_log_layout);
            if (deleteCallLogLayout != null) {
                deleteCallLogLayout.setVisibility(View.GONE);
            }
        }

        // Applies the starting selection and the click-listener state to the four buttons.
        setCurrentFilter(currentFilter);
    }

    @Override
    public void onLanguageChanged() {
        // Each text is reloaded from its string resource before the description is rebuilt. The
        // description reads getText(), so reversing the two steps would leave the description in
        // the old language.
        if (btnLogAll != null) {
            btnLogAll.setText(R.string.all);
            btnLogAll.setContentDescription(
                    mContext.getString(R.string.accessibility_calllog_filter) + ' '
                            + btnLogAll.getText());
        }
        if (btnLogMissed != null) {
            btnLogMissed.setText(R.string.missed);
            btnLogMissed.setContentDescription(
                    mContext.getString(R.string.accessibility_calllog_filter) + ' '
                            + btnLogMissed.getText());
        }
        if (btnLogReceived != null) {
            btnLogReceived.setText(R.string.received);
            btnLogReceived.setContentDescription(
                    mContext.getString(R.string.accessibility_calllog_filter) + ' '
                            + btnLogReceived.getText());
        }
        if (btnLogPlaced != null) {
            btnLogPlaced.setText(R.string.placed);
            btnLogPlaced.setContentDescription(
                    mContext.getString(R.string.accessibility_calllog_filter) + ' '
                            + btnLogPlaced.getText());
        }
    }

    /**
     * Change the state of filter buttons (selected and unselected) according to
     * the selected type of log.
     * @param filter
     *            - selected type of log
     */
    public void setCurrentFilter(int filter) {
        // The previous value is saved before it is overwritten, so the listener can receive both
        // values.
        int oldFilter = currentFilter;
        currentFilter = filter;
        // An unknown value reaches default and leaves every button's selection as it was. It is
        // still stored and reported, however. For example, setCurrentFilter(0) makes
        // getCurrentFilter return 0 while the last selected button stays highlighted.
        switch (currentFilter) {
            case FILTER_ALL:
                btnLogAll.setSelected(true);
                btnLogMissed.setSelected(false);
                btnLogReceived.setSelected(false);
                btnLogPlaced.setSelected(false);
                break;
            case FILTER_MISSED:
                btnLogAll.setSelected(false);
                btnLogMissed.setSelected(true);
                btnLogReceived.setSelected(false);
                btnLogPlaced.setSelected(false);
                break;
            case FILTER_RECEIVED:
                btnLogAll.setSelected(false);
                btnLogMissed.setSelected(false);
                btnLogReceived.setSelected(true);
                btnLogPlaced.setSelected(false);
                break;
            case FILTER_PLACED:
                btnLogAll.setSelected(false);
                btnLogMissed.setSelected(false);
                btnLogReceived.setSelected(false);
                btnLogPlaced.setSelected(true);
                break;
            default:
                break;
        }

        // The selected button has its click listener removed, so tapping it again does not repeat
        // the same change. The other buttons get this listener back. For example, moving from
        // FILTER_MISSED to FILTER_PLACED re-enables the Missed button and disables the Placed one.
        if (btnLogAll.isSelected()) {
            btnLogAll.setOnClickListener(null);
        } else {
            btnLogAll.setOnClickListener(this);
        }

        if (btnLogMissed.isSelected()) {
            btnLogMissed.setOnClickListener(null);
        } else {
            btnLogMissed.setOnClickListener(this);
        }

        if (btnLogReceived.isSelected()) {
            btnLogReceived.setOnClickListener(null);
        } else {
            btnLogReceived.setOnClickListener(this);
        }

        if (btnLogPlaced.isSelected()) {
            btnLogPlaced.setOnClickListener(null);
        } else {
            btnLogPlaced.setOnClickListener(this);
        }

        // The listener is called on every call, even when the filter is unchanged. Calling
        // setCurrentFilter(FILTER_ALL) twice reports (16, 16) the second time.
        if (mFilterChangedListener != null) {
            mFilterChangedListener.onFilterChanged(oldFilter, currentFilter);
        }
    }

    /**
     * Getter method.
     * @return
     *          - type of selected filter.
     */
    public int getCurrentFilter() {
        return currentFilter;
    }

    @Override
    public void onClick(View v) {
        // Only the four filter buttons register this class as their click listener, so the tag
        // here is always one of the filter constants set in initView.
        setCurrentFilter((Integer)v.getTag());
    }

    /**
     * Listener which waits for filter change event.
     * @param listener
     *            - the listener
     */
    public void setFilterChangedListener(OnFilterChangeEventListener listener) {
        mFilterChangedListener = listener;
    }
    
    /**
     * Listener which waits for delete call logs event
     * @param listener
     *            - the listener
     */
    public void setDeleteCallLogsListener(OnDeleteCallLogsListener listener){
		mDeleteCallLogsListener = listener;
    }
    
    /**
     * Hide received filter button
     */
    public void hideRecievedFilter(){
    	// GONE frees the button's space for the rest of the row. The current filter is not
    	// changed, so hiding the selected button leaves that filter active.
    	btnLogReceived.setVisibility(GONE);
    }
    
    /**
     * Hide placed filter button
     */
    public void hidePlacedFilter(){
    	// Like hideRecievedFilter, this only hides the button and does not change the current
    	// filter.
    	btnLogPlaced.setVisibility(GONE);
    }
}
