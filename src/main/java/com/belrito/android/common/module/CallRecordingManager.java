/*
 * Holds one process-wide call-recording state: the mode string, whether recording is running or
 * paused, and one listener, all guarded by the instance's lock. The four user actions find the
 * current SIP call and pass its id to the JNI manager, or tell the listener at once that the
 * action failed; they change no flags themselves. The engine later reports the outcome through the
 * onRecording callbacks, which update the flags under the lock and then call the listener outside
 * it. init should run at each new call so that flags left from the previous call don't carry over.
 */
package com.belrito.android.common.module;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.listener.CallRecordingEventListener;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Call recording of the user's BroadWorks service: the mode the server gives
 * ("never", "always", "always-pause-resume", "on-demand", "on-demand-user-start"),
 * the recording state the SIP engine reports, and the user's start/pause/resume/stop.
 */
public class CallRecordingManager {

    private static final String TAG = Log.getTagClient(CallRecordingManager.class);

    public static final String MODE_NEVER = "never";

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built object to other
     * threads.
     */
    private static volatile CallRecordingManager instance;

    private String mode = MODE_NEVER;
    private boolean recording;
    private boolean paused;
    private CallRecordingEventListener listener;

    public static CallRecordingManager getInstance() {
        if (instance == null) {
            synchronized (CallRecordingManager.class) {
                if (instance == null) {
                    instance = new CallRecordingManager();
                }
            }
        }
        return instance;
    }

    private CallRecordingManager() {
    }

    /** Resets the recording state when a new call begins. */
    public synchronized void init() {
        // Mode and listener are kept across calls; only the per-call flags are reset.
        recording = false;
        paused = false;
    }

    public synchronized String getMode() {
        return mode;
    }

    public synchronized void setMode(String mode) {
        Log.d(TAG, "[callRecording] mode " + mode);
        // A null mode is stored as never, so getMode never returns null and recording then reads
        // as disabled.
        this.mode = mode == null ? MODE_NEVER : mode;
    }

    public synchronized boolean isCallRecordingEnabled() {
        // Any mode other than never, in any letter case, counts as enabled, unknown strings
        // included: NEVER gives false and on-demand gives true.
        return !MODE_NEVER.equalsIgnoreCase(mode);
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized void setCallRecordingEventListener(CallRecordingEventListener listener) {
        this.listener = listener;
    }

    /**
     * Returns without waiting: success shows up later in onRecordingStarted, and failure is
     * reported here only when there is no current call.
     */
    public void startRecording() {
        int callId = currentCallId();
        if (callId < 0) {
            fail();
        } else {
            ClientCommonApplication.getInstance().getTPJniManager().StartCallRecording(callId);
        }
    }

    public void pauseRecording() {
        int callId = currentCallId();
        if (callId < 0) {
            fail();
        } else {
            ClientCommonApplication.getInstance().getTPJniManager().PauseCallRecording(callId);
        }
    }

    public void resumeRecording() {
        int callId = currentCallId();
        if (callId < 0) {
            fail();
        } else {
            ClientCommonApplication.getInstance().getTPJniManager().ResumeCallRecording(callId);
        }
    }

    public void stopRecording() {
        int callId = currentCallId();
        if (callId < 0) {
            fail();
        } else {
            ClientCommonApplication.getInstance().getTPJniManager().StopCallRecording(callId);
        }
    }

    // engine callbacks

    public void onRecordingStarted() {
        // The listener is copied under the lock and called after the lock is released, so listener
        // code never runs while this manager's lock is held.
        CallRecordingEventListener l;
        synchronized (this) {
            recording = true;
            paused = false;
            l = listener;
        }
        if (l != null) {
            l.onRecordingStarted();
        }
    }

    public void onRecordingPaused() {
        CallRecordingEventListener l;
        synchronized (this) {
            // Pausing keeps recording true, so isRecording stays true while paused; only
            // onRecordingStopped clears both flags.
            recording = true;
            paused = true;
            l = listener;
        }
        if (l != null) {
            l.onRecordingPaused();
        }
    }

    public void onRecordingStopped() {
        CallRecordingEventListener l;
        synchronized (this) {
            recording = false;
            paused = false;
            l = listener;
        }
        if (l != null) {
            l.onRecordingStopped();
        }
    }

    /** The server changed the mode during the session: the controls follow it. */
    public void onCallRecordingModeChanged(String newMode) {
        CallRecordingEventListener l;
        synchronized (this) {
            // setMode takes the same lock again, which Java's reentrant monitors allow.
            setMode(newMode);
            l = listener;
        }
        // Listeners hear only about a mode that enables recording; a change to never sends no
        // event.
        if (l != null && isCallRecordingEnabled()) {
            l.onRecordingEnabled();
        }
    }

    private void fail() {
        CallRecordingEventListener l;
        synchronized (this) {
            l = listener;
        }
        if (l != null) {
            l.onRecordingActionFail();
        }
    }

    private int currentCallId() {
        Call call = ClientCommonApplication.getInstance().getSipCallManager().getCurrentCall();
        // -1 stands for no current call, and the callers treat any negative id as a failure.
        return call == null ? -1 : call.getId();
    }
}
