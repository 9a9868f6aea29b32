/*
 * Notified once a contact has been added successfully.
 */
package com.belrito.android.common.view.listener;

public interface OnContactAddListener {
    void onContactSuccessfullyAdded();
}
