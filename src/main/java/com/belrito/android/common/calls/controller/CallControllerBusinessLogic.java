/*
 * Coordinates the client side of SIP calls, acting as the single listener for the call manager's
 * events and translating them into UI callbacks, audio routing, ringtones, wake locks,
 * notifications and timers. User actions such as accept, decline, swap, transfer, merge, mute and
 * add or remove video are passed to the shared SipCallManager, often on short-lived threads. Its
 * results come back through the SipEventsListener callbacks below, which update callState and
 * notify the CallEventsListener, CommunicationEventsListener and ActiveCallsUpdateListener
 * instances. Call ends all go through closeCalling, which picks between restoring the next
 * remaining call and tearing everything down after the last one. A per-call-id cache maps each
 * call to its chat bean.
 */
package com.belrito.android.common.calls.controller;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallState;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.module.CallFunctionManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.sip.SipEventsListener;
import com.belrito.android.common.sip.VideoUpgradeListener;
import com.belrito.android.common.task.CallTimerListener;
import com.belrito.android.common.task.CallTimerTask;
import com.belrito.android.common.task.CallTonePlayer;
import com.belrito.android.common.task.WakeLockManager;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.common.view.CallItem;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.UVSData;
import com.belrito.android.xsilibrary.core.UVSRoom;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Implements both the SIP event callbacks and the speakerphone callback from AudioController, so
 * all call and audio state changes funnel through this one object; it must be built on a thread
 * with a Looper because its Handler is created in a field initializer.
 */
public class CallControllerBusinessLogic implements SipEventsListener,
		AudioController.SpeakerphoneListener {

	private static final String TAG = Log
			.getTagClient(CallControllerBusinessLogic.class);

	private static final String SUB_TAG = "[call-business-logic] ";

	/**
	 * callState takes one of six values: -1 before the first call, 1 while calling, ringing or
	 * receiving a call, 2 in an active call, 3 when held locally, 4 when held by the remote side,
	 * and 5 once an end was requested or the last call ended.
	 */
	public static final int CALLSTATUS_INCALL = 2;
	
	
	
	private static final int CALLSTATUS_ISNT_INITIALIZED = -1;

    private static final int CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL = 1;
    public static final int CALLSTATUS_ACCEPT_ONHOLD_COMMAND = 4;
    private static final int CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED = 5;
	public static final int CALLSTATUS_ONHOLD = 3;

	/**
	 * Serialises starting and stopping the ringtone so that ringtoneMediaPlayer is not stopped
	 * while another thread is still preparing and starting it.
	 */
	private ReentrantLock ringtoneLock = new ReentrantLock();

    private AudioManager audioManager;

	private Context mContext;

	private CallEventsListener callEventsListener;

	private CommunicationEventsListener communicationEventsListener;

	private WakeLockManager wakeLockManager;

	private CopyOnWriteArrayList<ActiveCallsUpdateListener> activeCallsUpdateListeners;

	/**
	 * The incoming call waiting for an answer; set in onNewIncomingCall and cleared on accept or
	 * decline, and its being non-null is what the Bluetooth button handlers use to choose answer
	 * or decline over end or hold.
	 */
	private Call incomingCall;
	
	private int callQualityLevel;

	/**
	 * True between onStartHandover and onHandoverCompleted; blocks adding video and suppresses the
	 * flag passed to onCallStatusIncall when a call is established.
	 */
	private boolean isHandover;
	
	/**
	 * Set by mergeCalls when the current video call must drop its video before it can join an
	 * audio conference; onVideoInviteAnswered reads it to finish the merge, and closeCalling
	 * clears it.
	 */
	private boolean isWaitingForMerge;

	
	
	private MediaPlayer ringtoneMediaPlayer;
	
	/**
	 * Created with the no-argument Handler constructor, so messages run on the Looper of the
	 * thread that built this object; its one message declines an unanswered incoming call.
	 */
	final class VideoActivityHandler extends Handler {

        public static final int MSG_INCOMINGCALL_TIMEOUT = 9;

        @Override
		public void handleMessage(Message msg) {
			Log.i(TAG, SUB_TAG + "Message arrived: " + msg);
			switch (msg.what) {
            // Posted by onNewIncomingCall with a 120000 ms delay and removed by every accept,
            // decline and missed-call path, so it only fires for a call still unanswered after two
            // minutes.
            case MSG_INCOMINGCALL_TIMEOUT:
					declineIncomingCall();
				break;
			}
        }
	}

	private final VideoActivityHandler mHandler = new VideoActivityHandler();

	/**
	 * Cache from call id to that call's chat; a stored null means the lookup ran and found
	 * nothing, which indexOfKey tells apart from an id that was never looked up.
	 */
	private SparseArray<ChatBean> chats;
	/**
	 * Calls that already got the close-video offer, keyed by call id; entries leave when a call
	 * closes, its video is declined or it is downgraded to audio.
	 */
	private SparseArray<Call> videoSessions;

	/**
	 * The audio manager is obtained before AudioController is built because the controller takes
	 * it as an argument, and sipCallManager is already set here since field initializers run
	 * before this body.
	 */
	public CallControllerBusinessLogic(Context context) {
		activeCallsUpdateListeners = new CopyOnWriteArrayList<ActiveCallsUpdateListener>();
		chats = new SparseArray<ChatBean>();
		videoSessions = new SparseArray<Call>();

		mContext = context;
		wakeLockManager = ClientCommonApplication.getInstance().getWakeLockManager();
		callTonePlayer = new CallTonePlayer(mContext);
		audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		vibration = new Vibration(context);
		audioController = new AudioController(context, sipCallManager,
				audioManager, this);

		// Registering as the SIP UI listener comes last, once every field the event callbacks
		// touch has been assigned.
		sipCallManager.setUIListener(this);

	}

	public void setCallEventsListener(CallEventsListener callEventsListener) {
		Log.d(TAG, "[call-business-logic] setCallEventsListener: "
				+ callEventsListener);
		this.callEventsListener = callEventsListener;
		if (this.callEventsListener != null) {
		}
	}

	/**
	 * Only clears the listener when it is the same instance, so a screen that already replaced
	 * itself with a newer listener is not dropped by the older one's removal.
	 */
	public void removeCallEventsListener(CallEventsListener callEventsListener) {
		Log.d(TAG, "[call-business-logic] removeCallEventsListener: "
				+ callEventsListener);
		if (this.callEventsListener == callEventsListener) {
			this.callEventsListener = null;
		}
	}

	public void addActiveCallsUpdateListener(
			ActiveCallsUpdateListener activeCallsUpdateListener) {
		Log.d(TAG, "[call-business-logic] setActiveCallsUpdateListener: "
				+ activeCallsUpdateListener);
		// Duplicates are ignored, so a listener registered twice is still notified once per event.
		if (!activeCallsUpdateListeners.contains(activeCallsUpdateListener)) {
			activeCallsUpdateListeners.add(activeCallsUpdateListener);
		}
	}

	public void removeActiveCallsUpdateListener(
			ActiveCallsUpdateListener activeCallsUpdateListener) {
		Log.d(TAG, "[call-business-logic] removeActiveCallsUpdateListener: "
				+ activeCallsUpdateListener);
		activeCallsUpdateListeners.remove(activeCallsUpdateListener);
	}

	/**
	 * The copy-on-write list iterates over a snapshot, so a listener may add or remove listeners
	 * from inside updateCurrentCalls without disturbing this loop.
	 */
	private void notifyUpdateCurrentCalls() {
		for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
			activeCallsUpdateListener.updateCurrentCalls();
		}
	}

	public void setCommunicationEventsListener(
			CommunicationEventsListener communicationEventsListener) {
		Log.d(TAG,
				"[call-business-logic] setCommunicationEventsListener: "
						+ communicationEventsListener);
		this.communicationEventsListener = communicationEventsListener;
	}

	public void removeCommunicationEventsListener(
			CommunicationEventsListener communicationEventsListener) {
		Log.d(TAG,
				"[call-business-logic] removeCommunicationEventsListener: "
						+ communicationEventsListener);
		if (this.communicationEventsListener == communicationEventsListener) {
			this.communicationEventsListener = null;
		}
	}

	private boolean isConferenceEnabled;

	private boolean isTransferEnabled;

	private boolean isCallParkEnabled;

	private boolean isCircuitSwitchEnabled;

	private CallTimerTask callTimerTask;

	private int callState = CALLSTATUS_ISNT_INITIALIZED;

    private CallTonePlayer callTonePlayer;

    private Timer callTimer = new Timer();

	/**
	 * Receives the clock string from CallTimerTask on each tick and forwards it to the call screen
	 * when one is attached.
	 */
	private CallTimerListener callClockListener = new CallTimerListener() {

		@Override
		public void onTimeChanged(String clockTime) {
			if (callEventsListener != null) {
				callEventsListener.onTimeChanged(clockTime);
			}
		}
	};

	/**
	 * Call park counts as enabled only when the configuration allows it and the caller also
	 * reports park feature access codes; the other flags copy the configuration directly.
	 */
	public void updateConfiguration(UCConfiguration ucConfiguration,
			boolean hasCallParkFACs) {
		Log.d(TAG, "[call-business-logic] updateConfiguration()");
		isConferenceEnabled = ucConfiguration.isConferenceEnabled();
		isTransferEnabled = ucConfiguration.isTransferEnabled();
		isCircuitSwitchEnabled = ucConfiguration
				.isTransferToCircuitSwitchEnabled();
		isCallParkEnabled = ucConfiguration.isCallParkEnabled()
				&& hasCallParkFACs;
		isTestCallsAddRemoveVideoEnabled = ucConfiguration
				.isTestCallsAddRemoveVideoEnabled();
	}

    /**
     * The first call in a call session creates a task ticking every 1000 ms from zero; later calls
     * keep the running task and reset its count to the seconds since the call started, e.g. a
     * start 90,500 ms ago gives 90500 / 1000 = 90.
     */
    private void initCallTimer(Call callItem) {
        // cancelCallTimer nulls the Timer, and a cancelled java.util.Timer cannot take new tasks,
        // so a fresh one is made here for the next call.
        if (callTimer == null) {
            callTimer = new Timer();
		}

        if (callTimerTask == null) {
            callTimerTask = new CallTimerTask(callClockListener);
            callTimer.schedule(callTimerTask, 0, 1000);
        } else {
            Date now = new Date();
            Date startTime = callItem.getStartTime();
            if (startTime != null) {
			int currentDuration = (int) (now.getTime() - startTime
					.getTime()) / 1000;
			callTimerTask.resetCurrentCount(currentDuration);
		}
	}
	}

    /**
     * Both references are nulled so the next initCallTimer starts a new Timer and task instead of
     * reusing cancelled ones; failures are swallowed so call teardown continues.
     */
    private void cancelCallTimer() {
        if (callTimer != null) {
            try {
                callTimer.cancel();
                callTimer = null;
            } catch (Exception e) {
                //MUST NOT BREAK execution
            }
        }

        if (callTimerTask != null) {
            try {
                callTimerTask.cancel();
                callTimerTask = null;
			} catch (Exception e) {
                //MUST NOT BREAK execution
			}
		}

    }

	/**
	 * Shared application singletons, taken when the object is built and used from the constructor
	 * onward.
	 */
	private SipCallManager sipCallManager = ClientCommonApplication.getInstance().getSipCallManager();

	private boolean isAddingVideo;

	private TPJniManager jniManager = ClientCommonApplication.getInstance().getTPJniManager();

	private Vibration vibration;

	private AudioController audioController;

	private boolean isTestCallsAddRemoveVideoEnabled;

	/**
	 * Compares by reference against the manager's current call, so it is true only when callId
	 * resolves to that exact Call object.
	 */
	public boolean isCurrentCall(int callId) {
		Call call = getCurrentCall();
		return call != null && getCall(callId) == call;
	}

	public boolean isCurrentlyCalling() {
		return sipCallManager.isCurrentlyCalling();
	}

	public boolean hasTransferTalkFirstCalls() {
		return sipCallManager.hasTransferTalkFirstCalls();
	}

	public boolean hasBackgroundCalls() {
		return sipCallManager.hasBackgroundCalls();
	}

	/**
	 * Returns the first background call the manager lists, or null when there is none.
	 */
	public Call getBackgroundCall() {
		if (sipCallManager.hasBackgroundCalls()) {
			return sipCallManager.getBackgroundCalls().get(0);
		}

		return null;
	}

	public Call getCurrentCall() {
		return sipCallManager.getCurrentCall();
	}

	public Call getCall(int callId) {
		return sipCallManager.getCall(callId);
	}

	public void sendDTMF(char digit) {
		sipCallManager.sendDTMF(digit);
	}

	/**
	 * Vibration is cancelled even when there is no incoming call; otherwise the pending two-minute
	 * timeout is removed so it cannot decline the call after it was answered.
	 */
	public void acceptIncomingAudioCall() {
		Log.d(TAG, SUB_TAG + "acceptIncomingAudioCall() ");
        vibration.cancelVibrate();
		if (incomingCall != null) {
			sipCallManager.acceptIncomingAudioCall(incomingCall.getId());
			mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
			incomingCall = null;
		}
    }

	/**
	 * Lets the accept request arrive before the video UI exists: it is raised by
	 * acceptVideoCallWhenUIisReady and cleared when the video call is actually accepted.
	 */
	private boolean shouldAcceptVideocall;

	public void acceptVideoCallWhenUIisReady() {
		this.shouldAcceptVideocall = true;
	}

	public boolean shouldAcceptVideoCall() {
		return this.shouldAcceptVideocall;
	}

	public void acceptIncomingVideoCall() {

		Log.d(TAG, SUB_TAG + "acceptIncomingVideoCall() ");
        vibration.cancelVibrate();
		if (incomingCall != null) {
			sipCallManager.acceptIncomingVideoCall(incomingCall.getId());
			mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
			incomingCall = null;
			this.shouldAcceptVideocall = false;
		}
	}

	/**
	 * Does not look at incomingCall; it always clears it and the timeout, since the waiting call
	 * being accepted replaces any pending answer.
	 */
	public void acceptWaitingCall(boolean isVideo, int callId) {
		Log.d(TAG, SUB_TAG + "acceptWaitingCall() " + callId);
        vibration.cancelVibrate();
		sipCallManager.acceptWaitingCall(isVideo, callId);
		mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
		incomingCall = null;
	}

	/**
	 * The id is copied before incomingCall is cleared so closeCalling, run with type 1, still
	 * knows which call ended; listeners hear about the termination only after the call state has
	 * been closed.
	 */
	public void declineIncomingCall() {
		Log.d(TAG, SUB_TAG + "declineIncomingCall()");
		if (incomingCall != null) {
			sipCallManager.rejectCall(incomingCall.getId());
            vibration.cancelVibrate();
            mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
			int declinedCallId = incomingCall.getId();
			incomingCall = null;
			closeCalling(declinedCallId, 1);
			for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
				activeCallsUpdateListener.onIncomingCallTerminated();
				activeCallsUpdateListener.updateCurrentCalls();
			}
		}
	}

	/**
	 * Runs off the caller's thread and does nothing when no conference call exists; after the
	 * given calls join the conference, the conference call is swapped to the foreground.
	 */
	private void startAddParticipantWithCallsOnBackground(final int... callIds) {
		Log.d(TAG,
				SUB_TAG + "startAddParticipantWithCallsOnBackground()");
		final Call confCall = sipCallManager.getConfCall();
		if (confCall != null) {

			Thread thread = new Thread() {

				@Override
				public void run() {
					sipCallManager.addConfParticipantWithCalls(callIds);
					sipCallManager.swapCall(confCall);
				}
			};

			thread.start();
		}
	}

	/**
	 * Sets up the UVS room first, which issues XSI requests, and then creates the conference with
	 * the number reduced to a contact identity; both steps run on the new thread.
	 */
	private void startConferenceOnBackground(final String number) {
		Thread thread = new Thread() {

			@Override
			public void run() {

				handleUVSConference();

				ContactInfo contactInfo = new ContactInfo();
				contactInfo.setNumber(ContactUtils.getContactIndenty(number));
				sipCallManager.createConference(contactInfo);
			}

		};
		thread.start();
	}

	/**
	 * Shows the conferencing spinner, then either starts a new conference with this number or,
	 * when one exists, records the number on the conference call and adds it as a participant.
	 */
	public void startAddParticipantOnBackground(final String number) {

		if (communicationEventsListener != null) {
			communicationEventsListener
					.showBlockingSpinner(R.string.conferencing);
		}

		final Call confCall = sipCallManager.getConfCall();
		if (confCall == null) {
			startConferenceOnBackground(number);
		} else {

			Thread thread = new Thread() {

				@Override
				public void run() {
					ContactInfo remoteContactInfo = new ContactInfo();
					remoteContactInfo.setNumber(ContactUtils
							.getContactIndenty(number));
					confCall.addRemoteContactInfo(remoteContactInfo);

					sipCallManager.addConfParticipant(remoteContactInfo);
				}

			};

			thread.start();
		}
	}

	/**
	 * With no current call it only tries to hide the spinner; otherwise the video layout is
	 * removed first and a new outgoing call is placed with the current call's video flag and id,
	 * the number turned into a SIP URI with the default domain.
	 */
	public void startTransferTalkFirstOnBackground(final String number) {
		Log.d(TAG, SUB_TAG
				+ "startTransferTalkFirstOnBackground()");
		final Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();

		} else {
			if (currentCall.isVideo() && callEventsListener != null) {
				callEventsListener.removeVideoLayout();
			}

			Thread thread = new Thread() {

				@Override
				public void run() {
					String remote = ContactUtils
							.createSipUriWithDefaultDomain(mContext, number);
					sipCallManager.onOutgoingCall(currentCall.isVideo(), remote,
							currentCall.getId(), false, null, false, number);
				}
			};

			thread.start();

		}

	}

	/**
	 * No-op without a background call; otherwise swaps the current call with the first background
	 * call.
	 */
	public void swapCalls() {
		if (hasBackgroundCalls()) {
			swapCalls(getBackgroundCall());
		}
	}

	/**
	 * The call argument is passed to swapCall on a named thread; with no current call only the
	 * spinner handling runs.
	 */
	public void swapCalls(final Call call) {
			Log.d(TAG, SUB_TAG + "swapCalls() ");
			Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
		} else {
			Thread thread = new Thread("swapCallThread") {
				@Override
				public void run() {
					sipCallManager.swapCall(call);
				}
			};
			thread.start();
		}
	}

	/**
	 * A missing current call or a failing camera swap ends in the catch block and is logged rather
	 * than thrown.
	 */
	public void swapCamera() {
			Log.d(TAG, SUB_TAG + "swapCamera() ");
			Call currentCall = sipCallManager.getCurrentCall();
		try {
			jniManager.swapCamera(currentCall.getId());
		} catch (Exception e) {
				Log.e(TAG, SUB_TAG + "Exception in swapCamera: "
						+ e.getMessage());
		}
	}

	/**
	 * Asks the SIP layer to drop video and tells the UI at once, without waiting for any answer
	 * from the remote side.
	 */
	public void executeRemoveVideo() {
		Log.d(TAG, "[call-business-logic] executeRemoveVideo()");
		Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
		} else {
			sipCallManager.removeVideo();
			if (callEventsListener != null) {
				callEventsListener.onVideoRemoved(currentCall);
			}
		}
	}

	/**
	 * Runs on a new thread, preferring the manager's current call over callId. An accepted call
	 * has its timer and UI rebuilt and its hold state replayed from callState; an outgoing call
	 * not yet accepted is shown as calling; a video call neither accepted nor outgoing is reported
	 * as established.
	 */
	public void startCall(final int callId) {
		Log.d(TAG, SUB_TAG + "startCall()");

		Thread thread = new Thread() {

			@Override
			public void run() {
                Call myCall = sipCallManager.getCurrentCall();
                if (myCall == null) {
                    myCall = sipCallManager.getCall(callId);
				}
                if (myCall == null) {
                    dismissBlockingSpinner();
                } else {
                    if (myCall.isAccepted()) {
                        updateCurrentCallInfo(myCall);
                        if (callEventsListener != null) {
                            callEventsListener.callEstablished(myCall,
                                    hasBackgroundCalls());

                            if (callState == CALLSTATUS_INCALL) {
                                callEventsListener.onCallStatusIncall(
                                        myCall.isFAC(), false);
                            } else if (callState == CALLSTATUS_ONHOLD) {
                                notifyHoldStatus(false);
                            } else if (callState == CALLSTATUS_ACCEPT_ONHOLD_COMMAND) {
                                notifyHoldStatus(true);
                            }

                        }

                        if (myCall.isVideo()) {
                            playVideo();
                        }
                    } else if (myCall.isOutgoing()) {
                        startOutgoingCall(myCall);
                    } else if (myCall.isVideo() && callEventsListener != null) {
                        callEventsListener.callEstablished(myCall,
                                hasBackgroundCalls());
                    }
				}
			}

		};

		thread.start();
	}

	/**
	 * Video calls get their audio tuned before the UI shows the calling state.
	 */
	private void startOutgoingCall(Call myCall) {
		Log.d(TAG,
				SUB_TAG + "startOutgoingCall() " + myCall.getId());
		if (myCall.isVideo()) {
			audioController.tuneAudioForVideoCall();
		}

		switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);
		if (callEventsListener != null) {
			callEventsListener.onCallStatusCallingOrRinging(true, myCall);
		}
	}

	public int getCallState() {
		return callState;
	}

	private void switchCallState(int newCallStatus) {
		Log.d(TAG, SUB_TAG
				+ "switchCallState() callstatus=" + newCallStatus);
		callState = newCallStatus;
	}

	/**
	 * isRemote distinguishes a hold placed by the other party (state 4) from a local hold (state
	 * 3).
	 */
	private void notifyHoldStatus(boolean isRemote) {
		if (callEventsListener != null) {
			callEventsListener.onCallStatusHold(isRemote);
		}
	}

	public boolean isTransferEnabled() {
		return isTransferEnabled;
	}

	public boolean isConferenceEnabled() {
		return isConferenceEnabled;
	}

	public boolean isCircuitSwitchEnabled() {
		return isCircuitSwitchEnabled;
	}

	public boolean isCallParkEnabled() {
		return isCallParkEnabled;
	}

	public boolean isCallQualityInfoEnabled() {
		return UCSharedPreference.isCallQualityInfoEnabled();
	}

	public boolean isBluetoothDeviceAvailable() {
		return audioController.isBluetoothDeviceAvailable();
	}

	public boolean isWaitingForAudioRouteChange() {
		return audioController.isWaitingForAudioRouteChange();
	}

	public boolean isAudioThroughBluetooth() {
		return audioController.isAudioThroughBluetooth();
	}

	public boolean getSpeakerOn() {
		return audioController.getSpeakerOn();
	}

	public void audioThroughSpeaker() {
		Log.d(TAG, SUB_TAG + "audioThroughSpeaker()");
		audioController.audioThroughSpeaker();
	}

	public void audioThroughHandset() {
		Log.d(TAG, SUB_TAG + "audioThroughHandset()");
		audioController.audioThroughHandset();
	}

	public void audioThroughBluetooth() {
		Log.d(TAG, SUB_TAG + "audioThroughBluetooth()");
		audioController.audioThroughBluetooth();
	}

	public void switchSpeakerphone(boolean isSpeaker) {
		Log.d(TAG, SUB_TAG + "switchSpeakerphone()");
		audioController.switchSpeakerphone(isSpeaker);
		handleWakeLock();
	}

	@Override
	public void onSpeakerPhoneSwitched(boolean speakerOn) {
		if (callEventsListener != null) {
			callEventsListener.onSpeakerPhoneSwitched(speakerOn);
			callEventsListener.updateAudioSourceUI();
		}
	}

	/**
	 * Returns true, meaning the key press is used up, only while a call is ringing; the press then
	 * silences the ringtone and vibration instead of changing volume.
	 */
	public boolean handleVolumeUpDownButtons() {
		boolean isEventConsumed = false;
		if (sipCallManager.hasRingingCall()) {
			isEventConsumed = true;
			stopRingtone();
            vibration.cancelVibrate();
        }

		return isEventConsumed;
	}

	public void showDialpadTab() {
		for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
			activeCallsUpdateListener.showDialpadTab();
		}
	}

	public void showChatTab() {
		for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
			activeCallsUpdateListener.showChatTab();
		}
	}

	/**
	 * Orders call items by ascending call id.
	 */
	private class SortByCallID implements Comparator<CallItem> {
		@Override
		public int compare(CallItem object1, CallItem object2) {
			return Integer.valueOf(object1.getCallId()).compareTo(
					Integer.valueOf(object2.getCallId()));
		}
	}

	/**
	 * Returns an empty list when there is no current call. Otherwise it lists every call the
	 * manager holds, using the group chat title as the name for calls tied to a group chat, and
	 * sorts by id because HashMap key order is not defined.
	 */
	public ArrayList<CallItem> getCurrentCalls() {
		ArrayList<CallItem> list = new ArrayList<CallItem>();
		Call myCall = sipCallManager.getCurrentCall();
		if (myCall != null) {
			HashMap<Integer, Call> callsMap = sipCallManager.getCalls();
			boolean hasActiveFAC = false;
			for (Integer callId : callsMap.keySet()) {
				Call call = callsMap.get(callId);
                ChatBean chat = getChatBeanForCall(call);
				String name = call.getDisplayName();
                if (chat != null && chat instanceof GroupChatBean) {
					name = ((GroupChatBean) chat).getTitle();
			}
				CallItem callItem = new CallItem(call.getId(), !hasActiveFAC);
				callItem.setCurrentNameAndNumber(name, call.getDisplayNumber());
				list.add(callItem);
			}
			Collections.sort(list, new SortByCallID());
        }
        return list;
    }

	/**
	 * Tears down after the last call: dialogs, timer and state first, then the UI, presence,
	 * notifications and idle state, and finally audio, vibration, the chat cache and wake locks.
	 * Only type 2, the rejected case from onCallTerminated, plays the busy tone; types 0, 1 and 3
	 * end silently.
	 */
	private void handleLastCallTerminated(int type) {
		Log.d(TAG, SUB_TAG
				+ "handleLastCallTerminated() type=" + type);

		if (callEventsListener != null) {
			callEventsListener.dismissCallDialogs();
		}

		cancelCallTimer();
		switchCallState(CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED);

		boolean reason486 = 2 == type;

		if (reason486) {
			if (callTonePlayer == null) {
				callTonePlayer = new CallTonePlayer(mContext);
			}
			callTonePlayer.playBusyTone();
		}

		if (callEventsListener != null) {
			callEventsListener.onLastCallTerminated(reason486);
		}

		notifyUpdateCurrentCalls();
		dismissBlockingSpinner();

		if (communicationEventsListener != null) {
			communicationEventsListener.onCallEnded();
		}

		ClientCommonApplication.getInstance().getOwnPresenceManager().notifyInCallNormal();
		ClientCommonApplication.getInstance().getAppNotificationManager().cancelCallingNotification();
		ClientCommonApplication.getInstance().getIdleStateManager().onCallEnded();
		releaseResources();
	}

	/**
	 * Clearing chats here means the next call session redoes every chat lookup.
	 */
	private void releaseResources() {
		chats.clear();
		audioController.release();
		vibration.cancelVibrate();
		releaseWakeLock();
	}

	/**
	 * Chooses among three cases once a call ends and others remain: no current call left, only a
	 * waiting call left (handled again as a new incoming call, which re-arms the timeout and
	 * resends the call intent), or a normal call to restore to the foreground.
	 */
	private void handleCallTerminated(int callId) {
		if (callEventsListener != null) {
			callEventsListener.dismissCallDialogs();
		}

		Call newCurrentCall = getCurrentCall();

		if (newCurrentCall == null) {

			if (callEventsListener != null) {
				callEventsListener.removeVideoLayout();
			}

			dismissBlockingSpinner();
		} else if (newCurrentCall.getState() == CallState.WAITING) {
			for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
				activeCallsUpdateListener.onWaitingCallTerminated();
			}

			if (callEventsListener != null) {
				callEventsListener.removeVideoLayout();
			}

			onNewIncomingCall(newCurrentCall);
		} else {

			// A transfer-talk-first call whose partner call just ended is turned back into a
			// normal call.
			if (newCurrentCall.isTransferTalkFirst()
					&& newCurrentCall.getTransferTalkFirstId() == callId) {
				newCurrentCall.transformToNormalCall();
			}

			if (callEventsListener != null) {
				callEventsListener.rebuildBackgroundCalls(getBackgroundCall());
				callEventsListener.updateMuteUIControls(newCurrentCall
						.isMuted());
				callEventsListener.refreshCallFunctions();
				callEventsListener.updateVideoLayout(newCurrentCall);
			}

            if (newCurrentCall.isVideo()) {
                playVideo();
            }

			updateCurrentCallInfo(newCurrentCall);

			// The restored call's hold flag picks the state, so a held call shows state 3 rather
			// than in-call.
			if (newCurrentCall.isOnHold()) {
				switchCallState(CALLSTATUS_ONHOLD);
				notifyHoldStatus(false);
			} else {
				switchCallState(CALLSTATUS_INCALL);
			}

			if (callEventsListener != null) {
				callEventsListener
						.updateCallHoldAndVideoButtons(newCurrentCall);
			}

			if (communicationEventsListener != null) {
				communicationEventsListener.onCallEnded();
			}

			ClientCommonApplication.getInstance().getAppNotificationManager().showCallingNotification(newCurrentCall);
		}
	}

	/**
	 * Single exit path for every ended call: it drops the call's video-offer record and any
	 * pending merge, then branches on whether the SIP manager still has calls.
	 */
	private void closeCalling(int callId, int type) {
		Log.d(TAG, SUB_TAG + "closeCalling() callId= "
				+ callId + " type=" + type);
		videoSessions.remove(callId);
		isWaitingForMerge = false;

		if (sipCallManager.isCurrentlyCalling()) // if there's much more calls
		// (maybe including ringing
		// and active call etc)
		{
			handleCallTerminated(callId);
		}

		else {
			handleLastCallTerminated(type);
		}
	}

	/**
	 * The timer is only started or reset when the call has a start time; a null call is ignored
	 * entirely.
	 */
	private void updateCurrentCallInfo(Call myCall) {

		if (myCall != null) {

			Log.d(TAG, SUB_TAG + "updateCurrentCallInfo() callId= "
					+ myCall.getId() + " isConference=" + myCall.isConference());
			if (myCall.getStartTime() != null) {
				initCallTimer(myCall);
			}

			if (callEventsListener != null) {
				callEventsListener.updateMuteUIControls(myCall.isMuted());
				callEventsListener.updateCallsUI(myCall, false);
				callEventsListener.refreshCallFunctions();
			}
		}
	}

	/**
	 * Video may be added only when not in handover, a current audio call is active in state 2, no
	 * add is pending, test calls are allowed by configuration, and an outgoing call to the user's
	 * own room number has the UVS video license. For example an outgoing call to the own room
	 * number without that license returns false.
	 */
	public boolean canAddVideo() {

		RoomBridgeData data = MockMSRPChatManager.getInstance()
				.getMyRoomInfoData();
		String myRoomNumber = data.getConferenceNumber();
		return !isHandover
                && sipCallManager.getCurrentCall() != null
                && !isAddingVideo
				&& !sipCallManager.isVideoCall()
				&& callState == CALLSTATUS_INCALL
                && (!sipCallManager.getCurrentCall().isTestCall() || (sipCallManager
						.getCurrentCall().isTestCall() && isTestCallsAddRemoveVideoEnabled))
                && (!sipCallManager.getCurrentCall().isOutgoing() || !sipCallManager
                    .getCurrentCall().getOriginalDialedNumber()
                    .equals(myRoomNumber) || LicenseManager.getInstance()
							.isUvsVideoLicensed());
    }

	public boolean isAddingVideo() {
		return isAddingVideo;
	}

	/**
	 * callState is set to 5 before the hangup so events arriving during the hangup see the end as
	 * already requested.
	 */
	public void endCall() {
		Log.d(TAG, SUB_TAG + "endCall()");
		switchCallState(CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED);
		sipCallManager.hangupCall();
		if (callEventsListener != null) {
			callEventsListener.onCallStatusEndRequested();
        }
    }

	/**
	 * Only the current call gets the full end handling with UI notice; any other id is hung up
	 * directly.
	 */
	public void endCall(int callId) {
		Log.d(TAG, SUB_TAG + "endCall() " + callId);

		Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall != null && currentCall.getId() == callId) {
			endCall();
		} else {
			sipCallManager.hangupCall(callId);
        }
    }

	public void toggleHold() {
		Log.d(TAG, SUB_TAG + "toggleHold()");
		sipCallManager.toggleHold();
    }

	/**
	 * isAddingVideo stays true until onVideoInviteAnswered or onClearVideoInvite, and while it is
	 * true canAddVideo returns false.
	 */
	public void addVideo() {
		Log.d(TAG, SUB_TAG + "addVideo()");
		isAddingVideo = true;
		sipCallManager.addVideo();
		notifyUpdateCurrentCalls();
    }

	public Call getConfCall() {
		return sipCallManager.getConfCall();
    }

	/**
	 * The spinner is shown on the calling thread, while the SIP URI is built and the transfer sent
	 * on a new thread; the outcome arrives through the SIP callbacks.
	 */
	public void startDirectTransfer(final String number) {

		if (communicationEventsListener != null) {
			communicationEventsListener
					.showBlockingSpinner(R.string.transferring);
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
				String remote = ContactUtils.createSipUriWithDefaultDomain(
						mContext, number);
				Log.d(TAG, SUB_TAG + "startDirectTransfer() to " + remote);
				sipCallManager.transferCurrentCall(remote);
            }
        };

        thread.start();
    }

	public void startTransferToBackgroundCall() {

		Log.d(TAG, SUB_TAG
				+ "startTransferToBackgroundCall()");

		if (communicationEventsListener != null) {
			communicationEventsListener
					.showBlockingSpinner(R.string.transferring);
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
				sipCallManager.transferToBackgroundCall();
            }
        };

        thread.start();
    }

	/**
	 * Spinner first, then the SIP layer completes the pending transfer on its own thread.
	 */
	public void finalizeTransferTalkFirst() {

		Log.d(TAG, SUB_TAG + "finalizeTransferTalkFirst()");

		if (communicationEventsListener != null) {
			communicationEventsListener
					.showBlockingSpinner(R.string.transferring);
	}

        Thread thread = new Thread() {
            @Override
            public void run() {
                sipCallManager.finalizeTransferTalkFirst();
            }
        };

        thread.start();
    }

	/**
	 * With a background conference, the current call's first remote contact is recorded on the
	 * conference and the call joins it; a video call joining an audio conference first drops its
	 * video and the join is finished in onVideoInviteAnswered. Without a conference, and only when
	 * conferencing is enabled, a conference is built from the background calls.
	 */
	public void mergeCalls() {
		Log.d(TAG, SUB_TAG + "mergeCalls()");

		if (communicationEventsListener != null) {
			communicationEventsListener.showBlockingSpinner(R.string.dialing);
	}

		final Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
		} else {

	Thread thread = new Thread() {
		@Override
		public void run() {

                    handleUVSConference();

                    if (sipCallManager.hasBackgroundConference()) {
                        ContactInfo contactInfo = currentCall
                                .getRemoteContactInfosList().get(0);

                        Call confCall = sipCallManager.getConfCall();

                        confCall.addRemoteContactInfo(contactInfo);
                        if (currentCall.isVideo() && !confCall.isVideo()) {
                            isWaitingForMerge = true;
                            executeRemoveVideo();
                        } else {
                            isWaitingForMerge = false;
                            startAddParticipantWithCallsOnBackground(currentCall
                                    .getId());
                        }
                    } else if (isConferenceEnabled) {
                        sipCallManager.createConferenceWithBackgroundCalls();
			}
		}
	};
			thread.start();
		}
	}

	/**
	 * Toggles mute and then reads isMuted again, so the UI shows the state after the toggle.
	 */
	public void executeMute() {
		Log.d(TAG, SUB_TAG + "executeMute()");
		Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
		} else {

			if (currentCall.isMuted()) {
				sipCallManager.unmuteCall();
			} else {
				sipCallManager.muteCall();
			}

			if (callEventsListener != null) {
				callEventsListener.updateMuteUIControls(currentCall.isMuted());
			}

			notifyUpdateCurrentCalls();
		}
	}

	public void acceptVideoUpgrade() {
		playVideo();
		if (communicationEventsListener != null) {
			communicationEventsListener.onCallsUpdated();
		}
	}

	/**
	 * Only acts while the SIP manager reports calls; it tunes audio for video and tells the UI
	 * that video started.
	 */
	private void playVideo() {
		Log.d(TAG, SUB_TAG + "playVideo()");
		Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
		} else if (sipCallManager.isCurrentlyCalling()) {

			audioController.tuneAudioForVideoCall();

			if (callEventsListener != null) {
				callEventsListener.videoStarted();
			}
		}
	}

	/**
	 * Immutable pair of a contact's first JID and its initials, returned by getJidForNumber.
	 */
	public class JidInitials {
		private String initials;
		private String jid;

		public JidInitials(String jid, String initials) {
			this.jid = jid;
			this.initials = initials;
		}

		public String getInitials() {
			return initials;
	}

		public String getJid() {
			return jid;
	}
	}

	/**
	 * True only when the chat given equals the chat bean found for the current call.
	 */
	public boolean hasActiveCallForChat(ChatBean chat) {
		return chat != null && chat.equals(getChatBeanForCall(getCurrentCall()));
	}

	public Call getCallForChat(ChatBean chat) {
		if (chat != null) {
			ArrayList<Call> list = sipCallManager.getAllCalls();
			for (Call call : list) {
				if (chat.equals(getChatBeanForCall(call))) {
					return call;
				}
			}
		}

		return null;
	}

	/**
	 * FAC and conference calls, and any call without a chat license, get null without being
	 * cached. Otherwise the dialed number, or else the first remote contact's number, is stripped
	 * of its SIP URI part and every '#'. A number equal to the user's own room number maps to the
	 * own room; other numbers are matched against the address book, and the result, found or not,
	 * is cached under the call id.
	 */
	public ChatBean getChatBeanForCall(Call call) {
		if (call == null || call.isFAC() || call.isConference()) {
			return null;
		}

		if (!LicenseManager.getInstance().isChatLicensed()) {
			return null;
		}

		int callId = call.getId();

		// Returns a cached entry even when it is null, so a failed lookup is not repeated until
		// refreshChatBeanForCall or releaseResources removes it.
		if (chats.indexOfKey(callId) >= 0) {
			return chats.get(callId);
		}

		String number = call.getOriginalDialedNumber();

		if (TextUtils.isEmpty(number)) {
			number = call.getRemoteContactInfosList().get(0).getNumber();
		}

		if (!TextUtils.isEmpty(number)) {
			number = SipSimpleUtils.partialStripSipUri(number).replace("#", "");
		}

		if (TextUtils.isEmpty(number)) {
			return null;
		}

		XMPPContactManager nManager = ClientCommonApplication.getInstance()
				.getXmppContactManager();
		String jid = null;

		RoomBridgeData data = MockMSRPChatManager.getInstance()
				.getMyRoomInfoData();
		String myRoomNumber = data.getConferenceNumber();
		if (!TextUtils.isEmpty(myRoomNumber)) {
			myRoomNumber = SipSimpleUtils.partialStripSipUri(myRoomNumber)
					.replace("#", "");
		}

		if (!number.equals(myRoomNumber)) {

			// Iterates over a copy of the address book list taken now.
			ArrayList<AbstractContact> contacts = new ArrayList<AbstractContact>();
			contacts.addAll(nManager.getAddressbook().getContactList());

			for (AbstractContact absContact : contacts) {
		
			// Only extended contacts with at least one JID are checked, and only their first JID.
			// A vCard call id equal to the number takes the vCard room id and ends the search;
			// otherwise the contact's own room chat is tested below.
			if (absContact instanceof ExtendedContact) {
				ExtendedContact ec = (ExtendedContact) absContact;
					if (!ec.getJidList().isEmpty()) {
						String ecJid = ec.getJidList().get(0);
						XMPPContact c = nManager.findContactByXmppUri(ecJid);
						if (c != null && c.getvCard() != null
								&& number.equals(c.getvCard().getCallId())) {
							jid = c.getvCard().getRoomId();
							break;
						} else if (c != null) {
							ChatBean chat = MockMSRPChatManager.getInstance()
									.findChatByXmppUri(c.getMyRoomId());
							if (chat != null && chat instanceof GroupChatBean) {
								RoomBridgeData roomData = ((GroupChatBean) chat)
										.getXmppRoom().getData();

								String roomNumber;

								// UVS rooms are compared on their UVS SIP number, other rooms on
								// the contact's room call id, both stripped the same way as the
								// number; a match is cached and returned at once.
								if ("UVS".equals(roomData.getConfType())) {
									roomNumber = roomData.getUVSSIPNumber();
			} else {
									roomNumber = c.getMyRoomCallId();
								}

								roomNumber = SipSimpleUtils
										.partialStripSipUri(roomNumber)
										.replace("#", "");
								if (number.equals(roomNumber)) {
									chats.put(callId, chat);
									return chat;
								}
				}
			}

				// This fallback compares the call's display number, not the stripped number, with
				// each of the contact's numbers, and the first match takes the contact's first
				// JID.
				for (Communication communication : ec.getAllNumbers()) {
					if (StringUtils.isPhoneMatch(call.getDisplayNumber(),
								communication.getNumber())) {
							jid = ecJid;
							break;
					}
			}

				if (!TextUtils.isEmpty(jid)) {
					break;
				}
			}
		}
			}
		} else {
			jid = MockMSRPChatManager.getInstance().getOwnRoomId();
		}

		ChatBean chat;

		// An empty JID caches null. Otherwise an existing chat for the JID is used, or one is
		// retrieved for the matching contact, and whatever results, possibly null, is cached.
		if (TextUtils.isEmpty(jid)) {
			chats.put(callId, null);
			chat = null;
		} else {
			chat = MockMSRPChatManager.getInstance().findChatByXmppUri(jid);
			if (chat == null) {
				XMPPContact contact = nManager.findContactByXmppUri(jid);
				if (contact != null) {
					chat = MockMSRPChatManager.getInstance()
							.retrieveContactChat(contact, null);
				}

			}
			chats.put(callId, chat);
		}

		return chat;
	}

	/**
	 * number must be non-null. It is compared as given, without stripping, to the own room number,
	 * and the first extended contact with a matching number decides the result: its first JID and
	 * initials, or null when it has no JIDs.
	 */
	public JidInitials getJidForNumber(String number) {
		JidInitials jidInitials = null;
		XMPPContactManager nManager = ClientCommonApplication.getInstance()
				.getXmppContactManager();
		if (!number.equals(MockMSRPChatManager.getInstance()
				.getMyRoomInfoData().getConferenceNumber())) {
			ArrayList<AbstractContact> contacts = new ArrayList<AbstractContact>();
			contacts.addAll(nManager.getAddressbook().getContactList());

			for (AbstractContact absContact : contacts) {
				if (absContact instanceof ExtendedContact) {
					ExtendedContact ec = (ExtendedContact) absContact;
					for (Communication communication : ec.getAllNumbers()) {
						if (StringUtils.isPhoneMatch(number,
								communication.getNumber())) {

							if (ec != null
									&& ec instanceof ExtendedContact
									&& !ec.getJidList()
											.isEmpty()) {
								jidInitials = new JidInitials(
										ec.getJidList().get(
												0),
										ContactUtils.getInitials(ec));
							}
							return jidInitials;

						}
					}

				}
			}
		}

		return jidInitials;
	}

	private void sendCallIntent(int callId) {
		ClientCommonApplication.getInstance().getCallIntentHelper().sendCallIntent(callId);
	}

	/**
	 * Audio is prepared before the ringing state is set, and the two-minute timeout is armed so an
	 * unanswered call is declined by the handler.
	 */
	@Override
	public void onNewIncomingCall(Call call) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onNewIncomingCall() "
				+ call.getId());
		prepareAudioControllerForCall();

		incomingCall = call;
		switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);
        mHandler.sendEmptyMessageDelayed(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT,
				2 * 60 * 1000);

		if (callTonePlayer != null) {
			callTonePlayer.stopTone(-1);
        }
		
		sendCallIntent(call.getId());
    }

	/**
	 * Stop ringtone.
	 */
	public void stopRingtone() {

		Log.d(TAG, "[videocall] stopRingtone");

		// Held through the stop sequence so it cannot interleave with startRingtoneAndVibration;
		// the speaker turned on for ringing is switched off before playback stops.
		ringtoneLock.lock();

		if (isRingtonePlaying()) {
			try {
				Log.d(TAG,
						SUB_TAG + "[ringtone] stopRingtone()" + " speaker state "
								+ audioController.getSpeakerOn() + " set to " + false);

				switchSpeakerphone(false);
				ringtoneMediaPlayer.stop();

				audioController.notifyBluetoothRingtoneStopped();
			} catch (Exception ex) {
				Log.e(TAG, "Exception in ringtone stop - should not cause harm",
						ex);
			}
		}

		// Stops these three tone types on the tone player whether or not the media player was
		// playing.
		if (callTonePlayer != null) {
			
				callTonePlayer.stopTone(3);
				callTonePlayer.stopTone(2);
				callTonePlayer.stopTone(0);
        }

		ringtoneLock.unlock();
	}

	/**
	 * Any exception from the player's state check is logged and treated as not playing.
	 */
	private boolean isRingtonePlaying() {
		boolean isPlaying = false;

		try {
			isPlaying = ringtoneMediaPlayer != null
					&& ringtoneMediaPlayer.isPlaying();
		} catch (Exception ex) {
			Log.e(TAG, "Exception when checking ringtone state isPlaying()", ex);
		}

		return isPlaying;
	}

	/**
	 * Does nothing while a phone call or an XSI call is in progress. After starting Bluetooth and
	 * pausing 200 ms, a waiting call gets the waiting tone and a ringing call with no ringtone yet
	 * gets the ringtone; both vibrate.
	 */
	public void startRingtoneAndVibration() {

		boolean isInCall = ClientCommonApplication.getInstance().getPhoneCallStateHandler()
				.isPhoneCallInProgress()
				|| ClientCommonApplication.getInstance().getXsiCallManager().hasCall();

		if (!isInCall) {
			ringtoneLock.lock();

			audioController.initBluetooth();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				//MUST NOT BREAK execution
            }

			Log.d(TAG, "[bluetoothDevice] startRingtone");
            boolean playMusic = false;
            boolean vibrate = false;
            if (sipCallManager.hasWaitingCall()) {
				if (callTonePlayer == null) {
					callTonePlayer = new CallTonePlayer(mContext);
            }
				callTonePlayer.playWaitingTone();
                vibrate = true;
			} else if (sipCallManager.hasRingingCall() && !isRingtonePlaying()) {
				playMusic = true;
                vibrate = true;
            }

			if (playMusic) {
				ringtoneMediaPlayer = CallTonePlayer
						.getRingToneTypePhone(mContext);
				int ringerMode = audioManager.getRingerMode();
                boolean isSoundForced = isAudioThroughBluetooth()
						|| isWaitingForAudioRouteChange();
				boolean isSoundMode = ringerMode == AudioManager.RINGER_MODE_NORMAL;
                // Bluetooth audio, or a pending route change, plays the ringtone on the voice call
                // stream in communication mode regardless of the ringer mode; otherwise it plays
                // on the ring stream through the speaker only in normal ringer mode, so silent and
                // vibrate modes just vibrate.
                if (isSoundForced) {
					audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

					try {
						ringtoneMediaPlayer
								.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
						ringtoneMediaPlayer.prepare();
						ringtoneMediaPlayer.start();
					} catch (Exception e) {
						Log.e(TAG, "Cannot play ringtone", e);
                    }
				} else if (isSoundMode) {
					Log.d(TAG,
							"[bluetoothDevice] startRingtone play STREAM_RING");

					try {
						audioController.notifyBluetoothRingtoneStarted();

						ringtoneMediaPlayer
								.setAudioStreamType(AudioManager.STREAM_RING);
						ringtoneMediaPlayer.prepare();

                        Log.d(TAG, SUB_TAG
								+ "[ringtone] startRingtoneAndVibration()" + " speaker state "
								+ audioController.getSpeakerOn() + " set to " + true);

                        switchSpeakerphone(true);

						ringtoneMediaPlayer.start();
					} catch (Exception e) {
						Log.e(TAG, "Cannot play ringtone", e);
					}
              }
          }

			if (vibrate) {
				vibration.initVibration();
			}

			ringtoneLock.unlock();
		}
	}

	public void startRingBack() {
		if (callTonePlayer == null) {
			callTonePlayer = new CallTonePlayer(mContext);
        }
		callTonePlayer.playOutgoingTone();
    }

	/**
	 * Prepares audio and stops the current tone before sending the intent, the same sequence as
	 * for incoming calls but without arming the timeout.
	 */
	@Override
	public void onNewOutgoingCall(Call call) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onNewOutgoingCall() "
				+ call.getId());
		prepareAudioControllerForCall();

		if (callTonePlayer != null) {
			callTonePlayer.stopTone(-1);
		}
		
		sendCallIntent(call.getId());
	}

	/**
	 * Each call installs a new Bluetooth listener, asks for audio focus and registers the headset
	 * plug receiver.
	 */
	private void prepareAudioControllerForCall() {
		audioController.initBluetooth();
		audioController.setBluetoothListener(new BluetoothUiListener());
		audioController.requestAudioFocus();
		audioController.registerHeadsetPlugReceiver();
	}

	/**
	 * Maps headset buttons to call actions: a press answers an incoming call through the listeners
	 * or else ends the current call, and a long press declines an incoming call or else toggles
	 * hold. Exceptions are logged so a button press cannot crash the caller.
	 */
	private class BluetoothUiListener implements BluetoothEventsListener {

		@Override
		public void onBluetoothCallButtonPressed() {
			try {
				if (incomingCall != null) {
					// The answer itself happens in the listeners, so only the decline timeout is
					// cancelled here.
					mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
					for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
						activeCallsUpdateListener.onAnswerCallViaBluetooth();
					}
				} else {
					endCall();
				}
			} catch (Exception e) {
				Log.e(TAG, SUB_TAG + "BT", e);
			}
		}

		@Override
		public void onBluetoothCallButtonLongPressed() {
			try {
				if (incomingCall != null) {
					for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
						activeCallsUpdateListener.onDeclineCallViaBluetooth();
					}
				} else {
					toggleHold();
				}
			} catch (Exception e) {
				Log.e(TAG, SUB_TAG + "BT", e);
			}
		}

		@Override
		public void onBluetoothHeadsetConnected() {
			if (callEventsListener != null) {
				callEventsListener.updateAudioSourceUI();
			}
		}

		@Override
		public void onBluetoothHeadsetDisconnected() {
			if (callEventsListener != null) {
				callEventsListener.updateAudioSourceUI();
			}
		}

		@Override
		public void onAudioStateChanged(int state) {
			if (callEventsListener != null) {
				callEventsListener.updateAudioSourceUI();
			}
		}

	}

	/**
	 * Type 0 gives no busy tone when this was the last call.
	 */
	@Override
	public void onOutgoingCallFailed(Call call) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onOutgoingCallFailed() "
				+ call.getId());
		closeCalling(call.getId(), 0);
	}

	/**
	 * Order matters: state and wake lock first, then the chat cache is refreshed before the UI
	 * reads call info, and video and the established callback run only for accepted calls.
	 */
	@Override
	public void onCallEstablished(Call call) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onCallEstablished() "
				+ call.getId());
		switchCallState(CALLSTATUS_INCALL);
		handleWakeLock();

        if (callEventsListener != null && call.isAccepted()) {
			callEventsListener
					.onCallStatusIncall(call.isFAC(), !isHandover);
        }

		refreshChatBeanForCall(call);

		updateCurrentCallInfo(call);

        if (call.isVideo() && call.isAccepted()) {
                playVideo();
            }

		if (callEventsListener != null && call.isAccepted()) {
			callEventsListener.callEstablished(call, hasBackgroundCalls());
		}

		if (communicationEventsListener != null) {
			communicationEventsListener.onCallsUpdated();
		}

		ClientCommonApplication.getInstance().getAppNotificationManager().showCallingNotification(call);
		notifyUpdateCurrentCalls();
	}

	/**
	 * Drops the cached chat for this call and recomputes it, since the call's numbers may have
	 * changed once it was established or turned into a conference.
	 */
	private void refreshChatBeanForCall(Call call) {
		chats.delete(call.getId());
		getChatBeanForCall(call);
	}

	/**
	 * Clears the pending add-video flag in every case. Accepted video updates tablet or phone call
	 * functions and starts playback; declined video forgets the close-video offer and, when a
	 * merge was waiting for this, adds the now audio-only current call to a conference different
	 * from it.
	 */
	@Override
	public void onVideoInviteAnswered(Call call, boolean isVideoAccepted) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onVideoInviteAnswered() "
				+ call.getId() + " " + isVideoAccepted);
		isAddingVideo = false;

        if (callEventsListener != null) {
			callEventsListener.updateVideoLayout(call);
        }

		if (isVideoAccepted) {
			if (ClientCommonApplication.getInstance().isTablet()) {
				CallFunctionManager.getInstance()
						.updateTabletCallControlFunctions(call,
								hasBackgroundCalls());
			} else {
				CallFunctionManager.getInstance().updateVideoFunctions(call,
						hasBackgroundCalls());
			}
        }

		if (isVideoAccepted) {
			playVideo();

			if (callEventsListener != null) {
				callEventsListener.refreshCallFunctions();
				callEventsListener.updateAudioSourceUI();
			}

			if (communicationEventsListener != null) {
				communicationEventsListener.onCallsUpdated();
			}

		} else {
			videoSessions.remove(call.getId());
		}

		notifyUpdateCurrentCalls();

		if (!isVideoAccepted && isWaitingForMerge) {
			isWaitingForMerge = false;
			

			Call currentCall = sipCallManager.getCurrentCall();
			Call confCall = sipCallManager.getConfCall();
			if (confCall != null && currentCall != null
					&& confCall.getId() != currentCall.getId()) {
				startAddParticipantWithCallsOnBackground(currentCall.getId());
			}
		}
	}

	/**
	 * Sorts the ended call into one of three close types: completed elsewhere or missed gives 3,
	 * rejected gives 2 and so the busy tone if it was the last call, and anything else gives 0
	 * with a toast.
	 */
	@Override
	public void onCallTerminated(boolean isRejected,
			Call terminatedCall) {
		Log.d(TAG, "[call-business-logic] [SipEvent] onCallTerminated() "
				+ terminatedCall.getId() + " isRejected: "
						+ isRejected);
		if (terminatedCall.getState() == CallState.RINGING) {
			for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
				activeCallsUpdateListener.onIncomingCallTerminated();
			}
		} else if (terminatedCall.getState() == CallState.WAITING) {
			for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
				activeCallsUpdateListener.onWaitingCallTerminated();
			}
			
			vibration.cancelVibrate();
		}
		dismissBlockingSpinner();

		boolean isCompletedElsewhere = terminatedCall.isCompletedElsewhere();
		// An incoming call that was never accepted counts as missed, e.g. a caller hanging up
		// before an answer, and the notification shows its display name.
		boolean isMissedCall = !terminatedCall.isOutgoing()
				&& !terminatedCall.isAccepted();
		// The remove also clears the id from the awaiting-transfer set, and its true result
		// suppresses the call-terminated toast for that call.
		boolean isAwaitingTransferSuccess = sipCallManager
				.getConfIdsAwaitingTransfer().remove(Integer.valueOf(terminatedCall.getId()));

		if (isCompletedElsewhere) {
			for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
				activeCallsUpdateListener.onWaitingCallTerminated();
				activeCallsUpdateListener.onIncomingCallTerminated();
			}
			
			vibration.cancelVibrate();
		}

		if (isCompletedElsewhere || isMissedCall) {
			if (isMissedCall) {
				
				String caller = terminatedCall.getDisplayName();
				ClientCommonApplication.getInstance().getAppNotificationManager().showMissedCallsNotification(caller);
            }

			mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
			closeCalling(terminatedCall.getId(), 3);
		} else if (isRejected) {
			closeCalling(terminatedCall.getId(), 2);
		} else {

			if (!isAwaitingTransferSuccess) {
				BackgroundToast.show(mContext, mContext
						.getString(R.string.call_terminated));
			}

			closeCalling(terminatedCall.getId(), 0);
		}

		notifyUpdateCurrentCalls();

		Call currentCall = getCurrentCall();

		handleWakeLock();

		// A call left on local hold is resumed automatically unless the remote side holds it or
		// the ended call completed a transfer.
		if (currentCall != null && currentCall.isOnHold()
				&& !currentCall.isRemoteHold()
				&& !terminatedCall.isTransferCompleted()) {
			toggleHold();
		}
	}

	/**
	 * Early media is reported only when it belongs to the current call.
	 */
	@Override
	public void onEarlyMediaReceived(Call call) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onEarlyMediaReceived() "
				+ call.getId());
		Call currentCall = getCurrentCall();
		if (currentCall == call && callEventsListener != null) {
			callEventsListener.onCallStatusEarlyMedia();
		}
	}

	@Override
	public void onCallUpdated(Call call) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onCallUpdated() "
				+ call.getId());
		if (callEventsListener != null) {
			callEventsListener.updateCallHoldAndVideoButtons(call);
		}
		handleWakeLock();
	}

	@Override
	public void onExecuteCurrentCallHold() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onExecuteCurrentCallHold()");
		switchCallState(CALLSTATUS_ONHOLD);
		notifyHoldStatus(false);
		notifyUpdateCurrentCalls();
	}

	@Override
	public void onExecuteCurrentCallResume() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onExecuteCurrentCallResume()");
		switchCallState(CALLSTATUS_INCALL);
		if (callEventsListener != null) {
			callEventsListener.onCallStatusResume(false);
		}
		notifyUpdateCurrentCalls();
	}

	@Override
	public void onCallRinging() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onCallRinging()");
		switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);

		Call currentCall = getCurrentCall();
		if (callEventsListener != null && currentCall != null) {
			callEventsListener.onCallStatusCallingOrRinging(false, currentCall);
		}
	}

	@Override
	public void askForVideoUpgrade(Call call,
			VideoUpgradeListener videoUpgradeListener) {
		Log.d(TAG,
				SUB_TAG + "[SipEvent] askForVideoUpgrade() " + call.getId());
		if (callEventsListener != null) {
			callEventsListener.createVideoAcceptDialog(call,
					videoUpgradeListener);
		}
	}

	@Override
	public void onDowngradedToAudio() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onDowngradedToAudio()");
		// Expects a current call when called.
		videoSessions.remove(getCurrentCall().getId());
		if (callEventsListener != null) {
			callEventsListener.downgradedToAudio();
		}
	}

	@Override
	public void onRemoteHold() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onRemoteHold()");
		switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
		notifyHoldStatus(true);
		notifyUpdateCurrentCalls();
	}

	@Override
	public void onRemoteResume() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onRemoteResume()");
		switchCallState(CALLSTATUS_INCALL);
		if (callEventsListener != null) {
			callEventsListener.onCallStatusResume(true);
		}
		notifyUpdateCurrentCalls();
	}

	@Override
	public void onCallInfoGathered(Call call) {
		Log.d(TAG,
				SUB_TAG + "[SipEvent] onCallInfoGathered() " + call.getId());

		if (callEventsListener != null) {
			callEventsListener.updateCallsUI(call,
					sipCallManager.isBackgroundCall(call.getId()));
        }

		ClientCommonApplication.getInstance().getAppNotificationManager().showCallingNotification(call);
		
		for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
			activeCallsUpdateListener.onCallInfoUpdated(call);
			activeCallsUpdateListener.updateCurrentCalls();
		}
	}

	/**
	 * Only refreshes the background view and communication listeners; call info and state are not
	 * changed here.
	 */
	@Override
	public void onAcceptWaitingCallSuccess(Call backgroundCall,
			Call foregroundCall) {
		
		
		Log.d(TAG, SUB_TAG
				+ "[SipEvent] onAcceptWaitingCallSuccess() backgroundCall: "
				+ backgroundCall.getId() + " foregroundCall: "
				+ foregroundCall.getId());

		if (callEventsListener != null) {
			callEventsListener.updateBackgroundView(backgroundCall,
					foregroundCall);
		}

		if (communicationEventsListener != null) {
			communicationEventsListener.onCallsUpdated();
		}
	}

	@Override
	public void onAcceptWaitingCallFailed() {
		Log.d(TAG,
				SUB_TAG + "[SipEvent] onAcceptWaitingCallFailed()");
	}

	@Override
	public void onMobileCallEnded() {
		audioController.onMobileCallEnded();
	}

	@Override
	public void onCallAdded(Call backgroundCall, Call foregroundCall) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onCallAdded() backgroundCall: "
				+ backgroundCall.getId() + " foregroundCall: "
				+ foregroundCall.getId());

		sendCallIntent(foregroundCall.getId());

		if (callEventsListener != null) {
			callEventsListener.updateBackgroundView(backgroundCall,
					foregroundCall);
			callEventsListener.updateCallsUI(foregroundCall, false);
		}

		if (communicationEventsListener != null) {
			communicationEventsListener.onCallsUpdated();
		}
	}

	@Override
	public void onSwapFailed() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onSwapFailed()");
	}

	/**
	 * The swapped-in call's remote hold flag picks state 4 over 2, and the background views are
	 * rebuilt only if the background call still exists.
	 */
	@Override
	public void onSwapSuccess(Call backgroundCall, Call foregroundCall) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onSwapSuccess() backgroundCall: "
				+ backgroundCall.getId() + " foregroundCall: "
				+ foregroundCall.getId());

		updateCurrentCallInfo(foregroundCall);

					ClientCommonApplication.getInstance().getAppNotificationManager().showCallingNotification(foregroundCall);


		if (foregroundCall.isRemoteHold()) {
			switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
			notifyHoldStatus(true);
		} else {
			switchCallState(CALLSTATUS_INCALL);
			if (callEventsListener != null) {
				callEventsListener.onCallStatusResume(false);
			}
		}

		if (callEventsListener != null
				&& getCall(backgroundCall.getId()) != null) {
			callEventsListener.rebuildBackgroundCalls(backgroundCall);
			callEventsListener.updateVideoLayout(foregroundCall);
		}

		if (communicationEventsListener != null) {
			communicationEventsListener.onCallsUpdated();
		}

		notifyUpdateCurrentCalls();
	}

	@Override
	public void onTransferFailed() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onTransferFailed()");
		dismissBlockingSpinner();
		BackgroundToast.show(mContext, mContext
				.getString(R.string.operation_failed));
	}

	/**
	 * The debug text reaches the UI only when call quality info is enabled in preferences.
	 */
	@Override
	public void onVideoCallChangeDebugText(String txt) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onVideoCallChangeDebugText() "
				+ txt);
		if (isCallQualityInfoEnabled()) {
		if (callEventsListener != null) {
			callEventsListener.updateDebugText(txt);
			}
		}
	}

	/**
	 * The chat cache is refreshed because the current call is now a conference, for which
	 * getChatBeanForCall returns null.
	 */
	@Override
	public void onCreateConferenceSuccess() {
		Log.d(TAG,
				SUB_TAG + "[SipEvent] onConferenceCreateSuccess()");

		Call currentCall = getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
		} else {
			refreshChatBeanForCall(currentCall);
			updateCurrentCallInfo(currentCall);

			if (currentCall.isRemoteHold()) {
				switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
				notifyHoldStatus(true);
			} else {
				switchCallState(CALLSTATUS_INCALL);
				if (callEventsListener != null) {
					callEventsListener.onCallStatusResume(false);
				}
			}

			dismissBlockingSpinner();

			if (communicationEventsListener != null) {
				communicationEventsListener.onCallsUpdated();
			}

			notifyUpdateCurrentCalls();
		}
	}

	@Override
	public void onCreateConferenceFailed() {
		Log.d(TAG,
				SUB_TAG + "[SipEvent] onCreateConferenceFailed()");
		BackgroundToast.show(mContext, mContext
				.getString(R.string.cannot_connect_to_conference_bridge));

		dismissBlockingSpinner();
	}

	@Override
	public void onAddConferenceParticipantSuccess() {
		Log.d(TAG, SUB_TAG
				+ "[SipEvent] onAddConferenceParticipantSuccess()");

		dismissBlockingSpinner();
		notifyUpdateCurrentCalls();
	}

	@Override
	public void onAddConferenceParticipantFailed() {
		Log.d(TAG, SUB_TAG
				+ "[SipEvent] onAddConferenceParticipantFailed()");
		BackgroundToast.show(mContext, mContext
				.getString(R.string.cannot_add_participant_to_the_conference));

		dismissBlockingSpinner();
	}

	/**
	 * Hides the spinner only when there is no conference call or every participant has been
	 * handled, so a spinner shown while adding several participants stays until the last one is
	 * done.
	 */
	private void dismissBlockingSpinner() {
		if (communicationEventsListener != null
				&& (getConfCall() == null || getConfCall()
						.allParticipantsHandled())) {
			communicationEventsListener.hideBlockingSpinner();
	}
	}

	/**
	 * The level is stored only while a current call exists and is sent to the UI with that call's
	 * video flag.
	 */
	@Override
	public void onCallQualityChanged(int level) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onCallQualityChanged() level:"
						+ level);

		Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
		} else {
			callQualityLevel = level;
			if (callEventsListener != null) {
				callEventsListener.updateCallQuality(level,
						currentCall.isVideo());
		}
	}
	}

	/**
	 * videoSessions.indexOfValue compares by reference, so the close-video offer is shown once per
	 * call until its entry is removed.
	 */
	@Override
	public void onOfferCloseVideo() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onOfferCloseVideo()");
		if (videoSessions.indexOfValue(getCurrentCall()) < 0) {
			videoSessions.put(getCurrentCall().getId(), getCurrentCall());
			if (callEventsListener != null) {
				callEventsListener.offerCloseVideo();
			}
		}
	}

	/**
	 * Runs only with the UVS audio license: it requests an instant room, fetches the user's UVS
	 * data and sets up the UVS conference for the room whose id matches. An XsiException is logged
	 * and the caller then carries on with a normal conference.
	 */
	private void handleUVSConference() {
		if (LicenseManager.getInstance().isUvsAudioLicensed()) {
			try {
				XsiRequestManager requestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
				String roomId = requestManager.postUVSInstantRoomRequest();
				UVSData uvsData = requestManager.getUVSDataRequest();
				for (UVSRoom room : uvsData.getUserRooms()) {
					if (room.getRoomId().equals(roomId)) {
						String uvsConferenceNumber = room
								.getUvsConferenceNumber(uvsData);

						sipCallManager.initializeUVSConference(
								uvsConferenceNumber, roomId);
					}
				}
			} catch (XsiException e) {
				Log.e(TAG, SUB_TAG, e);
			}
		}
	}

	@Override
	public void onClearVideoInvite() {
		isAddingVideo = false;
	}

	/**
	 * Raises isHandover, plays the handover tone, creating the tone player if needed, and tells
	 * the call screen.
	 */
	@Override
	public void onStartHandover() {
		isHandover = true;
		if (callTonePlayer == null) {
			callTonePlayer = new CallTonePlayer(mContext);

		}
		callTonePlayer.playHandoverTone();
		if (callEventsListener != null) {
			callEventsListener.onCallStatusHandover();
		}
	}

	@Override
	public void onHandoverCompleted() {
		isHandover = false;
		if (callTonePlayer != null) {
			callTonePlayer.stopTone(4);
		}
    }

	public boolean isInHandover() {
		return isHandover;
	}

	private void releaseWakeLock() {
		Log.d(TAG, SUB_TAG + "releaseWakeLock()");
		if (wakeLockManager != null) {
			wakeLockManager.releaseWakeLocks();
		}
	}
	
    /**
     * Full wake lock for video, ringing or speaker use; otherwise partial on tablets and proximity
     * on phones; all wake locks are released once no calls remain.
     */
    public void handleWakeLock() {
        if (sipCallManager.isCurrentlyCalling()) {
            if (sipCallManager.isVideoCall() || sipCallManager.hasRingingCall() || getSpeakerOn()) {
                wakeLockManager.requestFullWakeLock();
            } else {
                if (ClientCommonApplication.getInstance().isTablet()) {
                    wakeLockManager.requestPartialWakeLock();
                } else {
                    wakeLockManager.requestProximityWakeLock();
                }
            }
        } else {
            releaseWakeLock();
    }
	}

    /**
     * Variant for when the call screen is hidden: video calls still keep the full wake lock while
     * audio calls drop to partial, whatever the device or speaker.
     */
    public void handleWakeLockOnHide() {
        if (sipCallManager.isCurrentlyCalling()) {
            if (sipCallManager.isVideoCall()) {
                wakeLockManager.requestFullWakeLock();
            } else {
                wakeLockManager.requestPartialWakeLock();
        }
    } else {
            releaseWakeLock();
}
	}
}
