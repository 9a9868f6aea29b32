/*
 * Callbacks for connection results: connected, failed with an int reason, lost, or disconnected.
 */
package com.belrito.android.common.jni;

public interface SipConnectionJniCallbacks {
    void onConnected();
    void onConnectionFailed(int reason);
    void onConnectionLost();
    void onDisconnected();
}
