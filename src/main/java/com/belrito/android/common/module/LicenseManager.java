/*
 * Decides which calling, chat, call-log, screen-sharing and call-center features the client may
 * offer. It combines license flags kept in one License object with the current UCConfiguration,
 * permission checks and device capabilities. populateLicenses copies UVS, screen-sharing, call-log
 * and call-center entitlements from server call-settings data into that object, and setLicense
 * sets the audio and video flags from an external license string. The is...Licensed queries fetch
 * the application's configuration on every call, so they follow configuration changes without a
 * refresh and return false while no configuration is loaded. The canCall... methods add
 * permissions and visibility flags on top of those queries.
 */
package com.belrito.android.common.module;

import android.hardware.Camera;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;

import org.belrito.common.application.ClientCommonApplication;

public class LicenseManager {
    private static final String TAG = Log.getTagClient(LicenseManager.class);
    private static LicenseManager instance;
    private License license;

	private LicenseManager() {
		Log.started(TAG, "LicenseManager()#");
		license = new License();
	}

	/**
	 * Creates the instance on first use and returns the same object afterwards, so license state
	 * written through it lasts for the life of the process.
	 */
	public static LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManager();
		}
		return instance;
	}

	/**
	 * Stores the call-center license only when it is one of the three recognised tiers. Anything
	 * else, null included, is stored as an empty string, which isCallCenterLicensed reads as not
	 * licensed.
	 */
	private void setCallCenterLicense(String callCenterLicense) {
		if (isValidCallCenterLicense(callCenterLicense)) {
			license.setCallCenterLicense(callCenterLicense);
		} else {
			license.setCallCenterLicense("");
		}
	}

	private boolean isValidCallCenterLicense(String callCenterLicense) {
		// equalsIgnoreCase is called on the constant, so a null argument yields false instead of
		// throwing.
		return "Call Center - Basic".equalsIgnoreCase(callCenterLicense)
				|| "Call Center - Standard".equalsIgnoreCase(callCenterLicense)
				|| "Call Center - Premium".equalsIgnoreCase(callCenterLicense);
	}

	/**
	 * The audio string enables audio only, and the video string enables both. Any other value,
	 * null included, clears both, so video here always comes with audio.
	 */
	public void setLicense(String externalLicense) {
		if ("broadtouch business communicator mobile - audio".equalsIgnoreCase(externalLicense)) {
			license.setAudioEnabled(true);
			license.setVideoEnabled(false);
		} else if ("broadtouch business communicator mobile - video".equalsIgnoreCase(externalLicense)) {
			license.setAudioEnabled(true);
			license.setVideoEnabled(true);
		} else {
		    license.setAudioEnabled(false);
    		license.setVideoEnabled(false);
		}
	}

	/**
	 * The UVS license follows the same mapping: Collaborate-Audio gives UVS audio,
	 * Collaborate-Video gives UVS audio and video, and anything else disables both.
	 */
	private void setUvsLicense(String uvsLicense) {
	    if ("Collaborate-Audio".equalsIgnoreCase(uvsLicense)) {
	        license.setUvsAudioEnabled(true);
	        license.setUvsVideoEnabled(false);
	    } else if ("Collaborate-Video".equalsIgnoreCase(uvsLicense)) {
	    	license.setUvsAudioEnabled(true);
	    	license.setUvsVideoEnabled(true);
	    } else {
	        license.setUvsAudioEnabled(false);
	        license.setUvsVideoEnabled(false);
        }
    }
	
	private void setScreenSharingLicensed(boolean isScreenSharingLicensed) {
		license.setScreenSharingEnabled(isScreenSharingLicensed);
	}

	private void setBasicCallLogLicensed(boolean isBasicCallLogsLicensed) {
		license.setBasicCallLogEnabled(isBasicCallLogsLicensed);
	}

	private void setEnhancedCallLogLicensed(boolean isEnhancedCallLogsLicensed) {
		license.setEnhancedCallLogEnabled(isEnhancedCallLogsLicensed);
	}

	/**
	 * Requires base audio, a room type of exactly "UVS" (case-sensitive, unlike the license
	 * strings) and either UVS flag, so a Collaborate-Video license also grants UVS audio.
	 */
	public boolean isUvsAudioLicensed() {
	    UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
	    return (isAudioLicensed() && ucConfiguration != null && "UVS".equals(ucConfiguration.getMyRoomType()) && (license.isUvsAudioEnabled() || license.isUvsVideoEnabled()));
	}

	/**
	 * Stricter than the UVS audio check: it needs full isVideoLicensed, which includes the camera
	 * and permission checks, plus the UVS video flag itself.
	 */
	public boolean isUvsVideoLicensed() {
	    UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
	    return (isVideoLicensed() && ucConfiguration != null && "UVS".equals(ucConfiguration.getMyRoomType()) && license.isUvsVideoEnabled());
	}

	public boolean isScreenSharingLicensed() {
		UCConfiguration ucConfiguration = ClientCommonApplication.getInstance()
				.getUCConfiguration();
		return ucConfiguration != null && ucConfiguration.isScreenSharingEnabled() && license.isScreenSharingEnabled();
	}

	public boolean isAudioLicensed() {
		UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
		// Either the audio or the video license flag grants audio, but configuration must also
		// enable audio and hold SIP credentials.
		return ucConfiguration != null && ucConfiguration.isAudioEnabled() && ucConfiguration.hasSipCredentials() && (license.isAudioEnabled() || license.isVideoEnabled());
	}

	public boolean isVideoLicensed() {
		// Keeps entitlement (hasVideoLicense) apart from the runtime video-call permission, so the
		// two can be queried separately.
		return hasVideoLicense() && ClientCommonApplication.getInstance().getPermissionManager().hasVideoCallPermissions();
	}
	
	public boolean hasVideoLicense() {
		UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
		// A device reporting zero cameras never has a video license, whatever the configuration
		// and license flags say.
		return ucConfiguration != null && ucConfiguration.isVideoEnabled() && ucConfiguration.hasSipCredentials() && (Camera.getNumberOfCameras() > 0 && license.isVideoEnabled());
	}

	public boolean isChatLicensed() {
		UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
		// Chat and group chat depend only on configuration and credentials; the License object is
		// not consulted.
		return ucConfiguration != null && ucConfiguration.isChatEnabled() && isXMPPEnabled();
	}

	public boolean isXMPPEnabled() {
		UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
		// The chat type must equal "xmpp" exactly, with matching case.
		return ucConfiguration != null && ucConfiguration.getChatType().equals("xmpp") && ucConfiguration.hasXmppCredentials();
	}

	public boolean isGroupChatLicensed() {
	    UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
		return isXMPPEnabled() && ucConfiguration != null && ucConfiguration.areRoomsEnabled();
	}
	
	public boolean isBasicCallogsLicensed() {
		UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
        return ucConfiguration != null && ucConfiguration.isCallLogsEnabled() && license.isBasicCallLogEnabled();
	}
	
	public boolean isEnhancedCallogsLicensed() {
		UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
        // Enhanced call logs need the general call-log switch as well as their own configuration
        // switch and license flag.
        return ucConfiguration != null && ucConfiguration.isCallLogsEnabled() && ucConfiguration.isEnhancedCallLogsEnabled() && license.isEnhancedCallLogEnabled();
	}

	public boolean isCallCenterLicensed() {
        // setCallCenterLicense stores an empty string for unrecognised values, so any non-empty
        // value here is one of the three tiers.
        return !StringUtils.isEmpty(license.getCallCenterLicense());
	}

	public String getCallCenterLicense() {
		return license.getCallCenterLicense();
	}

	public boolean canCall() {
        // True when at least one of the five call routes is usable; evaluation stops at the first
        // route that returns true.
        return canCallVoip() || canCallVideo() || canCallBack() || canCallThrough() || canCallMobile();
	}

	public boolean canCallVoip() {
        boolean canCall = false;
        // isAudioLicensed is false when no configuration is loaded, so the getUCConfiguration()
        // dereference at the end is reached only when a configuration exists.
        if (ClientCommonApplication.getInstance().getPermissionManager().hasVoipCallPermissions() && isAudioLicensed() && ClientCommonApplication.getInstance().isSipEnabled() && ClientCommonApplication.getInstance().getUCConfiguration().isVoipShown()) {
          canCall = true;
        }
        return canCall;
	}

	public boolean canCallVideo() {
        boolean canCall = false;
        // isVideoLicensed already covers configuration, credentials, camera and video-call
        // permission; this adds only the SIP-enabled check.
        if (ClientCommonApplication.getInstance().isSipEnabled() && isVideoLicensed()) {
            canCall = true;
        }
        return canCall;
	}

	public boolean canCallBack() {
        boolean canCall = false;
        CallSettings cs = CallSettings.getInstance();
        // Call-back needs the CallSettings capability and the configuration visibility flag; no
        // runtime permission is checked for it.
        if (cs.canCallBack() && ClientCommonApplication.getInstance().getUCConfiguration().isCallBackShown()) {
            canCall = true;
        }
        return canCall;
	}

	public boolean canCallThrough() {
        boolean canCall = false;
        CallSettings cs = CallSettings.getInstance();
        // Unlike call-back, call-through also requires the mobile call permission.
        if (ClientCommonApplication.getInstance().getPermissionManager().hasMobileCallPermissions() && cs.canCallThrough() && ClientCommonApplication.getInstance().getUCConfiguration().isCallThroughShown()) {
            canCall = true;
        }
        return canCall;
	}

	public boolean canCallMobile() {
        boolean canCall = false;
        // Native mobile calls need the mobile call permission, telephony capability on the device,
        // circuit-switched calls enabled and the mobile option shown.
        if (ClientCommonApplication.getInstance().getPermissionManager().hasMobileCallPermissions() && ContextUtils.hasPhoneCapabilities(ClientCommonApplication.getInstance()) && ClientCommonApplication.getInstance().getUCConfiguration().isCallsCircuitSwitchedEnabled() && ClientCommonApplication.getInstance().getUCConfiguration().isMobileShown()) {
            canCall = true;
        }
        return canCall;
	}

    /**
     * A null argument resets the UVS, screen-sharing, call-log and call-center entitlements to
     * unlicensed. Neither branch touches the audio and video flags set by setLicense.
     */
    public void populateLicenses(CallSettingsData xsiCallSettingsData) {
        if (xsiCallSettingsData != null) {
        	setUvsLicense(xsiCallSettingsData.getBusinessCommunicatorUVSLicense());
            setScreenSharingLicensed(xsiCallSettingsData.hasScreenSharingLicense());
            setBasicCallLogLicensed(xsiCallSettingsData.hasBasicCallLogsLicense());
            setEnhancedCallLogLicensed(xsiCallSettingsData.hasEnhancedCallLogsLicense());
            setCallCenterLicense(xsiCallSettingsData.getCallControlLicense());
        } else {
        	setUvsLicense(null);
            setScreenSharingLicensed(false);
            setBasicCallLogLicensed(false);
            setEnhancedCallLogLicensed(false);
            setCallCenterLicense(null);
        }
    }
}
