/*
 * Single callback that takes one string extra when a contact is to be added.
 */
package com.belrito.android.common.listener;

public interface AddNewContactListener {
    void onAddContact(String extra);
}
