package com.belrito.android.common.sip;

import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Adds video to an audio call, or removes it from a video call, off the UI thread.
 */
public class ToggleVideoThread extends Thread {

    private static final String TAG = Log.getTagClient(ToggleVideoThread.class);

    private final boolean isVideo;
    private final int callId;

    /**
     * @param isVideo true if the call has video that should be removed.
     * @param callId  callId.
     */
    public ToggleVideoThread(boolean isVideo, int callId) {
        super("ToggleVideoThread");
        this.isVideo = isVideo;
        this.callId = callId;
    }

    @Override
    public void run() {
        TPJniManager jniManager = ClientCommonApplication.getInstance().getTPJniManager();
        if (isVideo) {
            Log.d(TAG, "removeVideo called " + callId);
            jniManager.removeVideo(callId);
        } else {
            Log.d(TAG, "addVideo called " + callId);
            jniManager.addVideo(callId);
        }
    }
}
