/*
 * Callbacks for passing a current screen-sharing session with its chat, reporting a ratio for a
 * room, and reporting an error code.
 */
package com.belrito.android.common.sharing;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.uss.IUssCallbacksListener;

public interface ScreenSharingUIListener {
    void handleCurrentScreenSharing(IUssCallbacksListener screenSharingListener, ChatBean chatBean);
    void onRatioUpdated(double ratio, String room);
    void onSharingError(int errorCode, ChatBean chatBean);
}
