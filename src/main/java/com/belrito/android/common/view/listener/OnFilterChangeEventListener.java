/*
 * Receives the filter before and after a filter change.
 */
package com.belrito.android.common.view.listener;

public interface OnFilterChangeEventListener {
    void onFilterChanged(int oldFilter, int newFilter);
}
