package com.belrito.android.xsilibrary.core;

/**
 * One criteria of the Sequential Ring service and whether it is active.
 */
public class SequentialRingCriteriaData {

    private String criteriaName;
    private boolean active;

    public String getCriteriaName() {
        return criteriaName;
    }

    public void setCriteriaName(String criteriaName) {
        this.criteriaName = criteriaName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
