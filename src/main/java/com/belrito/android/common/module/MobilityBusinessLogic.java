/*
 * Keeps the user's mobility settings as a working copy plus a snapshot of the last state known to
 * match the server. fetchMobilityData loads the data through the application's request manager and
 * hands it to CallSettings. The setters edit the working copy, and putMobilityData sends it back.
 * Each successful fetch or put refreshes the snapshot, and a failed put rebuilds the working copy
 * from it, discarding unsaved edits. Every accessor dereferences mobilityData, so a successful
 * fetch must come first, as isDataFetched reports.
 */
package com.belrito.android.common.module;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.XsiErrorToastUtil;

import org.belrito.common.application.ClientCommonApplication;

public class MobilityBusinessLogic {
    private final static String TAG = MobilityBusinessLogic.class.getSimpleName();
    
    /**
     * Working copy: the setters edit it and putMobilityData sends it.
     */
    private BroadWorksMobilityData mobilityData;
    /**
     * Clone of the last fetched or successfully sent data, kept apart from the working copy so
     * setter edits cannot reach it.
     */
    private BroadWorksMobilityData mobilityDataOld;
    
    public boolean fetchMobilityData(Context ctx) {
        boolean success;
        
        try {
            XsiRequestManager xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
            mobilityData = xsiRequestManager.getBroadWorksMobilityServicesRequest(CallSettings.getInstance().isBroadWorksVersionAbove20());
            
            // Passes the fetched data to CallSettings. After a failed put, restoreFetchedData
            // passes the rebuilt copy there again.
            CallSettings.getInstance().setMobilityData(mobilityData);
            
            saveFetchedData();
            success = true;
        } catch (XsiException e) {
            // When the request throws, the assignment above never completes, so mobilityData keeps
            // its earlier value; a toast is shown through ctx and false is returned.
            XsiErrorToastUtil.showToast(ctx, e);
            Log.e(TAG, "", e);
            success = false;
        }
        
        return success;
    }
    
    public boolean putMobilityData(Context ctx) {
        boolean success;
        
        try {
            XsiRequestManager xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
            xsiRequestManager.putBroadWorksMobilityServicesRequest(mobilityData, CallSettings.getInstance().isBroadWorksVersionAbove20());
            
            // Refreshes the snapshot so that a later failed put rolls back to what the server now
            // holds, not to the original fetch.
            saveFetchedData();
            success = true;
        } catch (XsiException e) {
            XsiErrorToastUtil.showToast(ctx, e);
            Log.e(TAG, "", e);
            // Reverts the working copy to the snapshot, so the exposed values match the server
            // again after a failed write.
            restoreFetchedData();
            success = false;
        }
        
        return success;
    }
    
    /**
     * Clones rather than keeping a reference, so the snapshot survives later setter calls. If
     * cloning is unsupported the error is only logged and the previous snapshot stays.
     */
    private void saveFetchedData() {
        try {
            mobilityDataOld = (BroadWorksMobilityData) mobilityData.clone();
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "", e);
        }
    }
    
    /**
     * Uses a fresh clone of the snapshot, leaving the snapshot itself unchanged for any further
     * rollback.
     */
    private void restoreFetchedData() {
        try {
            mobilityData = (BroadWorksMobilityData) mobilityDataOld.clone();
            
            CallSettings.getInstance().setMobilityData(mobilityData);
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "", e);
        }
    }
    
    public String getMobilePhoneNumber() {
        return mobilityData.getMobilePhoneNumber();
    }
    
    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        mobilityData.setMobilePhoneNumber(mobilePhoneNumber);
    }
    
    public String getPhonesToRing() {
        return mobilityData.getPhonesToRing();
    }
    
    public void setPhonesToRing(String phonesToRing) {
        mobilityData.setPhonesToRing(phonesToRing);
    }
    
    public boolean isActive() {
        return mobilityData.isActive();
    }
    
    public void setActive(boolean isActive) {
        mobilityData.setActive(isActive);
    }
    
    public boolean toAlertClickToDialCalls() {
        return mobilityData.toAlertClickToDialCalls();
    }
    
    public void setToAlertClickToDialCalls(boolean toAlertClickToDialCalls) {
        mobilityData.setToAlertClickToDialCalls(toAlertClickToDialCalls);
    }
    
    public boolean toAlertGroupPagingCalls() {
        return mobilityData.toAlertGroupPagingCalls();
    }
    
    public void setToAlertGroupPagingCalls(boolean toAlertGroupPagingCalls) {
        mobilityData.setToAlertGroupPagingCalls(toAlertGroupPagingCalls);
    }
    
    public boolean hasCallControl() {
        return mobilityData.hasCallControl();
    }
    
    public void setHasCallControl(boolean hasCallControl) {
        mobilityData.setHasCallControl(hasCallControl);
    }
    
    public boolean toUseDiversionInhibitor() {
        return mobilityData.toUseDiversionInhibitor();
    }
    
    public void setToUseDiversionInhibitor(boolean toUseDiversionInhibitor) {
        mobilityData.setToUseDiversionInhibitor(toUseDiversionInhibitor);
    }
    
    public boolean hasAnswerConfirmation() {
        return mobilityData.hasAnswerConfirmation();
    }
    
    public void setHasAnswerConfirmation(boolean hasAnswerConfirmation) {
        mobilityData.setHasAnswerConfirmation(hasAnswerConfirmation);
    }

    /**
     * The accessors above all dereference mobilityData, so this is the check to make before using
     * them.
     */
    public boolean isDataFetched() {
        return mobilityData != null;
    }
}
