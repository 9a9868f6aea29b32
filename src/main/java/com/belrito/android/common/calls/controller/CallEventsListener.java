package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.sip.VideoUpgradeListener;

/**
 * Interface for receiving the call status events from the CallsManager and CallsController.
 * 
 */
public interface CallEventsListener {
    
    /**
     * Update audio source ui.
     */
    public void updateAudioSourceUI();
    
    /**
     * Remove video layout.
     */
    public void removeVideoLayout();
    
    /**
     * Update video layout.
     * 
     * @param call the call
     */
    public void updateVideoLayout(final Call call);
    
    /**
     * Called when Background view show needs to be updated.
     * 
     * @param foregroundCall the foreground Call
     * @param backgroundCall the background Call
     */
    public void updateBackgroundView(final Call foregroundCall, final Call backgroundCall);
    
    /**
     * Update call status for ringing or verstat events.
     * 
     * @param isVerstat the is verstat
     * @param call the call
     */
    public void onCallStatusCallingOrRinging(final boolean isVerstat, final Call call);
    
    /**
     * Called when the speaker phone is switched.
     * 
     * @param isOn the is on
     */
    public void onSpeakerPhoneSwitched(final boolean isOn);
    
    /**
     * On time changed.
     * 
     * @param callDuration the call duration
     */
    public void onTimeChanged(final String callDuration);
    
    /**
     * On call status resume.
     * 
     * @param isVideo the is video
     */
    public void onCallStatusResume(final boolean isVideo);
    
    /**
     * On last call terminated.
     * 
     * @param isVideo the is video
     */
    void onLastCallTerminated(final boolean isVideo);
    
    /**
     * On call status in call.
     * 
     * @param isVideo the is video
     * @param isFiredByUser the is fired by user
     */
    void onCallStatusIncall(boolean isVideo, boolean isFiredByUser);
    
    /**
     * Received endCall request from CallsManager.
     */
    public void onCallStatusEndRequested();
    
    /**
     * On call status early media.
     */
    public void onCallStatusEarlyMedia();

    /**
     * On call status hold.
     * 
     * @param isVideo the is video
     */
    public void onCallStatusHold(final boolean isVideo);

    /**
     * On call was established.
     * 
     * @param call the call
     * @param isFiredByUser the is fired by user
     */
    void callEstablished(final Call call, final boolean isFiredByUser);
    
    /**
     * Creates the video accept dialog.
     * 
     * @param offeringCall the offering call
     * @param listener the listener
     */
    void createVideoAcceptDialog(Call offeringCall, VideoUpgradeListener listener);
    
    /**
     * On video removed.
     * 
     * @param video the video
     */
    void onVideoRemoved(Call video);
    
    /**
     * Downgraded to audio.
     */
    void downgradedToAudio();

    /**
     * Dismiss call dialogs.
     */
    void dismissCallDialogs();
    
    /**
     * On call status handover.
     */
    public void onCallStatusHandover();
    
    /**
     * Offer close video.
     */
    void offerCloseVideo();
    
    /**
     * Video started.
     */
    void videoStarted();

    /**
     * Refresh call functions.
     */
    void refreshCallFunctions();

    /**
     * Update mute ui controls.
     * 
     * @param isVisible the is visible
     */
    void updateMuteUIControls(final boolean isVisible);

    /**
     * Update call quality for bars state.
     * 
     * @param isMosCall the is mos call
     * @param strength the strength
     */
    void updateCallQuality(final int strength, final boolean isMosCall);

    /**
     * Update call hold and video buttons.
     * 
     * @param call the call
     */
    void updateCallHoldAndVideoButtons(final Call call);

    /**
     * Update calls ui.
     * 
     * @param currentCall the current call
     * @param isFiredByUser the is fired by user
     */
    void updateCallsUI(final Call currentCall, final boolean isFiredByUser);

    /**
     * Rebuild background calls.
     * 
     * @param foregroundCall the foreground call
     */
    void rebuildBackgroundCalls(final Call foregroundCall);

    /**
     * Update debug text.
     * 
     * @param debugText the debug text
     */
    void updateDebugText(final String debugText);

    /**
     * Update call control visibility.
     */
    void updateCallControlVisibility();
}
