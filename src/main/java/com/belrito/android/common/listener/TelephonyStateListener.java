/*
 * Single callback with an int call state and the incoming number.
 */
package com.belrito.android.common.listener;

public interface TelephonyStateListener {
    void onCallStateChanged(int state, String incomingNumber);
}
