/*
 * Callbacks for each XMPP connection state: connected, reconnected, failed, unauthorised, lost,
 * disconnected.
 */
package com.belrito.android.common.connection;

public interface XMPPConnectionListener {
    void onXMPPConnected();
    void onXMPPReconnected();
    void onXMPPConnectionFailed();
    void onXMPPConnectionUnauthorised();
    void onXMPPConnectionLost();
    void onXMPPDisconnected();
}
