/*
 * Wraps a profile's list of feature access codes and finds the Call Park, Call Park Retrieve and
 * Call Pull entries by their names. The comparison ignores case and takes the first match in list
 * order.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The feature access codes of the user's profile, with lookups for the ones the client dials itself.
 */
public class FeatureAccessCodes {

    private static final String CALL_PARK = "Call Park";
    private static final String CALL_PARK_RETRIEVE = "Call Park Retrieve";
    private static final String CALL_PULL = "Call Pull";

    private final ArrayList<FeatureAccessCode> facs;

    public FeatureAccessCodes(ArrayList<FeatureAccessCode> facs) {
        // A null list becomes an empty one, so every lookup below can loop without a null check
        // and simply return null.
        this.facs = facs != null ? facs : new ArrayList<FeatureAccessCode>();
    }

    public ArrayList<FeatureAccessCode> getFACs() {
        return facs;
    }

    /**
     * Parking needs both codes, so this is true only when the park and the retrieve entries are
     * each present.
     */
    public boolean hasCallParkFACs() {
        return getCallParkFAC() != null && getCallParkRetrieveFAC() != null;
    }

    public boolean hasCallPullFAC() {
        return getCallPullFAC() != null;
    }

    public FeatureAccessCode getCallParkFAC() {
        return find(CALL_PARK);
    }

    public FeatureAccessCode getCallParkRetrieveFAC() {
        return find(CALL_PARK_RETRIEVE);
    }

    public FeatureAccessCode getCallPullFAC() {
        return find(CALL_PULL);
    }

    private FeatureAccessCode find(String codeName) {
        for (FeatureAccessCode fac : facs) {
            // The constant is the receiver, so an entry with a null name just fails to match;
            // "call pull" matches CALL_PULL.
            if (codeName.equalsIgnoreCase(fac.getCodeName())) {
                return fac;
            }
        }
        return null;
    }
}
