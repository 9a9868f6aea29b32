/*
 * Single callback asking to show a call log's contact card, along with a listener for deletions.
 */
package com.belrito.android.common.listener;

import com.belrito.android.xsilibrary.core.CallLogInfo;

public interface OnShowCallLogContactCardListener {
    void onShowCallLogContactCard(OnDeleteCallLogsListener callLogChangedListener, CallLogInfo callLogInfo);
}
