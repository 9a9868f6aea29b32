/*
 * A single callback with no arguments, onExistingXsiCalls, for triggering the Xsi call control UI.
 */
package com.belrito.android.common.listener;

public interface TriggerXsiCallControlUiListener {
    void onExistingXsiCalls();
}
