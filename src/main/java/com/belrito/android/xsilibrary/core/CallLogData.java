/*
 * Keeps call log entries in insertion order until sortAllCallLogs puts them newest first. The
 * filters test each entry's type bits, so an entry can appear in several filtered lists, each in
 * the current order.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The user's call logs (basic or enhanced), newest first once sorted.
 */
public class CallLogData {

    private final ArrayList<CallLogInfo> callLogs = new ArrayList<CallLogInfo>();

    public void addCallLog(CallLogInfo callLog) {
        callLogs.add(callLog);
    }

    public void sortAllCallLogs() {
        Collections.sort(callLogs, new Comparator<CallLogInfo>() {
            @Override
            public int compare(CallLogInfo lhs, CallLogInfo rhs) {
                // A missing time counts as 0, so such an entry sorts after any entry with a later
                // time; for times 100, null and 300 the order becomes 300, 100, null.
                long l = lhs.getTime() != null ? lhs.getTime().getTime() : 0;
                long r = rhs.getTime() != null ? rhs.getTime().getTime() : 0;
                // Returning 1 when the left time is smaller puts larger times first;
                // Collections.sort is stable, so entries with equal times keep their insertion
                // order.
                return l < r ? 1 : (l == r ? 0 : -1);
            }
        });
    }

    public ArrayList<CallLogInfo> getAllCallLogs() {
        return callLogs;
    }

    public ArrayList<CallLogInfo> getMissedCallLogs() {
        ArrayList<CallLogInfo> result = new ArrayList<CallLogInfo>();
        for (CallLogInfo callLog : callLogs) {
            if (callLog.isMissed()) {
                result.add(callLog);
            }
        }
        return result;
    }

    public ArrayList<CallLogInfo> getPlacedCallLogs() {
        ArrayList<CallLogInfo> result = new ArrayList<CallLogInfo>();
        for (CallLogInfo callLog : callLogs) {
            if (callLog.isPlaced()) {
                result.add(callLog);
            }
        }
        return result;
    }

    public ArrayList<CallLogInfo> getReceivedCallLogs() {
        ArrayList<CallLogInfo> result = new ArrayList<CallLogInfo>();
        for (CallLogInfo callLog : callLogs) {
            if (callLog.isReceived()) {
                result.add(callLog);
            }
        }
        return result;
    }
}
