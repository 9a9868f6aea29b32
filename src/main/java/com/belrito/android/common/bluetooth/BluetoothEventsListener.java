/*
 * Callbacks through which headset call-button presses, headset connection changes and audio-state
 * changes reach a listener.
 */
package com.belrito.android.common.bluetooth;

public interface BluetoothEventsListener {
    void onBluetoothCallButtonPressed();
    void onBluetoothCallButtonLongPressed();
    void onBluetoothHeadsetConnected();
    void onBluetoothHeadsetDisconnected();
    void onAudioStateChanged(int state);
}
