/*
 * Holds the account, password and remember-password flag shared by the login tabs. The getters
 * turn null into an empty string, and hasCredentials needs both account and password to be
 * non-empty.
 */
package com.welmelin.android.common.widget.stub;

import android.text.TextUtils;

public class SigningUserInfo {
    private String account;
    private String password;
    private boolean rememberPassword;

    public SigningUserInfo(String account, String password, boolean rememberPassword) {
        this.account = account;
        // The constructor keeps the password only when remember-password is true, while
        // setPassword stores any value.
        if (rememberPassword) {
            this.password = password;
        }

        this.rememberPassword = rememberPassword;
    }

    public boolean hasCredentials() {
        return !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password);
    }

    public String getAccount() {
        return account != null ? account : "";
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password != null ? password : "";
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getRememberPassword() {
        return rememberPassword;
    }

    public void setRememberPassword(boolean checked) {
        this.rememberPassword = checked;
    }

    public void clear() {
        this.account = null;
        this.password = null;
        this.rememberPassword = false;
    }
}
