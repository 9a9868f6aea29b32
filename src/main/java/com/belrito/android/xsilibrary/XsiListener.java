package com.belrito.android.xsilibrary;

/**
 * Told when the Xsi server refuses the credentials (HTTP 401).
 */
public interface XsiListener {

    void onAuthenticationFailed();
}
