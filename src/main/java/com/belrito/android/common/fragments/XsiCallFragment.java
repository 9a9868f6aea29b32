/*
 * Shows the current XSI call, plus a bar for a background call on phones, and turns in-call grid
 * button presses into calls on the application's XSI call manager. onCreate registers the fragment
 * as the manager's UI listener, and onDestroy removes it. onViewCreated binds the views and builds
 * the grid from the XsiCallFunctionManager singleton. onResume and onCallsUpdated both go through
 * rebuildCalls, which redraws the participant info, the background bar, the visible grid functions
 * and the hold state. Manager callbacks hand their view work to runOnUiThreadIfAttached as a
 * Runnable, and grid index 1 is the hold button that toggleHold and updateHoldUiControls both
 * drive.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.CommunicationActivity;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.xsi.XsiCall;
import com.belrito.android.common.calls.xsi.XsiCallEventsListener;
import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.module.XsiCallFunctionManager;
import com.belrito.android.common.view.BackgroundCall;
import com.belrito.android.common.view.IncallGrid;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class XsiCallFragment extends BaseFragment implements CallFunctionEventListener, View.OnClickListener, XsiCallEventsListener {

    /**
     * Prefix put after TAG in each log message of this class.
     */
    protected static final String SUB_TAG = "[xsi-call-fragment] ";
    protected static final String TAG = Log.getTagUI(XsiCallFragment.class);

    /**
     * Commands carried by DialogListItem entries in the transfer dialog and matched in its click
     * handler; they only need to differ from each other.
     */
    protected static final int CALLOPTION_ITEM_TRANSFER_TO_EXISTING = 0;
    protected static final int CALLOPTION_ITEM_TRANSFER_TO_NEW = 1;
    /**
     * Set in onCreate; it supplies the grid's functions and is told which of them are visible in
     * refreshIncallGridButtons.
     */
    private XsiCallFunctionManager callFunctionManager;

    /**
     * Every call operation here goes through this object's XSI call manager.
     */
    private ClientCommonApplication app = ClientCommonApplication.getInstance();
    private ImageView icon_avatar;
    private TextView tv_displayName;
    private TextView tv_displayNumber;
    private TextView participantCount;
    private TextView tv_callStatus;
    private TextView tv_callClock;
    private LinearLayout waiting_calls_layout;
    private Button btn_call_hangup;
    private LinearLayout focusPool;
    private IncallGrid incallGrid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for the manager callbacks onCallsUpdated, onHoldStateChanged, onTimeChanged
        // and onWaitingCallTerminated; removeUIListener in onDestroy undoes this.
        app.getXsiCallManager().setUIListener(this);
        callFunctionManager = XsiCallFunctionManager.getInstance();

    }

    @Override
    public void onDestroy() {
        app.getXsiCallManager().removeUIListener();

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.call, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        Log.d(TAG, SUB_TAG + "onViewCreated()#started");
        tv_displayName = (TextView) v.findViewById(R.id.tv_call_displayname);
        tv_displayNumber = (TextView) v.findViewById(R.id.tv_call_displaymobile);
        participantCount = (TextView) v.findViewById(R.id.participant_count);
        tv_callStatus = (TextView) v.findViewById(R.id.tv_call_status);
        tv_callClock = (TextView) v.findViewById(R.id.tv_call_clock);
        waiting_calls_layout = (LinearLayout) v.findViewById(R.id.waiting_calls_layout);
        icon_avatar = (ImageView) v.findViewById(R.id.icon_avatar);
        btn_call_hangup = (Button) v.findViewById(R.id.btn_call_hangup);
        // The hangup button is the only view given this fragment as its click listener, and
        // onClick compares against it.
        btn_call_hangup.setOnClickListener(this);
        focusPool = (LinearLayout) v.findViewById(R.id.focusPool);
        incallGrid = (IncallGrid) v.findViewById(R.id.gridControls);

        // The grid gets the function manager and this fragment as its event listener before its
        // first rebuild; later refreshes change the manager or the button state and then call
        // rebuild again.
        incallGrid.initView(callFunctionManager);
        incallGrid.setCallFunctionEventListener(this);
        incallGrid.rebuild();

        // The transfer controls and the overflow button are hidden for XSI calls; INVISIBLE keeps
        // the overflow's space in the layout, which GONE would not.
        LinearLayout transferCallControls = (LinearLayout) v.findViewById(R.id.transferCallControls);
        transferCallControls.setVisibility(View.GONE);
        ImageButton optionsButton = (ImageButton) v.findViewById(R.id.callOverflow);

        optionsButton.setVisibility(View.INVISIBLE);

        View leftMargin = v.findViewById(R.id.leftMargin);
        View rightMargin = v.findViewById(R.id.rightMargin);
        View paddingMobile = v.findViewById(R.id.paddingMobile);

        // The call quality slot shows a fixed XSI icon instead of a quality reading.
        ImageView xsiIndicator = (ImageView) v.findViewById(R.id.call_quality);
        xsiIndicator.setImageResource(R.drawable.xsi_call);
        xsiIndicator.setVisibility(View.VISIBLE);

        // Tablets show the side margins and drop the mobile padding; phones do the reverse.
        if (app.isTablet()) {
            leftMargin.setVisibility(View.VISIBLE);
            rightMargin.setVisibility(View.VISIBLE);
            paddingMobile.setVisibility(View.GONE);
        } else {
            leftMargin.setVisibility(View.GONE);
            rightMargin.setVisibility(View.GONE);
            paddingMobile.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the manager's current and background calls; if there is no current call,
        // rebuildCalls ends the call instead of drawing.
        rebuildCalls(app.getXsiCallManager().getCurrentCall(), app.getXsiCallManager().getBackgroundCall());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View getFocusPool() {
        return focusPool;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void onCallFunctionEvent(final int function) {
        // Function ids come from the grid, where 1 is the hold button; ids not listed here are
        // ignored.
        switch (function) {
        case 1: // toggle hold
            toggleHold();
            break;
        case 9: // transfer
            initTransfer();
            break;
        case 10: // conference
            initConference();
            break;
        case 6: // swap
            swap();
            break;
        case 8: // add participant
            initAddParticipant();
            break;
        case 7: // merge
            merge();
            break;
        default:
            break;
        }

    }

    private void initAddParticipant() {
        // With a background call the manager adds it as a participant; without one, the hosting
        // activity starts a new conference request.
        if (app.getXsiCallManager().hasBackgroundCall() == true) {
            addParticipant();
        } else {
            ((CommunicationActivity) getActivity()).requestXsiConference();
        }

    }

    private void merge() {
        app.getXsiCallManager().merge();
    }

    private void initConference() {
        ((CommunicationActivity) getActivity()).requestXsiConference();
    }

    private void addParticipant() {
        app.getXsiCallManager().addParticipant();
    }

    private void swap() {
        app.getXsiCallManager().swap();
    }

    private void initTransfer() {
        // With a background call, let the user choose the transfer target from a list
        if (app.getXsiCallManager().hasBackgroundCall() == true) {
            final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
            final Activity activity = getActivity();
            // Returns before building anything if the fragment has lost its activity, since the
            // adapter, list and dialog all need it.
            if (activity == null || isDetached()) {
                return;
            }
            final XsiCall backgroundCall = app.getXsiCallManager().getBackgroundCall();
            String transferToExisting;
            try {// Fall back to the plain string if formatting fails.
                transferToExisting = getString(R.string.transfer_to_user, backgroundCall.getName());
            } catch (Exception e) {
                transferToExisting = getString(R.string.transfer_to_user);
            }
            if (backgroundCall.isConference() == false) { // Transfer to the existing
                                                          // call is only offered when
                                                          // it is not a conference.
                items.add(new DialogListItem(transferToExisting, CALLOPTION_ITEM_TRANSFER_TO_EXISTING));
            }

            // Transfer to a new target is always offered, so the list holds one or two items; a
            // background conference yields only this one.
            items.add(new DialogListItem(getString(R.string.transfer_to_new), CALLOPTION_ITEM_TRANSFER_TO_NEW));

            final DialogListAdapter adapter = new DialogListAdapter(activity, items);

            ListView list = new ListView(activity);
            // One-pixel dividers in the separator colour, and a cache hint matching the content
            // background.
            list.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
            list.setDividerHeight(1);
            list.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.ContentBackground));
            list.setAdapter(adapter);

            final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            builder.setTitle(R.string.transfer).setContentView(list).setCancelable(true).setCanceledOnTouchOutside(true);
            // The dialog is built before the item listener is set so that the listener can capture
            // it and dismiss it.
            final ThemedAlertDialog dialog = builder.build();

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
                    // The command is read from the item and not from its position, because
                    // position 0 is either option depending on whether transfer to existing was
                    // added.
                    final DialogListItem item = adapter.getItem(location);
                    final int command = item.getCommand();
                    switch (command) {
                    case CALLOPTION_ITEM_TRANSFER_TO_EXISTING:
                        app.getXsiCallManager().startTransferToBackgroundCall();
                        break;
                    case CALLOPTION_ITEM_TRANSFER_TO_NEW:
                        ((CommunicationActivity) getActivity()).requestXsiTransfer();
                        break;
                    default:
                        break;
                    }
                    // Dismissed after every click, including unknown commands.
                    dialog.dismiss();
                }
            });

            dialog.show();

        } else {
            ((CommunicationActivity) getActivity()).requestXsiTransfer();
        }

    }

    private void toggleHold() {
        // The hold button is disabled before the manager is asked to toggle, so repeated taps do
        // nothing until a later onHoldStateChanged enables it again; a remote hold keeps it
        // disabled.
        incallGrid.setButtonEnabled(1, false);
        incallGrid.rebuild();
        app.getXsiCallManager().toggleHold();
    }

    private void rebuildCalls(XsiCall call, XsiCall backgroundCall) {
        // A null current call is taken as the end of the call: the manager's endCall is invoked
        // and the views keep what they showed.
        if (call == null) {
            app.getXsiCallManager().endCall();
        } else {
            // Drawn in this order: participant info, background bar, grid visibility, then hold
            // state, which sets the hold button and rebuilds the grid once more.
            populateCallParticipantInfo(call);
            rebuildBackgroundCalls(backgroundCall);
            refreshIncallGridButtons(call);
            onHoldStateChanged(call);
        }
    }

    /** Displays the current call info */
    private void populateCallParticipantInfo(XsiCall currentCall) {

        final String name = currentCall.getName();
        // Without a name, the number moves to the name line and the number line is blanked; an
        // address "sip:1234@host" shows "1234@host" as the name.
        if (TextUtils.isEmpty(name)) {
            tv_displayName.setText(getNumberWithoutPrefix(currentCall));
            tv_displayNumber.setText("");
        } else {
            tv_displayName.setText(name);
            tv_displayNumber.setText(getNumberWithoutPrefix(currentCall));
        }

        if (currentCall.isConference()) {
            icon_avatar.setVisibility(View.VISIBLE);
            icon_avatar.setImageResource(R.drawable.call_btn_participants);

        } else {
            icon_avatar.setVisibility(View.INVISIBLE);
        }

        // An alerting call shows the calling status and hides the clock; otherwise the clock,
        // whose text onTimeChanged sets, is shown.
        if (currentCall.isAlerting()) {
            tv_callStatus.setVisibility(View.VISIBLE);
            tv_callStatus.setText(R.string.callingnull);
            tv_callClock.setVisibility(View.GONE);
        } else {
            tv_callStatus.setVisibility(View.GONE);
            tv_callClock.setVisibility(View.VISIBLE);
        }

    }

    private String getNumberWithoutPrefix(XsiCall call) {
        String number;
        // Hard code number for conference
        if (call.isConference()) {
            number = getString(R.string.conference);
        } else {
            number = call.getAddress();
            // A null or empty address is returned as it is.
            if (!TextUtils.isEmpty(number)) {
                // Both scheme strings are removed wherever they occur, so "tel:+4912" becomes
                // "+4912".
                number = number.replace("sip:", "").replace("tel:", "");
            }
        }
        return number;

    }

    private void rebuildBackgroundCalls(XsiCall backgroundCall) {
        Log.d(TAG, (SUB_TAG + "rebuildBackgroundCalls()"));
        // The background call bar is only shown on phones.
        if (!ClientCommonApplication.getInstance().isTablet()) {
            // Cleared on every rebuild, so the layout holds at most one bar.
            waiting_calls_layout.removeAllViews();
            if (backgroundCall == null) {
                waiting_calls_layout.setVisibility(View.GONE);
            } else {
                BackgroundCall bar_call = new BackgroundCall(app);
                final String Name = backgroundCall.getName();
                // Now , the Header is for Current Call, The Bottom is for
                // background call.
                int state;
                // Alerting is checked before active, so a call that reports both gets state 1.
                if (backgroundCall.isAlerting()) {
                    state = 1;// ringing
                } else if (backgroundCall.isActive()) {
                    state = 2;// active background call
                } else {
                    state = 3;// any other state, for example held
                }

                // As in the header, a nameless call shows its number as the main text, with no
                // second line and no initials.
                if (TextUtils.isEmpty(Name)) {
                    bar_call.setCurrentInfo(getNumberWithoutPrefix(backgroundCall), "", "", state);
                } else {
                    bar_call.setCurrentInfo(Name, getNumberWithoutPrefix(backgroundCall), ContactUtils.getInitials(Name), state);
                }
                // The bar is tagged with the background call's id.
                bar_call.setTag(backgroundCall.getCallId());
                waiting_calls_layout.addView(bar_call);
                waiting_calls_layout.setVisibility(View.VISIBLE);
            }
        }

    }

    private void refreshIncallGridButtons(XsiCall call) {
        // Which grid functions are visible depends on the manager's conference, background call
        // and call control flags; the grid is then rebuilt to show them.
        callFunctionManager.updateVisibleFunctions(app.getXsiCallManager().hasConference(), app.getXsiCallManager()
                .hasBackgroundCall(), app.getXsiCallManager().isCallControlEnabled());

        incallGrid.rebuild();
    }

    @Override
    public void onClick(View v) {
        // Only the hangup button is handled; clicks on any other view are ignored.
        if (v == btn_call_hangup) {
            app.getXsiCallManager().endCall();
        }

    }

    @Override
    public void onHoldStateChanged(final XsiCall call) {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // A remote hold wins over a local one and leaves the button disabled, selected and
                // titled as on hold; a local hold gives enabled, selected and Resume; otherwise
                // enabled, unselected and Hold.
                if (call.isRemotelyHeld()) {
                    updateHoldUiControls(false, R.string.onhold_uppercase, true);
                } else if (call.isHeld()) {// Only local held.
                    // Should update icon and text to Resume
                    updateHoldUiControls(true, R.string.btn_call_resume_value, true);
                } else {
                    // Should update icon and text to Hold
                    updateHoldUiControls(true, R.string.btn_call_hold_value, false);
                }
            }
        });
    }

    private void updateHoldUiControls(boolean enabledFlag, int textId, boolean selectedFlag) {
        Log.d(TAG, SUB_TAG + "[TEST] updateHoldUiControls() enabledFlag=" + enabledFlag + " selectedFlag=" + selectedFlag
                + " textId=" + textId);
        incallGrid.setButtonSelected(1, selectedFlag);
        incallGrid.setButtonEnabled(1, enabledFlag);
        // Passing 0 keeps the current title; every caller here passes a resource id.
        if (textId > 0) {
            incallGrid.setButtonTitle(1, textId); // Set the hold button's title
        }
        incallGrid.rebuild();
    }

    @Override
    public void onCallsUpdated(final XsiCall currentCall, final XsiCall backgroundCall) {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // Runs the same redraw as onResume with the calls the manager reported, so a null
                // current call ends the call here too.
                rebuildCalls(currentCall, backgroundCall);
            }
        });
    }

    @Override
    public void onTimeChanged(final String clockTime) {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // The clock text is shown exactly as the manager formats it.
                tv_callClock.setText(clockTime);
            }
        });
    }

    @Override
    public void onWaitingCallTerminated() {
        Activity myActivity = getActivity();
        // Forwarded only when the hosting activity implements ActiveCallsUpdateListener; a null
        // activity fails the instanceof test, so the event is dropped.
        if (myActivity instanceof ActiveCallsUpdateListener) {
            ((ActiveCallsUpdateListener) myActivity).onWaitingCallTerminated();
        }

    }

    @Override
    public void updateToolbar() {
        // The activity can be null when the fragment is not attached, and then nothing is
        // invalidated.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }
}
