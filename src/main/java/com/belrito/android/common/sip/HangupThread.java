package com.belrito.android.common.sip;

import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Ends a call off the UI thread: a conference is stopped as a whole, any other call hung up.
 */
public class HangupThread extends Thread {

    private static final String TAG = Log.getTagClient(HangupThread.class);

    private final int callId;
    private final boolean isConference;

    public HangupThread(int callId, boolean isConference) {
        super("HangupThread");
        this.callId = callId;
        this.isConference = isConference;
    }

    @Override
    public void run() {
        TPJniManager jniManager = ClientCommonApplication.getInstance().getTPJniManager();
        if (isConference) {
            Log.d(TAG, "stopCall called " + callId);
            jniManager.stopCall(callId);
        } else {
            Log.d(TAG, "hangupCall called " + callId);
            jniManager.hangupCall(callId);
        }
    }
}
