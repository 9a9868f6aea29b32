/*
 * Keeps the live calls twice, in a map by call id for lookup and in a list in the order they were
 * added, and synchronizes every method so the two stay in step.
 */
package com.belrito.android.common.calls;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The live SIP calls, by engine call id and in the order they began.
 */
public class CallInfoHolder {

    private final HashMap<Integer, Call> callsMap = new HashMap<Integer, Call>();
    private final ArrayList<Call> callsList = new ArrayList<Call>();

    public synchronized void addCall(Call call) {
        // Adding an id that is already held replaces the old call and moves the entry to the end
        // of the list.
        Call old = callsMap.put(call.getId(), call);
        if (old != null) {
            callsList.remove(old);
        }
        callsList.add(call);
    }

    public synchronized void removeCall(int callId) {
        Call call = callsMap.remove(callId);
        if (call != null) {
            callsList.remove(call);
        }
    }

    public synchronized Call getCall(int callId) {
        return callsMap.get(callId);
    }

    /**
     * Hands out the held list itself, so a caller iterating it outside this lock can see it
     * change.
     */
    public synchronized ArrayList<Call> getCallsList() {
        return callsList;
    }

    public synchronized HashMap<Integer, Call> getCallsMap() {
        return callsMap;
    }
}
