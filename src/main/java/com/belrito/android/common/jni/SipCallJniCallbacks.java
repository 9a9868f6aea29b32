/*
 * Declares the callbacks for call setup and teardown, conference creation and participant adds,
 * remote hold and resume, video upgrade and downgrade, transfer failure and ring splash events.
 * Every method returns void, and all but onTransferFailed identify the call or conference by an
 * int.
 */
package com.belrito.android.common.jni;

public interface SipCallJniCallbacks {
    public void onOutgoingCallAnswered(int id, boolean isHeld, String remoteName, String remoteUri);
    public void onOutgoingCallRejected(int id);
    public void onCallCompletedElsewhere(int id);
    public void onIncomingCall(int id, String remoteParty, String remoteUri, String localParty, String localUri,
            boolean isHeld);
    public void onEarlyMediaReceived(int id);
    public void onCallTerminated(int id);

    public void onConferenceCreateSuccess(int remoteConfId);
    public void onConferenceCreateFailed(int id);
    public void onConferenceParticipantAddSuccess(int id);
    public void onConferenceParticipantAddFailed(int id, String reason);
    public void onRemoteHold(int callId);
    public void onRemoteResume(int callId);
    public void onIncomingCallAcceptedSuccess(int id);

    public void onVideoInvite(int id);
    public void onUpgradeToVideoAccepted(int id);
    public void onDowngradeToAudio(int id);
    public void onTransferFailed();

    public void onCallRingSplash(int callId);
}
