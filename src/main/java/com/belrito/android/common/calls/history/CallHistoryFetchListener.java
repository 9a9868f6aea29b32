package com.belrito.android.common.calls.history;

import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.exception.XsiException;

/**
 * Interface for receiving XSI call history.
 * 
 */
public interface CallHistoryFetchListener {
    
    /**
     * On call logs fetched.
     * 
     * @param callLogData the call log data
     */
    public void onCallLogsFetched(final CallLogData callLogData);
    
    /**
     * On call logs fetch failed.
     * 
     * @param e the e
     */
    public void onCallLogsFetchFailed(final XsiException e);
}
