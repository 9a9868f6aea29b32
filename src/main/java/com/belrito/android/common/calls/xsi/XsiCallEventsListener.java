/*
 * Callbacks for Xsi call changes: hold state, current and background calls, clock time, ended
 * waiting call.
 */
package com.belrito.android.common.calls.xsi;

public interface XsiCallEventsListener {
    void onHoldStateChanged(XsiCall call);
    void onCallsUpdated(XsiCall currentCall, XsiCall backgroundCall);
    void onTimeChanged(String clockTime);
    void onWaitingCallTerminated();
}
