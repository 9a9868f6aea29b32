/*
 * Callbacks for the screen turning on and turning off.
 */
package com.belrito.android.common.listener;

public interface ScreenStateListener {
    void onScreenOn();
    void onScreenOff();
}
