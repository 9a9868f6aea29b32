/*
 * Five callbacks with no arguments: connectivity change, and the XMPP-only login, logout, connect
 * and connect failure.
 */
package com.belrito.android.common.listener;

public interface ConnectionEventListener {
    void onConnectivityChange();
    void onLoginXmppOnlyStarted();
    void onLogoutXmppOnlyStarted();
    void onXmppOnlyConnect();
    void onXmppOnlyConnectFailed();
}
