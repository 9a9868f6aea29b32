package com.welmelin.android.common.tab;

/**
 * What the main screen tells each of its tabs.
 */
public interface TabAdapter {

    void onTabSelected();

    void onTabUnselected();

    /** The tab's data is dropped (sign-out, tabs rebuilt). */
    void onClear();

    void onRefresh();

    void onChangeViewOrientation(int orientation);
}
