/*
 * Builds the request URLs for an Xsi-style HTTP service from a server domain, a user name and path
 * fragments held as Android string resources. The constructor derives three base strings once: a
 * bare domain, a domain with the actions path, and that same domain with a version suffix. Most
 * generators start from generateDefaultUrlStringBuilder, which joins the versioned base, the user
 * path and the user name, and then add a resource path, a fixed service name and query parameters.
 * Directory searches first pass user text through prepareSearchString. Meet-me URLs instead start
 * from the bare domain.
 */
package com.belrito.android.xsilibrary.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.R;
import com.belrito.android.xsilibrary.XsiServiceName;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.core.UserProfileData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLGenerator {
    /**
     * Log tag for the encoding failures that the search and directory builders catch.
     */
    private static final String TAG = URLGenerator.class.getSimpleName();

    /**
     * Longest prepared search string that is still sent as the number criterion.
     */
    private static final int MAX_NUMBER_LENGTH = 25;
    /**
     * Longest prepared search string that is still sent as the extension criterion.
     */
    private static final int MAX_EXTENSION_LENGTH = 22;
    
    /**
     * Inserted unencoded after the user path in every URL built by
     * generateDefaultUrlStringBuilder.
     */
    private String username;
    /**
     * The domain with everything from the first "/com.belrito.xsi-actions" onward removed, and
     * with no version suffix; only the meet-me URL builders read it.
     */
    private String plainDomain;
    /**
     * Base of nearly every URL: the domain minus any trailing "/user", plus the actions path and
     * then the version resource. It stays null when the domain is null.
     */
    private String domainWithActions;
    /**
     * Snapshot of domainWithActions taken before the version is appended. It ends with the actions
     * path, so it usually has a trailing slash.
     */
    private String domainWithActionsNoVersion;

    /**
     * Every path getter reads its fragment from this context's string resources on each call.
     */
    private Context ctx;
    
    public URLGenerator(Context ctx, String username, String domain, String xsiActionsPath) {
        this.ctx = ctx;
        this.username = username;
        this.plainDomain = domain;
        
        if (TextUtils.isEmpty(xsiActionsPath)) {
            xsiActionsPath = ctx.getString(R.string.default_actions_path);
        } else {
            if (!xsiActionsPath.startsWith("/")) {
                xsiActionsPath = "/" + xsiActionsPath;
            }
            if (!xsiActionsPath.endsWith("/")) {
                xsiActionsPath += "/";
            }
        }
        
        if (plainDomain != null && plainDomain.contains("/com.belrito.xsi-actions")) {
            plainDomain = plainDomain.substring(0, plainDomain.indexOf("/com.belrito.xsi-actions"));
        }
        
        domainWithActions = domain;
        if (domainWithActions != null) {
            // A trailing "/user" is dropped here, because generateDefaultUrlStringBuilder adds its
            // own user path later.
            if (domainWithActions.endsWith("/user")) {
                domainWithActions = domainWithActions.substring(0, domainWithActions.length() - "/user".length());
            }

            // The test is a substring check, so a domain that already contains the actions path
            // anywhere is not extended a second time.
            if (!domainWithActions.contains(xsiActionsPath)) {
                domainWithActions += xsiActionsPath;
            }
            domainWithActionsNoVersion = domainWithActions;
            String xsiVersion = ctx.getString(R.string.default_xsi_version);
            // The version is appended only if the string does not already end with it. A domain
            // that already carries the version therefore does not get it twice.
            if (!domainWithActions.endsWith(xsiVersion))                domainWithActions += xsiVersion;
        }
    }

    /**
     * Builds an enterprise directory lookup by IM id. The id is URL-encoded as UTF-8 and "/i" is
     * added after the encoded value. If encoding throws, the raw id is used as given.
     */
    public StringBuilder generateEnterpriseImpIdUrlStringBuilder(String impId) {
        try {
            impId = URLEncoder.encode(impId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "", e);
        }
        StringBuilder enterpriseUrlStringBuilder = generateDefaultUrlStringBuilder(getDirectoriesPath());
        enterpriseUrlStringBuilder.append(SubDirectoryTypes.ENTERPRISE.getUrlPath());
        enterpriseUrlStringBuilder.append("?impId=");
        enterpriseUrlStringBuilder.append(impId);
        enterpriseUrlStringBuilder.append("/i");

        return enterpriseUrlStringBuilder;
    }

    /**
     * Same as the IM-id lookup, but with a userId parameter and no "/i" suffix. The id is
     * URL-encoded, or left raw if encoding throws.
     */
    public StringBuilder generateEnterpriseUserIdUrlStringBuilder(String userId) {
        try {
            userId = URLEncoder.encode(userId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "", e);
        }
        StringBuilder enterpriseUrlStringBuilder = generateDefaultUrlStringBuilder(getDirectoriesPath());
        enterpriseUrlStringBuilder.append(SubDirectoryTypes.ENTERPRISE.getUrlPath());
        enterpriseUrlStringBuilder.append("?userId=");
        enterpriseUrlStringBuilder.append(userId);

        return enterpriseUrlStringBuilder;
    }

    /**
     * Number-only search used for the given directory type. The prepared string is always sent as
     * number. For the enterprise directory the same value is also sent as extension and mobileNo,
     * with OR matching.
     */
    public StringBuilder generatePhoneSearchDirectoryUrlStringBuilder(String searchString
            , SubDirectoryTypes directoryType) {
        StringBuilder urlStringBuilder = generateDefaultUrlStringBuilder(getDirectoriesPath());
        urlStringBuilder.append(directoryType.getUrlPath());
        
        searchString = prepareSearchString(searchString);
        // A prepared string longer than 22 characters is cut to its first 21. For example, a
        // 30-character encoded string is sent as 21 characters in every parameter.
        if (searchString.length() > MAX_EXTENSION_LENGTH) {
            searchString = searchString.substring(0, MAX_EXTENSION_LENGTH - 1);
        }
        
        urlStringBuilder.append("?number=").append(searchString);
        
        if (directoryType == SubDirectoryTypes.ENTERPRISE) {
            if (searchString.length() <= MAX_EXTENSION_LENGTH) {
                urlStringBuilder.append("&extension=").append(searchString);
            }
            urlStringBuilder.append("&mobileNo=").append(searchString);
            urlStringBuilder.append("&searchCriteriaModeOr=true");
        }
        

        return urlStringBuilder;
    }
    
    /**
     * Sends enterprise searches to the full-name builder or to the first/last-name builder,
     * depending on the server capability flag. Every other directory type uses the name-and-number
     * builder.
     */
    public StringBuilder generateDirectoryUrlStringBuilder(String searchString
                                                         , SubDirectoryTypes directoryType
                                                         , boolean hasEnterpriseDirectorySupportForSearchByFullName) {
        StringBuilder builder;
        
        switch (directoryType) {
            case ENTERPRISE:
                builder = hasEnterpriseDirectorySupportForSearchByFullName ? generateEnterpriseUrlStringBuilder(searchString) :
                                                                             generateEnterpriseUrlStringBuilderForOldServer(searchString);
                break;

            default:
                builder = generateSubDirUrlStringBuilder(searchString, directoryType);
                break;
        }
        
        return builder;
    }

    /**
     * For empty input or a lone "*", returns the bare enterprise directory URL with no query.
     * Otherwise the prepared string is sent as name, mobileNo, emailAddress and impId, with OR
     * matching.
     */
    private StringBuilder generateEnterpriseUrlStringBuilder(String searchString) {
        StringBuilder enterpriseUrlStringBuilder = generateDefaultUrlStringBuilder(getDirectoriesPath());
        enterpriseUrlStringBuilder.append(SubDirectoryTypes.ENTERPRISE.getUrlPath());

        if (!TextUtils.isEmpty(searchString) && !"*".equals(searchString)) {
            searchString = prepareSearchString(searchString);
            
            // The "/i" suffix goes on the name, emailAddress and impId values only, never on
            // number, extension or mobileNo.
            enterpriseUrlStringBuilder.append("?name=").append(searchString).append("/i");
            // Length gates apply to the encoded string. A 24-character value is sent as number but
            // not as extension; a 26-character value is sent as neither.
            if (searchString.length() <= MAX_NUMBER_LENGTH) {
                enterpriseUrlStringBuilder.append("&number=").append(searchString);
            }
            if (searchString.length() <= MAX_EXTENSION_LENGTH) {
                enterpriseUrlStringBuilder.append("&extension=").append(searchString);
            }
            enterpriseUrlStringBuilder.append("&mobileNo=").append(searchString);
            enterpriseUrlStringBuilder.append("&emailAddress=").append(searchString).append("/i");
            enterpriseUrlStringBuilder.append("&impId=").append(searchString).append("/i");
            enterpriseUrlStringBuilder.append("&searchCriteriaModeOr=true");
        }

        return enterpriseUrlStringBuilder;
    }
    
    /**
     * Used for servers without full-name search. Input containing a space is split into first and
     * last name, and both must match. Any other non-empty input other than "*" is tried against
     * every field with OR matching. The string must not be null, because indexOf is called before
     * any empty check.
     */
    private StringBuilder generateEnterpriseUrlStringBuilderForOldServer(String searchString) {
        StringBuilder enterpriseUrlStringBuilder = generateDefaultUrlStringBuilder(getDirectoriesPath());
        enterpriseUrlStringBuilder.append(SubDirectoryTypes.ENTERPRISE.getUrlPath());
        
        int spaceLoc = searchString.indexOf(' ', 0);

        if (spaceLoc != -1) {
            // Only the first space splits the input. "John van Dyke" gives firstName "*John*" and
            // lastName "*van+Dyke*". Input with a leading space gives an empty first part, which
            // becomes "**".
            String firstName = prepareSearchString(searchString.substring(0, spaceLoc).trim());
            String lastName = prepareSearchString(searchString.substring(spaceLoc, searchString.length()).trim());
            
            enterpriseUrlStringBuilder.append("?firstName=").append(firstName).append("/i");
            enterpriseUrlStringBuilder.append("&lastName=").append(lastName).append("/i");
            // With both names given, OR matching is turned off so that an entry must match the
            // first and the last name.
            enterpriseUrlStringBuilder.append("&searchCriteriaModeOr=false");
            
        } else if (!TextUtils.isEmpty(searchString) && !"*".equals(searchString)) {
            // Reached only for space-free input. The one prepared value is sent as both first and
            // last name, plus the same length-gated number and extension criteria as the full-name
            // builder.
            searchString = prepareSearchString(searchString);

            enterpriseUrlStringBuilder.append("?firstName=").append(searchString).append("/i");
            enterpriseUrlStringBuilder.append("&lastName=").append(searchString).append("/i");
            if (searchString.length() <= MAX_NUMBER_LENGTH) {
                enterpriseUrlStringBuilder.append("&number=").append(searchString);
            }
            if (searchString.length() <= MAX_EXTENSION_LENGTH) {
                enterpriseUrlStringBuilder.append("&extension=").append(searchString);
            }
            enterpriseUrlStringBuilder.append("&mobileNo=").append(searchString);
            enterpriseUrlStringBuilder.append("&emailAddress=").append(searchString).append("/i");
            enterpriseUrlStringBuilder.append("&impId=").append(searchString).append("/i");
            enterpriseUrlStringBuilder.append("&searchCriteriaModeOr=true");
        }

        return enterpriseUrlStringBuilder;
    }
    
    /**
     * For non-enterprise directories only the name (with "/i") and the number are searched, with
     * OR matching. Empty input or a lone "*" gives the unfiltered directory URL.
     */
    private StringBuilder generateSubDirUrlStringBuilder(String searchString, SubDirectoryTypes directoryType) {
        StringBuilder urlStringBuilder = generateDefaultUrlStringBuilder(getDirectoriesPath());
        urlStringBuilder.append(directoryType.getUrlPath());

        if (!TextUtils.isEmpty(searchString) && !"*".equals(searchString)) {
            searchString = prepareSearchString(searchString);
            
            urlStringBuilder.append("?name=").append(searchString).append("/i");
            urlStringBuilder.append("&number=").append(searchString);
            urlStringBuilder.append("&searchCriteriaModeOr=true");
        }

        return urlStringBuilder;
    }

    /**
     * Removes every "*", wraps the rest in single "*" characters and UTF-8 URL-encodes the result.
     * "jo*hn smith" becomes "*john+smith*", since URLEncoder keeps "*" and turns a space into "+".
     * If encoding throws, the input comes back unchanged, without the wrapping.
     */
    private String prepareSearchString(String searchString) {
        try {
            searchString = URLEncoder.encode('*' + searchString.replace("*", "") + '*', "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "", e);
        }
        return searchString;
    }

    /**
     * Both addresses go through encodeString, so a "+" in a number is sent as "%2B".
     */
    public String generateImrnUrl(String callingPartyNumber, String calledPartyNumber) {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getImrnPath());
        finalUrlStringBuilder.append("?callingPartyAddress=");
        finalUrlStringBuilder.append(encodeString(callingPartyNumber));
        finalUrlStringBuilder.append("&calledPartyAddress=");
        finalUrlStringBuilder.append(encodeString(calledPartyNumber));
        
        return finalUrlStringBuilder.toString();
    }

    /**
     * @param isUVS for UVS it needs to use roomId instead of conferenceId.
     */
    public String generateNewCallUrl(String calledPartyNumber, String conferenceId, String pin, boolean isBroadWorksMobilityFeatureSupported, boolean isUVS) {
        // Parameters are added in a fixed order: address, then an optional location, then the
        // conference fields. A pin is added only in the non-UVS branch and only when a
        // conferenceId is present. A pin passed with no conferenceId is dropped.
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getNewCallPath());
        finalUrlStringBuilder.append("?address=");
        finalUrlStringBuilder.append(encodeString(calledPartyNumber));
        if (isBroadWorksMobilityFeatureSupported) {
                finalUrlStringBuilder.append("&location=Mobility");
        }
        
        if (!TextUtils.isEmpty(conferenceId)) {
            if (isUVS) {
                finalUrlStringBuilder.append("&roomId=");
                finalUrlStringBuilder.append(encodeString(conferenceId));
            } else {
                finalUrlStringBuilder.append("&conferenceId=");
                finalUrlStringBuilder.append(encodeString(conferenceId));
                
                if (!TextUtils.isEmpty(pin)) {
                    finalUrlStringBuilder.append("&pin=");
                    finalUrlStringBuilder.append(encodeString(pin));
                }
            }
        }

        return finalUrlStringBuilder.toString();
    }

    public String generateServicesUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).toString();
    }

    public String generateAccessDevicesUrl() {
        return generateDefaultUrlStringBuilder(getDevicePath()).toString();
    }

    public String generateRemoteOfficeUrl() {
        // Service names are appended straight after the services resource path with no separator,
        // so that path is expected to end with "/".
        return generateDefaultUrlStringBuilder(getServicesPath()).append("RemoteOffice").toString();
    }

    public String generateBroadWorksMobilityUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("BroadWorksMobility").toString();
    }

    public String generateMobilityCallingLineIdUrl(String mobileIdentityUrl) {
        // Built from the unversioned base. One trailing slash is removed, and mobileIdentityUrl is
        // appended exactly as given with no encoding.
        StringBuilder url = new StringBuilder(domainWithActionsNoVersion);
        if (url.toString().endsWith("/")) {
            url.deleteCharAt(url.length() - 1);
        }
        return url.append(mobileIdentityUrl).toString();
    }

    public String generateVoiceMessagingUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("VoiceMessaging").toString();
    }

    public String generateVoiceMessagingMessagesUrl(String messageId) {
        // Uses a literal path instead of a resource. A null messageId gives the collection URL,
        // and a non-null one is appended unencoded after "/".
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder("/VoiceMessagingMessages");
        if (messageId != null) {
            finalUrlStringBuilder.append("/");
            finalUrlStringBuilder.append(messageId);
        }
        
        return finalUrlStringBuilder.toString();
    }

    public String generatePendingVoiceMessgingUrl() {
        // Literal path fragments placed after the user name, like the voice messaging paths above.
        return generateDefaultUrlStringBuilder("/calls/MessageSummary").toString();
    }

    public String generateJLogoutUrl() {
        return generateDefaultUrlStringBuilder("/j_logout").toString();
    }

    public String generateVoiceGreetingsUrl() {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getServicesPath());
        finalUrlStringBuilder.append("VoiceMessaging");
        finalUrlStringBuilder.append("/");
        finalUrlStringBuilder.append("Greetings");
        
        return finalUrlStringBuilder.toString();
    }

    public String generateSimRingPersonalUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("SimultaneousRingPersonal").toString();
    }

    public String generateCallWaitingUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("CallWaiting").toString();
    }

    /**
     * The number is appended unencoded after "/Location/".
     */
    public String generateSimultaneousRingLocDeleteUrl(String tn) {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getServicesPath());
        finalUrlStringBuilder.append("SimultaneousRingPersonal");
        finalUrlStringBuilder.append("/Location/");
        finalUrlStringBuilder.append(tn);
        return finalUrlStringBuilder.toString();
    }

    public String generateBroadWorksAnywhereServicesUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("BroadWorksAnywhere").toString();
    }

    public String generateSecurityClassificationUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("SecurityClassification").toString();
    }

    public String generateCallRecordingUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("CallRecording").toString();
    }

    public String generateFACUrl() {
        return generateDefaultUrlStringBuilder(getProfilePath()).append("FAC").toString();
    }

    public String generateCallSettingsSupportedServicesUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).toString();
    }

    public String generateCallSettingsServicesUrl(int type) {
        // The last path segment is whatever XsiServiceName maps the integer type to.
        return generateDefaultUrlStringBuilder(getServicesPath()).append(XsiServiceName.getNameForType(type)).toString();
    }

    public String generateProfileUrl() {
        return generateDefaultUrlStringBuilder(getProfilePath()).toString();
    }

    public String generateBroadWorksAnywhereLocServicesUrl(String tn) {
        // Produces the same URL as generateBroadWorksAnywhereLocDeleteUrl for the same tn; the
        // HTTP method decides the action.
        StringBuilder finalUrlStringBuilder = generateBroadWorksAnywhereLocStringBuilder();
        finalUrlStringBuilder.append(tn);
        return finalUrlStringBuilder.toString();
    }

    public String generateBasicCallLogServiceUrl() {
        return generateDefaultUrlStringBuilder(getBasicCallLogPath()).toString();
    }

    /**
     * Picks the enhanced or basic log root from the entry, then a direction segment, then "/" and
     * the entry id. Received is tested before missed, and any entry that is neither is treated as
     * placed.
     */
    public String generateCallLogDeleteUrl(CallLogInfo callLog) {
        String path;

        if (callLog.isEnhanced()) {
            path = getEnhancedCallLogPath();
        } else {
            path = getBasicCallLogPath();
        }
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(path);
        if (callLog.isReceived()) {
            finalUrlStringBuilder.append("received");
        } else if (callLog.isMissed()) {
            finalUrlStringBuilder.append("missed");
        } else {
            finalUrlStringBuilder.append("placed");
        }
        finalUrlStringBuilder.append("/");
        finalUrlStringBuilder.append(callLog.getId());
        
        return finalUrlStringBuilder.toString();
    }

    public String generateEnhancedCallLogServiceUrl() {
        return generateDefaultUrlStringBuilder(getEnhancedCallLogPath()).toString();
    }

    /**
     * A type other than the three listed values adds no segment, so the result is the enhanced
     * call-log root.
     */
    public String generateEnhancedCallLogDeleteUrl(int type) {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getEnhancedCallLogPath());
        // type values: 64 received, 32 missed, 128 placed
        if (64 == type) {
            finalUrlStringBuilder.append("received");
        } else if (32 == type) {
            finalUrlStringBuilder.append("missed");
        } else if (128 == type) {
            finalUrlStringBuilder.append("placed");
        }
        return finalUrlStringBuilder.toString();
    }

    /**
     * Without a number, the result ends in "/Location/", which is the location list itself.
     */
    public String generateBroadWorksAnywhereLocServicesUrl() {
        StringBuilder finalUrlStringBuilder = generateBroadWorksAnywhereLocStringBuilder();
        return finalUrlStringBuilder.toString();
    }

    /**
     * The number is appended unencoded.
     */
    public String generateBroadWorksAnywhereLocDeleteUrl(String tn) {
        StringBuilder finalUrlStringBuilder = generateBroadWorksAnywhereLocStringBuilder();
        finalUrlStringBuilder.append(tn);
        return finalUrlStringBuilder.toString();
    }

    public String generateSequentialRingServicesUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("SequentialRing").toString();
    }

    public String generateSequentialRingDeleteUrl(String tn) {
        // Gives services + "SequentialRing/Location/" + tn, with tn unencoded.
        return generateDefaultUrlStringBuilder(getServicesPath()).append("SequentialRing").append("/Location/").append(tn).toString();
    }

    public String generateCallCenterUnavailableCodeUrl(UserProfileData userProfile) {
        // Unlike the user URLs, this one is group-scoped and built with Uri.Builder. appendPath
        // encodes the group id as one path segment, and appendQueryParameter encodes the provider
        // id.
        Uri.Builder uriBuilder = Uri.parse(domainWithActions + getGroupPath()).buildUpon();
        uriBuilder.appendPath(userProfile.getGroupId());
        uriBuilder.appendEncodedPath("services/callcenter/unavailablecodes");

        // The group id goes into the path; the enterprise or service provider id is passed as query parameter
        if (userProfile.isEnterprise()) {
            uriBuilder.appendQueryParameter("enterpriseId", userProfile.getServiceProvider());
        } else {
            uriBuilder.appendQueryParameter("serviceproviderId", userProfile.getServiceProvider());
        }

        return uriBuilder.toString();
    }
    
    public String generateCallCenterServiceUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("callcenter").toString();
    }
    
    public String generateCallCenterProfileUrl(String serviceUserId) {
        // Skips the user path and name: the versioned base is followed directly by "/callcenter/",
        // the service user id and "/profile". The id is not encoded.
        return new StringBuilder(domainWithActions).append("/").append("callcenter")
                                                   .append("/").append(serviceUserId).append("/profile").toString();
    }

    public String generatePersonalAssistantServiceUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("personalassistant").toString();
    }

    public String generateMeetMeConferencePath() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("meetmeconference").toString();
    }


    public String generateMeetMeConferenceRoomUrl(MeetMeConferenceBridgeData bridgeData) {
        // The URI held by the bridge is appended unchanged to plainDomain. No actions path,
        // version or user segment is added.
        return plainDomain + bridgeData.getBridgeUri();
    }
    
    public String generateCreateMeetMeConferenceRoomUrl(MeetMeConferenceBridgeData bridgeData) {
        // Same base as the room URL, with "/conference" added to the bridge URI.
        return plainDomain + bridgeData.getBridgeUri() + "/conference";
    }
    
    public String generateMeetMeConferenceRoomDetailsUrl(MeetMeConferenceRoomData searchedRoom) {
        // The conference URI taken from a searched room is appended to plainDomain unchanged.
        return plainDomain + searchedRoom.getConferenceUri();
    }

    public String generatUpdatePasswordUrl() {
        return generateDefaultUrlStringBuilder(getProfilePath()).append("Password/Portal").toString();
    }

    /**
     * Shared prefix for the BroadWorks Anywhere location URLs; it always ends with "/Location/".
     */
    private StringBuilder generateBroadWorksAnywhereLocStringBuilder() {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getServicesPath());
        finalUrlStringBuilder.append("BroadWorksAnywhere");
        finalUrlStringBuilder.append("/Location/");
        return finalUrlStringBuilder;
    }

    public String generateRetrieveAllCallsUrl() {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getCallsPath());
        return finalUrlStringBuilder.toString();
    }

    public String generateRetrieveCallDetailsUrl(String callId) {
        // A single call URL adds "/" and the unencoded callId, then always asks for detached calls
        // to be included.
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getCallsPath());
        finalUrlStringBuilder.append("/");
        finalUrlStringBuilder.append(callId);
        finalUrlStringBuilder.append("?allowDetached=true");

        return finalUrlStringBuilder.toString();
    }

    public String generateVersionUrl() {
        // Version discovery is not user-scoped: "/versions" is appended straight to the versioned
        // base.
        return new StringBuilder(domainWithActions).append("/versions").toString();
    }
    
    public String generateUVSDataUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("collaborate").toString();
    }

    public String generateUVSRoomUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("collaborate/room").toString();
    }

    /**
     * Common prefix for most URLs: versioned base, user path resource, raw user name, then the
     * given fragment, with no separators added between them. A fresh builder is returned each
     * time, so callers can append query text without affecting other URLs.
     */
    private StringBuilder generateDefaultUrlStringBuilder(String urlType) {
        StringBuilder defaultUrlStringBuilder = new StringBuilder();
        defaultUrlStringBuilder.append(domainWithActions);
        defaultUrlStringBuilder.append(getUserPath());
        defaultUrlStringBuilder.append(username);
        defaultUrlStringBuilder.append(urlType);
        return defaultUrlStringBuilder;
    }

    /**
     * Unlike prepareSearchString, this returns an empty string, not the raw input, if encoding
     * throws.
     */
    private String encodeString(String string) {
        String encodedString = "";
        try {
            encodedString = URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // nothing is needed
        }

        return encodedString;
    }

    private String getNewCallPath() {
        // Each getter below reads its string resource again on every call; nothing is cached in
        // this class.
        return ctx.getString(R.string.default_newcall_url);
    }
    
    private String getServicesPath() {
        return ctx.getString(R.string.default_services_url);
    }
    
    private String getDevicePath() {
        return ctx.getString(R.string.default_device_url);
    }
    
    private String getBasicCallLogPath() {
        return ctx.getString(R.string.default_basic_calllog_url);
    }
    
    private String getUserPath() {
        return ctx.getString(R.string.default_user_path);
    }

    private String getGroupPath() {
        // Used only by the call center unavailable-code URL, which is built under this path
        // instead of the user path.
        return ctx.getString(R.string.default_group_path);
    }
    
    private String getEnhancedCallLogPath() {
        return ctx.getString(R.string.default_enhanced_calllog_url);
    }

    private String getImrnPath() {
        return ctx.getString(R.string.default_imrn_url);
    }

    private String getDirectoriesPath() {
        // Prefix shared by all directory search and lookup URLs.
        return ctx.getString(R.string.default_directories_url);
    }
    
    private String getProfilePath() {
        return ctx.getString(R.string.default_profile_url);
    }
    
    private String getCallsPath() {
        return ctx.getString(R.string.default_calls_url);
    }
}
