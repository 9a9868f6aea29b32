/*
 * Callbacks for each login outcome: failure with a message, success, logout, an unauthorised XMPP
 * connection, required confirmation, emergency-location updates and checks, redirects, waiting for
 * status, and needed permissions.
 */
package com.belrito.android.common.listener;

public interface LoginEventsListener {
    void onLoginFailed(String error);
    void onLoginSuccess();
    void onLogoutSuccess();
    void onXMPPConnectionUnauthorised();
    void onLoginRequiresConfirmation();
    void onLoginUpdateEmergencyLocation(boolean isLocationOperatorEnabled);
    void onLocationVerificationSuccessfulUpdated();
    void onLocationVerificationFailed();
    void onRedirectUrl(String url);
    void onWaitingForStatus();
    void onPermissionsRequired();
}
