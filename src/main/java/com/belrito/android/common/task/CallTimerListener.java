/*
 * Receives each new call duration, already formatted as clock text.
 */
package com.belrito.android.common.task;

public interface CallTimerListener {
    void onTimeChanged(String clockTime);
}
