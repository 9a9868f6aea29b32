/*
 * Runs the in-call screen. It inflates the call layout, mirrors call state from the shared call
 * controller into a button grid, labels and avatar, and turns user actions into controller calls.
 * The controller reports back through the CallEventsListener methods, most of which wrap their UI
 * work in runOnUiThreadIfAttached. Taps from the grid, the bottom buttons and the call control
 * fragment all end up in onCallFunctionEvent. Video and security panels are child fragments in
 * mFragmentManager, and requests to show or remove them pass through a PauseHandler that is paused
 * in onPause and resumed in onResume. The call control, overflow menu and audio-source panels
 * belong to the parent fragment, which this fragment asks to show, remove or detach them through
 * CallControlManagementEventListener messages.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CommunicationActivity;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.ParticipantAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallState;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.calls.controller.CallEventsListener;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.calls.controller.ParticipantData;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.module.CallFunctionManager;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.sip.VideoUpgradeListener;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.PauseHandler;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.common.view.BackgroundCall;
import com.belrito.android.common.view.IncallGrid;
import com.belrito.android.common.webrtc.WebRtcSettingsActivity;
import com.belrito.android.common.window.DialpadPopupWindow;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.FeatureAccessCode;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Acts as the listener for dialpad touches, call control events, audio source choices, controller
 * call events and grid function taps, so each of those sources calls straight into this one
 * fragment.
 */
public class CallFragment extends BaseFragment implements View.OnClickListener,
		DialpadPopupWindow.OnDialpadNumberEventListener, CallControlBase.OnCallControlEventListener,
		AudioSourcesFragment.OnAudioSourceSelectedEventListener, CallEventsListener,
		CallFunctionEventListener {

    /**
     * Tags used to find fragments again by findFragmentByTag. The video and security tags are
     * looked up in the child manager, and the call control tag in the manager that holds this
     * fragment.
     */
    public static final String AUDIO_SOURCES_FRAGMENT = "AUDIO_SOURCES_FRAGMENT";
    public static final String VIDEO_CALL_FRAGMENT = "VIDEO_CALL_FRAGMENT";
	public static final String CALL_CONTROL_FRAGMENT = "CALL_CONTROL_FRAGMENT";
	public static final String CALL_OVERFLOW_FRAGMENT = "CALL_OVERFLOW_FRAGMENT";
	public static final String INCALL_SECURITY_FRAGMENT = "INCALL_SECURITY_FRAGMENT";
	/**
	 * Extra keys and result codes published for other classes; none of them is read elsewhere in
	 * this class.
	 */
	public static final String CALLOPTION_EXTRA = "CALLOPTION_EXTRA";
	public static final String RESULT_EXTRA = "RESULT_EXTRA";
	public static final int RESULTCODE_NORMAL = 0;
	public static final int RESULTCODE_MISSCALL = 1;
	public static final int NO_CALL_TYPE_RESULT = 0;
	public static final int NEW_CALL_VOICE_RESULT = 1;
	public static final int NEW_CALL_VIDEO_RESULT = 2;
	public static final int TANSFER_TALK_FIRST_RESULT = 3;
	public static final int DIRECT_TANSFER_RESULT = 4;
	public static final int CONFERENCE_RESULT = 5;

	/**
	 * The "what" values for messages posted to the local PauseHandler: 16 for the video fragment
	 * and 32 for the security fragment. They never reach the parent listener, so a clash with the
	 * TYPE_ values does not matter.
	 */
	private static final int MESSAGE_VIDEO_CALL_FRAGMENT = 1 << 4;
	private static final int MESSAGE_UPDATE_CALL_SECURITY_FRAGMENT = 1 << 5;

	/**
	 * Commands stored in the two transfer-dialog items and read back through getCommand in the
	 * item click listener: 0 transfers to the background call and 1 starts a transfer to a new
	 * number.
	 */
	protected final static int CALLOPTION_ITEM_TRANSFER_TO_EXISTING = 0;
	protected final static int CALLOPTION_ITEM_TRANSFER_TO_NEW = 1;

	// CallControlFragment management
	public static final int MESSAGE_CALL_CONTROL_FRAGMENT = 1 << 0;
	/**
	 * With MESSAGE_CALL_CONTROL_FRAGMENT (value 1), these are the bit values 4 and 8. They go as
	 * the first argument of sendCallControlManagementMessage and name the panel the parent should
	 * act on.
	 */
	public static final int MESSAGE_AUDIO_SOURCES_FRAGMENT = 1 << 2;
	public static final int MESSAGE_OVERFLOW_MENU_FRAGMENT = 1 << 3;

	/**
	 * Actions sent as the second argument: show is 1, remove is 4 and detach is 16. TYPE_SHOW and
	 * MESSAGE_CALL_CONTROL_FRAGMENT are both 1, so only the argument position tells them apart.
	 */
	public static final int TYPE_SHOW = 1 << 0;
	public static final int TYPE_REMOVE = 1 << 2;
	public static final int TYPE_DETACH = 1 << 4;

	/**
	 * Every log line in this class is written under TAG and starts with SUB_TAG, so the fragment's
	 * output can be filtered out of the UI log.
	 */
	protected static final String TAG = Log.getTagUI(CallFragment.class);
	protected static final String SUB_TAG = "[call-fragment] ";

	/**
	 * Built lazily in showDialpad on phones only. onConfigurationChanged sets it back to null, so
	 * the next showDialpad builds a fresh popup against the new window.
	 */
	private DialpadPopupWindow dialpadPopupWindow;
	/**
	 * Holds the application instance, not the activity. It is used only for strings and for the
	 * background-call views, while dialogs take getActivity() instead.
	 */
	private Context mContext;

	/**
	 * The child fragment manager, set in onCreate. The video and security fragments live here, and
	 * every use checks it for null first.
	 */
	private FragmentManager mFragmentManager;
	private View voiceCallLayout;
	private LinearLayout waiting_calls_layout;

	private TextView debug_txt;

	private RelativeLayout call_bar;
	private TextView tv_displayName;
	private TextView tv_displayNumber;
	private TextView tv_callStatus;
	private TextView tv_callClock;
	private ImageView call_quality;
	private TextView participantCount;

	private IncallGrid incallGrid;
	private RelativeLayout chat_layout;
	private TextView chat_badge;
	private ImageButton callOverflowButton;

	// CallControlFragment communication port
	CallControlManagementEventListener callControlManagementEventListener;

	/**
	 * Video and security fragment changes are posted here rather than run directly, so their
	 * handling follows the handler's pause and resume calls in onPause and onResume. storeMessage
	 * answers true for every message.
	 */
	private PauseHandler handler = new PauseHandler() {
		@Override
		protected boolean storeMessage(Message message) {
			return true;
		}

		@Override
		protected void processMessage(Message message) {
			// For video messages, arg1 holds TYPE_SHOW or TYPE_REMOVE. The security update is sent
			// with 0 and does not read it.
			int type = message.arg1;

			if (MESSAGE_VIDEO_CALL_FRAGMENT == message.what) {
				if (TYPE_SHOW == type) {
					showVideoCallFragment();
				} else if (TYPE_REMOVE == type) {
					removeVideoCallFragment();
				}
			} else if (MESSAGE_UPDATE_CALL_SECURITY_FRAGMENT == message.what) {
				updateSecurityControls();
			}
		}

	};

    /**
     * Swaps the voice layout for the video child fragment. It runs from the handler when a video
     * call is established, laid out again or accepted as an upgrade.
     */
    private void showVideoCallFragment() {
        Log.d(TAG, SUB_TAG + "showVideoCallFragment()");

        // The wake lock is adjusted before the layout changes, both when video is shown here and
        // when it is removed.
        callControllerBusinessLogic.handleWakeLock();

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                // On phones the screen may rotate freely while video is shown;
                // removeVideoCallFragment locks it back to portrait.
                if (!ClientCommonApplication.getInstance().isTablet()) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }

                // Makes sure the fragment exists and its transaction has run, so the
                // getVideoCallFragment lookup below can find it.
                prepareVideoCallFragment();

                if (mFragmentManager != null) {
                    voiceCallLayout.setVisibility(View.GONE);

                    VideoCallFragment videoFragment = getVideoCallFragment();

                    //show video only if this video call is active
                    Call currentCall = callControllerBusinessLogic.getCurrentCall();
                    // Live video starts only for an accepted call. For a call not yet accepted,
                    // the voice layout is hidden but showVideo is not called.
                    if (videoFragment != null && currentCall != null && currentCall.isAccepted()) {
                        videoFragment.showVideo();
                    }
                }
            }
        });
    }

    /**
     * Adds the video fragment to the call container when it is not there yet, then runs the
     * pending transaction at once. Without that, a findFragmentByTag call right after the commit
     * would still return null. onCreate also calls this for an ongoing call, so the fragment
     * exists before any show message arrives.
     */
    private void prepareVideoCallFragment() {
        if (mFragmentManager != null) {
            VideoCallFragment videoFragment = getVideoCallFragment();

            if (videoFragment == null) {
                FragmentTransaction ft = mFragmentManager.beginTransaction();

                videoFragment = new VideoCallFragment();
                ft.add(R.id.callFragmentContainer, videoFragment, VIDEO_CALL_FRAGMENT);
                ft.commit();

                try {
                    mFragmentManager.executePendingTransactions();
                } catch (Exception e) {
                }
            }
        }
    }


    /**
     * Reverses showVideoCallFragment: the voice layout becomes visible again, phones return to
     * portrait, and the video fragment is removed from the child manager if present.
     */
    private void removeVideoCallFragment() {
        Log.d(TAG, SUB_TAG + "removeVideoCallFragment()");

        callControllerBusinessLogic.handleWakeLock();

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                ClientCommonApplication app = ClientCommonApplication.getInstance();

                voiceCallLayout.setVisibility(View.VISIBLE);

                if (!app.isTablet()) {
                    getActivity()
                            .setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                if (mFragmentManager != null) {
                    Fragment videoFragment = mFragmentManager.findFragmentByTag(VIDEO_CALL_FRAGMENT);

                    if (videoFragment != null) {
                        FragmentTransaction ft = mFragmentManager.beginTransaction();
                        // commit() only schedules the removal. The voice layout was made visible
                        // first, so the screen is not left blank while the transaction waits.
                        ft.remove(videoFragment).commit();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the phone dialpad popup after rotation, because the old popup was built against the
     * previous window.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, SUB_TAG + "onConfigurationChanged()# " + newConfig.orientation);

        // If the popup is open, its typed digits are saved, it is dismissed, and showDialpad makes
        // a new one with the same digits; for example, typed "12" reappear in the new popup. If it
        // is closed, the reference is simply dropped so the next showDialpad builds it fresh.
        if (dialpadPopupWindow != null) {
            if (dialpadPopupWindow.isShowing()) {
                String digitsText = dialpadPopupWindow.getDigitsText();

                //we need to recreate this object
                dialpadPopupWindow.dismiss();
                dialpadPopupWindow = null;
                showDialpad(digitsText);
            } else {
                dialpadPopupWindow = null;
            }

        }
    }

	/**
	 * Hiding the fragment releases wake-lock handling through handleWakeLockOnHide, and showing it
	 * handles the wake lock again. The same change is passed by hand to the video child fragment
	 * so it can react too.
	 */
	@Override
    public void onHiddenChanged(boolean hidden) {
	    if(hidden) {
	        callControllerBusinessLogic.handleWakeLockOnHide();
	    } else {
	        callControllerBusinessLogic.handleWakeLock();
	    }

	    VideoCallFragment videoCallFragment = getVideoCallFragment(); 
	    if(videoCallFragment != null){
            videoCallFragment.onHiddenChanged(hidden);
	    }
	    
		super.onHiddenChanged(hidden);

	}

	/**
	 * Pausing the handler comes before super.onPause, so no video or security message is processed
	 * once pausing starts.
	 */
	@Override
	public void onPause() {
        handler.pause();

		super.onPause();
	}

	/**
	 * The handler resumes only after super.onResume, once the fragment is resumed again.
	 */
	@Override
	public void onResume() {
		super.onResume();

        handler.resume();
	}

    /**
     * The application-wide call controller. This fragment reads all call state from it and sends
     * every call action through it.
     */
    private CallControllerBusinessLogic callControllerBusinessLogic;

    /**
     * Gets the child manager, the application context and the controller. If a call is in progress
     * and UC configuration exists, it prepares the video fragment; otherwise it starts the
     * launcher activity as a single-top intent. The fragment itself is not finished in that case.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, SUB_TAG + "onCreate hash: " + hashCode());

		mFragmentManager = getChildFragmentManager();
		mContext = ClientCommonApplication.getInstance();

		callControllerBusinessLogic = ClientCommonApplication.getInstance().getCallControllerBusinessLogic();

		if(callControllerBusinessLogic.isCurrentlyCalling() && ClientCommonApplication.getInstance().hasUCConfiguration()) {
		    prepareVideoCallFragment();
		} else {
		    Intent intent = IntentUtils.createSingleTopActivityIntent(getActivity(), LauncherActivity.class);
		    startActivity(intent);
		}
	}

	/**
	 * Unregisters from the controller, undoing the setCallEventsListener call made in
	 * onViewCreated, so no further call events reach this fragment after it leaves its activity.
	 */
	@Override
	public void onDetach() {
		callControllerBusinessLogic.removeCallEventsListener(this);
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.call, container, false);
	}

	/**
	 * Wires the whole voice-call screen, then starts the call. The grid is pruned first, then the
	 * security bar and chat badge are set, the controller listener is registered, and finally
	 * startCall runs with the activity's EXTRA_CALL_ID.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Log.d(TAG, SUB_TAG + "onViewCreated()#started");

		// The parent is kept as the channel for security presence. It is also found again on each
		// sendCallControlManagementMessage call.
		if (getParentFragment() instanceof CallControlManagementEventListener) {
		    callControlManagementEventListener = (CallControlManagementEventListener) getParentFragment();
		}

		voiceCallLayout = view.findViewById(R.id.ll_voice_call_id);
		waiting_calls_layout = (LinearLayout) view.findViewById(R.id.waiting_calls_layout);

		debug_txt = (TextView) view.findViewById(R.id.debug_txt);

        call_bar = (RelativeLayout) view.findViewById(R.id.call_bar);
		tv_displayName = (TextView) view.findViewById(R.id.tv_call_displayname);
		tv_displayNumber = (TextView) view.findViewById(R.id.tv_call_displaymobile);
        participantCount = (TextView) view.findViewById(R.id.participant_count);

        tv_callStatus = (TextView) view.findViewById(R.id.tv_call_status);
		tv_callClock = (TextView) view.findViewById(R.id.tv_call_clock);

		icon_avatar = (ImageView) view.findViewById(R.id.icon_avatar);
		call_quality = (ImageView) view.findViewById(R.id.call_quality);

		incallGrid = (IncallGrid) view.findViewById(R.id.gridControls);
		// The grid takes its function set from the CallFunctionManager singleton and reports taps
		// back to this fragment's onCallFunctionEvent.
		incallGrid.initView(CallFunctionManager.getInstance());
		incallGrid.setCallFunctionEventListener(this);
		
		callControls = (LinearLayout) view.findViewById(R.id.callControls);
		View leftMargin = view.findViewById(R.id.leftMargin);
		View rightMargin = view.findViewById(R.id.rightMargin);
		View paddingMobile = view.findViewById(R.id.paddingMobile);
		// Tablets show side margins and hide the phone padding; phones do the reverse.
		if(ClientCommonApplication.getInstance().isTablet()){
			leftMargin.setVisibility(View.VISIBLE);
			rightMargin.setVisibility(View.VISIBLE);
			paddingMobile.setVisibility(View.GONE);
		}else{
			leftMargin.setVisibility(View.GONE);
			rightMargin.setVisibility(View.GONE);
			paddingMobile.setVisibility(View.VISIBLE);
		}
		
		// tags are the function ids handled in onCallFunctionEvent
		chat_layout = (RelativeLayout) view.findViewById(R.id.chat_layout);
		// Each view's tag is the function number that onClick passes to onCallFunctionEvent: 18
		// for chat, 13 for overflow, 14 for both hang-up buttons and 9 for completing a transfer.
		chat_layout.setTag(18);
		chat_layout.setContentDescription(mContext
				.getString(R.string.accessibility_chatlist));
		chat_badge = (TextView) view.findViewById(R.id.badge);

		callOverflowButton = (ImageButton) view.findViewById(R.id.callOverflow);
        callOverflowButton.setTag(13);
        callOverflowButton
              .setContentDescription(mContext
                   .getString(R.string.accessibility_moreoptions));
		
		transferCallControls = (LinearLayout) view.findViewById(R.id.transferCallControls);
		btn_call_hangup = (Button) view.findViewById(R.id.btn_call_hangup);
        btn_call_hangup.setTag(14);
        btn_call_hangup
              .setContentDescription(mContext
                      .getString(R.string.accessibility_endcall));

		btn_transfer_hangup = (Button) view.findViewById(R.id.btn_transfer_hangup);
		btn_transfer_hangup.setTag(14);
		btn_transfer_hangup
			.setContentDescription(mContext
					.getString(R.string.accessibility_endcall));

		btn_transfer_complete = (Button) view.findViewById(R.id.btn_transfer_complete);
		btn_transfer_complete.setTag(9);
		
		chat_layout.setOnClickListener(this);
		callOverflowButton.setOnClickListener(this);
		btn_call_hangup.setOnClickListener(this);

		btn_transfer_hangup.setOnClickListener(this);

		btn_transfer_complete.setOnClickListener(this);

		// The chat entry is hidden on tablets and when XMPP is disabled. It is made INVISIBLE
		// rather than GONE, so it still takes its space in the layout.
		if(ClientCommonApplication.getInstance().isTablet() || !ClientCommonApplication.getInstance().isXmppEnabled()){
		    chat_layout.setVisibility(View.INVISIBLE);
        }

        // Grid buttons are removed in a fixed order. The transfer-talk-first mode comes first,
        // then background calls, transfer and conference flags take away more, so a button removed
        // by an earlier check stays removed. refreshCallFunctions can add 5 and 9 back later.
        if (!LicenseManager.getInstance().isVideoLicensed()) {
            incallGrid.removeButton(3);
        }

		// In transfer-talk-first mode the normal control row is swapped for the row with the
		// transfer-complete and hang-up buttons.
		if (callControllerBusinessLogic.hasTransferTalkFirstCalls()) {
			incallGrid.removeButton(5);
			incallGrid.removeButton(9);
			callControls.setVisibility(View.GONE); 
			transferCallControls.setVisibility(View.VISIBLE);
        } else {
        	incallGrid.addButton(5);
        	incallGrid.addButton(9);
        	callControls.setVisibility(View.VISIBLE);
			transferCallControls.setVisibility(View.GONE);
        }

		if (callControllerBusinessLogic.hasBackgroundCalls()) {
            incallGrid.removeButton(5);
        }

        if (!callControllerBusinessLogic.isTransferEnabled()) {
            incallGrid.removeButton(9);
        }

        if (!callControllerBusinessLogic.isConferenceEnabled()) {
            incallGrid.removeButton(10);
        }
		
		// With no FAC feature and, because no call is current yet, no overflow functions, the
		// overflow button is hidden but keeps its space.
		if(!hasEnabledOverflowFunctions()){
		    callOverflowButton.setVisibility(View.INVISIBLE);
		}
		
		// The first call here usually only adds the security fragment in a hidden state. A later
		// security update message shows it.
		updateSecurityControls();
		updateMessageCount();

		// The listener is registered before startCall, so any event the start raises can reach
		// this fragment. If the intent has no EXTRA_CALL_ID, -1 is passed.
		callControllerBusinessLogic.setCallEventsListener(this);
		
		incallGrid.rebuild();
		Intent intent = getActivity().getIntent();
		callControllerBusinessLogic.startCall(intent.getIntExtra("EXTRA_CALL_ID", -1));
		
		Log.d(TAG, SUB_TAG + "onViewCreated()#finished");
	}

	/**
	 * Wake-lock handling starts with onStart and is released in onDestroy through
	 * handleWakeLockOnHide.
	 */
	@Override
	public void onStart() {
		Log.d(TAG, SUB_TAG + "onStart()");
		super.onStart();
		callControllerBusinessLogic.handleWakeLock();
	}

	@Override
	public void onStop() {
		Log.d(TAG, SUB_TAG + "onStop()");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, SUB_TAG + "onDestroy()");
		callControllerBusinessLogic.handleWakeLockOnHide();
		super.onDestroy();
	}

    /**
     * Adds, shows or hides the security child fragment and tells the parent on phones whether a
     * security bar is present. Each call moves the fragment one step: if absent, it is added
     * hidden; if hidden, it is shown; if visible and there is no current or background call, it is
     * hidden. For example, onViewCreated adds it hidden, and the update posted by callEstablished
     * then shows it.
     */
    private void updateSecurityControls() {
        Log.d(TAG, SUB_TAG + "updateSecurityControls()");

        //show security bar only if it is enabled
        if (!CallRecordingManager.getInstance().isCallRecordingEnabled()
                && !ClientCommonApplication.getInstance().getSecurityClassificationManager().isSecurityClassificationEnabled()) {
            if (!ClientCommonApplication.getInstance().isTablet()) {
                callControlManagementEventListener.onCallSecurityPresent(false);
            }
            return;
        }

        Activity activity = getActivity();
        // Fragment transactions are skipped unless the fragment is attached to a FragmentActivity
        // and has a child manager.
        if (activity == null || isDetached() || !(activity instanceof FragmentActivity) || mFragmentManager == null) {
            return;
        }

        Fragment security = mFragmentManager.findFragmentByTag(INCALL_SECURITY_FRAGMENT);
        if (security == null) {
            security = new IncallSecurityFragment();
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.add(R.id.incallSecurityFragmentContainer, security, INCALL_SECURITY_FRAGMENT);
            ft.hide(security);
            ft.commit();
        } else if (security.isHidden()) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.show(security).commit();
        } else if (callControllerBusinessLogic.getCurrentCall() == null && !callControllerBusinessLogic.hasBackgroundCalls()) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.hide(security).commit();
        }

        // Phones report presence as true after any of the three branches, including the one that
        // just added or hid the fragment.
        if (!ClientCommonApplication.getInstance().isTablet()) {
            callControlManagementEventListener.onCallSecurityPresent(true);
        }
    }

	/**
	 * The overflow button is worth showing if either FAC feature (circuit switch or call park) is
	 * enabled, or if the current call has visible overflow functions. Tablets use the call-control
	 * list, and phones the voice or video list depending on the call. With no current call, only
	 * the FAC flags count.
	 */
	private boolean hasEnabledOverflowFunctions() {
	    boolean hasFACs = callControllerBusinessLogic.isCircuitSwitchEnabled()
	            || callControllerBusinessLogic.isCallParkEnabled();
	    boolean hasCallOverflowFunctions = false;

	    if (callControllerBusinessLogic.getCurrentCall() != null) {
            if (ClientCommonApplication.getInstance().isTablet()) {
                hasCallOverflowFunctions = !CallFunctionManager.getInstance().getVisibleCallControlOverflowFunctions().isEmpty();
            } else if (!callControllerBusinessLogic.getCurrentCall().isVideo()) {
                hasCallOverflowFunctions = !CallFunctionManager.getInstance().getVisibleVoiceOverflowFunctions().isEmpty();
            } else {
                hasCallOverflowFunctions = !CallFunctionManager.getInstance().getVisibleVideoOverflowFunctions().isEmpty();
            }
	    }

        return hasFACs || hasCallOverflowFunctions;
	}

	private void dismissPopupWindows() {
		dismissPopupWindows(true);
	}

	/**
	 * The overflow menu is always removed. The dialpad is closed only when asked and only if it is
	 * showing. onCallStatusIncall passes false for FAC calls, so the dialpad stays open for
	 * entering digits.
	 */
	private void dismissPopupWindows(boolean dismissDialpad) {
		Log.d(TAG, SUB_TAG + "dismissPopupWindows()");
		sendRemoveOverflowMenu();

		if(dismissDialpad && (dialpadPopupWindow != null) && dialpadPopupWindow.isShowing()){
			dialpadPopupWindow.dismiss();
		}
	}

	@Override
	protected View getFocusPool() {
       return null;
	}

	/**
	 * Rebuilds the host activity's options menu, if the fragment is still attached.
	 */
	@Override
	public void updateToolbar() {
	    if (getActivity() != null) {
	        getActivity().supportInvalidateOptionsMenu();
	    }
	}

	/**
	 * Tablets switch to the dialpad tab instead of a popup. Phones reuse the existing popup,
	 * refreshing it with update(), or build one anchored to the activity's decor view with
	 * dismissListener attached. The keypad function passes null digits, and rotation passes the
	 * digits already typed.
	 */
	private void showDialpad(String digitsText){
		Log.d(TAG, SUB_TAG + "showDialpad()");

		if (ClientCommonApplication.getInstance().isTablet()) {
			callControllerBusinessLogic.showDialpadTab();
		} else {
            if(dialpadPopupWindow != null) {
                dialpadPopupWindow.show(digitsText);
                dialpadPopupWindow.update();
            }else{
                Activity activity = getActivity();
                if (activity == null || isDetached()) {
                    return;
                }
                dialpadPopupWindow = new DialpadPopupWindow(activity, activity.getWindow().getDecorView(),
                                                                   this);
                dialpadPopupWindow.setOnDismissListener(dismissListener);
                dialpadPopupWindow.show(digitsText);
            }
        }
    }

    /**
     * Only the integer tags 9, 13, 14 and 18 set in onViewCreated are forwarded. Views with any
     * other tag, or no tag, are ignored.
     */
    @Override
    public void onClick(View v) {
        Log.d(TAG, SUB_TAG + "onClick() " + v);

        Object tag = v.getTag();
        if (tag != null && tag instanceof Integer) {
            int function = (Integer) tag;

            switch (function) {
            case 9:
            case 13:
            case 14:
            case 18:
                onCallFunctionEvent(function);
                break;
            default:
                break;
            }
        }
    }

    /**
     * When the dialpad popup closes for any reason, including the rebuild after rotation, grid
     * button 4 is deselected and the grid is redrawn.
     */
    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            incallGrid.setButtonSelected(4, false);
            incallGrid.rebuild();
        }
    };
    /**
     * Each dialog field holds at most one open dialog of its kind. A new one dismisses the
     * previous one, and dismissCallDialogs closes and clears all four.
     */
    private ThemedAlertDialog downgradeWarningDialog;
	private ImageView icon_avatar;
	private Button btn_call_hangup;
	private Button btn_transfer_hangup;
	private Button btn_transfer_complete;
	private LinearLayout callControls;
	private LinearLayout transferCallControls;

    /**
     * Each touched dialpad digit goes to the controller as a DTMF tone right away, with no
     * buffering.
     */
    @Override
    public void onStartTouchDialpadNumber(char number) {
        callControllerBusinessLogic.sendDTMF(number);
    }

    /**
     * Back on an accepted call closes the dialpad and overflow menu and asks for the call control.
     * Repeats are ignored through the repeat count, and the method returns true in every case,
     * including other keys.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Call currentCall = callControllerBusinessLogic.getCurrentCall();
            if (currentCall != null && currentCall.isAccepted()) {
                if ((dialpadPopupWindow != null) && dialpadPopupWindow.isShowing()) {
                    dialpadPopupWindow.dismiss();
                }
                sendRemoveOverflowMenu();
                sendShowCallControl();
            }
        }

        return true;
    }

    /**
     * Enables or disables the speaker button in the grid and in the call control. The selected
     * state comes from the controller's actual speaker state, not from the argument.
     */
    private void updateSpeakerphoneControls(boolean enable) {
        Log.d(TAG, SUB_TAG + "updateSpeakerphoneControls() " + enable);

        incallGrid.setButtonEnabled(2, enable);
        incallGrid.setButtonSelected(2, callControllerBusinessLogic.getSpeakerOn());
        
        CallControlBase callControl = getCallControl();
		if (callControl != null) {
			callControl.enableSpeaker(enable);
		}
    }

    /**
     * Applies hold state to the video fragment, the call control and grid button 1. A handover
     * always disables hold, and a test call keeps hold disabled in the call control and the grid.
     */
    private void updateHoldUiControls(boolean enabledFlag, int textId, boolean selectedFlag) {
        Log.d(TAG, SUB_TAG + "updateHoldUiControls() enabledFlag=" + enabledFlag
                + " selectedFlag=" + selectedFlag + " textId=" + textId);

        // For example, enabledFlag true during a handover still gives onHoldEnableFlag false, so
        // every hold control below is disabled.
        boolean onHoldEnableFlag = enabledFlag && !callControllerBusinessLogic.isInHandover();

        Call currentCall = callControllerBusinessLogic.getCurrentCall();
        VideoCallFragment videoFragment = getVideoCallFragment(); 
        if (videoFragment != null) {
            videoFragment.setOnHold(onHoldEnableFlag, selectedFlag);
        }

        CallControlBase callControl = getCallControl();
		if (callControl != null) {
			callControl.toggleHold(selectedFlag);
			
			// The call control is told the hold toggle state first. Its enabled state is then
			// forced off for test calls.
			if (currentCall != null && currentCall.isTestCall()) {
				callControl.enableHold(false);
			} else {
				callControl.enableHold(onHoldEnableFlag);
			}
		}
		
        incallGrid.setButtonSelected(1, selectedFlag);
        incallGrid.setButtonEnabled(1, onHoldEnableFlag
                && currentCall != null && !currentCall.isTestCall());

        // Callers pass -1 or 0 to keep the current title; only a positive resource id replaces it.
        if (textId > 0) {
            incallGrid.setButtonTitle(1, textId);
        }
    }

    /**
     * Works out which grid functions and call control buttons are enabled from the isEnabled
     * argument, the handover state, the call state, the test-call flag and the video licences.
     */
    private void updateCallFunctionsUIControls(boolean isEnabled) {
        Log.d(TAG, SUB_TAG + "updateCallFunctionsUIControls() " + isEnabled);

        boolean isHandover = callControllerBusinessLogic.isInHandover();
        // A handover forces everything off, whatever isEnabled says.
        boolean disableForcedByHandover = !isEnabled || isHandover;

        int callState = callControllerBusinessLogic.getCallState();
        // With no handover, the hold-related functions stay enabled while the state is INCALL or
        // ONHOLD even when isEnabled is false. For example, onCallStatusHold passes false, but if
        // the state is ONHOLD the buttons 7 to 10 can still be enabled.
        boolean enableLocalHoldAvailableFunctions = !isHandover &&
                ((callState == CallControllerBusinessLogic.CALLSTATUS_INCALL) || (callState == CallControllerBusinessLogic.CALLSTATUS_ONHOLD)
                || !disableForcedByHandover);
        
		incallGrid.setButtonEnabled(0, disableForcedByHandover == false);
        
        Call currentCall = callControllerBusinessLogic.getCurrentCall();
        boolean isCallValide = (currentCall != null);
        boolean isTestCall = isCallValide && currentCall.isTestCall();
        
        // Adding video is blocked for a conference call when only the UVS audio licence is held.
        // It is also blocked for an outgoing call to the user's own room number, found by
        // comparing the original dialed number, when the UVS video licence is missing.
        boolean isUVSVideoProhibited = isCallValide && currentCall.isConference() && LicenseManager.getInstance().isUvsAudioLicensed() && !LicenseManager.getInstance().isUvsVideoLicensed();
        RoomBridgeData myRoomInfoData = MockMSRPChatManager.getInstance().getMyRoomInfoData();
        String ownRoomNumber = myRoomInfoData.getConferenceNumber();
        boolean isDialedOwnRoom = isCallValide && currentCall.isOutgoing() && currentCall.getOriginalDialedNumber().equals(ownRoomNumber);
        boolean isOwnRoomVideoProhibited = isDialedOwnRoom && !LicenseManager.getInstance().isUvsVideoLicensed();
        // For test calls, the video button follows only the UC configuration's test-call
        // add/remove-video flag; the licence checks do not apply.
        if (isTestCall) {
            incallGrid.setButtonEnabled(3, disableForcedByHandover == false && ClientCommonApplication.getInstance().getUCConfiguration().isTestCallsAddRemoveVideoEnabled());
        } else {
            incallGrid.setButtonEnabled(3, disableForcedByHandover == false && !isUVSVideoProhibited && !isOwnRoomVideoProhibited);
        }
		
        // Button 4 may be enabled during early media even when isEnabled is false, but never
        // during a handover.
        incallGrid.setButtonEnabled(4, !isHandover && (!disableForcedByHandover || (isCallValide && currentCall.isEarlyMedia())));

        // Button 5 is also allowed in the ACCEPT_ONHOLD_COMMAND state. It is never enabled for
        // test calls or during a handover.
        incallGrid.setButtonEnabled(5,
                (callState == CallControllerBusinessLogic.CALLSTATUS_ACCEPT_ONHOLD_COMMAND | enableLocalHoldAvailableFunctions) && !isTestCall && !isHandover);

        incallGrid.setButtonEnabled(7,
                enableLocalHoldAvailableFunctions);

        incallGrid.setButtonEnabled(8,
                enableLocalHoldAvailableFunctions);

        incallGrid.setButtonEnabled(9,
                enableLocalHoldAvailableFunctions && !isTestCall);

        incallGrid.setButtonEnabled(10,
                enableLocalHoldAvailableFunctions && !isTestCall);

        // Completing a transfer-talk-first transfer needs such calls, an accepted current call, no
        // handover, and the INCALL or ONHOLD state.
        boolean enableTransferTalkFirst = callControllerBusinessLogic.hasTransferTalkFirstCalls() && currentCall.isAccepted() && !isHandover
                && ((callState == CallControllerBusinessLogic.CALLSTATUS_INCALL) || (callState == CallControllerBusinessLogic.CALLSTATUS_ONHOLD));
        btn_transfer_complete.setEnabled(enableTransferTalkFirst);
        

        // The call control gets the same enable decisions, but only while it is attached.
        CallControlBase callControl = getCallControl();
		if (callControl != null && !callControl.isDetached()) {
			callControl.enableMute(disableForcedByHandover == false);
			callControl.enableSpeaker(disableForcedByHandover == false);
			callControl.enableVideo(disableForcedByHandover == false && !isUVSVideoProhibited && !isOwnRoomVideoProhibited);
			callControl.enableVoiceOnly(disableForcedByHandover == false);
			callControl.enableSwapCamera(disableForcedByHandover == false);
            callControl.enableCompleteTransfer(enableTransferTalkFirst);
		}
    }

    /**
     * Returns null when there is no child manager or no fragment with VIDEO_CALL_FRAGMENT; it
     * assumes that tag is only ever used for a VideoCallFragment.
     */
    private VideoCallFragment getVideoCallFragment() {
        return (mFragmentManager == null)
                       ? null
                       : (VideoCallFragment) mFragmentManager
                               .findFragmentByTag(VIDEO_CALL_FRAGMENT);
    }

    /**
     * Only two commands are handled: 0 asks the parent to detach the call control, and 1 swaps the
     * camera. Other values are ignored.
     */
    @Override
    public void onCallControlEvent(int command) {
        switch (command) {
        case 0: // detach call control
            sendDetachCallControl();
            break;
        case 1: // camera swapped
            callControllerBusinessLogic.swapCamera();
            break;
        default:
            break;
        }
    }

    /**
     * The background view's tag holds the call id as an Integer, set in rebuildBackgroundCalls.
     * Swapping makes that call the foreground call.
     */
    @Override
    public void onCallControlSwapEvent(View backgroundCallView) {
        if (backgroundCallView != null)  {
            callControllerBusinessLogic.swapCalls(callControllerBusinessLogic.getCall((Integer) backgroundCallView.getTag()));
        }
    }

    /**
     * The call control is looked up with getFragmentManager(), the manager holding this fragment,
     * because it is a sibling and not a child. If it is absent or the manager is null, the method
     * returns null.
     */
    private CallControlBase getCallControl() {
        FragmentManager fm = getFragmentManager();
        CallControlBase base = null;

        if(fm != null) {
            Fragment fragment = fm.findFragmentByTag(CALL_CONTROL_FRAGMENT);
            if(fragment != null) {
                base = (CallControlBase)fragment;
            }
        }
        return base;
    }

    /**
     * Only a PhoneCallControlFragment shows the background call, so other call control types and
     * an absent one are skipped.
     */
    private void updateVideoBackgroundCalls(Call backgroundCall) {
        Log.d(TAG, SUB_TAG + "updateVideoBackgroundCalls()");

        CallControlBase phoneCallControl = getCallControl();
        if ((phoneCallControl == null) || !(phoneCallControl instanceof PhoneCallControlFragment)) {
            return;
        }

        ((PhoneCallControlFragment) phoneCallControl).updateBackgroundCall(backgroundCall); 
    }

    /**
     * The audio-source panel is removed before routing changes, and the parent is told the source
     * changed. Then audio is routed: 0 is speaker, 1 handset and 2 Bluetooth, while 3 only brings
     * back the call control for video calls. Finally the audio button is redrawn. Nothing happens
     * when there is no current call.
     */
    @Override
    public void onAudioSourceSelected(int audioSource) {
        Log.d(TAG, SUB_TAG + "onAudioSourceSelected() " + audioSource);

        Call currentCall = callControllerBusinessLogic.getCurrentCall();

        if (currentCall == null) {
            return;
        }

        //if the source is changed, remove audio sources fragment
        sendRemoveAudioSourcesFragment();
        
		if (getParentFragment() instanceof CommunicationEventsListener) {
			((CommunicationEventsListener) getParentFragment()).onAudioSourceUpdated();
		}

        switch (audioSource) {
        case 0: // speaker
            callControllerBusinessLogic.audioThroughSpeaker();
            break;
        case 1: // handset
            callControllerBusinessLogic.audioThroughHandset();
            break;
        case 2: // bluetooth
            callControllerBusinessLogic.audioThroughBluetooth();
            break;
        case 3:
            if (currentCall.isVideo()) {
                sendShowCallControl();
            }
            break;
        default:
            break;
        }

        updateAudioSourceUI();
    }

    /**
     * Central dispatcher for the numbered call functions from the grid, the tagged buttons, the
     * call bar and the overflow menu. It needs a current call and an attached activity. It always
     * removes the overflow and audio-source panels before acting, so function 13 removes the menu
     * and then shows it again.
     */
    @Override
    public void onCallFunctionEvent(int function) {
        Log.d(TAG, SUB_TAG + "onCallFunctionEvent() " + function);

        Call currentCall = callControllerBusinessLogic.getCurrentCall();
        Activity activity = getActivity();
        if (currentCall == null || activity == null || isDetached()) {
            return;
        }

        sendRemoveOverflowMenu();
        sendRemoveAudioSourcesFragment();

        CallControlBase callControl = getCallControl();

        switch (function) {
		case 0: // mute
			// For video calls, functions that keep the user in the video view show the call
			// control. Functions that open another screen or dialog detach it first.
			if (currentCall.isVideo()) {
				sendShowCallControl();
			}
			callControllerBusinessLogic.executeMute();
			break;
		case 1: // hold
            callControllerBusinessLogic.toggleHold();
            break;
        case 2: // audio source
            // With a Bluetooth device present, the user picks a route from the audio-source panel;
            // otherwise the button just flips the speakerphone.
            if (callControllerBusinessLogic.isBluetoothDeviceAvailable()) {
                sendShowAudioSourcesFragment();
            } else {
                if (currentCall.isVideo()) {
                    sendShowCallControl();
                }
                callControllerBusinessLogic.switchSpeakerphone(!callControllerBusinessLogic.getSpeakerOn());
            }
            break;
        case 3: // add video
        	// The video and hold controls are disabled and the grid redrawn before addVideo, so
        	// they stay off while the upgrade is pending. Later hold or video updates enable them
        	// again.
        	incallGrid.setButtonEnabled(3, false);
            if (callControl != null) {
                callControl.enableVideo(false);
            }
            updateHoldUiControls(false, -1, false);

            incallGrid.rebuild();

            callControllerBusinessLogic.addVideo();
            break;
        case 4: // keypad
            if (currentCall.isVideo()) {
                sendDetachCallControl();
            }

            showDialpad(null);
            break;
        case 5: // new call
            if (currentCall.isVideo()) {
                sendDetachCallControl();
            }

            if (activity != null && !isDetached()
                    && activity instanceof CommunicationActivity) {
                ((CommunicationActivity) activity).requestNewSipCall();
            }
            break;
        case 6: // swap
            if (currentCall.isVideo()) {
                sendDetachCallControl();
            }

            callControllerBusinessLogic.swapCalls();
            break;
        case 7: // merge
            if (currentCall.isVideo()) {
                sendDetachCallControl();
            }

            callControllerBusinessLogic.mergeCalls();
            break;
        case 8: // conference
            if (currentCall.isVideo()) {
                sendDetachCallControl();
            }

            if (activity != null && !isDetached()
                    && activity instanceof CommunicationActivity) {
                ((CommunicationActivity) activity).requestSipConference(currentCall
                        .getId());
            }
            break;
        case 9: // transfer
            if (currentCall.isVideo()) {
                sendDetachCallControl();
            }

            // Transfer has three paths. In transfer-talk-first mode it finalizes that transfer. A
            // non-conference call with a background call gets a chooser. Any other non-conference
            // call asks the activity for a transfer to a new number. Conference calls do nothing
            // here.
            if(callControllerBusinessLogic.hasTransferTalkFirstCalls()) {
				callControllerBusinessLogic.finalizeTransferTalkFirst();

            } else if (!currentCall.isConference()) {
                // With a background call, let the user choose the transfer target.
                if (callControllerBusinessLogic.hasBackgroundCalls()) {
                    ArrayList<DialogListItem> transferListOptions = new ArrayList<DialogListItem>();
                    String transferTo;
                    try {
                        // If the background call's name cannot be fetched or formatted, the item
                        // falls back to the plain transfer_to_user text.
                        String backgroundDisplayName = callControllerBusinessLogic.getBackgroundCall().getDisplayName();
                        transferTo = getString(R.string.transfer_to_user, backgroundDisplayName);
                    } catch(Exception e) {
                        transferTo = getString(R.string.transfer_to_user);
                    }
                    transferListOptions.add(new DialogListItem(transferTo, CALLOPTION_ITEM_TRANSFER_TO_EXISTING));
                    transferListOptions.add(new DialogListItem(getString(R.string.transfer_to_new), CALLOPTION_ITEM_TRANSFER_TO_NEW));

                    final DialogListAdapter adapter = new DialogListAdapter(activity, transferListOptions);
                    final ListView list = new ListView(activity);
                    list.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
                    list.setDividerHeight(1);
                    list.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.ContentBackground));
                    list.setAdapter(adapter);

                    ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
                    builder.setTitle(R.string.transfer).setContentView(list)//
                           .setCancelable(true).setCanceledOnTouchOutside(true);

                    // Any earlier chooser is dismissed before the new one takes its place, so only
                    // one is open at a time.
                    if (transferOptionsDialog != null) {
                        transferOptionsDialog.dismiss();
                    }
                    transferOptionsDialog = builder.build();

                    // Picking an item runs the transfer for its command and then closes the
                    // dialog. An unknown command just closes it.
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            DialogListItem dialogListItem = adapter.getItem(position);
                            int action = dialogListItem.getCommand();
                            switch (action) {
                                case CALLOPTION_ITEM_TRANSFER_TO_EXISTING:
                                    callControllerBusinessLogic.startTransferToBackgroundCall();
                                    break;
                                case CALLOPTION_ITEM_TRANSFER_TO_NEW:
                                    if (activity != null && !isDetached()
                                            && activity instanceof CommunicationActivity) {
                                        ((CommunicationActivity) activity).requestSipTransfer(currentCall.getId());
                                    }
                                    break;
                            }

                            if (transferOptionsDialog != null) {
                                transferOptionsDialog.dismiss();
                            }

                        }
                    });
                    transferOptionsDialog.show();
                } else {
                    if (activity != null && !isDetached()
                            && activity instanceof CommunicationActivity) {
                        ((CommunicationActivity) activity).requestSipTransfer(currentCall
                                .getId());
                    }
                }
            }
            break;
        case 10: // conference
            if (currentCall.isVideo()) {
                sendDetachCallControl();
            }

            if (activity != null && !isDetached()
                    && activity instanceof CommunicationActivity) {
                ((CommunicationActivity) activity).requestSipConference(currentCall
                        .getId());
            }
            break;
        // Function 11 is also what the conference call bar sends when it is tapped, as set up in
        // updateCallsUI.
        case 11: // manage conference participants
        	showParticipantsDialog();
        	break;
        case 12: // remove video
        	callControllerBusinessLogic.executeRemoveVideo();
        	break;
        case 13: // overflow menu
            sendShowOverflowMenu();
            break;
        // Hang-up covers both the normal and the transfer hang-up buttons, which are both tagged
        // 14.
        case 14: // end call
            callControllerBusinessLogic.endCall();
            break;
        case 15: // call park
            if (currentCall.isVideo()) {
                sendDetachCallControl();
            }

            if (activity != null && !isDetached()
                    && activity instanceof CommunicationActivity) {
                // Call park is handled by CallHelper, but only when the host is a
                // CommunicationActivity.
                new CallHelper(activity).handleCallPark();
            }
            break;
        case 16: // circuit switch
            if (currentCall.isVideo()) {
                sendDetachCallControl();
            }

            handleCircuitSwitch();
            break;
        case 17: // WebRTC settings
        	// WebRTC settings open as a separate activity started from the application context.
        	Intent intent = new Intent(mContext, WebRtcSettingsActivity.class);
    		startActivity(intent);
        	break;
        case 18: // chat list
        	if (activity != null && !isDetached() && activity instanceof MainActivity) {
            	((MainActivity) activity).showChatTab();
        	}
        	break;
        // Function 100 only brings back the call control for a video call.
        case 100: // show voice call
            if (currentCall.isVideo()) {
                sendShowCallControl();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Lists the conference call's remote contacts, with display name and default number, in a
     * dialog closed by OK, back or an outside tap. Nothing is shown if the contact list is null.
     */
    private void showParticipantsDialog() {
    	Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }

    	Call confCall = callControllerBusinessLogic.getConfCall();
    	Vector<ContactInfo> confContacts = confCall.getRemoteContactInfosList();
    	if (confContacts == null) {
    		return;
    	}
    	
    	List<ParticipantData> participants = new ArrayList<ParticipantData>();
    	for (ContactInfo contact : confContacts) {
    		participants.add(new ParticipantData(ContactUtils.getDisplayName(contact), contact.getDefaultNumber()));
    	}
    	
		final ArrayAdapter<ParticipantData> adapter = new ParticipantAdapter(activity, participants);
    	
		ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
		builder.setTitle(R.string.btn_manage_conference_value) //
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		ListView participantList = new ListView(activity);
		participantList.setAdapter(adapter);

		builder.setContentView(participantList);

		ThemedAlertDialog dialog = builder.build();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}



	/**
	 * Starts the transfer-to-mobile dialog pre-filled with the user's own number, adding "+" when
	 * that number starts with '1'. For example, "1234" becomes "+1234". An empty or null number is
	 * passed unchanged.
	 */
	private void handleCircuitSwitch() {
		Log.d(TAG, SUB_TAG + "handleCircuitSwitch()");

		final String callingParty = CallSettings.getInstance().getOwnPhoneNumber();
		String DestinationAdress = callingParty;
		if(!TextUtils.isEmpty(callingParty)) {
			if(callingParty.charAt(0) == '1') {
				DestinationAdress = "+"+callingParty;
			}
		}
		createCircuitSwitchNumberDialog(DestinationAdress);
	}

	private ThemedAlertDialog transferToMobileDialog;
    private ThemedAlertDialog upgradeWariningDialog;

    private ThemedAlertDialog transferOptionsDialog;
	
	/**
	 * Builds the transfer-to-mobile dialog with a phone-number field. Any earlier one is dismissed
	 * first. The keyboard is shown after the dialog so the field can be edited at once.
	 */
	private void createCircuitSwitchNumberDialog(String number) {
		Activity activity = getActivity();
		if (activity == null || isDetached()) {
			return;
		}

		final EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		input.setHint(R.string.phonenumber);
		input.setText(number);

		final LinearLayout content = new LinearLayout(activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int offsetTopBottom = ContextUtils.translateDimensionToPixels(activity,
					R.dimen.viewOffsetMedium);
		content.setPadding(0, 0, 0, offsetTopBottom);
		content.addView(input, params);

		if (transferToMobileDialog != null) {
			transferToMobileDialog.dismiss();
		}

		transferToMobileDialog = new ThemedAlertDialog.Builder(activity)
				.setTitle(R.string.text_transfer_to_mobile)
				.setMessage(R.string.text_call_will_be_transferred_to)
				.setContentView(content).setCancelable(true)//
				.setPositiveButton(R.string.transfer,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The same '1' rule is applied to whatever the user typed. An
								// empty field starts no transfer, but the keyboard is still hidden
								// and the dialog closed.
								String callingParty = input.getText()
										.toString();
								if (!TextUtils.isEmpty(callingParty)) {
									if (callingParty.charAt(0) == '1') {
										callingParty = "+" + callingParty;
									}

									callControllerBusinessLogic
											.startDirectTransfer(callingParty);
								}
								hideKeyboard(input);
								dialog.dismiss();
							}
						})//
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								hideKeyboard(input);
								dialog.dismiss();
							}
						}).build();

		transferToMobileDialog.show();
		showKeyboard(input);
	}
	
    /**
     * Mirrors a speakerphone change into grid button 2 and the call control's speaker toggle.
     */
    @Override
    public void onSpeakerPhoneSwitched(final boolean activated) {
        Log.d(TAG, SUB_TAG + "onSpeakerPhoneSwitched()" + activated);

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                incallGrid.setButtonSelected(2, activated);
                incallGrid.rebuild();
                CallControlBase callControl = getCallControl();
                if (callControl != null) {
                    callControl.toggleSpeaker(activated);
                }
            }
        });
    }

    /**
     * Each clock tick updates both the voice screen's clock and the call control's clock.
     */
    @Override
    public void onTimeChanged(final String time) {
        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                tv_callClock.setText(time);
                CallControlBase callControl = getCallControl();
                if (callControl != null) {
                    callControl.setCallClockTime(time);
                }
            }
        });
    }

    /**
     * Tears down the video layout and then refreshes the hold and video buttons for the call that
     * lost video.
     */
    @Override
    public void onVideoRemoved(final Call currentCall) {
        Log.d(TAG, SUB_TAG + "onVideoRemoved()" + currentCall.getId());

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                removeVideoLayout();
                updateCallHoldAndVideoButtons(currentCall);
            }
        });
    }

    /**
     * On tablets with a current call, the call control is kept: its grid is rebuilt for voice and
     * it is detached. On phones, or with no call, it is removed. In both cases removal of the
     * video fragment is queued through the handler.
     */
    @Override
    public void removeVideoLayout() {
    	Log.d(TAG, SUB_TAG + "removeVideoLayout()");

    	Call currentCall = callControllerBusinessLogic.getCurrentCall();
        sendRemoveOverflowMenu();
        if (ClientCommonApplication.getInstance().isTablet() && currentCall != null) {
            CallFunctionManager.getInstance().updateTabletCallControlFunctions(currentCall,
                    callControllerBusinessLogic.hasBackgroundCalls());

            CallControlBase callControlBase = getCallControl();
            if (callControlBase != null) {
                callControlBase.rebuildGrid();
                callControlBase.update();
            }

            sendDetachCallControl();
        } else {
            sendRemoveCallControl();
        }

        sendRemoveVideoCallFragmentMessage();
    }

    /**
     * A video call queues the video fragment to be shown and refreshes functions. The security bar
     * update is queued only when there is no background call.
     */
    @Override
    public void callEstablished(final Call call, final boolean hasBackgroundCalls) {
        Log.d(TAG, SUB_TAG + "callEstablished()" + call.getId() + " hasBackgroundCalls:" + hasBackgroundCalls);

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                if (call.isVideo()) {
                    sendShowVideoCallFragmentMessage();
                    refreshCallFunctions();
                }

                if (!hasBackgroundCalls) {
                    sendUpdateSecurityFragmentMessage();
                }
            }
        });
    }

    /**
     * Mute state is mirrored into grid button 0, the video fragment and the call control.
     */
    @Override
    public void updateMuteUIControls(final boolean isMuted) {
        Log.d(TAG, SUB_TAG + "updateMuteUIControls() isMuted:" + isMuted);

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                incallGrid.setButtonSelected(0, isMuted);
                incallGrid.rebuild();

                VideoCallFragment videoFragment = getVideoCallFragment();
                if (videoFragment != null) {
                    videoFragment.setMuted(isMuted);
                }

                CallControlBase callControl = getCallControl();
				if (callControl != null) {
					callControl.toggleMute(isMuted);
				}
            }
        });
    }

    /**
     * A background call rebuilds the waiting-call strip. For the active call, the name, number and
     * avatar are filled in unless the call is WAITING; conference details and call-park dialing
     * are then handled.
     */
    @Override
    public void updateCallsUI(final Call call, final boolean isBackground) {
        Log.d(TAG, SUB_TAG + "updateCallsUI()" + call.getId() + " isBackground:" + isBackground);

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                if (isBackground) {
                    rebuildBackgroundCalls(call);
                } else {
                    // Show active call information.
                    if (call.getState() != CallState.WAITING) {
                        populateCallParticipantInfo(call);

                        if(call.isConference()){
                            // The participant count comes from the remote contact list; for
                            // example, 3 contacts show "(3)" with the plural accessibility text,
                            // and 1 uses the singular.
                            int occupantCount = call.getRemoteContactInfosList().size();
                            participantCount.setVisibility(View.VISIBLE);
                            participantCount.setText("("+occupantCount+")");
                            participantCount.setContentDescription(""+occupantCount+" "+(occupantCount == 1 ? mContext.getString(R.string.accessibility_participant) : mContext.getString(R.string.accessibility_participants)));

                            call_bar.setEnabled(true);
                            // The conference call bar gets an id and a click handler that opens
                            // the participants dialog. A non-conference call clears both and
                            // disables the bar.
                            call_bar.setId(R.id.audio_call_control_participants);
                            call_bar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onCallFunctionEvent(11);
                                }
                            });
                        }else{
                            participantCount.setVisibility(View.GONE);
                            call_bar.setEnabled(false);
                            call_bar.setId(View.NO_ID);
                            call_bar.setOnClickListener(null);

                        }
                        // When a FAC call's dialed number, stripped of its SIP parts, matches the
                        // call-park or call-park-retrieve code, the dialpad opens so the user can
                        // enter digits. Both codes must be configured.
                        if(call.isFAC()){
                            FeatureAccessCode callParkFAC = ClientCommonApplication.getInstance().getFeatureAccessCodes().getCallParkFAC();
                            FeatureAccessCode callParkRetrieveFAC = ClientCommonApplication.getInstance().getFeatureAccessCodes().getCallParkRetrieveFAC();

                            if (callParkFAC != null && callParkRetrieveFAC != null
                                    && (callParkFAC.getCode().contentEquals(
                                            SipSimpleUtils.partialStripSipUri(call.getOriginalDialedNumber())) || callParkRetrieveFAC.getCode().contentEquals(
                                            SipSimpleUtils.partialStripSipUri(call.getOriginalDialedNumber())))) {
                                showDialpad(null);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the waiting-call strip for the background call and lays out video for the
     * foreground call.
     */
    @Override
    public void updateBackgroundView(final Call bgCall, final Call fgCall) {
        Log.d(TAG, SUB_TAG + "updateBackgroundView() bgCall: " + bgCall.getId()
                + " fgCall:" + fgCall.getId());

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                rebuildBackgroundCalls(bgCall);
                updateVideoLayout(fgCall);
            }
        });
    }

    /**
     * Quality levels 0, 1 and 2 map to the call_quality_1 to _3 images, one step up. Any other
     * level keeps the previous image, but the indicator is still made visible. The call control is
     * told the raw level first.
     */
    @Override
    public void updateCallQuality(final int level, final boolean isVideo) {
        Log.d(TAG, SUB_TAG + "updateCallQuality() level: " + level + " isVideo:" + isVideo);

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                CallControlBase callControl = getCallControl();
				if (callControl != null) {
					callControl.onCallQualityChanged(level);
				}
				
                switch (level) {
                    case 0:
                        call_quality.setImageResource(R.drawable.call_quality_1);                    
                        break;
                    case 1:
                        call_quality.setImageResource(R.drawable.call_quality_2);                    
                        break;
                    case 2:
                        call_quality.setImageResource(R.drawable.call_quality_3);                    
                        break;
                }

                call_quality.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Remote hold shows the hold control disabled with the on-hold title and selected. Local hold
     * shows it enabled with the resume title and selected. Otherwise it is enabled with the hold
     * title and not selected. Video buttons then follow canAddVideo, and the call control's video
     * and voice-only buttons are also turned off while the call is on hold.
     */
    @Override
    public void updateCallHoldAndVideoButtons(final Call call) {
        Log.d(TAG, SUB_TAG + "updateCallHoldAndVideoButtons() call: " + call.getId());

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                if(call.isRemoteHold()) {
                    updateHoldUiControls(false, R.string.onhold_uppercase, true);
                } else if(call.isOnHold()) {
                    updateHoldUiControls(true, R.string.btn_call_resume_value, true);
                } else {
                    updateHoldUiControls(true, R.string.btn_call_hold_value, false);
                }
                incallGrid.setButtonEnabled(3, callControllerBusinessLogic.canAddVideo());
                incallGrid.rebuild();
                

                CallControlBase callControl = getCallControl();
                if (callControl != null) {
                    callControl.enableVideo(!call.isOnHold() && callControllerBusinessLogic.canAddVideo());
                    callControl.enableVoiceOnly(!call.isOnHold());
                }
            }
        });
    }

    /**
     * Redraws audio button 2. With Bluetooth it is a plain button titled audio source, whose icon
     * and description show the current route: Bluetooth, speaker or handset. It is disabled while
     * a route change is pending. Without Bluetooth it is a speaker toggle, and the description
     * stays -1. Video calls copy the same values into the call control.
     */
    @Override
    public void updateAudioSourceUI() {
        Log.d(TAG, SUB_TAG + "updateAudioSourceUI()");

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
            	boolean isButtonEnabled = true;
            	boolean isButtonToggle;
            	int buttonTitleId;
            	int iconId;
                int descriptionId = -1;

                if (callControllerBusinessLogic.isBluetoothDeviceAvailable()) {
                    isButtonEnabled = !callControllerBusinessLogic.isWaitingForAudioRouteChange();
                    isButtonToggle = false;
                    buttonTitleId = R.string.btn_call_audio_source;
                    
					if (callControllerBusinessLogic.isAudioThroughBluetooth()) {
						iconId = R.drawable.call_btn_bluetooth;
						descriptionId = R.string.btn_call_bluetooth;
					} else if (callControllerBusinessLogic.getSpeakerOn()) {
						iconId = R.drawable.call_btn_speaker;
						descriptionId = R.string.btn_call_speaker_value;
					} else {
						iconId = R.drawable.call_btn_handset;
						descriptionId = R.string.btn_call_handset;
					}
                } else {
                    isButtonToggle = true;
                    iconId = R.drawable.call_btn_speaker;
                    buttonTitleId = R.string.btn_call_speaker_value;
                }

                incallGrid.setButtonIcon(2, iconId);
                incallGrid.setButtonTitle(2, buttonTitleId);
                incallGrid.setButtonDescription(2, descriptionId);
                incallGrid.setButtonEnabled(2, isButtonEnabled);
                incallGrid.setButtonToggle(2, isButtonToggle);
                
                incallGrid.rebuild();

                Call currentCall = callControllerBusinessLogic.getCurrentCall();
                if (currentCall != null && currentCall.isVideo()) {
                    CallControlBase callControl = getCallControl();
					if (callControl != null) {
						callControl.updateAudioSourceUI(iconId, isButtonToggle, isButtonEnabled, buttonTitleId, descriptionId);
					}
                }
            }
        });
    }

    /**
     * Asks whether to drop video. OK removes video through the controller, and Cancel only closes.
     * An earlier prompt is dismissed before the new one is shown.
     */
    @Override
    public void offerCloseVideo() {
        Log.d(TAG, SUB_TAG + "offerCloseVideo()");

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                Activity activity = getActivity();
                if (activity == null || isDetached()) {
                    return;
                }

                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
                builder.setTitle(R.string.video_call_downgrade_suggestion_title)
                        .setMessage(R.string.video_call_downgrade_suggestion_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                callControllerBusinessLogic.executeRemoveVideo();
                            }
                        })//
                 .setNegativeButton(R.string.cancel, null);

                if (downgradeWarningDialog != null) {
                    downgradeWarningDialog.dismiss();
                }

                downgradeWarningDialog = builder.build();
                downgradeWarningDialog.show();
            }
        });
    }

    /**
     * Empty or null text hides the debug view. Any other text is parsed as HTML and shown.
     */
    @Override
    public void updateDebugText(final String txt) {
        Log.d(TAG, SUB_TAG + "updateDebugText()");

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(txt)) {
                    debug_txt.setVisibility(View.GONE);
                } else {
                    Spanned text = Html.fromHtml(txt, null, null);
                    debug_txt.setText(text);
                    debug_txt.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * After the last call ends, popups and video are cleared and hold is reset. The status shows
     * rejected or ended in place of the clock, and every call function and speaker control is
     * disabled.
     */
    @Override
    public void onLastCallTerminated(final boolean isRejected) {
        Log.d(TAG, SUB_TAG + "onLastCallTerminated() isRejected: " + isRejected);
        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                dismissPopupWindows();
                removeVideoLayout();
                updateHoldUiControls(false, R.string.btn_call_hold_value, false);

                if (isRejected) {
                    tv_callStatus.setText(R.string.call_rejected);
                } else {
                    tv_callStatus.setText(R.string.call_ended);
                }
                tv_callStatus.setVisibility(View.VISIBLE);
                tv_callClock.setVisibility(View.GONE);
                updateCallFunctionsUIControls(false);
                updateSpeakerphoneControls(false);
                incallGrid.rebuild();
            }
        });
    }

    /**
     * Asks the user to accept a video upgrade for the call. The overflow menu and call control are
     * removed first, and the dialog cannot be cancelled, so the user must choose.
     */
    @Override
    public void createVideoAcceptDialog(final Call call, final VideoUpgradeListener videoUpgradeListener) {
        Log.d(TAG, SUB_TAG + "createVideoAcceptDialog() " + call.getId());

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                sendRemoveOverflowMenu();
                sendRemoveCallControl();

                Activity activity = getActivity();
                if (activity == null || isDetached()) {
                    return;
                }

                final int callId = call.getId();

                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);

                String message;

                // The remote display name, stripped of its SIP parts, goes into the message; if
                // that fails, the generic text is used.
                try {
                    message = getString(R.string.upgradetovideo, SipSimpleUtils.partialStripSipUri(call.getDisplayName()));
                } catch (Exception e) {
                    message = getString(R.string.upgradetovideo);
                }

                builder.setTitle(getString(R.string.upgradetovideo_title))
                      .setMessage(message)
                      .setCancelable(false)//
                      .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                              // Accept queues the video fragment first, then tells the upgrade
                              // listener, refreshes functions, and finally tells the controller to
                              // accept.
                              sendShowVideoCallFragmentMessage();
                              videoUpgradeListener.acceptVideoUpgrade();
                              refreshCallFunctions();
                              callControllerBusinessLogic.acceptVideoUpgrade();
                              dialog.dismiss();
                          }
                      })//
                      .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                              videoUpgradeListener.rejectVideoUpgrade();

                              // Decline looks the call up again by id, because it may have ended
                              // while the dialog was open; if it is gone, the dialog just closes.
                              Call call = callControllerBusinessLogic.getCall(callId);
                              if (call == null) {
                                  dialog.dismiss();
                                  return;
                              }

                              updateCallHoldAndVideoButtons(call);
                              dialog.dismiss();
                          }
                      });

                if (upgradeWariningDialog != null) {
                    upgradeWariningDialog.dismiss();
                }

                upgradeWariningDialog = builder.build();
                upgradeWariningDialog.show();
            }
        });
    }

    /**
     * Refreshes functions for the voice call, then tears down the video layout.
     */
    @Override
    public void downgradedToAudio() {
        Log.d(TAG, SUB_TAG + "downgradedToAudio()");

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                refreshCallFunctions();
                removeVideoLayout();
            }
        });
    }

    /**
     * Rebuilds the grid's function set for the current call, then updates the audio button and
     * overflow visibility. Without a current call or a grid it does nothing.
     */
    @Override
    public void refreshCallFunctions() {
        Log.d(TAG, SUB_TAG + "refreshCallFunctions()");

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                Call currentCall = callControllerBusinessLogic.getCurrentCall();
                if (currentCall == null || incallGrid == null) {
                    return;
                }

                // Transfer-talk-first mode keeps buttons 5 and 9 out and shows the transfer row.
                // Otherwise 5 is re-added, enabled unless the call is on remote hold, a test call
                // or in handover, and 9 is re-added only for non-conference calls.
                if (callControllerBusinessLogic.hasTransferTalkFirstCalls()) {
                	incallGrid.removeButton(5);
                	incallGrid.removeButton(9);
                	callControls.setVisibility(View.GONE); 
        			transferCallControls.setVisibility(View.VISIBLE);
                } else {
                	incallGrid.addButton(5);
                	if(!currentCall.isRemoteHold() && !currentCall.isTestCall() && !callControllerBusinessLogic.isInHandover()){
						incallGrid.setButtonEnabled(5, true);
					}else{
						incallGrid.setButtonEnabled(5, false);
					}
                	if(!currentCall.isConference()){
                		incallGrid.addButton(9);
                	}
                	callControls.setVisibility(View.VISIBLE);
        			transferCallControls.setVisibility(View.GONE);
                }

                // Phones update both the voice and video function sets; tablets update the
                // combined call-control set instead.
                boolean hasBackgroundCalls = callControllerBusinessLogic.hasBackgroundCalls();
                CallFunctionManager.getInstance().updateVoiceFunctions(currentCall, hasBackgroundCalls);
                if (!ClientCommonApplication.getInstance().isTablet()) {
                    CallFunctionManager.getInstance().updateVideoFunctions(currentCall, hasBackgroundCalls);
                } else {
                    CallFunctionManager.getInstance().updateTabletCallControlFunctions(currentCall, hasBackgroundCalls);
                }

                incallGrid.rebuild();

                updateAudioSourceUI();

                if (hasEnabledOverflowFunctions()) {
                	callOverflowButton.setVisibility(View.VISIBLE);
                } else {
                	callOverflowButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * An accepted video call queues the video fragment. Any other foreground call removes the
     * video layout.
     */
    @Override
    public void updateVideoLayout(final Call fgCall) {
        Log.d(TAG, SUB_TAG + "updateVideoLayout()" + fgCall.getId());

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                if (fgCall.isVideo() && fgCall.isAccepted()) {
                    sendShowVideoCallFragmentMessage();
                } else { // If active call does not support video, remove showing video fragment
                    removeVideoLayout();
                }
            }
        });
    }

    /**
     * Phones only: the strip is cleared and then holds at most one background call view, or is
     * hidden when the call is null. Tapping the view swaps to that call using the id stored in its
     * tag. The call control's background entry is updated as well. Tablets do nothing here.
     */
    @Override
    public void rebuildBackgroundCalls(final Call backgroundCall) {
        Log.d(TAG, SUB_TAG + "rebuildBackgroundCalls()");

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                if (!ClientCommonApplication.getInstance().isTablet()) {
                    waiting_calls_layout.removeAllViews();
                    if (backgroundCall == null) {
                        waiting_calls_layout.setVisibility(View.GONE);
                    } else {
                        BackgroundCall bgCallView = new BackgroundCall(mContext);
                        bgCallView.setCurrentNameAndNumber(backgroundCall.getDisplayName(), backgroundCall.getDisplayNumber(),backgroundCall.getInitials());
                        bgCallView.setTag(backgroundCall.getId());
                        bgCallView.setChatBean(callControllerBusinessLogic.getChatBeanForCall(backgroundCall));
                        bgCallView.refreshAvatarView();
                        bgCallView.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                                callControllerBusinessLogic.swapCalls(callControllerBusinessLogic.getCall(((Integer) v.getTag())));
                            }
                        });
                        waiting_calls_layout.addView(bgCallView);
                        waiting_calls_layout.setVisibility(View.VISIBLE);
                    }
                    updateVideoBackgroundCalls(backgroundCall);
                }
            }
        });
    }

    /**
     * Channel to the parent fragment, which owns the call control, overflow and audio-source
     * panels and shows the security bar.
     */
    public interface CallControlManagementEventListener {
        void onCallControlManagementEvent(int type, int msg, Fragment sender);

        void onCallSecurityPresent(boolean isVisible);
    }

    /**
     * The first argument is one of the MESSAGE_ ids and the second a TYPE_ action, whatever the
     * parameter names say; for example, (8, 4) asks the parent to remove the overflow menu.
     * Nothing is sent if the parent does not implement the listener.
     */
    public void sendCallControlManagementMessage(int type, int msg) {
        Log.d(TAG, SUB_TAG + "sendCallControlManagementMessage()");
        if (getParentFragment() instanceof CallControlManagementEventListener) {
            ((CallControlManagementEventListener) getParentFragment()).onCallControlManagementEvent(type, msg, this);
        }
    }

    /**
     * When video starts, the overflow menu is removed and the call control shown over the video.
     */
    @Override
    public void videoStarted() {
        Log.d(TAG, SUB_TAG + "videoStarted()");
        sendCallControlManagementMessage(MESSAGE_OVERFLOW_MENU_FRAGMENT, TYPE_REMOVE);
        sendCallControlManagementMessage(MESSAGE_CALL_CONTROL_FRAGMENT, TYPE_SHOW);
    }

    /**
     * Passes the request on to the parent when it implements CommunicationEventsListener.
     */
    @Override
    public void updateCallControlVisibility() {
        Log.d(TAG, SUB_TAG + "updateCallControlVisibility()");

        if (getParentFragment() instanceof CommunicationEventsListener) {
            ((CommunicationEventsListener) getParentFragment()).updateCallControlVisibility();
        }
    }

    private void sendShowOverflowMenu() {
        Log.d(TAG, SUB_TAG + "sendShowOverflowMenu()");
        sendCallControlManagementMessage(MESSAGE_OVERFLOW_MENU_FRAGMENT, TYPE_SHOW);
    }

    private void sendRemoveOverflowMenu() {
        Log.d(TAG, SUB_TAG + "sendRemoveOverflowMenu()");
        sendCallControlManagementMessage(MESSAGE_OVERFLOW_MENU_FRAGMENT, TYPE_REMOVE);
    }

    private void sendShowAudioSourcesFragment() {
        Log.d(TAG, SUB_TAG + "sendShowAudioSourcesFragment()");
        sendCallControlManagementMessage(MESSAGE_AUDIO_SOURCES_FRAGMENT, TYPE_SHOW);
    }

    private void sendRemoveAudioSourcesFragment() {
        Log.d(TAG, SUB_TAG + "sendRemoveAudioSourcesFragment()");
        sendCallControlManagementMessage(MESSAGE_AUDIO_SOURCES_FRAGMENT, TYPE_REMOVE);
    }

    public void sendShowCallControl() {
        Log.d(TAG, SUB_TAG + "sendShowCallControl()");
        sendCallControlManagementMessage(MESSAGE_CALL_CONTROL_FRAGMENT, TYPE_SHOW);
    }

    /**
     * Detaching, unlike removing, is what the tablet path and functions that open other screens
     * use. What the parent does with either is up to the parent.
     */
    private void sendDetachCallControl() {
        Log.d(TAG, SUB_TAG + "sendDetachCallControl()");
        sendCallControlManagementMessage(MESSAGE_CALL_CONTROL_FRAGMENT, TYPE_DETACH);
    }

    private void sendRemoveCallControl() {
        Log.d(TAG, SUB_TAG + "sendRemoveCallControlMessage()");
        sendCallControlManagementMessage(MESSAGE_CALL_CONTROL_FRAGMENT, TYPE_REMOVE);
    }

    private void sendShowVideoCallFragmentMessage() {
        Log.d(TAG, SUB_TAG + "sendShowVideoCallFragmentMessage()");
        sendMessage(MESSAGE_VIDEO_CALL_FRAGMENT, TYPE_SHOW);
    }

    private void sendRemoveVideoCallFragmentMessage() {
        Log.d(TAG, SUB_TAG + "sendRemoveVideoCallFragmentMessage()");
        sendMessage(MESSAGE_VIDEO_CALL_FRAGMENT, TYPE_REMOVE);
    }

    private void sendUpdateSecurityFragmentMessage() {
        Log.d(TAG, SUB_TAG + "sendUpdateSecurityFragmentMessage()");
        sendMessage(MESSAGE_UPDATE_CALL_SECURITY_FRAGMENT, 0);
    }

    /**
     * Messages are taken from the shared pool and posted to the PauseHandler with the given what
     * and arg1.
     */
    private void sendMessage(final int what, final int arg1) {
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;

        handler.sendMessage(message);
    }


    /**
     * For a new outgoing or ringing call, popups are cleared and functions refreshed. Name and
     * number are filled in, with the handover wording during a handover. All in-call controls are
     * disabled, and the status shows calling or ringing in place of the clock.
     */
    @Override
    public void onCallStatusCallingOrRinging(final boolean isCalling, final Call call) {
        Log.d(TAG, SUB_TAG + "onCallStatusCallingOrRinging()" + call.getId());

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                dismissPopupWindows();
                refreshCallFunctions();

                tv_displayName.setText(call.getDisplayName());
                if (callControllerBusinessLogic.isInHandover()) {
                    tv_displayNumber.setText(String.format(getString(R.string.handover_message), call.getDisplayNumber()));
                } else {
                    tv_displayNumber.setText(call.getDisplayNumber());
                }

                updateHoldUiControls(false, R.string.btn_call_hold_value, false);
                updateCallFunctionsUIControls(false);

                incallGrid.rebuild();
                if (isCalling) {
                    tv_callStatus.setText(R.string.callingnull);
                } else {
                    tv_callStatus.setText(R.string.ringing);
                }
                tv_callStatus.setVisibility(View.VISIBLE);
                tv_callClock.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Early media only recomputes the enables with isEnabled false, which still lets button 4
     * through.
     */
    @Override
    public void onCallStatusEarlyMedia() {
        Log.d(TAG, SUB_TAG + "onCallStatusEarlyMedia()");

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                updateCallFunctionsUIControls(false);
                incallGrid.rebuild();
            }
        });
    }

    /**
     * The call is now active: hold, call functions and speaker are enabled. The dialpad stays open
     * for FAC calls. The status text is replaced by a clock reset to its initial text only when
     * resetTimer is true.
     */
    @Override
    public void onCallStatusIncall(final boolean isFAC, final boolean resetTimer) {
        Log.d(TAG, SUB_TAG + "onCallStatusIncall()");

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                dismissPopupWindows(!isFAC);
                refreshCallFunctions();

                updateHoldUiControls(true, R.string.btn_call_hold_value, false);
                updateCallFunctionsUIControls(true);
                updateSpeakerphoneControls(true);
                incallGrid.rebuild();

                if (resetTimer) {
                    tv_callStatus.setText("");
                    tv_callStatus.setVisibility(View.GONE);
                    tv_callClock.setVisibility(View.VISIBLE);
                    tv_callClock.setText(R.string.call_duration_init);
                }
            }
        });
    }

    /**
     * Remote hold leaves the hold control disabled with the on-hold title; local hold enables it
     * as resume. Either way, the status shows on hold in place of the clock, and functions and
     * speaker are disabled.
     */
    @Override
    public void onCallStatusHold(final boolean isRemote) {
        Log.d(TAG, SUB_TAG + "onCallStatusHold() isRemote:" + isRemote);

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                dismissPopupWindows();
                refreshCallFunctions();

                if (isRemote) {
                    updateHoldUiControls(false, R.string.onhold_uppercase, true);
                } else {
                    updateHoldUiControls(true, R.string.btn_call_resume_value, true);
                }

                tv_callStatus.setText(R.string.onhold_uppercase);
                tv_callStatus.setVisibility(View.VISIBLE);
                tv_callClock.setVisibility(View.GONE);
                updateCallFunctionsUIControls(false);
                updateSpeakerphoneControls(false);
                incallGrid.rebuild();
            }
        });
    }

    /**
     * During handover every control is disabled and the hold title is kept. The number label gets
     * the handover wording around its current text.
     */
    @Override
    public void onCallStatusHandover() {
        Log.d(TAG, SUB_TAG + "onCallStatusHandover()");

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                dismissPopupWindows();
                refreshCallFunctions();

                updateHoldUiControls(false, 0, false);
                updateCallFunctionsUIControls(false);
                updateSpeakerphoneControls(false);
                incallGrid.rebuild();
                tv_displayNumber.setText(String.format(getString(R.string.handover_message), tv_displayNumber.getText().toString()));
            }
        });
    }

    /**
     * Resume passes isRemote as the hold enable flag, so hold is enabled only after a remote
     * resume. The clock replaces the status text.
     */
    @Override
    public void onCallStatusResume(final boolean isRemote) {
        Log.d(TAG, SUB_TAG + "onCallStatusResume() isRemote:" + isRemote);

        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                dismissPopupWindows();
                refreshCallFunctions();

                updateHoldUiControls(isRemote, R.string.btn_call_hold_value, false);
                tv_callStatus.setText("");
                tv_callStatus.setVisibility(View.GONE);
                tv_callClock.setVisibility(View.VISIBLE);

                updateCallFunctionsUIControls(true);
                updateSpeakerphoneControls(true);
                incallGrid.rebuild();
            }
        });
    }

    /**
     * Once ending is requested, everything is disabled and hold is reset without changing its
     * title, while the call finishes.
     */
    @Override
    public void onCallStatusEndRequested() {
    	Log.d(TAG, SUB_TAG + "onCallStatusEndRequested()");
		
		runOnUiThreadIfAttached(new Runnable() {
			public void run() {
				dismissPopupWindows();
				refreshCallFunctions();
			
				updateCallFunctionsUIControls(false);
				updateSpeakerphoneControls(false);
				updateHoldUiControls(false, -1, false);
				incallGrid.rebuild();
			}
		});
    }

	/**
	 * Fills in name and number and picks the avatar. Conference and test calls get tinted group or
	 * conference icons. A group chat bound to the call shows its room title and hides the avatar.
	 * With no chat, the contact avatar is found by number; otherwise the chat session's avatar is
	 * used.
	 */
	private void populateCallParticipantInfo(Call call) {
    	icon_avatar.setVisibility(View.VISIBLE);
    	tv_displayName.setText(call.getDisplayName());
        if (callControllerBusinessLogic.isInHandover()) {
            tv_displayNumber.setText(String.format(getString(R.string.handover_message), call.getDisplayNumber()));
        } else {
            tv_displayNumber.setText(call.getDisplayNumber());
        }

        String number = "";
        if (call.isConference()) {
            icon_avatar.setImageDrawable(ResUtils.generateReusableTintedDrawable(R.drawable.avatar_group, R.color.PrimaryButton));
        } else if(call.isTestCall()) {
        	icon_avatar.setImageDrawable(ResUtils.generateReusableTintedDrawable(R.drawable.avatar_conference, R.color.PrimaryButton));
        } else {
            ChatBean currentChatSession = callControllerBusinessLogic.getChatBeanForCall(call);
            number = call.getDisplayNumber();
            if (currentChatSession instanceof GroupChatBean) {
                String roomName = ((GroupChatBean) currentChatSession).getTitle();
                if (!TextUtils.isEmpty(roomName)) {
                	tv_displayName.setText(roomName);
                }
                icon_avatar.setVisibility(View.GONE);
            } else if (currentChatSession == null) {
                ClientCommonApplication.getInstance().getContactAvatarManager().displayImage(number, icon_avatar, call.getInitials());
            } else {
                ClientCommonApplication.getInstance().getXmppAvatarManager()
                	.displayImage(currentChatSession.getSessionId(), icon_avatar, ContactUtils.getInitials(currentChatSession));
            }
        }
    }

    /**
     * Reads the unread chat count and shows it on the badge, which is hidden at 0. For a count of
     * 1 or more, the chat entry's accessibility text gets a new line with the unread count, using
     * the singular for 1 and the plural otherwise; at 0 it is just the chat-list label.
     */
    public void updateMessageCount() {
    	final int count = MockMSRPChatManager.getInstance().getNotificationUrisSize();
    	runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                String messageCountString = "";
            	if (chat_badge != null) {
                    chat_badge.setText(String.valueOf(count));
                    if (count > 0) {
                    	chat_badge.setVisibility(View.VISIBLE);
                    } else {
                    	chat_badge.setVisibility(View.INVISIBLE);
                    }

                    if (count >= 1) {
                        messageCountString += "\n";
                        messageCountString += getString(R.string.accessibility_count_unread_items, count,
                                                        count == 1 ? getString(R.string.accessibility_chat) : getString(R.string.accessibility_chats));
                    }

                    chat_layout.setContentDescription(mContext.getString(R.string.accessibility_chatlist) + messageCountString);
                }
            }
        });
    }

    /**
     * Closes and forgets every dialog this fragment may have open. The keyboard is hidden before
     * the transfer-to-mobile dialog goes, because only that dialog shows it.
     */
    @Override
    public void dismissCallDialogs() {
        if (downgradeWarningDialog != null) {
            downgradeWarningDialog.dismiss();
            downgradeWarningDialog = null;
        }

        if(upgradeWariningDialog != null) {
            upgradeWariningDialog.dismiss();
            upgradeWariningDialog = null;
        }

        if (transferOptionsDialog != null) {
            transferOptionsDialog.dismiss();
            transferOptionsDialog = null;
        }

        if (transferToMobileDialog != null) {
            hideKeyboard();
            transferToMobileDialog.dismiss();
            transferToMobileDialog = null;
        }
    }
}
