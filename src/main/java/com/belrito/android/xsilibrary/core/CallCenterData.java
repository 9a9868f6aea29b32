/*
 * Holds the agent's ACD state, unavailable code, queue list and group unavailable-code settings
 * behind plain accessors, with clone as the one method that does more.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The agent's call center state: ACD state, unavailable code and queues.
 * A clone has its own copies of the queues, so it keeps a snapshot of their availability.
 */
public class CallCenterData implements Cloneable {

    private String agentACDState;
    private String agentUnavailableCode;
    /**
     * Null until setCallCenterQueues is called, and clone then leaves the copy's list null too.
     */
    private ArrayList<CallCenterQueueData> callCenterQueues;
    private CallCenterUnavailableCodesData unavailableCodesData = new CallCenterUnavailableCodesData();

    public String getAgentACDState() {
        return agentACDState;
    }

    public void setAgentACDState(String agentACDState) {
        this.agentACDState = agentACDState;
    }

    public String getAgentUnavailableCode() {
        return agentUnavailableCode;
    }

    public void setAgentUnavailableCode(String agentUnavailableCode) {
        this.agentUnavailableCode = agentUnavailableCode;
    }

    public ArrayList<CallCenterQueueData> getCallCenterQueues() {
        return callCenterQueues;
    }

    public void setCallCenterQueues(ArrayList<CallCenterQueueData> callCenterQueues) {
        this.callCenterQueues = callCenterQueues;
    }

    public CallCenterUnavailableCodesData getUnavailableCodesData() {
        return unavailableCodesData;
    }

    public void setUnavailableCodesData(CallCenterUnavailableCodesData unavailableCodesData) {
        this.unavailableCodesData = unavailableCodesData;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies references, so the copy starts out sharing both the queue list and
        // the unavailable codes object. Only the queue list is replaced below, so the two copies
        // still share one CallCenterUnavailableCodesData.
        CallCenterData copy = (CallCenterData) super.clone();
        if (callCenterQueues != null) {
            copy.callCenterQueues = new ArrayList<CallCenterQueueData>();
            for (CallCenterQueueData queue : callCenterQueues) {
                // Each queue is cloned, so calling setAvailable on a copy's queue leaves the
                // original untouched.
                copy.callCenterQueues.add((CallCenterQueueData) queue.clone());
            }
        }
        return copy;
    }
}
