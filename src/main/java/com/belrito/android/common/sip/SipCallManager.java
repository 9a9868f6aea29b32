/*
 * Tracks the client's SIP calls and drives them through TPJniManager: public methods dial, answer,
 * hold, swap, transfer, build conferences and change video, while the SipCallJniCallbacks methods
 * take native results and update the matching Call. Calls live in a CallInfoHolder plus a map of
 * conferences still being created. currentCallId marks the foreground call that most actions and
 * several callbacks target, so every change to it steers what follows. Steps that need the
 * foreground call held first store a callback in holdListener and continue from it once the hold
 * succeeds. UI events go to one SipEventsListener, and mobile phone states hold, hang up or reject
 * SIP calls.
 */
package com.belrito.android.common.sip;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallInfoHolder;
import com.belrito.android.common.configuration.TestNumber;
import com.belrito.android.common.contacts.CallInfoLoader;
import com.belrito.android.common.jni.SipCallJniCallbacks;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.listener.CallInfoUpdateListener;
import com.belrito.android.common.listener.OperationListener;
import com.belrito.android.common.listener.TelephonyStateListener;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.module.SecurityClassificationManager;
import com.belrito.android.common.push.CallStatusChangePushNotification;
import com.belrito.android.common.push.NewCallPushNotification;
import com.belrito.android.common.push.VMPushNotification;
import com.belrito.android.common.webrtc.WebRtcMediaListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Collects all the sip call logic involving : - JNI calls - CallInfo object
 * management Plus several utility methods
 *
 * Any sip call must go through this class
 *
 */

public class SipCallManager implements SipCallJniCallbacks {

    /**
     * Delay in milliseconds that dialDTMFSequence sleeps before each queued DTMF string, so 3000
     * gives a three second pause between strings.
     */
    private static final int CONFERENCE_PIN_WAIT = 3000;

    public static final String TAG = Log.getTagClient(SipCallManager.class);

    public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
    /**
     * Sentinel stored in currentCallId when no call is in the foreground; changeCurrentCallId sets
     * it once the call list empties, and isVideoCall and isCallAccepted fall back to the first
     * listed call while it is set.
     */
    public static final int NO_CURRENT_CALL_ID = -1;
    /**
     * Upper bound checked by hasReachedMaxNumberOfCalls; with 2, one listed call still admits an
     * incoming one as a waiting call, while two listed calls make onIncomingCall reject the next.
     */
    private static final int MAX_SUPPORTED_CALLS_COUNT = 2;

    private ClientCommonApplication app;

    /**
     * Holds the ringing, waiting, dialed and established calls; conferences still being set up sit
     * in pendingConferenceCalls until onConferenceCreateSuccess moves them here.
     */
    private CallInfoHolder callHolder;
    /**
     * Id of the foreground call; hold, mute, transfer, DTMF and most other user actions target
     * this id, so every path that switches calls has to update it.
     */
    private int currentCallId;

    private TPJniManager jniManager;
    private AudioManager audioManager;

    /**
     * Single UI listener; setUIListener replaces any earlier one, and most notifications check it
     * for null first.
     */
    private SipEventsListener sipEventsListener;
    private SipPhoneStateListener phoneStateListener;
    private WebRtcMediaListener mediaListener;

    /**
     * Callback for the latest hold request; acceptWaitingCall, swapCall, onOutgoingCall and
     * explicitHold each overwrite it, and explicitHold hands its own wrapper to the native layer.
     */
    private OperationListener holdListener;

    // conference calls waiting for creation, keyed by conference id
    private HashMap<Integer, Call> pendingConferenceCalls;
    /**
     * Ids of the calls being merged into a conference; conference creation fills it, a creation
     * failure clears it, and other code reads it through getConfIdsAwaitingTransfer.
     */
    private ArrayList<Integer> confIdsAwaitingTransfer;

    public SipCallManager() {
        app = ClientCommonApplication.getInstance();

        callHolder = new CallInfoHolder();
        currentCallId = NO_CURRENT_CALL_ID;

        jniManager = app.getTPJniManager();
        confIdsAwaitingTransfer = new ArrayList<Integer>();
        pendingConferenceCalls = new HashMap<Integer, Call>();
        audioManager = (AudioManager) app
                .getSystemService(Context.AUDIO_SERVICE);
        phoneStateListener = new SipPhoneStateListener();
        // Registering here routes mobile ringing, off-hook and idle events to onMobileCallRinging,
        // onMobileCallAnswered and onMobileCallEnded for the whole life of this manager.
        app.getPhoneCallStateHandler().addListener(phoneStateListener);
    }

    /**
     * True while any call is listed, including ringing or waiting ones not yet accepted;
     * conferences still pending are not counted.
     */
    public synchronized boolean isCurrentlyCalling() {
        return !callHolder.getCallsList().isEmpty();
    }

    public void setUIListener(SipEventsListener _sipEventsListener) {
        sipEventsListener = _sipEventsListener;
    }

    /**
     * Clears the listener only when the caller passes the one currently set, so a screen that was
     * already replaced cannot remove its successor.
     */
    public void removeUIListener(SipEventsListener _sipEventsListener) {
        if (sipEventsListener != null
                && sipEventsListener.equals(_sipEventsListener)) {
            Log.d(TAG, "[videocall] removeUIListener hash: "
                    + _sipEventsListener.hashCode());
            sipEventsListener = null;
        }
    }

    /**
     * Removes a call from the holder, terminating it first only if it was accepted. When the ended
     * call was the foreground one, any video invite UI is cleared and the first remaining call, or
     * none, becomes current. Nothing is sent to the native layer here; callers such as rejectCall
     * and the hangup thread do that.
     */
    public synchronized void endCall(int callId) {
        // terminate call if active
        Call endedCall = getCall(callId);
        if (endedCall != null && endedCall.isAccepted()) {
            endedCall.terminateCall();
        }
        callHolder.removeCall(callId);
        if (currentCallId == callId) {
            if (sipEventsListener != null) {
                sipEventsListener.onClearVideoInvite();
            }
            changeCurrentCallId();
        }
    }

    /**
     * Blind transfer of the foreground call: the destination id -1 tells the native call that no
     * second local call is involved.
     */
    public void transferCurrentCall(String newUri) {
        int destinationCallId = -1; // that is not used for non transfer talk
                                    // first calls
        jniManager.transferCall(currentCallId, destinationCallId, newUri);
    }

    /**
     * Completes a consult transfer with the foreground call as destination. The call being moved
     * is the id stored on the destination or, when that is -1, the first other call marked
     * transfer-talk-first whose stored id points back at the foreground call. The target URI is
     * the destination's first remote contact number expanded with the default domain.
     */
    public void finalizeTransferTalkFirst() {
        Call destinationCall = getCurrentCall();
        if (destinationCall != null) {
            int transferredCallId = destinationCall.getTransferTalkFirstId();
            int destinationCallId = currentCallId;

            // Example: foreground call 7 stores -1 and call 3 is marked transfer-talk-first with
            // stored id 7, so the loop picks 3 and call 3 is transferred to call 7's remote party.
            if (transferredCallId == -1) {
                ArrayList<Call> calls = callHolder.getCallsList();
                int callsSize = calls.size();
                for (int i = 0; i < callsSize; i++) {
                    Call call = calls.get(i);
                    if (call != null && (call.getId() != currentCallId)
                            && call.isTransferTalkFirst()
                            && call.getTransferTalkFirstId() == currentCallId) {
                        transferredCallId = call.getId();
                        break;
                    }
                }
            }

            // The destination must have at least one remote contact; the first one supplies the
            // transfer target.
            String newUri = destinationCall.getRemoteContactInfosList().get(0)
                    .getDefaultNumber();
            destinationCall.transferCompleted();
            newUri = ContactUtils.createSipUriWithDefaultDomain(app, newUri);
            jniManager.transferCall(transferredCallId, destinationCallId,
                    newUri);
        }
    }

    /**
     * Transfers the first listed call that is not in the foreground to the foreground call's
     * remote party; when no such call exists, nothing is sent.
     */
    public void transferToBackgroundCall() {
        Call destinationCall = getCurrentCall();
        if (destinationCall != null) {
            int transferredCallId = -1;
            int destinationCallId = destinationCall.getId();

            ArrayList<Call> calls = callHolder.getCallsList();
            int callsSize = calls.size();
            for (int i = 0; i < callsSize; i++) {
                Call call = calls.get(i);
                if (call != null && (call.getId() != currentCallId)) {
                    transferredCallId = call.getId();
                    break;
                }
            }

            if (transferredCallId != -1) {
                String newUri = destinationCall.getRemoteContactInfosList()
                        .get(0).getDefaultNumber();
                newUri = ContactUtils
                        .createSipUriWithDefaultDomain(app, newUri);
                jniManager.transferCall(transferredCallId, destinationCallId,
                        newUri);
            }
        }
    }

    /**
     * Method needs to be explicitly called in order to put call on hold
     *
     * @param callId
     * @param operationListener
     * @param isCurrentCall are used in callback when callId is not the current one
     */
    private void explicitHold(int callId, final OperationListener operationListener, final boolean isCurrentCall) {
        Log.d(TAG, "[videocall] explicitHold");

        // This wrapper is what the native layer calls back, and each result runs on its own new
        // thread. For the foreground call, success first marks whichever call is current at that
        // moment as held and then calls the caller's listener; for other calls the listener is
        // called directly.
        holdListener = new OperationListener() {
            @Override
            public void operationSuccessed() {
                Thread t = new Thread("ExplicitHoldOperationSuccessThread") {
                    @Override
                    public void run() {
                        Log.d(TAG,
                                "[videocall] operationSuccessed is called holdListener");
                        if (isCurrentCall) {
                            onExplicitHoldSuccess(operationListener);
                        } else {
                            operationListener.operationSuccessed();
                        }
                    }
                };
                t.start();
            }

            @Override
            public void operationFailed() {
                Thread t = new Thread("ExplicitHoldOperationFailedThread") {
                    @Override
                    public void run() {
                        Log.d(TAG, "[videocall] onExplicitHoldFail is called");
                        operationListener.operationFailed();
                    }
                };
                t.start();
            }
        };
        // The native hold finishes asynchronously; nothing here waits, so callers continue only
        // from the listener.
        jniManager.holdCallWithListener(callId, holdListener);
    }

    private void onExplicitHoldSuccess(
            OperationListener operationListener) {
        Log.d(TAG, "[videocall] onExplicitHoldSuccess is called");

        // The current call is read at callback time, so if currentCallId changed meanwhile, the
        // call now current is the one marked held.
        Call call = getCurrentCall();
        if (call != null) {
            call.holdCall();
        }
        operationListener.operationSuccessed();
    }

    /**
     * Marks the call terminated, removes it through endCall, then asks the native layer to reject
     * it; an id with no known call still reaches the native reject.
     */
    public void rejectCall(int callId) {
        Log.d(TAG, "2call rejectCall");
        Call callToReject = getCall(callId);
        if (callToReject != null) {
            callToReject.terminateCall();
        }
        endCall(callId);
        jniManager.rejectCall(callId);
    }

    public void addVideo() {
        Call call = getCurrentCall();
        if (call != null) {
            // The first argument selects removal (true) or addition (false) of video, as
            // removeVideo below shows; the toggle runs off the calling thread.
            new ToggleVideoThread(false, call.getId()).start();
        }
    }

    public void removeVideo() {
        Call call = getCurrentCall();
        if (call != null) {
            // The call is flagged audio-only locally before the native removal starts.
            videoToAudio(currentCallId);
            new ToggleVideoThread(true, call.getId()).start();
        }
    }

    /**
     * The isTerminated check keeps a second request from starting another hangup thread for the
     * same call; the conference flag is passed along to the thread.
     */
    public void hangupCall() {
        Call call = getCurrentCall();
        if (call != null && !call.isTerminated()) {
            call.terminateCall();
            new HangupThread(call.getId(), call.isConference()).start();
        }
    }

    /**
     * Same as hangupCall() but for any id, including a conference still pending, since getCall
     * also searches pendingConferenceCalls.
     */
    public void hangupCall(int callId) {
        Call call = getCall(callId);
        if (call != null && !call.isTerminated()) {
            call.terminateCall();
            new HangupThread(call.getId(), call.isConference()).start();
        }
    }

    /**
     * Flips hold on the foreground call based on its local hold flag; with no current call nothing
     * happens.
     */
    public void toggleHold() {
        Call call = getCurrentCall();
        if (call != null) {
            if (call.isOnHold()) {
                resumeCurrentCall();
            } else {
                holdCurrentCall();
            }
        }
    }

    /**
     * Local state and the UI are updated at once while the native hold runs on its own thread,
     * without waiting for its result.
     */
    private void holdCurrentCall() {
        Call call = getCurrentCall();
        if (call != null) {
            new ToggleHoldThread(false, currentCallId).start();
            call.holdCall();
            if (sipEventsListener != null) {
                sipEventsListener.onExecuteCurrentCallHold();
            }
        }
    }

    private void resumeCurrentCall() {
        // A SIP call is not resumed while a mobile call is active; the user gets a toast instead
        // and the call stays held.
        if (app.getPhoneCallStateHandler().isPhoneCallInProgress()) {
            BackgroundToast.show(app,
                    app.getString(R.string.autohold_by_mobile_call_in_progress));
        } else {
            Call call = getCurrentCall();
            if (call != null) {
                // Audio is put in communication mode before the resume thread starts.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                new ToggleHoldThread(true, currentCallId).start();
                call.resumeCall();
                if (sipEventsListener != null) {
                    sipEventsListener.onExecuteCurrentCallResume();
                }
            }
        }
    }

    /**
     * The local mute flag and the native mute both target the foreground call; with none, nothing
     * happens.
     */
    public void muteCall() {
        Call call = getCurrentCall();
        if (call != null) {
            call.muteCall();
            jniManager.muteCall(currentCallId, true);
        }
    }

    public void unmuteCall() {
        Call call = getCurrentCall();
        if (call != null) {
            call.unmuteCall();
            jniManager.muteCall(currentCallId, false);
        }
    }

    public synchronized Call getCurrentCall() {
        return callHolder.getCall(currentCallId);
    }

    /**
     * More than one listed call means at least one is not in the foreground; pending conferences
     * are not counted.
     */
    public synchronized boolean hasBackgroundCalls() {
        return callHolder.getCallsList().size() > 1;
    }

    /**
     * Only compares ids, so any id other than the foreground one, even one with no call, counts as
     * background.
     */
    public synchronized boolean isBackgroundCall(int callId) {
        return currentCallId != callId;
    }

    public synchronized ArrayList<Call> getAllCalls() {
        return callHolder.getCallsList();
    }

    /**
     * Builds a new list; when no call is current, every listed call counts as background.
     */
    public synchronized ArrayList<Call> getBackgroundCalls() {
        ArrayList<Call> calls = new ArrayList<Call>();
        ArrayList<Call> callList = callHolder.getCallsList();
        Call currentCall = getCurrentCall();
        for (Call call : callList) {
            if (currentCall == null || (currentCall.getId() != call.getId())) {
                calls.add(call);
            }
        }
        return calls;
    }

    public synchronized boolean hasBackgroundConference() {
        ArrayList<Call> calls = callHolder.getCallsList();
        int callsSize = calls.size();
        for (int i = 0; i < callsSize; i++) {
            Call call = calls.get(i);
            if (call != null && call.getId() != currentCallId
                    && call.isConference()) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasBackgroundVideoCall() {
        ArrayList<Call> calls = callHolder.getCallsList();
        int callsSize = calls.size();
        for (int i = 0; i < callsSize; i++) {
            Call call = calls.get(i);
            if (call != null && call.getId() != currentCallId
                    && call.isVideo()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the foreground call, or any other listed call when more than one exists, is marked
     * transfer-talk-first.
     */
    public synchronized boolean hasTransferTalkFirstCalls() {
        if (getCurrentCall()!=null && getCurrentCall().isTransferTalkFirst()) {
            return true;
        } else if (hasBackgroundCalls()) {
            ArrayList<Call> calls = callHolder.getCallsList();
            int callsSize = calls.size();
            for (int i = 0; i < callsSize; i++) {
                Call call = calls.get(i);
                if (call != null && call.getId() != currentCallId
                        && call.isTransferTalkFirst()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first listed conference call, or null; pending conferences are not searched, so
     * one is found only after onConferenceCreateSuccess.
     */
    public synchronized Call getConfCall() {
        ArrayList<Call> calls = callHolder.getCallsList();
        int callsSize = calls.size();
        for (int i = 0; i < callsSize; i++) {
            Call call = calls.get(i);
            if (call != null && call.isConference()) {
                return call;
            }
        }
        return null;
    }

    /**
     * Answers a call as audio. currentCallId is switched before the native accept so later actions
     * target this call, and a video call is flagged audio-only first because it is answered
     * without video. Presence is told the user is in a call.
     */
    public void acceptIncomingAudioCall(int callId) {
        Log.e(TAG, "[videocall] 2call acceptIncoming " + callId);
        ClientCommonApplication.getInstance().getOwnPresenceManager()
                .notifyInCall();
        currentCallId = callId;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        Call call = getCurrentCall();
        if (call != null && call.isVideo()) {
            videoToAudio(callId);
        }
        jniManager.acceptIncomingAudioCall(callId);
        Log.e(TAG, "[videocall] 2call after acceptIncoming ");
    }

    /**
     * Same as acceptIncomingAudioCall but keeps the call's video flag and asks the native layer
     * for a video answer.
     */
    public void acceptIncomingVideoCall(int callId) {
        Log.d(TAG, "[videocall] acceptIncomingVideoCall");
        ClientCommonApplication.getInstance().getOwnPresenceManager()
                .notifyInCall();
        currentCallId = callId;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        jniManager.acceptIncomingVideoCall(callId);
    }

    /**
     * Native confirmation of an accept; the call is started and reported as established only if it
     * is still known.
     */
    @Override
    public void onIncomingCallAcceptedSuccess(int callId) {
        Call call = getCall(callId);
        if (call != null) {
            call.startCall();
            if (sipEventsListener != null) {
                sipEventsListener.onCallEstablished(call);
            }
        }
    }

    public synchronized void sendDTMF(char digit) {
        Call currentCall = getCurrentCall();
        if(currentCall != null){
            jniManager.sendDTMF(currentCall.getId(), digit, false);
        }
    }

    /**
     * Returns false when there is no foreground call; otherwise returns the native result.
     */
    public boolean rotateCamera(int deviceRotation) {
        if (hasCurrentCall()) {
            return jniManager.rotateCamera(getCurrentCall().getId(), deviceRotation);
        } else {
            return false;
        }
    }

    /**
     * Accepts a waiting call by holding the foreground call first; only after the hold succeeds is
     * the new call answered as audio or video. oldCall is read before the accept changes
     * currentCallId, so the UI receives both the held call and the newly current one.
     */
    public void acceptWaitingCall(final boolean isVideo, final int callId) {
        Log.d(TAG, "[videocall] acceptWaitingCall");
        holdListener = new OperationListener() {
            @Override
            public void operationSuccessed() {
                Call oldCall = getCurrentCall();
                Log.d(TAG, "[videocall] operationSuccessed");

                if (isVideo) {
                    acceptIncomingVideoCall(callId);
                } else {
                    acceptIncomingAudioCall(callId);
                }
                Call currentCall = getCurrentCall();
                if(currentCall != null){
                    sipEventsListener.onAcceptWaitingCallSuccess(oldCall,
                            currentCall);
                }
            }

            @Override
            public void operationFailed() {
                sipEventsListener.onAcceptWaitingCallFailed();
            }
        };
        explicitHoldCurrentCall(holdListener);
    }

    /**
     * If the foreground call is already on hold, the listener succeeds at once on the calling
     * thread; otherwise explicitHold runs it on a new thread after the native result. With no
     * current call neither callback runs.
     */
    private void explicitHoldCurrentCall(OperationListener oprListener) {
        Call call = getCurrentCall();
        if (call != null) {
            if (call.isOnHold()) {
                oprListener.operationSuccessed();
            } else {
                explicitHold(currentCallId, oprListener, true);
            }
        }
    }

    /**
     * Swaps the foreground call: once the current one is held, currentCallId moves to newCall,
     * which is resumed unless the remote side holds it, and the security classification follows
     * the new call's level when that feature is enabled. Nothing switches if newCall is no longer
     * known.
     */
    public void swapCall(final Call newCall) {
        holdListener = new OperationListener() {
            @Override
            public void operationSuccessed() {
                Thread t = new Thread("swapCallHoldOperationSuccessThread") {
                    @Override
                    public void run() {
                        if (newCall != null) {
                            Call incomingCall = getCall(newCall.getId());
                            if (incomingCall != null) {
                                Call oldCall = getCurrentCall();
                                // From here on resumeCurrentCall and every foreground action
                                // target newCall.
                                currentCallId = newCall.getId();
                                if(!getCurrentCall().isRemoteHold()){
                                    resumeCurrentCall();
                                }
                                sipEventsListener.onSwapSuccess(oldCall,
                                        newCall);

                                SecurityClassificationManager secManager =
                                        app.getSecurityClassificationManager();
                                if (secManager.isSecurityClassificationEnabled()) {
                                    secManager
                                    .inCallSecurityClassificationLevelModified(newCall
                                            .getSecurityLevel());
                                }
                            }
                        }
                    }
                };
                t.start();
            }

            @Override
            public void operationFailed() {
                Thread t = new Thread("swapCallHoldOperationFailedThread") {
                    @Override
                    public void run() {
                        sipEventsListener.onSwapFailed();
                    }
                };
                t.start();
            }
        };
        explicitHoldCurrentCall(holdListener);
    }

    /**
     * Native report of a new incoming call. With SIP inactive it only becomes a missed-call
     * notification. It is rejected and reported missed when another call is ringing or waiting, a
     * mobile or XSI call is active, the call limit is reached, or VoIP permissions are missing.
     * Otherwise it is listed as waiting when a call is already current, else as ringing, and
     * contact lookup starts.
     */
    @Override
    public void onIncomingCall(int callId, String prefix, String displayName,
            String username, String domain, boolean hasVideo) {
        Log.d(TAG, "[videocall] onIncomingCall " + callId);

        if (!app.isSipActive()) {
            ClientCommonApplication.getInstance().getAppNotificationManager()
                    .showMissedCallsNotification(displayName);
        } else if (hasRingingCall() || hasWaitingCall()
                || app.getPhoneCallStateHandler().isPhoneCallInProgress()
                || app.getXsiCallManager().hasCall()
                || hasReachedMaxNumberOfCalls()
                || !app.getPermissionManager().hasVoipCallPermissions()) {
            // Only the permission case gets its own toast; the other rejection reasons show just
            // the missed-call notification.
            if (!app.getPermissionManager().hasVoipCallPermissions()) {
                BackgroundToast.show(app, String.format(
                        app.getString(R.string.permission_error),
                        app.getString(R.string.permission_group_audio)));
            }
            rejectCall(callId);
            ClientCommonApplication.getInstance().getAppNotificationManager()
                    .showMissedCallsNotification(displayName);
        } else {

            if (app.shouldShowVoipCallWarning()) {
                BackgroundToast.show(app,
                        app.getString(R.string.voip_over_celluar_warn));
            }

            // Empty contact that startContactInfoLookup fills in later; until then the display
            // comes from the pai name and number set below.
            ContactInfo newContact = new ContactInfo();
            Call call;
            if (hasCurrentCall()) {
                // waiting call
                call = new Call(callId, newContact, 4,
                        hasVideo, app.getSecurityClassificationManager()
                                .getLowestSecurityLevel());

            } else {
                // ringing call
                call = new Call(callId, newContact, 2,
                        hasVideo, app.getSecurityClassificationManager()
                                .getLowestSecurityLevel());
                // Recording setup runs only for a call arriving with no current call, not for a
                // waiting call.
                CallRecordingManager.getInstance().init();
            }

            // Listed before the lookup starts so the lookup callback, which searches by id, can
            // find it.
            callHolder.addCall(call);
            call.setPaiName(displayName);
            call.setPaiNumber(username);
            call.updateDisplayInformation();

            if (!TextUtils.isEmpty(username)) {
                startContactInfoLookup(username, newContact, callId);
            }

            if (sipEventsListener != null) {
                sipEventsListener.onNewIncomingCall(call);
            }
            Log.finished(TAG, "onIncomingCall()#finished");
        }
    }

    /**
     * Applies identity changes reported after a call starts. A non-empty URI replaces both pai
     * name and number, even with an empty name, clears the display name of a single remote contact
     * and looks that contact up again; a name alone only replaces the pai name. With both empty
     * nothing changes.
     */
    public void onReplaceCallInfo(int callId, String newSipUri, String newName) {
        Call call = callHolder.getCall(callId);
        if (call != null) {

            boolean isUpdate = false;
            boolean isReplacePaiName;

            if (!TextUtils.isEmpty(newSipUri)) {
                isReplacePaiName = true;
            } else {
                isReplacePaiName = false;
            }

            boolean isReplaceName;
            if (!TextUtils.isEmpty(newName)) {
                isReplaceName = true;
            } else {
                isReplaceName = false;
            }

            if (isReplacePaiName) {
                call.setPaiName(newName);
                call.setPaiNumber(newSipUri);
                ContactInfo info = null;
                // Calls with several remote contacts, such as conferences, keep their contacts and
                // skip the new lookup.
                if (call.getRemoteContactInfosList().size() == 1) {
                    info = call.getRemoteContactInfosList().get(0);
                    info.setDisplayName("");
                    isUpdate = true;
                }
                call.updateDisplayInformation();

                if (sipEventsListener != null) {
                    sipEventsListener.onCallUpdated(call);
                    sipEventsListener.onCallEstablished(call);
                }

                if (isUpdate) {
                    startContactInfoLookup(newSipUri, info, callId);
                }
            } else if (isReplaceName) {
                call.setPaiName(newName);
                call.updateDisplayInformation();
                if (sipEventsListener != null) {
                    sipEventsListener.onCallInfoGathered(call);
                }
            }
        }
    }

    /**
     * Asynchronous contact lookup. The callback finds the call by id when it fires, so a call
     * ended meanwhile gets no update, and conference participants passed with the conference's id
     * refresh that call's display.
     */
    private void startContactInfoLookup(String remoteParty,
            ContactInfo newContact, final int callId) {
        CallInfoLoader callLoader = ClientCommonApplication.getInstance()
                .getCallInfoLoader();
        callLoader.extractInfoForUri(newContact, remoteParty, new CallInfoUpdateListener() {

            @Override
            public void onCallInfoUpdated() {
                Call call = callHolder.getCall(callId);
                if (call != null) {
                    call.updateDisplayInformation();
                    if (sipEventsListener != null) {
                        sipEventsListener.onCallInfoGathered(call);
                    }
                }
            }
        });
    }

    public synchronized HashMap<Integer, Call> getCalls() {
        return callHolder.getCallsMap();
    }

    /**
     * Searches listed calls first, then conferences still being created, so callbacks for a
     * pending conference still find its call object.
     */
    public synchronized Call getCall(int callId) {
        Call call = callHolder.getCall(callId);
        if (call == null) {
            call = pendingConferenceCalls.get(callId);
        }
        return call;
    }

    // return true when a call has a specific state
    public synchronized boolean hasRingingCall() {
        // State 2 is the one onIncomingCall gives a call when none is current; hasWaitingCall
        // checks state 4, given when one is.
        return hasCallFromType(2);
    }

    public synchronized boolean hasWaitingCall() {
        return hasCallFromType(4);
    }

    /**
     * Linear scan over the listed calls; getCallIdByType uses the same match but returns the first
     * matching call instead of a flag.
     */
    private boolean hasCallFromType(int type) {
        ArrayList<Call> calls = callHolder.getCallsList();
        int callsSize = calls.size();
        for (int i = 0; i < callsSize; i++) {
            Call call = calls.get(i);
            if (call != null && call.getState() == type) {
                return true;
            }
        }
        return false;
    }

    private Call getRingingCall() {
        return getCallIdByType(2);
    }

    private Call getWaitingCall() {
        return getCallIdByType(4);
    }

    /**
     * Returns the first matching Call itself, or null when none matches.
     */
    private Call getCallIdByType(int type) {
        ArrayList<Call> calls = callHolder.getCallsList();
        int callsSize = calls.size();
        for (int i = 0; i < callsSize; i++) {
            Call call = calls.get(i);
            if (call != null && call.getState() == type) {
                return call;
            }
        }
        return null;
    }

    /**
     * Example: with one listed call this is false (1 < 2), so a second incoming call is allowed;
     * with two it is true.
     */
    public synchronized boolean hasReachedMaxNumberOfCalls() {
        return callHolder.getCallsList().size() >= MAX_SUPPORTED_CALLS_COUNT;
    }

    private boolean hasCurrentCall() {
        return getCurrentCall() != null;
    }

    /**
     * Dial without consult transfer; -1 is the value finalizeTransferTalkFirst treats as no linked
     * call.
     */
    public void onOutgoingCall(boolean isVideo, String contact, boolean isFAC,
            ArrayList<String> waitingDTMF, boolean isTestCall,
            String originalContact) {
        onOutgoingCall(isVideo, contact, -1, isFAC, waitingDTMF,
                isTestCall, originalContact);
    }

    /**
     * Starts a dialed call. The native call id is created first and a Call is built in state 1. If
     * a call is already current it is held first, and the new call starts on a new thread once the
     * hold succeeds; otherwise it starts at once. A hold failure leaves the new call unlisted and
     * reports it as failed.
     */
    public void onOutgoingCall(boolean isVideo, String contact,
            int transferTalkFirstCallId, boolean isFAC,
            ArrayList<String> waitingDTMF, boolean isTestCall,
            String originalNumber) {

        // trigger pani update
        app.getPaniHeaderInfoProvider().updatePaniHeaderInfo();

        if (app.shouldShowVoipCallWarning()) {
            BackgroundToast.show(app,
                    app.getString(R.string.voip_over_celluar_warn));
        }

        final ContactInfo newContact = new ContactInfo();
        final int callId = jniManager.createOutgoingCall();

        // dialed call
        final Call call = new Call(callId, newContact, 1,
                isVideo, transferTalkFirstCallId, isFAC, app
                        .getSecurityClassificationManager()
                        .getLowestSecurityLevel(), waitingDTMF, isTestCall,
                originalNumber);

        final Call currentCall = getCurrentCall();
        if (currentCall != null) {
            holdListener = new OperationListener() {
                @Override
                public void operationSuccessed() {
                    Thread t = new Thread("outgoingCallHoldOperationSuccessThread") {
                        @Override
                        public void run() {
                            startNewCall(isVideo, contact, currentCall, call);
                            startContactInfoLookup(contact, newContact, callId);
                        }
                    };
                    t.start();
                }

                @Override
                public void operationFailed() {
                    Thread t = new Thread("outgoingCallHoldOperationFailedThread") {
                        @Override
                        public void run() {
                            if (sipEventsListener != null) {
                                sipEventsListener.onOutgoingCallFailed(call);
                            }
                            BackgroundToast.show(app,
                                    app.getString(R.string.call_establish_failure));
                        }
                    };
                    t.start();
                }
            };
            explicitHoldCurrentCall(holdListener);
        } else {
            startNewCall(isVideo, contact, null, call);
            startContactInfoLookup(contact, newContact, callId);
        }
    }

    /**
     * Makes the new call current and lists it before any invite is sent, since startInviteThread
     * reads currentCallId. A second call reaches the UI as onCallAdded unless it is FAC; a first
     * call switches the audio mode, initializes recording and is reported through
     * onNewOutgoingCall.
     */
    private synchronized void startNewCall(final boolean isVideo,
            final String contact, Call oldCall, Call callToAdd) {
        ClientCommonApplication.getInstance().getOwnPresenceManager()
                .notifyInCall();
        currentCallId = callToAdd.getId();
        callHolder.addCall(callToAdd);

        if (oldCall != null) {
            startInviteThread(isVideo, contact);
            if (!callToAdd.isFAC()) {
                sipEventsListener.onCallAdded(oldCall, callToAdd);
            }
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            CallRecordingManager.getInstance().init();

            sipEventsListener.onNewOutgoingCall(callToAdd);
            startInviteThread(isVideo, contact);

        }
    }

    /**
     * Tells the UI the call is ringing, builds the SIP URI with the default domain and sends the
     * invite for the current call id on its own thread; the result comes back through
     * InviteListener.
     */
    private void startInviteThread(final boolean isVideo,
            final String contact) {
        if (sipEventsListener != null) {
            sipEventsListener.onCallRinging();
        }
        OnCallInviteFinishedListener inviteListener = new InviteListener();
        String sipUri = ContactUtils.createSipUriWithDefaultDomain(app,
                contact);
        Thread inviteThread = new InviteThread(currentCallId, sipUri,
                isVideo, inviteListener);
        inviteThread.start();
    }

    // sets the call's video property as no video
    private synchronized void videoToAudio(int callId) {
        Call call = callHolder.getCall(callId);
        if (call != null) {
            call.setVideo(false);
        }
    }

    private synchronized void audioToVideo(int callId) {
        Call call = callHolder.getCall(callId);
        if (call != null) {
            call.setVideo(true);
        }
    }

    // returns if the call is outgoing or not
    private synchronized boolean isOutgoingCall(int callId) {
        Call call = callHolder.getCall(callId);
        return call != null ? call.isOutgoing() : false;
    }

    // returns if is video call
    public synchronized boolean isVideoCall() {
        // With no foreground call, the first listed call decides; with none listed the answer is
        // false.
        if (currentCallId == NO_CURRENT_CALL_ID) {
            ArrayList<Call> calls = callHolder.getCallsList();
            if (!calls.isEmpty()) {
                Call call = calls.get(0);
                return call.isVideo();
            }
            return false;
        } else {
            return isVideoCall(currentCallId);
        }
    }

    /**
     * Turns the foreground call into a conference with one new participant. Two native ids are
     * created, one for the conference and one for the dialed participant. The participant is added
     * to the current call before the clone, so the clone carries it; the clone waits in
     * pendingConferenceCalls under the conference id until the native result arrives.
     */
    public void createConference(ContactInfo firstParticipant) {
        Log.d(TAG, "conf: addConfParticipant");
        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            confIdsAwaitingTransfer.add(currentCall.getId());
            String firstParticipantNumber = firstParticipant.getDefaultNumber();
            String sipUri = ContactUtils.createSipUriWithDefaultDomain(app,
                    firstParticipantNumber);
            Log.d(TAG, "Trying to conference: " + sipUri);

            int conferenceId = jniManager.createOutgoingCall();
            try {
                currentCall.addRemoteContactInfo(firstParticipant);
                Call conferenceCall = currentCall.clone();
                conferenceCall.setConferenceId(conferenceId);
                pendingConferenceCalls.put(conferenceId, conferenceCall);

                int tempCallId = jniManager.createOutgoingCall();
                conferenceCall.addPendingParticipantId(currentCallId);
                conferenceCall.addPendingParticipantId(tempCallId);

                // Both the current call's id and the participant's temporary id stay pending on
                // the clone until a participant success or failure callback removes them.
                jniManager.createConferenceWithURI(conferenceId, currentCallId,
                        new String[] {
                                sipUri
                        }, new int[] {
                                tempCallId
                        });
            } catch (CloneNotSupportedException e) {
                // A failed clone goes through the same cleanup as a native failure, which also
                // drops the last added contact from the current call.
                onConferenceCreateFailed(conferenceId);
            }
        }
    }

    /**
     * Merges the foreground call with every background call into a conference. The awaiting list
     * is rebuilt with the current id and each background id, and each background call's first
     * contact is copied to the current call and looked up under the current id. The clone then
     * waits in pendingConferenceCalls for the native result.
     */
    public void createConferenceWithBackgroundCalls() {
        Log.d(TAG, "conf: addConfParticipant");
        Call currentCall = getCurrentCall();
        if (hasBackgroundCalls() && currentCall != null) {
            ArrayList<Call> bgCalls = getBackgroundCalls();
            // Example: foreground call 5 with background calls 3 and 8 gives callIds [3, 8] and an
            // awaiting list [5, 3, 8].
            int[] callIds = new int[bgCalls.size()];
            for (int i = 0; i < callIds.length; i++) {
                callIds[i] = bgCalls.get(i).getId();
            }

            confIdsAwaitingTransfer.clear();
            int curCallId = currentCall.getId();
            confIdsAwaitingTransfer.add(currentCallId);
            for (int callId : callIds) {
                Call call = getCall(callId);
                // Each background call needs a remote contact; its first one becomes a conference
                // participant.
                ContactInfo info = call.getRemoteContactInfosList().get(0);
                String remoteParty = info.getDefaultNumber();
                startContactInfoLookup(remoteParty, info, curCallId);
                currentCall.addRemoteContactInfo(info);
                confIdsAwaitingTransfer.add(callId);
            }

            int conferenceId = jniManager.createOutgoingCall();
            try {
                Call conferenceCall = currentCall.clone();
                conferenceCall.setConferenceId(conferenceId);
                pendingConferenceCalls.put(conferenceId, conferenceCall);
                conferenceCall.addPendingParticipantId(currentCallId);
                for (int id : callIds) {
                    conferenceCall.addPendingParticipantId(id);
                }
                jniManager.createConferenceWithID(conferenceId, currentCallId,
                        callIds);
            } catch (CloneNotSupportedException e) {
                onConferenceCreateFailed(conferenceId);
            }
        }
    }

    public ArrayList<Integer> getConfIdsAwaitingTransfer() {
        return confIdsAwaitingTransfer;
    }

    /**
     * Dials one more participant into the listed conference: a temporary native id is created,
     * marked pending on the conference call and sent with the participant's SIP URI. Without a
     * listed conference nothing happens.
     */
    public void addConfParticipant(ContactInfo participant) {
        Log.d(TAG, "conf: addConfParticipant");
        Call currentCall = getConfCall();
        if (currentCall != null) {
            String remoteParty = participant.getDefaultNumber();
            startContactInfoLookup(remoteParty, participant,
                    currentCall.getId());
            String sipUri = ContactUtils.createSipUriWithDefaultDomain(app,
                    remoteParty);
            Log.d(TAG, "Trying to conference: " + sipUri);

            int tempCallId = jniManager.createOutgoingCall();
            currentCall.addPendingParticipantId(tempCallId);

            jniManager.addParticipantToConferenceWithURI(currentCall.getId(),
                    new String[] {
                            sipUri
                    }, new int[] {
                            tempCallId
                    });
        }
    }

    /**
     * Moves existing calls into the listed conference by id; each call's first contact is looked
     * up under the conference id and its id is marked pending. Every id passed must belong to a
     * known call.
     */
    public void addConfParticipantWithCalls(int[] callIds) {
        Log.d(TAG, "conf: addConfParticipantWithID");
        Call currentCall = getConfCall();
        if (currentCall != null) {
            int conferenceId = currentCall.getId();
            for (int callId : callIds) {
                Call call = getCall(callId);
                ContactInfo newParticipant = call.getRemoteContactInfosList()
                        .get(0);
                String remoteParty = newParticipant.getDefaultNumber();
                startContactInfoLookup(remoteParty, newParticipant,
                        conferenceId);
                currentCall.addPendingParticipantId(callId);
            }
            jniManager.addParticipantToConferenceWithID(conferenceId, callIds);
        }
    }

    // returns if it is a video call
    private synchronized boolean isVideoCall(int callId) {
        Call call = callHolder.getCall(callId);
        return call != null ? call.isVideo() : false;
    }

    // returns if is outgoing and video
    private boolean isVideoOutgoingCall(int callId) {
        return isOutgoingCall(callId) && isVideoCall(callId);
    }

    /**
     * Same fallback as isVideoCall(): the first listed call decides when none is current.
     */
    public synchronized boolean isCallAccepted() {
        if (currentCallId == NO_CURRENT_CALL_ID) {
            ArrayList<Call> calls = callHolder.getCallsList();
            if (!calls.isEmpty()) {
                Call call = calls.get(0);
                return isCallAccepted(call.getId());
            }
            return false;
        } else {
            return isCallAccepted(currentCallId);
        }
    }

    // returns if the call has been accepted or not
    public synchronized boolean isCallAccepted(int callId) {
        Call call = callHolder.getCall(callId);
        return call != null ? call.isAccepted() : false;
    }

    /**
     * Picks the first listed call as the new foreground call, or the sentinel when none remain.
     */
    private synchronized void changeCurrentCallId() {
        ArrayList<Call> calls = callHolder.getCallsList();
        if (calls.isEmpty()) {
            currentCallId = NO_CURRENT_CALL_ID;
        } else {
            currentCallId = calls.get(0).getId();
        }
    }

    /**
     * Early media is recorded only for outgoing calls still waiting for an answer.
     */
    @Override
    public void onEarlyMediaReceived(int callId) {
        Call call = callHolder.getCall(callId);
        if(call != null && call.isOutgoing() && !call.isAccepted()){
            call.startEarlyMedia();
            if (sipEventsListener != null) {
                sipEventsListener.onEarlyMediaReceived(call);
            }
        }
    }

    /**
     * Native answer to a dialed call: the call is started, any identity change applied and the UI
     * told. A video call answered without video is flagged audio-only. Queued DTMF strings are
     * sent on their own thread so their pauses do not block this callback.
     */
    @Override
    public synchronized void onOutgoingCallAnswered(int callId,
            boolean hasVideo, String newSipUri, String newName) {
        Log.v(TAG, "CallEventDispatcher#onOutgoingCallAnswered#");
        Call call = callHolder.getCall(callId);

        if (call != null) {
            call.startCall();

            onReplaceCallInfo(callId, newSipUri, newName);
            if (sipEventsListener != null) {
                sipEventsListener.onCallEstablished(call);
            }

            if (isVideoOutgoingCall(callId)) {
                if (!hasVideo) {
                    videoToAudio(callId);
                }
                if (sipEventsListener != null) {
                    sipEventsListener.onVideoInviteAnswered(call, hasVideo);
                }
            }

            if (call.hasWaitingDTMFs()) {
                final ArrayList<String> waitingDTMFs = call.getWaitingDTMFs();
                Thread t = new Thread("DialPinsThread") {
                    @Override
                    public void run() {
                        dialDTMFSequence(call, waitingDTMFs);
                    }
                };
                t.start();
            }
        }
    }

    /**
     * Sends each queued string after a fixed pause, digit by digit, as long as this call stays in
     * the foreground. Example: ["1234", "#"] waits 3 s, sends four digits, waits 3 s, then sends
     * "#"; a swap or hangup in between stops the rest.
     */
    private void dialDTMFSequence(Call call, ArrayList<String> waitingDTMFs) {
        for (String pin : waitingDTMFs) {
            // pause before sending each pin
            try {
                // An interrupted pause is ignored and the foreground check still runs.
                Thread.sleep(CONFERENCE_PIN_WAIT);
            } catch (InterruptedException e) {
            }
            Call currentCall = getCurrentCall();
            if (currentCall != null && call.getId() == currentCallId) {
                int pinSize = pin.length();
                for (int i = 0; i < pinSize; i++) {
                    sendDTMF(pin.charAt(i));
                }
            } else {
                break;
            }
        }
    }

    /**
     * The call object is read before endCall removes it, so the listener still receives it; the
     * flag passed is true, as for calls completed elsewhere and mobile rejects, unlike
     * onCallTerminated.
     */
    @Override
    public void onOutgoingCallRejected(int callId) {
        Log.v(TAG, "onOutgoingCallRejected#");
        Call call = getCall(callId);
        if (call != null) {
            endCall(callId);

            if (sipEventsListener != null) {
                sipEventsListener.onCallTerminated(true, call);
            }
        }
    }

    /**
     * Answered on another device: the call is removed, marked completed elsewhere, reported and
     * shown as a toast.
     */
    @Override
    public void onCallCompletedElsewhere(int callId) {
        Log.v(TAG, "onCallCompletedElsewhere#");

        Call call = getCall(callId);
        if (call != null) {
            endCall(callId);

            call.completeElsewhere();
            if (sipEventsListener != null) {
                sipEventsListener.onCallTerminated(true, call);
            }
            BackgroundToast.show(app, app.getString(R.string.call_completed_elsewhere));
        }
    }

    /**
     * Same as onCallCompletedElsewhere except no toast is shown.
     */
    @Override
    public void onCallRingSplash(int callId) {
        Log.v(TAG, "onCallRingSplash#");

        Call call = getCall(callId);
        if (call != null) {
            endCall(callId);

            call.completeElsewhere();
            if (sipEventsListener != null) {
                sipEventsListener.onCallTerminated(true, call);
            }
        }
    }

    /**
     * Only listed calls are handled; a conference still pending is not found here.
     */
    @Override
    public synchronized void onCallTerminated(int callId) {
        Log.v(TAG, "[videocall] onCallTerminated " + callId);

        Call call = callHolder.getCall(callId);
        if (call != null) {
            endCall(callId);

            if (sipEventsListener != null) {
                sipEventsListener.onCallTerminated(false, call);
            }
        }
    }

    /**
     * Runs after a remote hold or resume. If the call is not locally on hold but a mobile call is
     * active or the call is in the background, it is held again: a background call only locally,
     * the foreground call through holdCurrentCall, which also starts the hold thread. The UI
     * update covers only the foreground call.
     */
    public void onCallHoldUpdated(int callId) {
        Log.d(TAG, "onCallHoldUpdated#" + callId);
        Call call = getCall(callId);
        if (call != null) {
            boolean isGsmCallInProgress = app.getPhoneCallStateHandler()
                    .isPhoneCallInProgress();
            if (!call.isOnHold()) {
                if (isGsmCallInProgress || callId != currentCallId) {
                    Log.d(TAG,
                            "onCallHoldUpdated# puts background call on hold if remote resumed or puts current call on hold if gsm call is active");
                    Log.d(TAG, "onCallHoldUpdated# currentCall "
                            + currentCallId + " bgCall " + callId);
                    if (callId != currentCallId) {
                        call.holdCall();
                    } else {
                        holdCurrentCall();
                    }

                    if (isGsmCallInProgress) {
                        BackgroundToast.show(app,
                                app.getString(R.string.autohold_by_mobile_call_in_progress));
                    }
                }
            }

            if (sipEventsListener != null && callId == currentCallId) {
                sipEventsListener.onCallUpdated(call);
            }
        }
    }

    /**
     * Mobile call ringing: a waiting SIP call is rejected, an unanswered foreground call is hung
     * up and a ringing SIP call rejected, so only an accepted SIP call remains.
     */
    public void onMobileCallRinging() {
        if (hasCurrentCall()) {
            if (hasWaitingCall()) {
                rejectCallWhileOnMobile(getWaitingCall());
            }
            // hasCurrentCall is checked again because rejecting the waiting call runs endCall,
            // which can change currentCallId.
            if (hasCurrentCall() && !getCurrentCall().isAccepted()) {
                hangupCall();
            }
        }
        if (hasRingingCall()) {
            rejectCallWhileOnMobile(getRingingCall());
        }
    }

    /**
     * Mobile call answered: waiting and ringing SIP calls are rejected; an accepted foreground
     * call switches audio to normal mode and is held if not already, while an unaccepted one is
     * hung up.
     */
    public void onMobileCallAnswered() {
        if (hasCurrentCall()) {
            if (hasWaitingCall()) {
                rejectCallWhileOnMobile(getWaitingCall());
            }
            Call currentCall = getCurrentCall();
            if (currentCall != null && currentCall.isAccepted()) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                if (currentCall != null && !currentCall.isOnHold()) {
                    holdCurrentCall();
                }
            } else {
                hangupCall();
            }
        }
        if (hasRingingCall()) {
            rejectCallWhileOnMobile(getRingingCall());
        }
    }

    /**
     * Rejects natively first, then drops the call locally and reports it.
     */
    private void rejectCallWhileOnMobile(Call call) {
        if (call != null) {
            int callId = call.getId();
            jniManager.rejectCall(callId);
            endCall(callId);
            if (sipEventsListener != null) {
                sipEventsListener.onCallTerminated(true, call);
            }
        }
    }

    @Override
    public void onUpgradeToVideoAccepted(int callId) {
        Call call = getCall(callId);
        if (call != null) {
            audioToVideo(callId);

            if (sipEventsListener != null) {
                sipEventsListener.onVideoInviteAnswered(call, true);
            }

            if (sipEventsListener != null && callId == currentCallId) {
                sipEventsListener.onCallUpdated(call);
            }
        }
    }

    /**
     * A downgrade on a call still flagged video is a real downgrade; on a call already audio-only
     * it means a requested upgrade was refused.
     */
    @Override
    public void onDowngradeToAudio(int callId) {
        Call call = getCall(callId);
        if (call != null) {
            if (call.isVideo()) {
                videoToAudio(callId);
                if (sipEventsListener != null) {
                    sipEventsListener.onDowngradedToAudio();
                }
            } else {
                // upgrade is rejected
                if (sipEventsListener != null) {
                    sipEventsListener.onVideoInviteAnswered(call, false);
                }
            }

            if (sipEventsListener != null && callId == currentCallId) {
                sipEventsListener.onCallUpdated(call);
            }
        }
    }

    /**
     * Without a video license the remote upgrade request is refused at once. Otherwise the UI
     * decides through VideoUpgradeListener, which sets the local video flag before answering
     * natively; with no UI listener no answer is sent.
     */
    @Override
    public void onVideoInvite(final int callId) {
        Call call = getCall(callId);
        if (call != null) {
            if (!LicenseManager.getInstance().isVideoLicensed()) {
                // reject if video is not licensed
                Log.v(TAG, "reject upgrade to video");
                jniManager.rejectVideoInvite(callId);
            } else {
                if (sipEventsListener != null) {
                    sipEventsListener.askForVideoUpgrade(call,
                            new VideoUpgradeListener() {
                                @Override
                                public void rejectVideoUpgrade() {
                                    videoToAudio(callId);
                                    jniManager.rejectVideoInvite(callId);
                                }

                                @Override
                                public void acceptVideoUpgrade() {
                                    audioToVideo(callId);
                                    jniManager.acceptVideoInvite(callId);
                                }
                            });
                }
            }
        }
    }

    /**
     * Marks the call held by the remote side, then onCallHoldUpdated decides whether a local hold
     * is needed too.
     */
    @Override
    public synchronized void onRemoteHold(int callId) {
        Call call = callHolder.getCall(callId);
        if (call != null) {
            call.remoteHoldCall();
            if (sipEventsListener != null) {
                sipEventsListener.onRemoteHold();
            }
            onCallHoldUpdated(callId);
        }
    }

    /**
     * The resume is shown only for the foreground call with no mobile call active;
     * onCallHoldUpdated may then put the call back on hold.
     */
    @Override
    public synchronized void onRemoteResume(int callId) {
        Call call = callHolder.getCall(callId);
        if (call != null) {
            call.resumeCall();

            if (sipEventsListener != null && (callId == currentCallId)
                    && !app.getPhoneCallStateHandler()
                            .isPhoneCallInProgress()) {
                sipEventsListener.onRemoteResume();
            }

            onCallHoldUpdated(callId);
        }
    }

    /**
     * Native success for a conference: the clone moves from pending into the holder, becomes the
     * foreground call, is started and unmuted, and its last added contact is looked up.
     */
    @Override
    public void onConferenceCreateSuccess(int conferenceId) {
        Log.d(TAG, "[videocall] onConferenceCreateSuccess()");
        Call currentCall = pendingConferenceCalls.remove(conferenceId);
        if (currentCall != null) {
            callHolder.addCall(currentCall);

            currentCallId = currentCall.getId();
            currentCall.startConference();
            currentCall.unmuteCall();

            String remoteParty = currentCall.getLastConferenceContact()
                    .getDefaultNumber();
            startContactInfoLookup(remoteParty,
                    currentCall.getLastConferenceContact(), currentCallId);
            if (sipEventsListener != null) {
                sipEventsListener.onCreateConferenceSuccess();
            }
        }
    }

    /**
     * Native failure or a failed clone: the awaiting list and the pending entry are dropped, the
     * contact added to the foreground call is removed, and that call is resumed.
     */
    @Override
    public void onConferenceCreateFailed(final int conferenceID) {
        confIdsAwaitingTransfer.clear();

        pendingConferenceCalls.remove(conferenceID);
        Call currentCall = getCurrentCall();

        if (currentCall != null) {
            currentCall.removeLastConferenceContact();

            resumeCurrentCall();
            if (sipEventsListener != null) {
                sipEventsListener.onCreateConferenceFailed();
            }
        }

    }

    /**
     * Clears one pending participant id on the listed conference.
     */
    @Override
    public void onConferenceParticipantAddSuccess(int callId) {
        Call currentCall = getConfCall();
        if (currentCall != null) {
            currentCall.removePendingParticipantId(callId);
            if (sipEventsListener != null) {
                sipEventsListener.onAddConferenceParticipantSuccess();
            }
        }
    }

    /**
     * Removes the participant's contact and pending id, refreshes the displayed names and reports
     * both the failure and the new info.
     */
    @Override
    public void onConferenceParticipantAddFailed(int callId,
            String remoteParty) {
        Call currentCall = getConfCall();
        if (currentCall != null) {
            currentCall.removeRemoteContactInfo(remoteParty);
            currentCall.removePendingParticipantId(callId);
            currentCall.updateDisplayInformation();
            if (sipEventsListener != null) {
                sipEventsListener.onAddConferenceParticipantFailed();
                sipEventsListener.onCallInfoGathered(currentCall);
            }
        }
    }

    @Override
    public void onTransferFailed() {
        if (hasCurrentCall() && sipEventsListener != null) {
            sipEventsListener.onTransferFailed();
        }
    }

    /**
     * Works on a copy because onCallTerminated removes each call from the holder's list through
     * endCall while the loop runs.
     */
    public synchronized void onSipConnectionLost() {
        @SuppressWarnings("unchecked")
        ArrayList<Call> calls = (ArrayList<Call>) callHolder.getCallsList()
                .clone();

        int callsSize = calls.size();
        for (int i = 0; i < callsSize; i++) {
            Call call = calls.get(i);
            if (call != null) {
                onCallTerminated(call.getId());
            }
        }
    }

    public void onVideoCallChangeDebugText(String parameter) {
        if (sipEventsListener != null) {
            sipEventsListener.onVideoCallChangeDebugText(parameter);
        }
    }

    /**
     * Stores the new level on the call, and updates the app-wide level when the id is the
     * foreground one, even if no call was found.
     */
    public void securityClassificationLevelModified(int callId, String level) {

        Call call = getCall(callId);

        if (call != null) {
            call.setSecurityLevel(level);
        }
        if (currentCallId == callId) {
            app.getSecurityClassificationManager()
                    .inCallSecurityClassificationLevelModified(level);
        }
    }

    /**
     * Forwards the quality value unchanged to the UI; dropped when no listener is set.
     */
    public void onCallQualityChanged(int qualityIndicator) {
        if (sipEventsListener != null) {
            sipEventsListener.onCallQualityChanged(qualityIndicator);
        }
    }

    public void onOfferCloseVideo() {
        if (sipEventsListener != null) {
            sipEventsListener.onOfferCloseVideo();
        }
    }

    public void onMobileCallEnded() {
        if (sipEventsListener != null) {
            sipEventsListener.onMobileCallEnded();
        }
    }

    /**
     * Maps Android telephony states ringing, off-hook and idle onto the three mobile call
     * handlers.
     */
    private class SipPhoneStateListener implements TelephonyStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // called when someone is ringing to this phone
                onMobileCallRinging();
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                onMobileCallAnswered();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                onMobileCallEnded();
            }
        }
    }

    /**
     * Compares the number with each configured test number using a phone-number match; false for
     * an empty list.
     */
    public boolean isTestCall(String testCallNumber) {
        ArrayList<TestNumber> testNumbers = ClientCommonApplication
                .getInstance().getUCConfiguration().getTestNumberList();

        for (TestNumber testNumber : testNumbers) {
            if (StringUtils.isPhoneMatch(testNumber.getNumber(), testCallNumber)) {
                return true;
            }
        }
        return false;
    }

    public void removeWebRtcMediaListener() {
        this.mediaListener = null;
    }

    public void setWebRtcMediaListener(WebRtcMediaListener videoListener) {
        this.mediaListener = videoListener;
    }

    /**
     * Returns null when no media listener is set.
     */
    public Object getLocalSurface() {
        Log.d(TAG, "[surfaces] getLocalSurface");
        return mediaListener != null ? mediaListener.getLocalVideoSurface()
                : null;
    }

    public Object getRemoteSurface() {
        Log.d(TAG, "[surfaces] getRemoteSurface");
        return mediaListener != null ? mediaListener.getRemoteVideoSurface()
                : null;
    }

    public void setLocalSurfaceAspectRatio(float surfaceRatio) {
        if (mediaListener != null) {
            mediaListener.setLocalSurfaceAspectRatio(surfaceRatio);
        }
    }

    public void setRemoteSurfaceAspectRatio(float surfaceRatio) {
        if (mediaListener != null) {
            mediaListener.setRemoteSurfaceAspectRatio(surfaceRatio);
        }
    }

    /**
     * Result of the invite thread: failure removes the call, tells the UI and shows a toast;
     * success is only logged.
     */
    private class InviteListener implements OnCallInviteFinishedListener {

        @Override
        public void onInviteFail(int callId) {
            Call callToBeClosed = getCall(callId);
            endCall(callId);
            if (callToBeClosed != null && sipEventsListener != null) {
                sipEventsListener.onOutgoingCallFailed(callToBeClosed);
            }
            BackgroundToast.show(app,
                    app.getString(R.string.call_establish_failure));
        }

        @Override
        public void onInviteSuccessful(int callId) {
            Log.d(TAG, "[bluetoothDevice] onInviteSuccessful");
        }
    }

    /**
     * Forwards straight to the native layer with no local call state change.
     */
    public void initializeUVSConference(String roomName, String pin) {
        jniManager.initializeUVSConference(roomName, pin);
    }

    public void onIncomingPushCall(NewCallPushNotification pushNotification) {
        jniManager.pushNotification_NewCall(pushNotification);
    }

    public void onPNCallStatusChange(
            CallStatusChangePushNotification pushNotification) {
        jniManager.pushNotification_CallStatusChange(pushNotification);
    }

    public void onMWI(VMPushNotification pushNotification) {
        jniManager.pushNotification_MWI(pushNotification);
    }

    /**
     * Handover starts only for a foreground call not on hold; a held one gets an error toast.
     * Background calls only trigger a warning toast, and the foreground call still hands over.
     */
    public void onCallHandoverStarted() {
        Call currentCall = getCurrentCall();

        if (currentCall != null) {
            if (currentCall.isOnHold()) {
                BackgroundToast.show(app, app.getString(R.string.handover_error_all_calls));
            } else {
                if (hasBackgroundCalls()) {
                    BackgroundToast.show(app, app.getString(R.string.handover_error_bg_call));
                }

                currentCall.startHandover();
                if (sipEventsListener != null) {
                    sipEventsListener.onStartHandover();
                }
            }
        }
    }

    /**
     * A failed handover shows an error toast; the UI is told the handover ended in both cases.
     */
    public void onCallHandoverCompleted(boolean success) {
        if (!success) {
            BackgroundToast.show(app, app.getString(R.string.handover_error_failed));
        }

        if (sipEventsListener != null) {
            sipEventsListener.onHandoverCompleted();
        }
    }
}
