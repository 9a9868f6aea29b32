package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;

/**
 * Callbacks for SIP call events.
 */
public interface SipEventsListener {
  /**
   * This method is called to notify listeners that call has been terminated.
   * Navigation should be taken care in the implementing functions.
   * 
   * @param hangedByMe
   *          is terminated by myself?
   * @param call
   *          Terminated call.
   */
  void onCallTerminated(boolean hangedByMe, Call call);

  /**
   * Event occurs when the call is ringing.
   */
  void onCallRinging();

  /**
   * Event occurs when the setup of the call has been established.
   */
  void onCallEstablished(Call callToBeStarted);

  /**
   * Event occurs when an offer to close video is received.
   */
  void onOfferCloseVideo();

  /**
   * Event is called when the video call is downgraded to audio.
   */
  void onDowngradedToAudio();

  /**
   * Event occurs when a network handover starts.
   */
  void onStartHandover();

  /**
   * Event is called when the handover is completed and the call is
   * reconnected.
   */
  void onHandoverCompleted();

  /**
   * New incoming call should be handled.
   */
  void onNewIncomingCall(Call call);

  /**
   * Event to be called when new outgoing call is made.
   */
  void onNewOutgoingCall(Call call);

  /**
   * Call information gathered.
   */
  void onCallInfoGathered(Call call);

  /**
   * Reports a change to an existing call; the listener receives the updated call object.
   */
  void onCallUpdated(Call call);

  /**
   * Media arrived for the current call before it was established.
   */
  void onEarlyMediaReceived(Call currentCall);

  /**
   * The remote party put the call on hold; onRemoteResume reports the reverse.
   */
  void onRemoteHold();

  void onRemoteResume();

  /**
   * Call quality is passed already converted to a star rating.
   */
  void onCallQualityChanged(int qualityToStars);

  void onMobileCallEnded();

  /**
   * The failed outgoing call is passed so listeners can tell which call failed.
   */
  void onOutgoingCallFailed(Call call);

  /**
   * Clears a pending video invite.
   */
  void onClearVideoInvite();

  /**
   * OPERATION RESULT EVENTS
   */

  void onExecuteCurrentCallHold();

  /**
   * Result event for resuming the current call, the counterpart of onExecuteCurrentCallHold.
   */
  void onExecuteCurrentCallResume();

  /**
   * Call is being added to the call already in progress.
   * 
   * @param newCallObj
   *          added new call.
   * @param oldCallObj
   *          already in progress call.
   */
  void onCallAdded(Call newCallObj, Call oldCallObj);

  /**
   * Transfer of the current call failed.
   */
  void onTransferFailed();

  /**
   * Creating the conference succeeded.
   */
  void onCreateConferenceSuccess();

  /**
   * Creating the conference failed.
   */
  void onCreateConferenceFailed();

  /**
   * Adding a participant to the conference succeeded.
   */
  void onAddConferenceParticipantSuccess();

  /**
   * Adding a participant to the conference failed.
   */
  void onAddConferenceParticipantFailed();

  /**
   * Swap operation failed.
   */
  void onSwapFailed();

  /**
   * Swap operation has finished succesfully.
   * 
   * @param call
   *          Swapped call.
   * @param call2
   *          Swapped call.
   */
  void onSwapSuccess(Call call, Call call2);

  /**
   * For start videocall accept.
   * 
   * @param videoCallObj
   *          object.
   * @param hasAudioCall
   *          if audio call is in progress.
   */
  void onVideoInviteAnswered(Call videoCallObj, boolean hasAudioCall);

  /**
   * Asks whether the call should be upgraded to video.
   * 
   * @param videoCallObj
   *          call to upgrade.
   * @param listener
   *          listener notified of the answer.
   */
  void askForVideoUpgrade(Call videoCallObj, VideoUpgradeListener listener);

  void onVideoCallChangeDebugText(String text);

  /**
   * Accepting the waiting call succeeded: the first argument is now active and the second is the
   * call put on hold.
   */
  void onAcceptWaitingCallSuccess(Call newActiveCall, Call callOnHold);

  /**
   * Accepting the waiting call failed, so no call changed state.
   */
  void onAcceptWaitingCallFailed();
}
