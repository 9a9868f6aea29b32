package com.welmelin.android.common.ui.setting;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksServiceInfo;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 *
 * Model class for call settings data.
 */
public class CallSettings {

    private BroadWorksVersion version;
    private int outgoingCallOption = -1;
    private int outgoingCallOptionDefault = 4;
    private boolean isMyTelephoneNumberShown = true;
    private boolean voipOverCellularStateEnabled = true;

    private BroadWorksServiceInfo serviceInfo = new BroadWorksServiceInfo();
    private String ownPhoneNumber;

    private static CallSettings instance;

    public static CallSettings getInstance() {

        if (instance == null) {
            synchronized (CallSettings.class) {
                if (instance == null) {
                    instance = new CallSettings();
                }
            }
        }

        return instance;
    }

    private CallSettings() {
        outgoingCallOption = UCSharedPreference.getOutgoingCallOption();
        ownPhoneNumber = UCSharedPreference.getOwnPhoneNumber();
        voipOverCellularStateEnabled = UCSharedPreference.isVoipOverCellularEnabled();
    }

    public static void clear() {
        if (instance != null) {
            synchronized (CallSettings.class) {
                if (instance != null) {
                    instance = null;
                }
            }
        }

    }

    public int getOutgoingCallOption() {
        int option;
        if (ClientCommonApplication.getInstance().getUCConfiguration()
                .isDefaultCallTypeShown() && outgoingCallOption != -1) {
            option = outgoingCallOption;
        } else {
            option = outgoingCallOptionDefault;
        }

        // Fall back to option 4 when the selected option is not available
        if (!ClientCommonApplication.getInstance().getUCConfiguration()
                .hasSipCredentials()
                && option == 3) {
            option = 4;
        } else if (!canCallBack() && option == 1) {
            option = 4;
        } else if (!canCallThrough() && option == 0) {
            option = 4;
        }

        return option;
    }

    public void setOutgoingCallOption(int outgoingCallOption) {
        this.outgoingCallOption = outgoingCallOption;
        UCSharedPreference.setOutgoingCallOption(outgoingCallOption);
    }

    public void setOutgoingCallOptionDefault(int defaultCallOption) {
        this.outgoingCallOptionDefault = defaultCallOption;
    }

    public String getOwnPhoneNumber() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        String line1Number;
        if (TextUtils.isEmpty(ownPhoneNumber) && app.getPermissionManager().hasMobileCallPermissions()) {
            TelephonyManager telMgr = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            line1Number = telMgr.getLine1Number();
        } else {
            line1Number = ownPhoneNumber;
        }

        return line1Number;
    }

    public String getVOIPOverCellularState(Context ctx) {
        return voipOverCellularStateEnabled ?
                ctx.getString(R.string.voip_over_celluar_on) : ctx.getString(R.string.voip_over_celluar_off);
    }

    public void setVOIPOverCellularState(boolean voipOverCellularStateEnabled) {
        this.voipOverCellularStateEnabled = voipOverCellularStateEnabled;
    }

    public void setOwnPhoneNumber(String ownPhoneNumber) {
        this.ownPhoneNumber = ownPhoneNumber;
        UCSharedPreference.setOwnPhoneNumber(ownPhoneNumber);
    }

    public boolean hasRemoteOffice() {
        return serviceInfo.hasRemoteOffice();
    }

    private boolean hasAnywhere() {
        return serviceInfo.hasAnywhereService();
    }

    private boolean isCapableOfAnywhereCallThrough() {
        ArrayList<BroadWorksAnywhereLocData> locations = serviceInfo
                .getAnywhereLocations();

        if (locations == null || locations.isEmpty()) {
            return false;
        }

        for (BroadWorksAnywhereLocData broadWorksAnywhereLocData : locations) {
            if (StringUtils.isPhoneMatch(broadWorksAnywhereLocData.getTelephoneNumber(),
                    getOwnPhoneNumber())) {
                return true;
            }
        }

        return false;
    }

    private boolean hasMobility() {
        return serviceInfo.hasMobility();
    }

    /**
     * Returns whether can call through or not.
     *
     * @return true or false.
     */
    public boolean canCallThrough() {
        boolean isNeededServiceAvailable;
        if (isBroadWorksVersionAbove20()) {
            isNeededServiceAvailable = hasMobility() || isCapableOfAnywhereCallThrough();
        } else {
            isNeededServiceAvailable = hasMobility();
        }

        return isNeededServiceAvailable && isMyTelephoneNumberShown
                // ignore WiFi only devices
                && ContextUtils.hasPhoneCapabilities(ClientCommonApplication.getInstance())
                && ClientCommonApplication.getInstance().getUCConfiguration().isExtendedCallControlEnabled()
                // ignore if an other call is up
                && !ClientCommonApplication.getInstance().getSipCallManager().isCurrentlyCalling();
    }

    /**
     * Returns whether can call back or not.
     *
     * @return true or false.
     */
    public boolean canCallBack() {

        return (hasMobility() || hasAnywhere() || hasRemoteOffice())
                && ClientCommonApplication.getInstance().getUCConfiguration().isExtendedCallControlEnabled()
                && !ClientCommonApplication.getInstance().getSipCallManager().isCurrentlyCalling();
    }

    public boolean hasVoiceMail() {
        return serviceInfo.hasVoiceMail();
    }

    public boolean hasAnywhereLoactions() {
        return serviceInfo.hasAnywhereLocations();
    }

    /**
     * Sets the service info.
     *
     * @param serviceInfo kind of service info getters/setters object.
     */
    public void setServiceInfo(BroadWorksServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    /**
     * Get the mobility call control configured on BWKS.
     *
     * @return true or false.
     */
    public boolean hasMobilityCallControl() {
        return serviceInfo.getBroadWorksMobilityData().hasCallControl();
    }

    /**
     * Get the anywhere call control configured on BWKS for the first location whose number
     * matches the given one. The number match is determined with the libphonenumber library.
     *
     * @param number - string number bean.
     * @return true or false.
     */
    public boolean hasAnywhereCallControl(String number) {
        boolean result = false;
        if (serviceInfo.hasAnywhereService()) {
            ArrayList<BroadWorksAnywhereLocData> list = serviceInfo
                    .getAnywhereLocations();
            for (BroadWorksAnywhereLocData location : list) {
                PhoneNumberUtil.MatchType anywhereType = PhoneNumberUtil
                        .getInstance()
                        .isNumberMatch(number, location.getTelephoneNumber());
                if (!PhoneNumberUtil.MatchType.NO_MATCH.equals(anywhereType)
                        && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(anywhereType)) {
                    result = location.hasCallControl();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Set the remote office.
     *
     * @param isEnabled
     */
    public void setHasRemoteOffice(boolean isEnabled) {
        this.serviceInfo.setHasRemoteOffice(isEnabled);
    }

    /**
     * Set has voice mail.
     *
     * @param isEnabled
     */
    public void setHasVoiceMail(boolean isEnabled) {
        this.serviceInfo.setHasVoiceMail(isEnabled);
    }

    /**
     * Set BroadWorks version.
     *
     * @param version
     */
    public void setBroadWorksVersion(BroadWorksVersion version) {
        this.version = version;
    }

    /**
     * Is BroadWorks version is above 20.
     *
     * @return true if is above 20 otherwise false.
     */
    public boolean isBroadWorksVersionAbove20() {
        return version != null && version.getMajorVersion() >= 20;
    }

    /**
     * is BroadWorks version is above 21.
     *
     * @return true if is above 21 otherwise false.
     */
    public boolean isBroadWorksVersionAbove21() {
        return version != null && version.getMajorVersion() >= 21;
    }

    /**
     * Adds a new location to the anywhere locations.
     *
     * @param location kind of location info object.
     */
    public void addLocation(BroadWorksAnywhereLocData location) {
        serviceInfo.getAnywhereLocations().add(location);
    }

    /**
     * Replaces the anywhere location with the given telephone number, or adds it if none matches.
     *
     * @param number telephone number.
     * @param updatedLocation the updated location object.
     */
    public void updateLocation(String number, BroadWorksAnywhereLocData updatedLocation) {
        ArrayList<BroadWorksAnywhereLocData> list = serviceInfo
                .getAnywhereLocations();

        for (int i = 0; i < list.size(); i++) {
            if (number.equals(list.get(i).getTelephoneNumber())) {
                list.set(i, updatedLocation);
                return;
            }
        }
        addLocation(updatedLocation);
    }

    /**
     * Removes the anywhere location with the given telephone number.
     *
     * @param number telephone number.
     */
    public void removeLocation(String number) {
        ArrayList<BroadWorksAnywhereLocData> list = serviceInfo
                .getAnywhereLocations();

        for (int i = 0; i < list.size(); i++) {
            if (number.equals(list.get(i).getTelephoneNumber())) {
                list.remove(i);
                return;
            }
        }
    }

    public void setMobilityData(BroadWorksMobilityData mobilityData) {
        serviceInfo.setBroadWorksMobilityData(mobilityData);
    }

    public void setAnywhereData(BroadWorksAnywhereData anywhereData) {
        serviceInfo.setBroadWorksAnywhereData(anywhereData);
    }

    public void setMyTelephoneNumberShown(boolean isMyTelephoneNumberShown) {
        this.isMyTelephoneNumberShown = isMyTelephoneNumberShown;

        if (!isMyTelephoneNumberShown) {
            setOwnPhoneNumber("");
        }
    }

    public String getMobilityPhoneNumber() {
        return serviceInfo.getBroadWorksMobilityData().getMobilePhoneNumber();
    }
}
