/*
 * Callback for the user's answer to a request to add video.
 */
package com.belrito.android.common.sip;

public interface VideoUpgradeListener {
    void acceptVideoUpgrade();
    void rejectVideoUpgrade();
}
