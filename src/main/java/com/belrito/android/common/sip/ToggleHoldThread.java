/*
 * Sends one hold or resume request for a call on its own thread, taking the JNI manager from the
 * application singleton when run starts.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

public class ToggleHoldThread extends Thread {

  private final boolean isOnHold;
  private final int callId;

  /**
   * Constructor.
   * 
   * @param isOnHold
   *          true if the call is on hold and should be resumed.
   * @param callId
   *          callId.
   */
  public ToggleHoldThread(boolean isOnHold, int callId) {
    this.isOnHold = isOnHold;
    this.callId = callId;
  }

  @Override
  public void run() {
    TPJniManager jniManager = ClientCommonApplication.getInstance().getTPJniManager();
    // The flag gives the call's current state, so the opposite is requested: a held call is
    // resumed, an active one is held.
    if (isOnHold) {
      Log.d(ToggleHoldThread.class.getSimpleName(), "resumeCall called " + callId);
      jniManager.resumeCall(callId);

    } else {
      Log.d(ToggleHoldThread.class.getSimpleName(), "holdCall called " + callId);
      jniManager.holdCall(callId);
    }
  }
}
