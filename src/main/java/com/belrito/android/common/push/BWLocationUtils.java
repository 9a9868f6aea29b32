/*
 * Keeps BroadWorks mobility, anywhere and remote office destinations that ring the user's own
 * number in step with VoIP mode: off while VoIP mode is active, on otherwise. handleBWServices
 * reads the own number from CallSettings. For each service it finds entries matching that number,
 * either through the getDuplicate helpers or through the mobile identity list, and writes through
 * XsiRequestManager only the entries whose active flag differs from the target. It then shows one
 * background toast naming the changed services, or a no-locations toast when enabling left nothing
 * active. Each helper returns null when call settings are missing, the feature is unsupported or
 * no number matches.
 */
package com.belrito.android.common.push;

import android.text.TextUtils;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.Constants;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.MatchType;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.StringUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Locations synchronization.
 * This class handles the BroadWorks services (mobility, anywhere, remote office): it activates or
 * deactivates the destinations (based on com.belrito.android.common.configuration.UCSharedPreference.isVoipModeActive() state)
 * which point to a number matching the user's own phone number.
 */
public class BWLocationUtils {
    private static final String TAG = Log.getTagClient(BWLocationUtils.class);

    /**
     * Handles the duplicates with BW services, which are used by BWM (mobility), BWA (anywhere) and RO (remote office).
     * NOTE: If there are no matches of duplicate data, then nothing is changed.
     */
    public static void handleBWServices() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        if (!app.arePNConnected() && !app.getUCConfiguration().isVoipModeEnabled()) {
            // If neither PN is connected, nor the BWM settings are for VOIP, then we really don't need to do anything!
            return;
        }

        // Check the push registration, and if the registration was done for VOIP mode then we need to disable the services.
        boolean bDisabled = (app.arePNConnected() || app.getUCConfiguration().isVoipModeEnabled()) && UCSharedPreference.isVoipModeActive();
        boolean bChangedBWM = false;
        boolean bChangedBWA = false;
        boolean bChangedRO = false;
        // bActive records that some destination stays ringing while enabling. It is set only when
        // bDisabled is false, and it decides the no-locations toast.
        boolean bActive = false;
        String sOwnNumber = CallSettings.getInstance().getOwnPhoneNumber();
        if (!TextUtils.isEmpty(sOwnNumber)) {
            // Without an own number there is nothing to match against.
            XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
            try {
                // First handle the BWM, then the BWA and the RO.
                BroadWorksMobilityData bwmData = null;
                // Chooses between the list of mobile identities and the single legacy mobility
                // record.
                boolean bBWMAbove21 = CallSettings.getInstance().isBroadWorksVersionAbove21();
                if (bBWMAbove21) {
                    // We will now use the list of mobile identities.
                    ArrayList<BroadWorksMobileIdentity> listMobileIdentities = xsiRequestManager.getBroadWorksMobilityMobileIdentitiesRequest();
                    for (BroadWorksMobileIdentity mobileIdentity : listMobileIdentities) {
                        // Unlike getDuplicateMobileIdentity, every matching identity is updated,
                        // not only the first. A write happens only when the alerting flag differs
                        // from the target; for example, enabling with a matching identity whose
                        // alerting is off sends true. Any other identity with alerting on counts
                        // as active.
                        if (StringUtils.isPhoneMatch(mobileIdentity.getMobileNumber(), sOwnNumber) && mobileIdentity.isEnableAlerting() != !bDisabled) {
                            xsiRequestManager.putMobilityAlerting(mobileIdentity.getIdentityUri(), !bDisabled);
                            bChangedBWM = true;
                        } else if (!bDisabled && mobileIdentity.isEnableAlerting()) {
                            bActive |= true;
                        }
                    }
                } else {
                    // The old way, only use the old BWM.
                    boolean bBWMAbove20 = CallSettings.getInstance().isBroadWorksVersionAbove20();
                    // bBWMAbove20 selects the request form for both the put and the re-read below.
                    bwmData = getDuplicateBWMData(sOwnNumber);
                    // The record is written only when its active flag differs. After the put it is
                    // fetched again, so the cached mobility data in CallSettings matches the
                    // server.
                    if (null != bwmData && bwmData.isActive() != !bDisabled) {
                        bwmData.setActive(!bDisabled);
                        xsiRequestManager.putBroadWorksMobilityServicesRequest(bwmData, bBWMAbove20);
                        bwmData = xsiRequestManager.getBroadWorksMobilityServicesRequest(bBWMAbove20);
                        CallSettings.getInstance().setMobilityData(bwmData);
                        bChangedBWM = true;
                    } else if (!bDisabled && bwmData != null && bwmData.isActive()) {
                        bActive |= true;
                    }
                }
            } catch (Exception e1) {
                Log.e(TAG, "Can't handle mobility data", e1);
            }
            try {
                BroadWorksAnywhereLocData bwaLocData = null;
                // Only the first matching anywhere location is toggled. The put is keyed by that
                // location's telephone number, and the whole anywhere data is then re-read into
                // CallSettings.
                bwaLocData = getDuplicateBWALocation(sOwnNumber);
                if (null != bwaLocData && bwaLocData.isActive() != !bDisabled) {
                    bwaLocData.setActive(!bDisabled);
                    xsiRequestManager.putBroadWorksAnywhereLocServicesRequest(bwaLocData.getTelephoneNumber(), bwaLocData);
                    BroadWorksAnywhereData bwaData = xsiRequestManager.getBroadWorksAnywhereServicesRequest();
                    CallSettings.getInstance().setAnywhereData(bwaData);
                    bChangedBWA = true;
                } else if (!bDisabled && bwaLocData != null && bwaLocData.isActive()) {
                    bActive |= true;
                }
            } catch (XsiException e1) {
                Log.e(TAG, "Can't handle anywhere data", e1);
            }
            try {
                CallForwardData callForwardData = null;
                callForwardData = getDuplicateROLocation(sOwnNumber);
                if (null != callForwardData && callForwardData.isActive() != !bDisabled) {
                    // The new CallForwardData copies the forward number, ring splash and ring
                    // count, and changes only the active flag.
                    callForwardData = new CallForwardData(!bDisabled, callForwardData.getForwardNumber(),
                            callForwardData.isRingSplashEnabled(), callForwardData.getNbRings());
                    xsiRequestManager.putCallForwardServicesRequest(Constants.CALLCONFIG_MSG_REMOTEOFFICE, callForwardData);
                    bChangedRO = true;
                } else if (!bDisabled && callForwardData != null && callForwardData.isActive()) {
                    bActive |= true;
                }
            } catch (XsiException e) {
                Log.e(TAG, "Can't handle remote office data", e);
            }
            // The -1 values are always replaced: bDisabled selects either the enable or the
            // disable set of messages.
            int all = -1;
            int both = -1;
            int one = -1;
            if (!bDisabled) {
                all = R.string.push_notification_enable_all;
                both = R.string.push_notification_enable_both;
                one = R.string.push_notification_enable_one;
            } else {
                all = R.string.push_notification_disable_all;
                both = R.string.push_notification_disable_both;
                one = R.string.push_notification_disable_one;
            }
            // The checks run from all three services, through each pair, down to single services,
            // so at most one toast appears. For example, mobility plus remote office gives the
            // two-name message with those names. If formatting with arguments throws, the catch
            // shows the same resource without arguments.
            if (bChangedBWA && bChangedBWM && bChangedRO) {
                try {
                    BackgroundToast.show(app, app.getString(all,
                            app.getString(R.string.callsettings_broadworks_anywhere),
                            app.getString(R.string.mobility_enabled),
                            app.getString(R.string.callsettings_remote_office)));
                } catch (Exception e) {
                    BackgroundToast.show(app, app.getString(all));
                }
            } else if (bChangedBWM && bChangedRO) {
                try {
                    BackgroundToast.show(app, app.getString(both, app.getString(R.string.mobility_enabled),
                            app.getString(R.string.callsettings_remote_office)));
                } catch (Exception e) {
                    BackgroundToast.show(app, app.getString(both));
                }
            } else if (bChangedBWA && bChangedRO) {
                try {
                    BackgroundToast.show(app, app.getString(both,
                            app.getString(R.string.callsettings_broadworks_anywhere),
                            app.getString(R.string.callsettings_remote_office)));
                } catch (Exception e) {
                    BackgroundToast.show(app, app.getString(both));
                }
            } else if (bChangedBWA && bChangedBWM) {
                try {
                    BackgroundToast.show(app, app.getString(both,
                            app.getString(R.string.callsettings_broadworks_anywhere),
                            app.getString(R.string.mobility_enabled)));
                } catch (Exception e) {
                    BackgroundToast.show(app, app.getString(both));
                }
            } else if (bChangedBWA) {
                try {
                    BackgroundToast.show(app, app.getString(one,
                            app.getString(R.string.callsettings_broadworks_anywhere)));
                } catch (Exception e) {
                    BackgroundToast.show(app, app.getString(one));
                }
            } else if (bChangedBWM) {
                try {
                    BackgroundToast.show(app, app.getString(one, app.getString(R.string.mobility_enabled)));
                } catch (Exception e) {
                    BackgroundToast.show(app, app.getString(one));
                }
            } else if (bChangedRO) {
                try {
                    BackgroundToast.show(app, app.getString(one, app.getString(R.string.callsettings_remote_office)));
                } catch (Exception e) {
                    BackgroundToast.show(app, app.getString(one));
                }
            } else if (!bDisabled && !bActive) {
                BackgroundToast.show(app, app.getString(R.string.push_notification_no_locations));
            }
        } else if (!bDisabled && !bActive) {
            BackgroundToast.show(app, app.getString(R.string.push_notification_no_locations));
        }
    }

    /**
     * It will return the BWM data if its mobile number matches the provided number.
     *
     * @param sMobileNumber
     * @return the BWM data, or null if it doesn't match the provided number.
     * @throws XsiException
     */
    public static BroadWorksMobilityData getDuplicateBWMData(String sMobileNumber) throws XsiException, NullPointerException {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        CallSettingsData data = app.getConnectionManager().getCallSettingsData();
        // Returns null without any server request when call settings are not loaded or the
        // mobility feature is unsupported.
        if (null != data && data.isFeatureSupported(Constants.CALLCONFIG_MSG_BROADWORKSMOBILITY)) {
            XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
            boolean bBWMAbove20 = CallSettings.getInstance().isBroadWorksVersionAbove20();
            BroadWorksMobilityData bwmData = xsiRequestManager.getBroadWorksMobilityServicesRequest(bBWMAbove20);
            if (null != bwmData) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                MatchType matchType = phoneUtil.isNumberMatch(sMobileNumber, bwmData.getMobilePhoneNumber());
                // Any result other than NO_MATCH or NOT_A_NUMBER counts, so exact, national-number
                // and short national-number matches all qualify. For example, a number with a
                // country code still matches the same national number written without one.
                if (!MatchType.NO_MATCH.equals(matchType) && !MatchType.NOT_A_NUMBER.equals(matchType)) {
                    return bwmData;
                }
            }
        }
        return null;
    }

    /**
     * It will return the specific identity. Note, we stop at the first one, and any other matches are not considered!
     *
     * @param sMobileNumber
     * @return the first matching mobile identity, or null.
     * @throws XsiException
     * @throws NullPointerException
     */
    public static BroadWorksMobileIdentity getDuplicateMobileIdentity(String sMobileNumber) throws XsiException, NullPointerException {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        CallSettingsData data = app.getConnectionManager().getCallSettingsData();
        if (null != data && data.isFeatureSupported(Constants.CALLCONFIG_MSG_BROADWORKSMOBILITY)) {
            XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
            ArrayList<BroadWorksMobileIdentity> listMobileIdentities = xsiRequestManager.getBroadWorksMobilityMobileIdentitiesRequest();
            for (BroadWorksMobileIdentity mobileIdentity : listMobileIdentities) {
                // Matching uses StringUtils.isPhoneMatch, the same test as the identity branch of
                // handleBWServices, so both agree on which identity matches.
                if (StringUtils.isPhoneMatch(mobileIdentity.getMobileNumber(), sMobileNumber)) {
                    return mobileIdentity;
                }
            }
        }
        return null;
    }

    /**
     * It will return the first one, and any other matching instances will not be considered!
     *
     * @param sMobileNumber
     * @return the first matching anywhere location, or null.
     * @throws XsiException
     */
    public static BroadWorksAnywhereLocData getDuplicateBWALocation(String sMobileNumber) throws XsiException {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        CallSettingsData data = app.getConnectionManager().getCallSettingsData();
        // Requires the anywhere feature in the loaded call settings; otherwise returns null
        // without a request.
        if (null != data && data.isFeatureSupported(Constants.CALLCONFIG_MSG_BROADWORKSANYWHERE)) {
            XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
            BroadWorksAnywhereData bwaData = xsiRequestManager.getBroadWorksAnywhereServicesRequest();
            if (null != bwaData) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                // Locations are checked in the order returned, using the same match rule as
                // getDuplicateBWMData.
                for (BroadWorksAnywhereLocData broadWorksAnywhereLocData : bwaData.getLocations()) {
                    MatchType matchType = phoneUtil.isNumberMatch(sMobileNumber, broadWorksAnywhereLocData.getTelephoneNumber());
                    if (!MatchType.NO_MATCH.equals(matchType) && !MatchType.NOT_A_NUMBER.equals(matchType)) {
                        return broadWorksAnywhereLocData;
                    }
                }
            }
        }
        return null;
    }

    /**
     * It will return the remote office data if its forward number matches the provided number.
     *
     * @param sMobileNumber
     * @return the remote office data, or null if it doesn't match the provided number.
     * @throws XsiException
     */
    public static CallForwardData getDuplicateROLocation(String sMobileNumber) throws XsiException {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        CallSettingsData data = app.getConnectionManager().getCallSettingsData();
        if (null != data && data.isFeatureSupported(Constants.CALLCONFIG_MSG_REMOTEOFFICE)) {
            XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
            CallForwardData callForwardData = xsiRequestManager.getCallForwardServicesRequest(Constants.CALLCONFIG_MSG_REMOTEOFFICE);
            if (null != callForwardData) {
                String forwardNumber = callForwardData.getForwardNumber();
                // A null or empty forward number is skipped before matching, so remote office with
                // no forward number never counts as a match.
                if (!TextUtils.isEmpty(forwardNumber)) {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    MatchType matchType = phoneUtil.isNumberMatch(sMobileNumber, forwardNumber);
                    if (!MatchType.NO_MATCH.equals(matchType) && !MatchType.NOT_A_NUMBER.equals(matchType)) {
                        return callForwardData;
                    }
                }
            }
        }
        return null;
    }

}
