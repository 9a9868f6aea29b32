/*
 * Callbacks for recording becoming enabled, starting, stopping or pausing, and for an action
 * failing.
 */
package com.belrito.android.common.listener;

public interface CallRecordingEventListener {
    void onRecordingEnabled();
    void onRecordingStarted();
    void onRecordingStopped();
    void onRecordingPaused();
    void onRecordingActionFail();
}
