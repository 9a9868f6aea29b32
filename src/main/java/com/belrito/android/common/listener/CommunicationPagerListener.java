/*
 * Callbacks to switch to a page by index and to report pages added or removed.
 */
package com.belrito.android.common.listener;

import android.support.v4.app.Fragment;

public interface CommunicationPagerListener {
    void switchPage(int page);
    void pageAdded(Fragment page);
    void pageRemoved(Fragment page);
}
