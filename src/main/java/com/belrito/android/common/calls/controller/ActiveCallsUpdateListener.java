/*
 * Callbacks telling the call screen of call-list changes, ended incoming or waiting calls, tab
 * switches and Bluetooth answer or decline.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;

public interface ActiveCallsUpdateListener {
    void updateCurrentCalls();
    void onIncomingCallTerminated();
    void onWaitingCallTerminated();
    void showDialpadTab();
    void showChatTab();
    void onAnswerCallViaBluetooth();
    void onDeclineCallViaBluetooth();
    void onCallInfoUpdated(Call call);
}
