/*
 * Mutable holder for one call center queue the agent is in, with plain accessors;
 * CallCenterData.clone copies each queue through clone.
 */
package com.belrito.android.xsilibrary.core;

/**
 * One call center queue the agent belongs to.
 */
public class CallCenterQueueData implements Cloneable {

    private String serviceUserId;
    private String name;
    private String phoneNumber;
    private boolean available;
    private boolean logOffAllowed;

    /**
     * The field-by-field copy is complete because every field is an immutable String or a boolean,
     * so a clone shares nothing changeable with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getServiceUserId() {
        return serviceUserId;
    }

    public void setServiceUserId(String serviceUserId) {
        this.serviceUserId = serviceUserId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isLogOffAllowed() {
        return logOffAllowed;
    }

    public void setLogOffAllowed(boolean logOffAllowed) {
        this.logOffAllowed = logOffAllowed;
    }
}
