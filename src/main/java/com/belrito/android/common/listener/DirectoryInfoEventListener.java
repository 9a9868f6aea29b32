/*
 * A single callback that receives the email address of a clicked email button.
 */
package com.belrito.android.common.listener;

public interface DirectoryInfoEventListener {
    void onEmailButtonClicked(String email);
}
