/*
 * Told which list position's switch was toggled.
 */
package com.belrito.android.common.view.listener;

public interface SwitchToggleListener {
    void toggleSwitch(int position);
}
