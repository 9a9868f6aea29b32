/*
 * Holds the agent's call center settings fetched over XSI and lets the UI read and edit them
 * locally before pushing them back. fetchCallCenterData loads a working copy and snapshots it.
 * Setters and toggleAvailableStatus change only the working copy. putCallCenterData sends the
 * working copy and, if that fails, rolls it back to the snapshot. Most accessors dereference the
 * working copy, so isDataFetched should be true before they are called; clearData resets both
 * copies.
 */
package com.belrito.android.common.module;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.HashMap;

import org.belrito.common.application.ClientCommonApplication;

public class CallCenterBusinessLogic {

    private static final String TAG = CallCenterBusinessLogic.class.getSimpleName();
    /**
     * Working copy read and edited by the accessors; null until a fetch succeeds, and again after
     * clearData.
     */
    private CallCenterData callCenterData;
    /**
     * Last state known to match the server. It is taken with clone() after each successful fetch
     * or save and is used to undo failed saves.
     */
    private CallCenterData callCenterDataOld;

    private static CallCenterBusinessLogic instance;

    public static final String STATUS_AVAILABLE = "Available";
    public static final String STATUS_SIGNED_IN = "Sign-In";
    public static final String STATUS_WRAPPED_UP = "Wrap-Up";
    public static final String STATUS_SIGNED_OUT = "Sign-Out";
    public static final String STATUS_UNAVAILABLE = "Unavailable";

    private CallCenterBusinessLogic() {
        // Default Constructor
    }

    /**
     * Created lazily on the first call, with no synchronization around the null check.
     */
    public static CallCenterBusinessLogic getInstance() {
        if (instance == null) {
            instance = new CallCenterBusinessLogic();
        }

        return instance;
    }

    /**
     * Get the agent unavailable code for this call center login in the telephony infrastructure.
     *
     * @return agent unavailable code which has been assigned for this client in the telephony
     *         infrastructure
     */
    public String getUnavailableCode() {
        return callCenterData.getAgentUnavailableCode();
    }

    /**
     * Set the agent unavailable code for this call center login in the telephony infrastructure.
     */
    public void setUnavailableCode(String code) {
        callCenterData.setAgentUnavailableCode(code);
    }

    public String getUnavailableCodeDescription() {
        // Returns null when the current code has no entry in the description map.
        return getUnavailableCodeDescriptionMap().get(getUnavailableCode());
    }

    public HashMap<String, String> getUnavailableCodeDescriptionMap() {
        return callCenterData.getUnavailableCodesData().getUnavailableCodesToDescriptionMap();
    }

    public ArrayList<String> getUnavailableCodesList() {
        return callCenterData.getUnavailableCodesData().getUnavailableCodes();
    }

    public ArrayList<CallCenterQueueData> getQueues() {
        // Returns an empty list instead of null when no queues were reported.
        return (callCenterData.getCallCenterQueues() != null) ? callCenterData.getCallCenterQueues()
                : new ArrayList<CallCenterQueueData>();
    }

    public void setACDStatus(String status) {
        callCenterData.setAgentACDState(status);
    }

    public String getACDStatus() {
        // AVAILABLE_STATUS possible values:
        // Sign-In
        // Sign-Out
        // Wrap-Up
        // Unavailable
        // Available
        return callCenterData.getAgentACDState();
    }

    public boolean isDataFetched() {
        return callCenterData != null;
    }

    /**
     * Synchronous request of the agent's call center settings
     *
     * @return True if synchronization succeeded, false if synchronization failed
     */
    public boolean fetchCallCenterData() {
        try {
            XsiRequestManager xsiRequestMng = ClientCommonApplication.getInstance().getXsiRequestManager();
            // The profile response is passed into the call center request together with the basic
            // license flag. If an XsiException is thrown, the assignment never happens, so the
            // previous data is kept and false is returned.
            callCenterData = xsiRequestMng.getCallCenterServicesRequest(
                    xsiRequestMng.getProfileRequest(), isBasicLicense());
            saveLastFetchedData();
            return true;
        } catch (XsiException e) {
            Log.e(TAG, "", e);
        }
        return false;
    }

    private void saveLastFetchedData() {
        try {
            // If cloning fails, the error is logged and the previous snapshot stays in place.
            callCenterDataOld = (CallCenterData) callCenterData.clone();
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "", e);
        }
    }

    private void restoreLastFetchedData() {
        try {
            // Assigns a clone of the snapshot rather than the snapshot object itself. If cloning
            // fails, the error is logged and the working copy is left as it was.
            callCenterData = (CallCenterData) callCenterDataOld.clone();
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Synchronous request to save agent's settings on the server side
     *
     * @return True if agent settings were saved successfully
     */
    public boolean putCallCenterData() {
        try {
            XsiRequestManager xsiRequestMng = ClientCommonApplication.getInstance().getXsiRequestManager();
            // On success, the data just sent becomes the new snapshot. On XsiException, local
            // edits are discarded by restoring the snapshot, and false is returned.
            xsiRequestMng.putCallCenterServicesRequest(callCenterData);
            saveLastFetchedData();
            return true;
        } catch (XsiException e) {
            Log.e(TAG, "", e);
        }
        restoreLastFetchedData();
        return false;
    }

    public boolean isBasicLicense() {
        // Exact match on the license name from LicenseManager. Because equals is called on the
        // constant, a null license gives false rather than throwing; the other license checks work
        // the same way.
        return "Call Center - Basic".equals(LicenseManager.getInstance().getCallCenterLicense());
    }

    public boolean isStandardLicense() {
        return "Call Center - Standard".equals(LicenseManager.getInstance().getCallCenterLicense());
    }

    public boolean isPremiumLicense() {
        return "Call Center - Premium".equals(LicenseManager.getInstance().getCallCenterLicense());
    }

    /**
     * Flips the availability flag of the queue at the given index in the working copy; the change
     * reaches the server only on the next putCallCenterData. An index outside the list throws
     * IndexOutOfBoundsException.
     */
    public void toggleAvailableStatus(int position) {
        ArrayList<CallCenterQueueData> queuesData = callCenterData.getCallCenterQueues();
        CallCenterQueueData currentQueue = queuesData.get(position);
        boolean isAvailable = currentQueue.isAvailable();
        currentQueue.setAvailable(!isAvailable);
    }

    public boolean isUnavailableCodesAgentEnabled() {
        return callCenterData.getUnavailableCodesData().isEnableAgentUnavailableCodes();
    }

    public boolean areUnavailableCodesForceUsed() {
        return callCenterData.getUnavailableCodesData().isForceUseOfAgentUnavailableCodes();
    }

    /**
     * Afterwards isDataFetched returns false until fetchCallCenterData succeeds again.
     */
    public void clearData() {
        callCenterDataOld = null;
        callCenterData = null;
    }

    public boolean isStatusUnavailableSelected() {
        // Compares against the constant, so a null ACD state yields false.
        return STATUS_UNAVAILABLE.equals(getACDStatus());
    }

}
