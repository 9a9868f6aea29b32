/*
 * A single callback that receives the email address when the send-email button is clicked.
 */
package com.belrito.android.common.listener;

public interface OnEmailSendButtonListener {
    void onEmailButtonClicked(String email);
}
