/*
 * A single callback with no arguments that signals the call information was updated.
 */
package com.belrito.android.common.listener;

public interface CallInfoUpdateListener {
    void onCallInfoUpdated();
}
