/*
 * Holds the Sequential Ring settings in mutable form: the base-location options, an ordered list
 * of locations and a list of criteria. Both lists start empty rather than null. The getters return
 * the stored lists, so callers may add to them directly. The setters replace a list wholesale with
 * whatever they get, null included.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The Sequential Ring service settings.
 */
public class SequentialRingData {

    private boolean ringBaseLocationFirst;
    /**
     * This is a plain int that is zero until set, with no range check in this class.
     */
    private int baseLocationNumberOfRings;
    private boolean continueIfBaseLocationIsBusy;
    private boolean callerMayStopSearch;
    /**
     * The list keeps entries in the order they were added; nothing here sorts them or removes
     * duplicates.
     */
    private ArrayList<SequentialRingLocationData> seqRingLocations = new ArrayList<SequentialRingLocationData>();
    private ArrayList<SequentialRingCriteriaData> seqRingCriterias = new ArrayList<SequentialRingCriteriaData>();

    /**
     * The boolean getters here use the to- and may- prefixes rather than is-, and each reads the
     * field of the matching setter.
     */
    public boolean toRingBaseLocationFirst() {
        return ringBaseLocationFirst;
    }

    public void setToRingBaseLocationFirst(boolean ringBaseLocationFirst) {
        this.ringBaseLocationFirst = ringBaseLocationFirst;
    }

    public int getBaseLocationNumberOfRings() {
        return baseLocationNumberOfRings;
    }

    public void setBaseLocationNumberOfRings(int baseLocationNumberOfRings) {
        this.baseLocationNumberOfRings = baseLocationNumberOfRings;
    }

    public boolean toContinueIfBaseLocationIsBusy() {
        return continueIfBaseLocationIsBusy;
    }

    public void setToContinueIfBaseLocationIsBusy(boolean continueIfBaseLocationIsBusy) {
        this.continueIfBaseLocationIsBusy = continueIfBaseLocationIsBusy;
    }

    public boolean mayCallerStopSearch() {
        return callerMayStopSearch;
    }

    /**
     * This setter writes the callerMayStopSearch field, which mayCallerStopSearch reads back.
     */
    public void setMayCallerStopSearch(boolean callerMayStopSearch) {
        this.callerMayStopSearch = callerMayStopSearch;
    }

    public ArrayList<SequentialRingLocationData> getSeqRingLocations() {
        return seqRingLocations;
    }

    public void setSeqRingLocations(ArrayList<SequentialRingLocationData> seqRingLocations) {
        this.seqRingLocations = seqRingLocations;
    }

    public ArrayList<SequentialRingCriteriaData> getSeqRingCriterias() {
        return seqRingCriterias;
    }

    public void setSeqRingCriterias(ArrayList<SequentialRingCriteriaData> seqRingCriterias) {
        this.seqRingCriterias = seqRingCriterias;
    }
}
