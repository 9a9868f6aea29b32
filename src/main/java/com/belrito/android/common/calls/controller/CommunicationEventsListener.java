/*
 * Callbacks asking the UI to show or hide a blocking spinner and refresh call views.
 */
package com.belrito.android.common.calls.controller;

public interface CommunicationEventsListener {
    void showBlockingSpinner(int resId);
    void hideBlockingSpinner();
    void onCallsUpdated();
    void onCallEnded();
    void onAudioSourceUpdated();
    void updateCallControlVisibility();
}
