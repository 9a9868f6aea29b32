/*
 * Runs the communication screen: a pager of chat, call, Xsi call and screen sharing pages, managed
 * by CommunicationPagerAdapter, plus a call control strip, an audio source picker, an overflow
 * menu and a blocking spinner, shown as child fragments or dialogs. onViewCreated wires the pager,
 * page indicator and listeners, registers this fragment with the call controller and the Xsi call
 * manager, and then opens a chat, the current call or an Xsi call, as the arguments ask. Call
 * control fragments ask for show, detach and remove through onCallControlManagementEvent, which
 * posts to a PauseHandler that is resumed in onResume and paused in onPause. Phones and tablets
 * take different branches for page indicators, orientation and where the call control and its
 * dialogs are placed.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.listener.CommunicationPagerListener;
import com.belrito.android.common.listener.CommunicationViewEventListener;
import com.belrito.android.common.sharing.ScreenSharingController;
import com.belrito.android.common.sharing.ScreenSharingFragment;
import com.belrito.android.common.sharing.ScreenSharingUIListener;
import com.belrito.android.common.utils.PauseHandler;
import com.belrito.android.common.view.CommunicationPageIndicator;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.Log;
import com.belrito.uss.IUssCallbacksListener;
import com.welmelin.android.common.util.ContextUtils;

import java.lang.reflect.Field;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CommunicationFragment extends BaseFragment implements CommunicationEventsListener,
        CallFragment.CallControlManagementEventListener, ScreenSharingUIListener {

    /**
     * Argument key checked first in onViewCreated. initiateChat rewrites it to true or false
     * depending on whether a chat was found, and handleCurrentCall clears it, so the bundle
     * records which mode ran last.
     */
    public static final String INIT_CHAT_EXTRA = "init_chat";
    /**
     * Argument key checked after INIT_CHAT_EXTRA. handleCurrentCall sets it to true and
     * initiateChat clears it, so the two modes never both read as true after either method runs.
     */
    public static final String HANDLE_CURRENT_CALL = "handle_current_call";
    /**
     * Argument key checked only when neither the chat key nor the current call key is true; it
     * routes to handleXsiCall.
     */
    public static final String HANDLE_XSI_CALL = "handle_xsi_call";
    /**
     * Argument key for the chat to open. initiateChat reads it as an XMPP URI when there is no
     * current chat, then overwrites it with the found chat's session id.
     */
    public static final String CHAT_BEAN_EXTRA = "chat_bean_extra";
    /**
     * Argument key read by onViewCreated and passed to handleCurrentCall, where true selects
     * setFocusOnCall and false selects setFocusOnCallFromBackground.
     */
    public static final String IS_CALL_FOCUS = "is_all_focus";
    private static final String TAG = CommunicationFragment.class.getSimpleName();

    /**
     * Created in onViewCreated; most methods use it without a null check, so they require the view
     * to have been created first.
     */
    private CommunicationPagerAdapter mPagerAdapter;

    /**
     * Taken from the layout in onViewCreated; also receives the shared pager listener so its page
     * taps go through switchPage.
     */
    private CommunicationPageIndicator communicationPageIndicator;

    /**
     * Set by onCallSecurityPresent and copied into every call control argument bundle as
     * EXTRA_HAS_CALL_SECURITY, so a change shows up only on the next showCallControl.
     */
    private boolean hasCallSecurity;

    /**
     * Fetched from the application in onViewCreated, where this fragment registers as its events
     * listener; onDetach unregisters it.
     */
    private CallControllerBusinessLogic callControllerBusinessLogic;

    /**
     * Non-null while the overflow dialog is open: showOverflowMenu creates one only when this is
     * null, and removeOverflowMenu dismisses it and clears the field, so this fragment keeps at
     * most one overflow dialog.
     */
    private CallOverflowFragment callOverflow;

    /**
     * Holds the spinner currently on screen; showBlockingSpinner dismisses any earlier one before
     * creating a new one.
     */
    private ProgressDialog callOperationSpinner;

    /**
     * Non-null while the audio source dialog is open; it follows the same create-once,
     * dismiss-and-clear rule as callOverflow.
     */
    private AudioSourcesFragment audioSources;

    /**
     * Built in onViewCreated with this fragment as its UI listener; it gates loadCommunication and
     * handles starting and stopping sharing for a chat.
     */
    private ScreenSharingController screenSharingController;

    // Dispatches call control, audio source and overflow commands: what = target (1, 4, 8),
    // arg1 = command (16 detach, 4 remove, 1 show)
    private PauseHandler callControlHandler = new PauseHandler() {

        // Returns true for every message, so the handler is asked to keep every message that
        // arrives while it is paused.
        @Override
        protected boolean storeMessage(Message message) {
            return true;
        }

        @Override
        protected void processMessage(Message message) {
            // arg1 carries the command, and obj carries the fragment that sent the request; that
            // fragment becomes the listener of whatever is shown.
            int type = message.arg1;
            Fragment sender = (Fragment) message.obj;
            if (message.obj instanceof Fragment) {
                sender = (Fragment) message.obj;
            }

            if (1 == message.what) {
                if (16 == type) {
                    detachCallControl();

                } else if (4 == type) {
                    removeCallControl();

                } else if (1 == type) {
                    // A hide timer is requested only when the chat page is not selected. Over the
                    // chat page the controls stay up, while over the call or sharing page they get
                    // a timer.
                    showCallControl(sender, !(mPagerAdapter.getCurrentItem() instanceof ChatFragment));
                }
            } else if (4 == message.what) {
                if (1 == type) {
                    showAudioSourcesFragment(sender);
                } else if (4 == type) {
                    removeAudioSourcesFragment();
                }
            } else if (8 == message.what) {
                if (1 == type) {
                    showOverflowMenu(sender);
                } else if (4 == type) {
                    removeOverflowMenu();
                }
            }
        }

    };

    /**
     * Copies the call's hold and mute state, the speaker and Bluetooth state, the video and
     * transfer options, and the stored security flag into a bundle. It is used both to build a new
     * call control and to refresh the bundle of an existing one before it is reattached or
     * rebuilt.
     */
    private void updateCallControlArgs(Call call, Bundle args) {
        args.putBoolean("isOnHold", call.isOnHold());
        args.putBoolean("isRemoteHold", call.isRemoteHold());
        args.putBoolean("isMuted", call.isMuted());
        args.putBoolean("isSpeakerOn", callControllerBusinessLogic.getSpeakerOn());
        args.putBoolean("hasBluetooth", callControllerBusinessLogic.isBluetoothDeviceAvailable());
        args.putBoolean("isBluetooth", callControllerBusinessLogic.isAudioThroughBluetooth());
        args.putBoolean("hasTransferTalkFirst",
                callControllerBusinessLogic.hasTransferTalkFirstCalls());
        args.putBoolean("isTestCall", call.isTestCall());
        args.putBoolean("EXTRA_CAN_ADD_VIDEO", callControllerBusinessLogic.canAddVideo());
        args.putBoolean("EXTRA_HAS_CALL_SECURITY", hasCallSecurity);

        // Only phones get the chat message count, taken from the chat manager's notification URI
        // count; tablets show it through the page indicator instead, see updateChatMessageCount.
        if (!ClientCommonApplication.getInstance().isTablet()) {
            args.putInt("EXTRA_CHAT_MESSAGE_COUNT", MockMSRPChatManager.getInstance()
                    .getNotificationUrisSize());
        }
    }

    /**
     * Looks up the call control by its tag in the child fragment manager; returns null when none
     * has been added or it was removed.
     */
    public CallControlBase getCallControl() {
        CallControlBase callControl = null;
        if (getChildFragmentManager() != null) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(
                    "CALL_CONTROL_FRAGMENT");
            if (null != fragment) {
                callControl = (CallControlBase) fragment;
            }
        }

        return callControl;
    }

    /**
     * Shows the call control for the current call, but only once the call is accepted. There are
     * three cases: none exists, so it is created and added; one is detached, so its arguments are
     * refreshed and it is reattached; one is attached, so its arguments are refreshed and it
     * rebuilds its grid and updates. The sender is wired as the listener in the first two cases
     * only.
     */
    public void showCallControl(final Fragment sender, final boolean hasHideTimer) {
        final Call call = callControllerBusinessLogic.getCurrentCall();
        if (null != call) {
            if (call.isAccepted()) {
                runOnUiThreadIfAttached(new Runnable() {

                    @Override
                    public void run() {
                        if (null != communicationPageIndicator) {
                            communicationPageIndicator.setVisibility(View.VISIBLE);
                            communicationPageIndicator.updateCallIndicator(call.isVideo());
                        }

                        if (getChildFragmentManager() != null) {
                            CallControlBase callControl = getCallControl();
                            if (callControl == null) {
                                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                                // Phones get PhoneCallControlFragment and tablets get
                                // TabletCallControlFragment; updateVideoBackgroundCalls relies on
                                // this split.
                                if (!ClientCommonApplication.getInstance().isTablet()) {
                                    callControl = new PhoneCallControlFragment();
                                } else {
                                    callControl = new TabletCallControlFragment();
                                }

                                Bundle args = new Bundle();
                                updateCallControlArgs(call, args);

                                // The camera swap option is offered only when the device reports
                                // more than one camera, for example two on a front and back camera
                                // phone.
                                args.putBoolean("EXTRA_HAS_MORE_THAN_ONE_CAMERA",
                                        Camera.getNumberOfCameras() > 1);
                                callControl.setArguments(args);
                                callControl.setHasHideTimer(hasHideTimer);
                                if (sender instanceof CallFunctionEventListener) {
                                    callControl.setCallFunctionEventListener((CallFunctionEventListener) sender);
                                }
                                if (sender instanceof CallControlBase.OnCallControlEventListener) {
                                    callControl
                                            .setCallControlEventListener((CallControlBase.OnCallControlEventListener) sender);
                                }

                                ft.add(R.id.callControlFragmentContainer, callControl,
                                        "CALL_CONTROL_FRAGMENT");
                                ft.commit();

                                // Runs the add at once so that getCallControl, used by
                                // updateVideoBackgroundCalls later in this same run, can find the
                                // fragment by its tag.
                                getChildFragmentManager().executePendingTransactions();
                            } else if (callControl.isDetached()) {
                                FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                                // Updates the bundle the fragment already holds in place instead
                                // of calling setArguments, which the support library refuses once
                                // a fragment is active.
                                Bundle args = callControl.getArguments();
                                updateCallControlArgs(call, args);
                                callControl.setHasHideTimer(hasHideTimer);
                                if (sender instanceof CallFunctionEventListener) {
                                    callControl.setCallFunctionEventListener((CallFunctionEventListener) sender);
                                }
                                if (sender instanceof CallControlBase.OnCallControlEventListener) {
                                    callControl
                                            .setCallControlEventListener((CallControlBase.OnCallControlEventListener) sender);
                                }

                                ft.attach(callControl).commit();
                            } else {
                                Bundle args = callControl.getArguments();
                                updateCallControlArgs(call, args);
                                callControl.setHasHideTimer(hasHideTimer);

                                callControl.rebuildGrid();
                                callControl.update();
                            }

                            // Runs in all three cases: the camera swap button shows only for video
                            // calls and never while the chat page is selected.
                            callControl.setShowSwapCamera(call.isVideo()
                                    && (!(mPagerAdapter.getCurrentItem() instanceof ChatFragment)));

                            // Background call details are pushed only to the phone control; on
                            // tablets the cast in updateVideoBackgroundCalls would not match
                            // anyway.
                            if (!ClientCommonApplication.getInstance().isTablet()) {
                                updateVideoBackgroundCalls(callControllerBusinessLogic.getBackgroundCall());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Removes the call control completely, unlike detachCallControl, so the next showCallControl
     * builds a new instance with fresh arguments. onPause, onStop and loads without a call use
     * this.
     */
    private void removeCallControl() {
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                if (getChildFragmentManager() != null) {
                    Fragment fragment = getChildFragmentManager().findFragmentByTag(
                            "CALL_CONTROL_FRAGMENT");
                    if (null != fragment) {
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.remove(fragment).commit();
                    }
                }
            }
        });
    }

    /**
     * Updates the page indicators and then detaches the call control, keeping the instance and its
     * arguments so that showCallControl can reattach it.
     */
    private void detachCallControl() {
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {

                Fragment selectedFragment = mPagerAdapter.getCurrentItem();

                if (getCurrentCall() != null) {
                    communicationPageIndicator.updateCallIndicator(getCurrentCall().isVideo());
                }

                // Indicator rule: phones always show them. On tablets they show on the chat page
                // and on the call page for an audio call, and are hidden for a video call page or
                // any other page.
                if (!ClientCommonApplication.getInstance().isTablet()) {
                    showPageIndicators();
                } else {
                    if (selectedFragment instanceof ChatFragment) {
                        showPageIndicators();
                    } else if (selectedFragment instanceof CallFragment) {
                        if ((getCurrentCall() != null) && (!getCurrentCall().isVideo())) {
                            showPageIndicators();
                        } else {
                            hidePageIndicators();
                        }
                    } else {
                        hidePageIndicators();
                    }
                }

                // Detaching is skipped only on a tablet with a current call while the chat page is
                // selected, because there the controls stay up beside the chat.
                if ((getChildFragmentManager() != null)
                        && ((getCurrentCall() == null) || (!ClientCommonApplication.getInstance().isTablet()) || (!(mPagerAdapter
                                .getCurrentItem() instanceof ChatFragment)))) {
                    Fragment fragment = getChildFragmentManager().findFragmentByTag(
                            "CALL_CONTROL_FRAGMENT");
                    if (null != fragment) {
                        // A control that is already detached is left alone, so repeated detach
                        // requests commit no extra transactions.
                        if (!fragment.isDetached()) {
                            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                            ft.detach(fragment).commit();
                        }
                    }
                }
            }
        });
    }

    /**
     * Clears the hide timer before showing, so indicators shown here stay up until something hides
     * them.
     */
    public void showPageIndicators() {
        if (communicationPageIndicator != null) {
            communicationPageIndicator.setHasHideTimer(false);
            communicationPageIndicator.updateVisibility(true);
        }
    }

    public void hidePageIndicators() {
        if (communicationPageIndicator != null) {
            communicationPageIndicator.setHasHideTimer(false);
            communicationPageIndicator.updateVisibility(false);
        }
    }

    /**
     * Works out indicator visibility for the selected page. Phones always show them. On tablets
     * the chat page shows them, an audio call page shows them, and a video call page or sharing
     * page toggles them; any other page hides them.
     */
    private void updatePageIndicatorVisibility() {
        boolean pageIndicatorsVisible = (communicationPageIndicator.getVisibility() == View.VISIBLE);
        boolean showPageIndicators = false;
        boolean hasHideTimer = false;

        Fragment selectedFragment = mPagerAdapter.getCurrentItem();

        if (!ClientCommonApplication.getInstance().isTablet()) {
            showPageIndicators();
        } else {
            if (selectedFragment instanceof ChatFragment) {
                showPageIndicators();
            } else {
                if (selectedFragment instanceof CallFragment) {
                    if ((getCurrentCall() != null) && (!getCurrentCall().isVideo())) {
                        showPageIndicators();
                        return;
                    } else if ((getCurrentCall() != null) && (getCurrentCall().isVideo())) {
                        // Toggle example: indicators visible on a video call page give timer false
                        // and show false, so they hide. Indicators hidden give timer true and show
                        // true, so they reappear until the timer runs out.
                        hasHideTimer = !pageIndicatorsVisible;
                        showPageIndicators = !pageIndicatorsVisible;
                    }
                }

                if (selectedFragment instanceof ScreenSharingFragment) {
                    hasHideTimer = !pageIndicatorsVisible;
                    showPageIndicators = !pageIndicatorsVisible;
                }

                if (communicationPageIndicator != null) {
                    communicationPageIndicator.setHasHideTimer(hasHideTimer);
                    communicationPageIndicator.updateVisibility(showPageIndicators);
                }
            }
        }
    }

    /**
     * Opens the audio source dialog only when the sender can receive the selection and no dialog
     * from this fragment is open. The placement goes into LOC_TOP and LOC_OFFSET: on phones and on
     * tablets without an attached control it sits at the bottom overflow offset; otherwise it is
     * anchored from the top at the control.
     */
    private void showAudioSourcesFragment(final Fragment sender) {
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                if (getChildFragmentManager() != null) {
                    if ((sender instanceof AudioSourcesFragment.OnAudioSourceSelectedEventListener) && (null == audioSources)) {
                        FragmentManager fragmentManager = getChildFragmentManager();
                        audioSources = AudioSourcesFragment
                                .newInstance((AudioSourcesFragment.OnAudioSourceSelectedEventListener) sender);
                        Bundle bundle = new Bundle();
                        if (!ClientCommonApplication.getInstance().isTablet()) {
                            bundle.putBoolean("LOC_TOP", false);
                            bundle.putInt("LOC_OFFSET",
                                    ContextUtils.translateDimensionToPixels(getActivity(),
                                            R.dimen.bottom_overflow_offset));
                        } else if ((getCallControl() != null) && (!getCallControl().isDetached())) {
                            // getLocationInWindow fills x and y, and y is used. Only the bar
                            // height is halved, for example y 600 and bar height 80 px give an
                            // offset of 640.
                            int[] topLeft = new int[2];
                            getCallControl().getView().getLocationInWindow(topLeft);

                            bundle.putBoolean("LOC_TOP", true);
                            bundle.putInt(
                                    "LOC_OFFSET",
                                    topLeft[1]
                                            + ContextUtils.translateDimensionToPixels(getActivity(),
                                                    R.dimen.bottom_bar_height) / 2);

                        } else {
                            bundle.putBoolean("LOC_TOP", false);
                            bundle.putInt("LOC_OFFSET",
                                    ContextUtils.translateDimensionToPixels(getActivity(),
                                            R.dimen.bottom_overflow_offset));
                        }

                        audioSources.setArguments(bundle);
                        audioSources.show(fragmentManager, "AUDIO_SOURCES_FRAGMENT");
                    }
                }
            }
        });
    }

    private void removeAudioSourcesFragment() {

        // The log tag differs from the method's task; the dismiss is posted to the UI thread.
        Log.d(TAG, "removeAudioSourcesFragment()");
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // Clearing the field after dismiss is what lets showAudioSourcesFragment create a
                // new dialog next time.
                if ((getChildFragmentManager() != null) && (null != audioSources)) {
                    audioSources.dismiss();
                    audioSources = null;
                }
            }
        });
    }

    /**
     * Builds the overflow dialog once, using the same placement rules as the audio source dialog.
     * The constructor flag is true only on a tablet with the call page selected.
     */
    private void showOverflowMenu(final Fragment sender) {
        Log.d(TAG, "showCallOverflow()");
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                if (getChildFragmentManager() != null) {
                    if ((null == callOverflow)) {
                        FragmentManager fragmentManager = getChildFragmentManager();
                        callOverflow = new CallOverflowFragment(ClientCommonApplication.getInstance()
                                .isTablet()
                                && (mPagerAdapter.getCurrentItem() instanceof CallFragment));

                        Bundle bundle = new Bundle();
                        if (!ClientCommonApplication.getInstance().isTablet()) {
                            bundle.putBoolean("LOC_TOP", false);
                            bundle.putInt("LOC_OFFSET",
                                    ContextUtils.translateDimensionToPixels(getActivity(),
                                            R.dimen.bottom_overflow_offset));
                        } else if ((getCallControl() != null) && (!getCallControl().isDetached())) {
                            int[] topLeft = new int[2];
                            getCallControl().getView().getLocationInWindow(topLeft);

                            bundle.putBoolean("LOC_TOP", true);
                            bundle.putInt(
                                    "LOC_OFFSET",
                                    topLeft[1]
                                            + ContextUtils.translateDimensionToPixels(getActivity(),
                                                    R.dimen.bottom_bar_height) / 2);

                        } else {
                            bundle.putBoolean("LOC_TOP", false);
                            bundle.putInt("LOC_OFFSET",
                                    ContextUtils.translateDimensionToPixels(getActivity(),
                                            R.dimen.bottom_overflow_offset));
                        }

                        callOverflow.setArguments(bundle);
                        // The sender becomes the call function listener only if it implements the
                        // interface; otherwise the dialog opens without one.
                        if (sender instanceof CallFunctionEventListener) {
                            callOverflow.setCallFunctionListener((CallFunctionEventListener) sender);
                        }
                        callOverflow.show(fragmentManager, "CALL_OVERFLOW_FRAGMENT");

                    }
                }
            }
        });
    }

    public void removeOverflowMenu() {
        Log.d(TAG, "removeCallOverflow()");
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // The field is cleared after dismiss so the next showOverflowMenu can build a new
                // dialog.
                if ((getChildFragmentManager() != null) && (null != callOverflow)) {
                    callOverflow.dismiss();
                    callOverflow = null;
                }
            }
        });
    }

    /**
     * Passes the background call, which may be null, to the phone call control. Tablet controls
     * and a missing control are skipped by the instanceof check.
     */
    private void updateVideoBackgroundCalls(Call backgroundCall) {
        Log.d(TAG, "updateVideoBackgroundCalls()");
        CallControlBase phoneCallControl = getCallControl();
        if ((phoneCallControl != null) && (phoneCallControl instanceof PhoneCallControlFragment)) {
            ((PhoneCallControlFragment) phoneCallControl).updateBackgroundCall(backgroundCall);
        }
    }

    /**
     * Shows a non-cancelable progress dialog, first replacing any earlier one. It then schedules a
     * check after 30 000 ms, where the handler decides whether to keep waiting on a conference
     * call. Nothing is shown when there is no activity or the fragment is detached.
     */
    @Override
    public void showBlockingSpinner(int resId) {
        Log.d(TAG, "showCallOperationSpinner() ");
        Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            if (null != callOperationSpinner) {
                // Hiding first also removes any pending check, so only the check scheduled below
                // stays queued.
                hideBlockingSpinner();
            }

            callOperationSpinner = new ProgressDialog(activity);
            callOperationSpinner.setMessage(getString(resId));
            callOperationSpinner.setCancelable(false);
            callOperationSpinner.show();

            callOperationSpinnerHandler.sendEmptyMessageDelayed(0, 30000);
        }
    }

    @Override
    public void hideBlockingSpinner() {
        Log.d(TAG, "dismissCallOperationSpinner()");
        // Dropping queued checks stops a timeout meant for an earlier spinner from acting on the
        // new one.
        callOperationSpinnerHandler.removeMessages(0);
        // Only a spinner still on screen is dismissed and cleared.
        if (null != callOperationSpinner && callOperationSpinner.isShowing()) {
            callOperationSpinner.dismiss();
            callOperationSpinner = null;
        }
    }

    // Keeps the spinner up while a conference call still has unhandled participants
    private Handler callOperationSpinnerHandler = new Handler() {
        // With no conference call, or with all its participants handled, it hides the spinner.
        // Otherwise it checks again every 10 000 ms. For example, if participants are still
        // pending at 30 s and are handled by 40 s, the spinner closes at the 40 s check.
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "callOperationSpinnerHandler Message arrived.");
            Call confCall = ClientCommonApplication.getInstance().getSipCallManager().getConfCall();
            if (confCall != null) {
                if (confCall.allParticipantsHandled()) {
                    hideBlockingSpinner();
                } else {
                    callOperationSpinnerHandler.sendEmptyMessageDelayed(0, 10000L);
                }
            } else {
                hideBlockingSpinner();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout must provide the pager, communicationPageIndicator and
        // callControlFragmentContainer ids used elsewhere in this class.
        return inflater.inflate(R.layout.communication_view_layout, container, false);
    }

    /**
     * Phones only: user-driven rotation is allowed only when a call page exists and is attached
     * and the current call is video; every other phone case locks to portrait. The work is posted
     * with runOnUiThread, so callers on other threads, such as onPageSelected, are handled.
     */
    private void handleScreenOrientation() {
        if (!ClientCommonApplication.getInstance().isTablet()) {
            final Activity activity = getActivity();
            if (activity != null && !isDetached()) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        CallFragment callFragment = mPagerAdapter.getCallFragment();
                        Call currentCall = ClientCommonApplication.getInstance()
                                .getCallControllerBusinessLogic().getCurrentCall();
                        XsiCallFragment xsiCallFragment = mPagerAdapter.getXsiCallFragment();

                        if ((callFragment != null) && (!callFragment.isDetached()) && (currentCall != null)
                                && currentCall.isVideo()) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        } else {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    }
                });
            }
        }
    }

    /**
     * Leaves the screen through the activity's back handling; used when there is nothing to open.
     */
    private void pressBack() {
        Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            activity.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumed before any show request below, so requests sent from here on are processed
        // again.
        callControlHandler.resume();

        // onPause removed the call control, so on a tablet with the chat page visible and a call
        // page present it is put back without a hide timer.
        if (ClientCommonApplication.getInstance().isTablet()
                && isChatFragmentVisible()
                && (getCurrentCall() != null) && isCallFragmentAvailable()) {
            showCallControl(getCallFragment(), false);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onViewCreated wires things in order: the page listener, then the shared pager listener,
        // the adapter, the indicator, orientation and event registration, and last the argument
        // dispatch, which needs all of them.
        final ViewPager mPager = (ViewPager) view.findViewById(R.id.pager);
        final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Reads the fragment for the new position from the adapter; every branch below
                // keys on its type.
                Fragment selectedFragment = mPagerAdapter.getItem(position);
                // On tablets, a video call page or the sharing page forces the indicators visible
                // with a hide timer; other pages use the general rule.
                if (ClientCommonApplication.getInstance().isTablet()) {
                    if (((selectedFragment instanceof CallFragment) && (getCurrentCall() != null) && (getCurrentCall()
                            .isVideo())) || (selectedFragment instanceof ScreenSharingFragment)) {
                        communicationPageIndicator.setHasHideTimer(true);
                        communicationPageIndicator.updateVisibility(true);
                    } else {
                        updatePageIndicatorVisibility();
                    }
                } else {
                    updatePageIndicatorVisibility();
                }

                // Both the SIP call page and the Xsi call page have no text input, so the keyboard
                // is hidden.
                if (selectedFragment instanceof CallFragment || selectedFragment instanceof XsiCallFragment) {
                    hideKeyboard();
                }

                if (!ClientCommonApplication.getInstance().isTablet()) {
                    // The orientation work starts on a new thread, and handleScreenOrientation
                    // posts the actual change back to the UI thread.
                    Thread thread = new Thread() {

                        @Override
                        public void run() {
                            handleScreenOrientation();
                        }
                    };
                    thread.start();

                    // Selecting chat on a phone tells the chat manager that the chat changed and
                    // detaches the call control, which on phones does not sit over the chat.
                    if (selectedFragment instanceof ChatFragment) {
                        ChatBean currentChatBean = ((ChatFragment) selectedFragment).getCurrentChatBean();
                        if (null != currentChatBean) {
                            MockMSRPChatManager.getInstance().notifyChatChanged();
                        }

                        if ((getCurrentCall() != null) && (isCallFragmentAvailable())) {
                            detachCallControl();
                        }
                    }
                } else {
                    if (selectedFragment instanceof ChatFragment) {
                        ChatBean currentChatBean = ((ChatFragment) selectedFragment).getCurrentChatBean();
                        if (null != currentChatBean) {
                            MockMSRPChatManager.getInstance().notifyChatChanged();
                        }

                        // On a tablet the chat page keeps the call control visible with no hide
                        // timer; on a phone the same page detaches it.
                        if ((getCurrentCall() != null) && (isCallFragmentAvailable())) {
                            showCallControl(getCallFragment(), false);
                        }

                        // Indicator indices are fixed: 0 chat, 1 call, 2 screen sharing, the same
                        // numbering switchPage uses.
                        communicationPageIndicator.setCurrentPage(0);
                        handleChatSelection(currentChatBean);
                    } else if (selectedFragment instanceof CallFragment) {
                        if ((getCurrentCall() != null)) {
                            // A video call that is accepted gets controls with a hide timer; an
                            // audio or unaccepted call detaches them, since detachCallControl
                            // shows the indicators for audio calls.
                            if ((getCurrentCall().isVideo()) && (getCurrentCall().isAccepted())) {
                                showCallControl(getCallFragment(), true);
                            } else {
                                detachCallControl();
                            }
                        }

                        communicationPageIndicator.setCurrentPage(1);
                        handleCallSelection();
                    } else {
                        // Any other page, such as screen sharing, shows the call control with a
                        // hide timer and marks indicator 2.
                        showCallControl(getCallFragment(), true);
                        communicationPageIndicator.setCurrentPage(2);
                    }
                }
                updateToolbar();
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            // On tablets, clears the chat and call log selections in the activity before selecting
            // the current call, so only the call stays selected.
            public void handleCallSelection() {
                if (ClientCommonApplication.getInstance().isTablet()) {
                    Activity activity = getActivity();
                    if (activity instanceof SelectionListener) {
                        SelectionListener listener = (SelectionListener) activity;
                        listener.onRemoveChatSelection();
                        listener.onRemoveCallLogSelection();
                        listener.onSelectCurrentCall(getCurrentCall());
                    }
                }
            }

            // On tablets, clears the call selection, reselects the current call if a call page
            // exists, then replaces the chat selection with this chat, which may be null.
            public void handleChatSelection(ChatBean currentChatBean) {
                if (ClientCommonApplication.getInstance().isTablet()) {
                    Activity activity = getActivity();
                    if (activity instanceof SelectionListener) {
                        SelectionListener listener = (SelectionListener) activity;
                        listener.onRemoveCallSelection();
                        if (isCallFragmentAvailable()) {
                            listener.onSelectCurrentCall(getCurrentCall());
                        }
                        listener.onRemoveChatSelection();
                        listener.onSelectChat(currentChatBean);
                    }
                }
            }
        };

        mPager.addOnPageChangeListener(pageChangeListener);

        // One listener instance is shared by the adapter, for page add and remove events, and the
        // indicator, for taps that switch pages.
        CommunicationPagerListener pagerListener = new CommunicationPagerListener() {

            @Override
            public void switchPage(int page) {
                // Maps indicator index 0, 1 or 2 to its page; an unknown index or a page that does
                // not exist leaves newPage null and nothing happens.
                Fragment newPage = null;
                switch (page) {
                case 0:
                    newPage = getChatFragment();
                    break;
                case 1:
                    newPage = getCallFragment();
                    break;
                case 2:
                    newPage = getScreenSharingFragment();
                    break;
                default:
                    break;
                }

                if (newPage != null) {
                    // The indicator index is not the pager position, so the adapter is asked where
                    // the page currently sits.
                    int position = mPagerAdapter.getItemPosition(newPage);
                    mPager.setCurrentItem(position, true);
                }
            }

            @Override
            public void pageAdded(Fragment page) {
                // Only tablets keep indicator entries in step with the pages; phones ignore page
                // changes here.
                if (ClientCommonApplication.getInstance().isTablet()) {
                    if (mPagerAdapter.getChatFragment() != null) {
                        // The chat page keeps room for the indicators only when more than one page
                        // exists.
                        mPagerAdapter.getChatFragment().setPageIndicatorMarginVisiblity(
                                mPagerAdapter.getCount() != 1);
                    }

                    // Once two or more pages exist, the chat entry is added, and the call entry is
                    // added when a call page exists and has no entry yet.
                    if (mPagerAdapter.getCount() > 1) {
                        communicationPageIndicator.addPage(0);
                        if (mPagerAdapter.getCallFragment() != null
                                && !communicationPageIndicator.hasPage(1)) {
                            communicationPageIndicator.addPage(1);
                        }
                    }

                    if (page instanceof CallFragment) {
                        if (mPagerAdapter.getChatFragment() != null) {
                            communicationPageIndicator.addPage(1);
                        }
                        // A call page that appears while the chat page is selected shows its
                        // controls at once, with no hide timer.
                        if (mPagerAdapter.getCurrentItem() instanceof ChatFragment) {
                            showCallControl(getCallFragment(), false);
                        }
                    } else if (page instanceof ScreenSharingFragment) {
                        communicationPageIndicator.addPage(2);
                    }
                }
            }

            @Override
            public void pageRemoved(Fragment page) {
                // Removes the indicator entry for the removed page type. When one page remains,
                // the chat entry is removed as well, so a single page shows no indicators; for
                // example, removing the call page from chat plus call leaves a count of 1.
                if (ClientCommonApplication.getInstance().isTablet()) {
                    if (mPagerAdapter.getChatFragment() != null) {
                        mPagerAdapter.getChatFragment().setPageIndicatorMarginVisiblity(
                                mPagerAdapter.getCount() != 1);
                    }

                    if (page instanceof ChatFragment) {
                        communicationPageIndicator.removePage(0);
                    } else if (page instanceof CallFragment) {
                        communicationPageIndicator.removePage(1);
                    } else if (page instanceof ScreenSharingFragment) {
                        communicationPageIndicator.removePage(2);
                    }

                    if (mPagerAdapter.getCount() == 1) {
                        communicationPageIndicator.removePage(0);
                    }
                }
            }
        };

        // The adapter manages pages with the child fragment manager, drives the pager, and reports
        // page changes through the shared listener.
        mPagerAdapter = new CommunicationPagerAdapter(getChildFragmentManager(), mPager, pagerListener);

        communicationPageIndicator = (CommunicationPageIndicator) view
                .findViewById(R.id.communicationPageIndicator);
        communicationPageIndicator.setCommunicationPagerListener(pagerListener);
        communicationPageIndicator.setViewPager(mPager);

        // Orientation is applied before the arguments are dispatched; on tablets it does nothing.
        handleScreenOrientation();

        callControllerBusinessLogic = ClientCommonApplication.getInstance().getCallControllerBusinessLogic();
        // Registered with both call sources; onDetach removes both registrations.
        callControllerBusinessLogic.setCommunicationEventsListener(this);
        ClientCommonApplication.getInstance().getXsiCallManager().setCommunicationEventsListener(this);

        screenSharingController = new ScreenSharingController(this);

        // Arguments are required here. The order is: chat first, then current call, then Xsi call,
        // and with none of these the fragment backs out.
        Bundle args = getArguments();
        if (args.getBoolean(INIT_CHAT_EXTRA)) {
            if (!initiateChat()) {
                pressBack();
            }
        } else if (args.getBoolean(HANDLE_CURRENT_CALL)) {
            handleCurrentCall(args.getBoolean(IS_CALL_FOCUS));
        } else if (args.getBoolean(HANDLE_XSI_CALL)) {
            handleXsiCall();
        } else {
            pressBack();
        }
    }

    /**
     * Opens the chat screen. It uses the chat manager's current chat, or else looks up the URI
     * stored in the arguments. It returns false, which makes onViewCreated back out, when there is
     * no activity, no arguments or no chat. The current call is carried along only if it belongs
     * to this exact chat.
     */
    public boolean initiateChat() {
        Bundle args = getArguments();
        ChatBean chatBean = null;

        // Returns before touching the arguments, so a missing activity or bundle leaves them as
        // they were.
        if (getActivity() == null || args == null) {
            return false;
        }

        chatBean = MockMSRPChatManager.getInstance().getCurrentChat();

        if (chatBean == null) {
            chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(args.getString(CHAT_BEAN_EXTRA));
        }

        // Recording false tells later readers of the bundle that chat mode did not start.
        if (chatBean == null) {
            args.putBoolean(INIT_CHAT_EXTRA, false);
            return false;
        }

        // The bundle is switched to chat mode and the call mode flag is cleared, so a rebuilt view
        // takes the chat branch.
        args.putBoolean(INIT_CHAT_EXTRA, true);
        args.putString(CHAT_BEAN_EXTRA, chatBean.getSessionId());
        args.putBoolean(HANDLE_CURRENT_CALL, false);

        Call call = getCurrentCall();
        ChatBean chatForCurrentCall = callControllerBusinessLogic.getChatBeanForCall(call);
        // Compares by reference: the call is kept only when the controller returns the very same
        // ChatBean object.
        if (chatBean != chatForCurrentCall) {
            call = null;
        }

        // Focus is chosen before the load so the adapter selects the chat page when the pages are
        // built.
        mPagerAdapter.setFocusOnChat();
        loadCommunication(chatBean, call);

        return true;
    }

    /**
     * Loads only when the screen sharing controller accepts this chat; otherwise the pager is left
     * as it was. A load without a call also removes the call control so no stale control stays on
     * screen.
     */
    private void loadCommunication(ChatBean chatBean, Call call) {
        if (screenSharingController.handleScreenSharingOnCurrentChat(chatBean)) {
            mPagerAdapter.loadCommunication(chatBean, call);

            if (null == call) {
                removeCallControl();
            }
            updateToolbar();
        }
    }

    /**
     * Switches the argument bundle to call mode and loads the current call with the chat the
     * controller links to it, which may be null. Focus on the call page or a background focus
     * comes from isFocusOnCall.
     */
    public void handleCurrentCall(boolean isFocusOnCall) {
        getArguments().putBoolean(INIT_CHAT_EXTRA, false);
        getArguments().putBoolean(HANDLE_CURRENT_CALL, true);

        Call currentCall = getCurrentCall();
        ChatBean currentCallChatBean = callControllerBusinessLogic.getChatBeanForCall(currentCall);

        if (isFocusOnCall) {
            mPagerAdapter.setFocusOnCall();
        } else {
            mPagerAdapter.setFocusOnCallFromBackground();
        }
        loadCommunication(currentCallChatBean, currentCall);
    }

    /**
     * Prefers the controller's current call. With none, it looks up the call id under
     * EXTRA_CALL_ID in the activity's intent, where -1 is passed when the extra is absent, unless
     * the activity is finishing.
     */
    private Call getCurrentCall() {
        Call currentCall = callControllerBusinessLogic.getCurrentCall();
        if (null == currentCall) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                currentCall = callControllerBusinessLogic.getCall(activity.getIntent().getIntExtra(
                        "EXTRA_CALL_ID", -1));
            }
        }

        return currentCall;
    }

    public CallFragment getCallFragment() {
        return mPagerAdapter.getCallFragment();
    }

    public ChatFragment getChatFragment() {
        return mPagerAdapter.getChatFragment();
    }

    public ScreenSharingFragment getScreenSharingFragment() {
        return mPagerAdapter.getScreenSharingFragment();
    }

    @Override
    public void onDetach() {

        // Both registrations from onViewCreated are removed so that neither call source calls back
        // into a detached fragment.
        callControllerBusinessLogic.removeCommunicationEventsListener(this);
        ClientCommonApplication.getInstance().getXsiCallManager().removeCommunicationEventsListener(this);

        // Uses reflection to set the support Fragment's private child manager to null before the
        // base onDetach, so the next getChildFragmentManager builds a new one. A missing field or
        // denied access is rethrown as a RuntimeException.
        final Field childFragmentManager;
        try {
            childFragmentManager = android.support.v4.app.Fragment.class
                    .getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        super.onDetach();
    }

    @Override
    public void onPause() {
        // The dialogs and the call control are removed before the handler is paused. onResume
        // restores the control only in the tablet chat case.
        removeAudioSourcesFragment();
        removeOverflowMenu();
        removeCallControl();

        // Paused after the removals are queued, so show requests from child fragments that arrive
        // from now on go to the paused handler.
        callControlHandler.pause();

        super.onPause();
    }

    @Override
    public void onStop() {
        // Repeats the onPause cleanup, so a stop that is not preceded by it still leaves no dialog
        // or call control behind.
        removeAudioSourcesFragment();
        removeOverflowMenu();
        removeCallControl();
        super.onStop();
    }

    public boolean isChatFragmentAvailable() {
        return (mPagerAdapter.getChatFragment() != null) ? true : false;
    }

    public boolean isChatFragmentVisible() {
        return isChatFragmentAvailable() && (mPagerAdapter.getCurrentItem() instanceof ChatFragment) ? true
                : false;
    }

    public boolean isCallFragmentAvailable() {
        return (mPagerAdapter.getCallFragment() != null) ? true : false;
    }

    private boolean isXsiCallFragmentAvailable() {
        return (mPagerAdapter.getXsiCallFragment() != null) ? true : false;
    }

    /**
     * True when either a SIP call page or an Xsi call page is the selected page.
     */
    public boolean isCallFragmentVisible() {
        return (isCallFragmentAvailable() && mPagerAdapter.getCurrentItem() instanceof CallFragment)
                || (isXsiCallFragmentAvailable() && mPagerAdapter.getCurrentItem() instanceof XsiCallFragment) ? true
                : false;
    }

    // ======================================================
    // CommunicationEventsListener
    // ======================================================
    @Override
    public void onCallsUpdated() {
        // Any change in calls reloads the current call with background focus, which leaves the
        // choice of page to the adapter.
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                handleCurrentCall(false);
            }
        });
    }

    @Override
    public void onCallEnded() {
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                mPagerAdapter.removeXsiCallFragment();
                ChatBean currentChatBean;
                Call currentCall = getCurrentCall();
                currentChatBean = MockMSRPChatManager.getInstance().getCurrentChat();

                if (currentCall != null) {
                    currentChatBean = callControllerBusinessLogic.getChatBeanForCall(currentCall);
                }

                loadCommunication(currentChatBean, currentCall);

                FragmentActivity activity = getActivity();
                if ((mPagerAdapter.getCount() == 0) && activity != null && !isDetached()
                        && !activity.isFinishing()) {
                    if (activity instanceof CommunicationViewEventListener) {
                        ((CommunicationViewEventListener) activity).onEmptyCommunicationFragment();
                    }
                }

            }
        });
    }

    /**
     * Refreshes the call control only for a video call while the chat page is not selected;
     * showCallControl does the UI thread posting itself.
     */
    @Override
    public void onAudioSourceUpdated() {
        if ((getCurrentCall() != null) && (getCurrentCall().isVideo())
                && (!(mPagerAdapter.getCurrentItem() instanceof ChatFragment))) {
            showCallControl(getCallFragment(), true);
        }
    }

    /**
     * Forwards results to every child that is neither detached nor being removed, since child
     * fragments do not get them through this override path otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager != null) {
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null && fragments.size() != 0) {
                for (Fragment fragment : fragments) {
                    if ((fragment != null) && (!fragment.isDetached()) && (!fragment.isRemoving())) {
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        }
    }

    /**
     * When hidden, it clears the tablet chat selection, tells the chat page, clears the current
     * chat and locks orientation: sensor landscape on tablets and portrait on phones. When shown,
     * it restores the chat page's chat as current, selects it on tablets and reapplies the phone
     * orientation rule. The call page is told in both cases.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        Activity activity = getActivity();
        if (activity != null && !isDetached() && activity instanceof SelectionListener) {

            if (hidden) {

                if (ClientCommonApplication.getInstance().isTablet()
                        && getActivity() instanceof SelectionListener) {
                    ((SelectionListener) getActivity()).onRemoveChatSelection();
                }

                final ChatFragment chatFragment = getChatFragment();
                if (chatFragment != null) {
                    chatFragment.onHiddenChanged(hidden);
                }

                MockMSRPChatManager.getInstance().setCurrentChat(null);

                if (ClientCommonApplication.getInstance().isTablet()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                final ChatFragment fragment = getChatFragment();
                if (fragment != null) {
                    ChatBean currentChatBean = fragment.getCurrentChatBean();
                    if (null != currentChatBean) {
                        MockMSRPChatManager.getInstance().setCurrentChat(currentChatBean);

                        if (ClientCommonApplication.getInstance().isTablet()
                                && getActivity() instanceof SelectionListener) {
                            ((SelectionListener) getActivity()).onSelectChat(currentChatBean);
                        }
                    }
                }

                handleScreenOrientation();
            }
        }

        // Runs even when there is no activity, so the call page always learns the new hidden
        // state.
        final CallFragment callFragment = getCallFragment();
        if (callFragment != null) {
            callFragment.onHiddenChanged(hidden);
        }

        super.onHiddenChanged(hidden);
    }

    @Override
    protected View getFocusPool() {
        // Returns null, so this fragment names no view for focus.
        return null;
    }

    /**
     * The adapter builds the Xsi call page; the toolbar is then refreshed for whatever page ends
     * up selected.
     */
    public void handleXsiCall() {
        mPagerAdapter.handleXsiCall();
        updateToolbar();
    }

    /**
     * Tablets only: sharing is started only when the info is for the chat now on the chat page,
     * matched by session id; other chats are ignored.
     */
    public void handleScreenSharingInfoReceived(ChatBean chatBean) {
        Log.started(TAG, "[screen-sharing] handleScreenSharingInfoReceived");

        ChatFragment fragment = getChatFragment();
        if (ClientCommonApplication.getInstance().isTablet() && (null != fragment)) {
            ChatBean currentChatBean = fragment.getCurrentChatBean();
            if ((chatBean != null) && (currentChatBean != null)
                    && (chatBean.getSessionId().equals(currentChatBean.getSessionId()))) {
                screenSharingController.initSharingForChat(chatBean);
            }
        }
    }

    /**
     * Loads the chat with a screen sharing listener, keeping the current call only when its chat
     * is the same object. Unlike loadCommunication it does not check with the sharing controller
     * first, and it removes the call control when no call is kept.
     */
    @Override
    public void handleCurrentScreenSharing(final IUssCallbacksListener screenSharingListener,
            final ChatBean chatBean) {
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                Call currentCall = getCurrentCall();
                ChatBean currentCallChatBean = callControllerBusinessLogic.getChatBeanForCall(currentCall);

                if (chatBean != currentCallChatBean) {
                    currentCall = null;
                }

                mPagerAdapter.loadCommunication(chatBean, currentCall, screenSharingListener);
                if (null == currentCall) {
                    removeCallControl();
                }
                updateToolbar();
            }

        });
    }

    /**
     * Forwards the ratio to the sharing page if one exists; the room argument is not used.
     */
    @Override
    public void onRatioUpdated(final double ratio, String room) {
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                ScreenSharingFragment fragment = mPagerAdapter.getScreenSharingFragment();
                if (null != fragment) {
                    fragment.onRatioUpdated(ratio);
                }
            }
        });
    }

    /**
     * Posts the error code as a text system message into the chat, but only while XMPP is
     * connected; otherwise the error is dropped.
     */
    @Override
    public void onSharingError(int errorCode, ChatBean chatBean) {
        if (ClientCommonApplication.getInstance().isXmppConnected()) {
            chatBean.addSystemMessage("" + errorCode);
        }
    }

    /**
     * Lets the selected page update the toolbar when it is a BaseFragment; otherwise the
     * activity's options menu is rebuilt.
     */
    @Override
    public void updateToolbar() {
        Fragment currentFragment = mPagerAdapter.getCurrentItem();

        if (currentFragment instanceof BaseFragment) {
            ((BaseFragment) currentFragment).updateToolbar();
        } else if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    // ******************** CallControlManagementEventListener Events *************************/

    @Override
    public void onCallControlManagementEvent(int fragment, int command, Fragment sender) {
        // The target id becomes the message's what and the command its arg1, the codes decoded by
        // callControlHandler.
        sendMessage(fragment, command, sender);
    }

    /**
     * Message.obtain reuses pooled messages; the handler sees the sender through obj.
     */
    private void sendMessage(int message, int type, Fragment sender) {
        Message msg = Message.obtain();
        msg.what = message;
        msg.arg1 = type;
        msg.obj = sender;
        callControlHandler.sendMessage(msg);
    }

    /**
     * Toggles the call control. An attached control is detached. Otherwise an accepted call shows
     * it, with a hide timer and visible indicators unless the chat page is selected. With no
     * accepted call only the indicator rule is rerun. Any open overflow menu is closed first.
     */
    @Override
    public void updateCallControlVisibility() {
        removeOverflowMenu();

        CallControlBase callControl = getCallControl();
        if (callControl != null && !callControl.isDetached()) {
            detachCallControl();
        } else if ((getCurrentCall() != null) && (getCurrentCall().isAccepted())) {
            showCallControl(getCallFragment(), !(mPagerAdapter.getCurrentItem() instanceof ChatFragment));
            communicationPageIndicator.setHasHideTimer(!(mPagerAdapter.getCurrentItem() instanceof ChatFragment));
            communicationPageIndicator.updateVisibility(true);
        } else {
            updatePageIndicatorVisibility();
        }
    }

    /**
     * On the UI thread, copies the displayed chat's new message count into the indicator, and
     * skips the update when there is no chat page, no chat or no indicator.
     */
    public void updateChatMessageCount() {
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                if (null != getChatFragment() && null != getChatFragment().getCurrentChatBean()
                        && communicationPageIndicator != null) {
                    communicationPageIndicator.updateChatMessageCount(getChatFragment().getCurrentChatBean()
                            .getNewMessageCount());
                }
            }
        });

    }

    /**
     * Stops sharing for the chat only when a sharing page exists; otherwise there is nothing to
     * stop.
     */
    public void closeConversation(ChatBean chatBean) {
        if (getScreenSharingFragment() != null) {
            screenSharingController.stopSharingforChat(chatBean);
        }
    }

    @Override
    public void onCallSecurityPresent(boolean hasCallSecurity) {
        // Stored only; it reaches the call control the next time its arguments are built or
        // refreshed.
        this.hasCallSecurity = hasCallSecurity;
    }
}
