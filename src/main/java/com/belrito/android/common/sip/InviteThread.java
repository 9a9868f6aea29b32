/*
 * Runs on its own thread. It starts an outgoing call through TPJniManager with the id and URI
 * given to the constructor, choosing the video or audio start by the flag, then reports the result
 * to the optional listener.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Sends the INVITE of a new outgoing audio or video call off the UI thread and tells
 * whether the engine could start it.
 */
public class InviteThread extends Thread {

    private static final String TAG = Log.getTagClient(InviteThread.class);

    private final int callId;
    private final String uri;
    private final boolean isVideo;
    private final OnCallInviteFinishedListener listener;

    public InviteThread(int callId, String uri, boolean isVideo, OnCallInviteFinishedListener listener) {
        super("InviteThread");
        this.callId = callId;
        this.uri = uri;
        this.isVideo = isVideo;
        this.listener = listener;
    }

    @Override
    public void run() {
        TPJniManager jniManager = ClientCommonApplication.getInstance().getTPJniManager();
        Log.d(TAG, "invite " + callId + " video=" + isVideo);
        // The engine's boolean result alone decides which callback runs.
        boolean started = isVideo ? jniManager.startOutgoingVideoCall(callId, uri)
                : jniManager.startOutgoingAudioCall(callId, uri);
        // With no listener the result is dropped; otherwise the callback runs on this worker
        // thread, not on the UI thread.
        if (listener != null) {
            if (started) {
                listener.onInviteSuccessful(callId);
            } else {
                listener.onInviteFail(callId);
            }
        }
    }
}
