/*
 * Holds the user's profile in mutable form and is filled field by field through setters. Only the
 * names, the own number, the group, the service provider and the enterprise flag have getters
 * here; the other fields are set but not read by this class.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The user's BroadWorks profile.
 */
public class UserProfileData {

    private String firstName;
    private String lastName;
    private String ownPhoneNumber;
    private String extension;
    private String groupId;
    private String serviceProvider;
    /**
     * This is a primitive flag, so it stays false until setEnterprise is called.
     */
    private boolean enterprise;
    /**
     * The days until the password expires are kept as the raw string, with no parsing into a
     * number.
     */
    private String passwordExpiresDays;
    /**
     * The country code and the national prefix are stored exactly as given, with no parsing or
     * validation in this class.
     */
    private String countryCode;
    private String nationalPrefix;
    private String emailAddress;
    /**
     * Like the other strings, this stays null when its setter is never called.
     */
    private String impId;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getOwnPhoneNumber() {
        return ownPhoneNumber;
    }

    public void setOwnPhoneNumber(String ownPhoneNumber) {
        this.ownPhoneNumber = ownPhoneNumber;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getServiceProvider() {
        return serviceProvider;
    }

    public void setServiceProvider(String serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public boolean isEnterprise() {
        return enterprise;
    }

    public void setEnterprise(boolean enterprise) {
        this.enterprise = enterprise;
    }

    public void setPasswordExpiresDays(String passwordExpiresDays) {
        this.passwordExpiresDays = passwordExpiresDays;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setNationalPrefix(String nationalPrefix) {
        this.nationalPrefix = nationalPrefix;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }
}
