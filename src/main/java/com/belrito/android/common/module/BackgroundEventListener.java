/*
 * Single callback with no arguments that signals a new event.
 */
package com.belrito.android.common.module;

public interface BackgroundEventListener {
    void onNewEvent();
}
