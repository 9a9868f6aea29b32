/*
 * A single callback with no arguments, onEmptyCommunicationFragment, for an empty communication
 * fragment.
 */
package com.belrito.android.common.listener;

public interface CommunicationViewEventListener {
    void onEmptyCommunicationFragment();
}
