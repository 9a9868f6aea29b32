/*
 * Callbacks for changed contact data and for the address book finishing loading.
 */
package com.belrito.android.common.listener;

public interface OnContactDataChangedEventListener {
    void onContactDataChanged();
    void onAddressBookLoaded();
}
