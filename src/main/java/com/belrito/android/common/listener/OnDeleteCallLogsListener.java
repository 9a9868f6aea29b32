/*
 * Callbacks to delete every call log or one given call log.
 */
package com.belrito.android.common.listener;

import com.belrito.android.xsilibrary.core.CallLogInfo;

public interface OnDeleteCallLogsListener {
    void onDeleteAllCallLogs();
    void onDeleteCallLog(CallLogInfo callLogInfo);
}
