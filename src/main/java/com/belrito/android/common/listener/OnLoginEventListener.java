/*
 * Callbacks to start login with the user's sign-in info, to sign out, or to cancel login.
 */
package com.belrito.android.common.listener;

import com.welmelin.android.common.widget.stub.SigningUserInfo;

public interface OnLoginEventListener {
    void onStartLogin(SigningUserInfo userInfo);
    void onStartSignout();
    void onCancelLogin();
}
