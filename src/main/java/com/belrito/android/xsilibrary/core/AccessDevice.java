package com.belrito.android.xsilibrary.core;

/**
 * A device (line) assigned to the user, with the credentials its configuration is downloaded with.
 */
public class AccessDevice {

    private static final String ENDPOINT_TYPE_SCA = "Shared Call Appearance";

    private String deviceName;
    private String deviceType;
    private String endpointType;
    private String deviceLinePort;
    private String deviceTypeUrl;
    private String userName;
    private String password;

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getEndpointType() {
        return endpointType;
    }

    public void setEndpointType(String endpointType) {
        this.endpointType = endpointType;
    }

    public boolean isEndpointTypeSCA() {
        return ENDPOINT_TYPE_SCA.equalsIgnoreCase(endpointType);
    }

    public String getDeviceLinePort() {
        return deviceLinePort;
    }

    public void setDeviceLinePort(String deviceLinePort) {
        this.deviceLinePort = deviceLinePort;
    }

    public String getDeviceTypeUrl() {
        return deviceTypeUrl;
    }

    public void setDeviceTypeUrl(String deviceTypeUrl) {
        this.deviceTypeUrl = deviceTypeUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @param mobileDeviceType the device type of the client on phones
     * @return true if this device is of the client's phone device type
     */
    public boolean isDeviceMobile(String mobileDeviceType) {
        return mobileDeviceType != null && mobileDeviceType.equals(deviceType);
    }

    /**
     * @param tabletDeviceType the device type of the client on tablets
     * @return true if this device is of the client's tablet device type
     */
    public boolean isDeviceTablet(String tabletDeviceType) {
        return tabletDeviceType != null && tabletDeviceType.equals(deviceType);
    }
}
