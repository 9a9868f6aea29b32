/*
 * Keeps SimRing settings as a working copy plus a snapshot, loaded and saved through the
 * application's request manager. After each successful fetch or put, the snapshot is rebuilt by
 * cloning the SimRingData and each SimRingLocData in its item list. A failed put rebuilds the
 * working copy from the snapshot. Every accessor dereferences simRingData, so a successful
 * fetchSimRingData must come first.
 */
package com.belrito.android.common.module;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.util.XsiErrorToastUtil;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class SimRingBusinessLogic {
    private final static String TAG = SimRingBusinessLogic.class.getSimpleName();
    
    private SimRingData simRingData;
    private SimRingData simRingDataOld;
    
    public boolean fetchSimRingData(Context ctx) {
        boolean success;
        
        try {
            XsiRequestManager xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
            simRingData = xsiRequestManager.getSimRingServicesRequest();
            
      			saveFetchedData();
            success = true;
        } catch (XsiException e) {
            XsiErrorToastUtil.showToast(ctx, e);
            Log.e(TAG, "", e);
            success = false;
        }
        
        return success;
    }
    
    public boolean putSimRingData(Context ctx) {
        boolean success;
        
        try {
            XsiRequestManager xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
            xsiRequestManager.putSimRingServicesRequest(simRingData);
            
      			saveFetchedData();
            success = true;
        } catch (XsiException e) {
            XsiErrorToastUtil.showToast(ctx, e);
            Log.e(TAG, "", e);
            // Discards local edits by reverting to the last snapshot, so the held settings match
            // the server again.
            restoreFetchedData();
            success = false;
        }
        
        return success;
    }
    
    private void saveFetchedData() {
        try {
            simRingDataOld = (SimRingData) simRingData.clone();
            // Replaces the clone's list with one built from cloned items, so the snapshot does not
            // share item objects with the working copy.
            simRingDataOld.setSimRingItems(cloneSimRingList(simRingData.getSimRingItems()));
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "", e);
        }
    }

    private void restoreFetchedData() {
        try {
            simRingData = (SimRingData) simRingDataOld.clone();
            // Clones the items again from the snapshot, leaving the snapshot intact for another
            // rollback after further edits.
            simRingData.setSimRingItems(cloneSimRingList(simRingData.getSimRingItems()));
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "", e);
        }
    }
    
    /**
     * Builds a new list holding a clone of each entry in order. An empty list gives an empty list,
     * and a failing clone stops the whole copy by throwing.
     */
    private ArrayList<SimRingLocData> cloneSimRingList(ArrayList<SimRingLocData> list) throws CloneNotSupportedException {
		ArrayList<SimRingLocData> resultArray = new ArrayList<SimRingLocData>();
		
		for (SimRingLocData simRingLocData : list) {
			resultArray.add((SimRingLocData) simRingLocData.clone());
		}
		
        return resultArray;
    }
    
    public void setEnabled(boolean isEnabled) {
        simRingData.setEnabled(isEnabled);
    }
    
    public void setDoNotRing(boolean isEnabled) {
        simRingData.setDoNotRing(isEnabled);
    }
    
    public ArrayList<SimRingLocData> getSimRingItems() {
        return simRingData.getSimRingItems();
    }
    
    public boolean isEnabled() {
        return simRingData.isEnabled();
    }
    
    public boolean isDoNotRing() {
        return simRingData.isDoNotRing();
    }

    /**
     * The accessors above all dereference simRingData, so this is the check to make before using
     * them.
     */
    public boolean isDataFetched() {
        return simRingData != null;
    }
}
