package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The services assigned to the user (by feature code, see Constants and XsiServiceName), their
 * state and data, and the licences the client reads from the assigned service names.
 * Serializable so that it can be kept for a quick login.
 */
public class CallSettingsData implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String BUSINESS_COMMUNICATOR_MOBILE_VIDEO = "BroadTouch Business Communicator Mobile - Video";
    private static final String BUSINESS_COMMUNICATOR_MOBILE_AUDIO = "BroadTouch Business Communicator Mobile - Audio";
    private static final String BUSINESS_COMMUNICATOR_TABLET_VIDEO = "BroadTouch Business Communicator Tablet - Video";
    private static final String BUSINESS_COMMUNICATOR_TABLET_AUDIO = "BroadTouch Business Communicator Tablet - Audio";
    private static final String COLLABORATE_VIDEO = "Collaborate-Video";
    private static final String COLLABORATE_AUDIO = "Collaborate-Audio";
    private static final String CALL_CENTER_PREMIUM = "Call Center - Premium";
    private static final String CALL_CENTER_STANDARD = "Call Center - Standard";
    private static final String CALL_CENTER_BASIC = "Call Center - Basic";
    private static final String BASIC_CALL_LOGS = "Basic Call Logs";
    private static final String ENHANCED_CALL_LOGS = "Enhanced Call Logs";
    private static final String SCREEN_SHARING = "Screen Sharing";

    private final HashMap<Integer, Boolean> supportedFeatures = new HashMap<Integer, Boolean>();
    private final HashMap<Integer, Boolean> enabledFeatures = new HashMap<Integer, Boolean>();
    private final HashMap<Integer, Object> featureData = new HashMap<Integer, Object>();
    private final ArrayList<String> serviceNames = new ArrayList<String>();

    public boolean isFeatureSupported(int feature) {
        Boolean supported = supportedFeatures.get(feature);
        return supported != null && supported;
    }

    public void setFeatureSupported(int feature, boolean supported) {
        supportedFeatures.put(feature, supported);
    }

    public boolean isFeatureEnabled(int feature) {
        Boolean enabled = enabledFeatures.get(feature);
        return enabled != null && enabled;
    }

    public void setFeatureEnabled(int feature, boolean enabled) {
        enabledFeatures.put(feature, enabled);
    }

    public Object getFeatureData(int feature) {
        return featureData.get(feature);
    }

    public void setFeatureData(int feature, Object data) {
        featureData.put(feature, data);
    }

    /**
     * @param names the names of the services assigned to the user, as the server lists them
     */
    public void setServiceNames(List<String> names) {
        serviceNames.clear();
        if (names != null) {
            serviceNames.addAll(names);
        }
    }

    /**
     * @return the assigned "BroadTouch Business Communicator Mobile" service (video preferred), or null
     */
    public String getBusinessCommunicatorMobileLicense() {
        return findService(BUSINESS_COMMUNICATOR_MOBILE_VIDEO, BUSINESS_COMMUNICATOR_MOBILE_AUDIO);
    }

    /**
     * @return the assigned "BroadTouch Business Communicator Tablet" service (video preferred), or null
     */
    public String getBusinessCommunicatorTabletLicense() {
        return findService(BUSINESS_COMMUNICATOR_TABLET_VIDEO, BUSINESS_COMMUNICATOR_TABLET_AUDIO);
    }

    /**
     * @return the assigned Collaborate (UVS) service (video preferred), or null
     */
    public String getBusinessCommunicatorUVSLicense() {
        return findService(COLLABORATE_VIDEO, COLLABORATE_AUDIO);
    }

    /**
     * @return the highest assigned call center service, or null
     */
    public String getCallControlLicense() {
        return findService(CALL_CENTER_PREMIUM, CALL_CENTER_STANDARD, CALL_CENTER_BASIC);
    }

    public boolean hasBasicCallLogsLicense() {
        return findService(BASIC_CALL_LOGS) != null;
    }

    public boolean hasEnhancedCallLogsLicense() {
        return findService(ENHANCED_CALL_LOGS) != null;
    }

    /**
     * @return true if an assigned service is a screen sharing service
     */
    public boolean hasScreenSharingLicense() {
        for (String name : serviceNames) {
            if (name.toLowerCase().contains(SCREEN_SHARING.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the assigned service name (as the server spells it) equal, ignoring case, to the first
     *         of the given names that is assigned; null if none is
     */
    private String findService(String... wanted) {
        for (String want : wanted) {
            for (String name : serviceNames) {
                if (want.equalsIgnoreCase(name.trim())) {
                    return name.trim();
                }
            }
        }
        return null;
    }
}
