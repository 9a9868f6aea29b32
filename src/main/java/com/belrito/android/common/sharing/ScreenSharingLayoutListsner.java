/*
 * Receives ScreenSharingLayout's zoom changes and drag offsets, which are running totals.
 */
package com.belrito.android.common.sharing;

public interface ScreenSharingLayoutListsner {
    void onScaleChanged(float newScale);
    void onMoveEvent(float dx, float dy, float scale);
}
