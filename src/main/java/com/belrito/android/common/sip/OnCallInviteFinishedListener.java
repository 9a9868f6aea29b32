/*
 * Callback telling whether the invite for a call ID succeeded or failed.
 */
package com.belrito.android.common.sip;

public interface OnCallInviteFinishedListener {
    void onInviteSuccessful(int callId);
    void onInviteFail(int callId);
}
