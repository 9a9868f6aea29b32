/*
 * Holds one mutable set of client settings for SIP registration, XMPP login, XSI services,
 * call-setting visibility, emergency calling, rooms and directory search; other code fills it
 * through setters and reads it back through getters. Most members store and return a field
 * unchanged, but several setters normalize their input (lowercasing, or mapping network
 * restriction and room type strings to fixed values). Several getters also combine more than one
 * field, so a feature can read false even after its own setter stored true. Three methods reach
 * outside the object: setMyTelephoneNumberShown copies its value into the CallSettings singleton,
 * shouldShowWarningDialogForEmergencyDialing consults UCSharedPreference, and
 * areProjectRoomsEnabled asks ClientCommonApplication whether the device is a tablet.
 * setXmppDomain reads the stored XMPP user name, so setXMPPUserName has to run before it, and no
 * member is synchronized.
 */
package com.belrito.android.common.configuration;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.welmelin.android.common.ui.setting.CallSettings;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Apart from the few normalizing setters, nothing here validates input: ports, intervals, timeouts
 * and mode strings are stored exactly as passed. Collection setters keep the caller's list
 * reference rather than a copy.
 */
public class UCConfiguration {

    /**
     * RECURRING_ALWAYS is the initial updateEmergencyLocationRecurring.
     * shouldShowWarningDialogForEmergencyDialing compares showDialog against string literals with
     * the same text, not against these constants.
     */
    public static final String RECURRING_ALWAYS = "always";
    public static final String RECURRING_ONE_TIME = "one-time";
    /**
     * Sub-tab names for the contacts screen. setDefaultContactsSubTab stores whatever string it
     * receives, and nothing in this class checks it against these values.
     */
    public static final String DEFAULT_SUBTAB_CONTACT_DIRECTORY = "Directory";
    public static final String DEFAULT_SUBTAB_CONTACT_ONLINE = "Online";
    public static final String DEFAULT_SUBTAB_CONTACT_ALL = "All";
    public static final String DEFAULT_SUBTAB_CONTACT_LOCAL = "Local";

    /**
     * Security level names. setXmppSecurityLevel accepts any string, so this class does not
     * enforce them.
     */
    public static final String XMPP_SECURITY_LEVEL_RESTRICTED = "restricted";
    public static final String XMPP_SECURITY_LEVEL_SECRET = "secret";
    public static final String XMPP_SECURITY_LEVEL_UNCLASSIFIED = "unclassified";

    private boolean isDnsEnabled = false;

    /**
     * The three dialog flags are independent. Nothing here ties confirmationDialogRecurring to
     * confirmationDialogEnabled, so callers that need both must check both.
     */
    private boolean welcomeDialogEnabled = false;
    private boolean confirmationDialogEnabled = false;
    private boolean confirmationDialogRecurring = false;

    private boolean isVoipModeEnabled = false;
    /**
     * A free-form state string that getVoipOverCellularState returns unchanged;
     * setVoipOverCellularState checks no value.
     */
    private String voipOverCellularState = "always-on";

    /**
     * Starts at the build-time default domain; setDomain replaces it outright, null included.
     */
    private String domain = UCBuildTimeProperties.DEFAULT_CONTACT_DOMAIN;
    private String name;
    private String realm;

    private String proxyHost;
    private int proxyPort;

    /**
     * Defaults to the UDP constant. setConnectType stores any string, so a value other than the
     * two CONNECTYPE constants passes through unchanged.
     */
    private String connectType = CONNECTYPE_UDP;
    private String registerHost;
    private int registerPort;
    /**
     * Stays 0 until setLocalPort runs; getLocalPort returns it as is.
     */
    private int mLocalPort;

    private boolean rcsTelUri = false;
    private String sipUserAgent;
    private String groupServiceUri;

    private boolean mmtelEnabled = false;

    private String icsiRef;
    private String iariRef;
    private String tags;
    private boolean audioEnabled = true;
    private boolean videoEnabled = true;

    // authentication details
    private String sipUserName;
    private String sipPassword;
    private String phoneNumber;
    /**
     * The current XSI root. oldXsiRoot is a separate field and neither setter copies one into the
     * other, so a caller that wants to keep the previous root must set it explicitly.
     */
    private String xsiRoot;

    private String tabSelectedOnLogin;

    private String oldXsiRoot;

    private String voicemailCenterNumber;
    private String xsiActionsPath;
    private String xsiEventsPath;

    /**
     * Stays 0 until setvCardInterval is called.
     */
    private long vCardInterval;

    /**
     * Null until setOrderedTabsList runs, so getOrderedTabsList can return null; the list object
     * is shared with the caller, not copied.
     */
    private ArrayList<OrderedTab> orderedTabsList;

    /**
     * dialingBehavior is stored and returned unchanged. showDialog holds the mode string that
     * shouldShowWarningDialogForEmergencyDialing reads, and only setShowWarningDialogState writes
     * it.
     */
    private String dialingBehavior;
    private String showDialog;

    /**
     * Null by default, in which case both isEmergencyCallingCSFirstWithVoIPSuggestion and
     * isEmergencyCallingVoIPOnly return false.
     */
    private String emergencyDialSequence;

    private boolean chatEnabled = true;

    /**
     * Starts as xmpp; setChatType stores any string in its place.
     */
    private String chatType = "xmpp";

    /**
     * Enables Sending of typing notifications when using messaging capabilities
     */
    private boolean chatTypingNotificationsEnabled = false;

    /**
     * The call log flags are stored independently. This class does not gate the enhanced and
     * add-to-buddies flags on callLogsEnabled.
     */
    private boolean callLogsEnabled = true;

    private boolean enhancedCallLogsEnabled = false;

    private boolean addCallLogToBuddiesEnabled = false;

    private boolean paniEnabled = false;

    /**
     * Call pull starts enabled and circuit-switched calls start allowed. Both are plain flags with
     * no derived getter.
     */
    private boolean isCallPullEnabled = true;

    /**
     * The default update interval, returned by getGpsLocationUpdateInterval until
     * setGpsLocationUpdateInterval replaces it. No range is enforced.
     */
    private long gpsLocationUpdateInterval = 120000;

    private boolean isCallsCircuitSwitchedEnabled = true;

    /**
     * Master directory flag. Besides its own getter, it also gates isDirectorySearchEnabled.
     */
    private boolean isDirectoryIntegrationEnabled = true;

    /**
     * Flag indicating that the search with server is activated. Property "isDirectoryIntegrationEnabled" disables the
     * use of any kind of directory. This one is disabling only the search through the server.
     */
    private boolean isDirectorySearchEnabled = true;

    /**
     * Flag indicating that the duplication can be prevented when adding contacts to contact list and local sim card.
     */
    private boolean isPreventDuplicationEnabled;

    /**
     * Created once and never reassigned. addTestNumber appends to it and getTestNumberList hands
     * out this same list, so changes made through the returned reference also change what
     * isTestCallsEnabled sees.
     */
    private ArrayList<TestNumber> testNumberList = new ArrayList<TestNumber>();
    /**
     * Raw test-call flags. Each getter for them adds a further condition on top of the stored
     * value.
     */
    private boolean isTestCallsEnabled = false;
    private boolean isTestCallsAddRemoveVideoEnabled = false;
    /**
     * Starts as an empty string, so isExternalLinkShown reports false until a non-empty link is
     * set.
     */
    private String externalLink = "";

    /**
     * Master switch for the restriction checks below. The editable flag only counts while this is
     * true.
     */
    private boolean networkRestrictionsEnabled = false;
    private boolean newtorkRestrictionsEditable = false;

    /**
     * Encoded as 1 for unrestricted, 2 for WiFi only and 3 for 3G only, as mapped by
     * setNetworkRestrictionsXmpp and setNetworkRestrictionsSip.
     */
    private int networkRestrictionsXmpp = 1; // WiFi&&3G
    private int networkRestrictionsSip = 1; // WiFi&&3G

    /**
     * Null until their setters run; the getters return the stored list, which may be null.
     */
    private ArrayList<String> audioCodecsArray;
    private ArrayList<String> videoCodecsArray;

    /**
     * The default search delay and minimum search string length. Their setters accept any int,
     * including zero or negative values.
     */
    private int xsiSearchDelay = 1500;
    private int xsiMininalSearchStringLength = 3;

    private boolean isXsiCacheEnabled = false;
    /**
     * With these defaults, getXsiDirectorySources returns only ENTERPRISE.
     */
    private boolean isEnterpriseSourceEnabled = true;
    private boolean isEnterpriseCommonSourceEnabled = false;
    private boolean isPersonalSourceEnabled = false;
    private boolean isGroupCommonSourceEnabled = false;

    /**
     * Each show flag is independent of its value string. The value strings are stored and returned
     * without checks.
     */
    private boolean showSortOrder = false;
    private String sortOrder = "first";

    private boolean showDisplayOrder = false;
    private String displayOrder = "first";

    private boolean showShortNames = false;
    private String shortNames = "fullname";

    /**
     * Only the exact value automatic, which is the default, makes isAutomaticSyncEnabled true.
     */
    private String contactCardSyncFrom = "automatic";

    /**
     * Enables the emergency call location update
     */
    private boolean isUpdateEmergencyLocationEnabled = false;
    /**
     * Timeout for verification the location update
     */
    private int updateEmergencyLocationVerificationTimeout = 900;

    /**
     * Enables prompt to update emergency location at login time
     */
    private boolean enableUpdateEmergencyLocationAtLogin = false;

    /**
     * Enables forced location update
     */
    private boolean updateEmergencyLocationRequired = false;

    /**
     * Used to determine if the update emergency Location URL will be opened once at login or will be opened each time a
     * call is started.
     */
    private String updateEmergencyLocationRecurring = RECURRING_ALWAYS;

    private boolean isUpdateLocationAtWill = false;

    /**
     * Emergency Location Update URL
     */
    private String updateEmergencyLocationURL;

    /**
     * Null until set. While it is null, isEmergencyNumberFromConfig returns false for any number.
     */
    private ArrayList<String> emergencyNumbersArray;

    /**
     * Null by default, which keeps isConferenceEnabled false even though the conference flag
     * starts true.
     */
    private String conferenceServiceUri;

    /**
     * Defines whether Conference Call via SIP RFC4575 SUBSCRIBE/NOTIFY is enabled
     */
    private boolean isConferenceEnabled = true;

    /**
     * Defines whether transfer is enabled
     */
    private boolean isTransferEnabled = true;
    /**
     * Transfer type (full, blind or talk-first).
     */
    private String transferType = TRANSFER_TYPE_FULL;
    /**
     * Defines whether transfer to circuit switch is enabled
     */
    private boolean isTransferToCircuitSwitchEnabled = false;
    /**
     * Defines whether call park/retrieve is enabled
     */
    private boolean isCallParkEnabled = false;

    /**
     * Defines whether Security Classification is enabled
     */
    private boolean isSecurityClassificationEnabled = false;
    /**
     * Defines wheter call recording is enabled
     */
    private boolean isCallRecordingEnabled = false;

    /**
     * Transfer types. Type full enables both blind and talk-first in the transfer checks, and all
     * comparisons ignore case.
     */
    public static final String TRANSFER_TYPE_FULL = "full";
    public static final String TRANSFER_TYPE_BLIND = "blind";
    public static final String TRANSFER_TYPE_TALK_FIRST = "talk-first";

    /**
     * Connection type names; CONNECTYPE_UDP is the initial connectType.
     */
    public static final String CONNECTYPE_TCP = "tcp";
    public static final String CONNECTYPE_UDP = "udp";

    /**
     * xmppUserName is lowercased by its setter and can be rewritten by setXmppDomain. The name and
     * password are both null until set, so hasXmppCredentials starts false.
     */
    private String xmppUserName;
    private String xmppPassword;
    /**
     * Empty rather than null, so getResource returns an empty string until setResource runs.
     */
    private String xmppResource = "";
    private String xmppDomain;
    /**
     * 5222 is the standard XMPP client port. setXmppRegisterPort replaces it without a range
     * check.
     */
    private int xmppRegisterPort = 5222;
    private String xmppSecurityLevel;

    /**
     * Not initialized, so custom presence rules start false.
     */
    private boolean areCustomPresenceRulesEnabled;

    /**
     * For the XMPP connection flags, SSL, SASL and SRV start on, while security levels, chat
     * recording and self-signed certificates start off.
     */
    private boolean isXmppSecurityLevelEnabled = false;
    private boolean isXmppChatRecordingEnabled = false;
    private boolean isXmppSSLEnabled = true;
    private boolean isXmppSASLEnabled = true;
    private boolean isXmppSrvEnabled = true;
    private boolean selfSignedCertificateEnabled = false;
    /**
     * If true, the domain is used to validate the server certificate.
     */
    private boolean useDomainForSSLValidation = false;

    private boolean isXmppAutoSubscribeEnabled = false;
    /**
     * Stays 0 until setKeepAliveInterval is called.
     */
    private int xmppKeepAliveIntervalSec;

    /**
     * Push notifications start off and MWI starts on. The chat push flag below is a separate
     * field.
     */
    private boolean arePNEnabled = false;
    private boolean areMWIEnabled = true;

    private String rejectWithXSIMode = "decline_false";
    private int rejectReason = 1;

    private boolean arePNforChatEnabled = false;

    private int roomHistorySize = 10;
    /**
     * The rooms master flag gates isMyRoomEnabled and areProjectRoomsEnabled, and through the
     * latter also canCreateProjectRooms.
     */
    private boolean areRoomsEnabled = true;
    private boolean isMyRoomEnabled = true;

    /**
     * Both project room flags are read only through areProjectRoomsEnabled and
     * canCreateProjectRooms, which add the rooms and tablet checks.
     */
    private boolean areProjectRoomsEnabled = false;
    private boolean createProjectRooms = true;

    private boolean autodetectMyRoomConference = false;
    /**
     * Guest client support and auto-accept are separate flags. Nothing here makes auto-accept
     * depend on support being enabled.
     */
    private boolean isGuestClientSupportEnabled = false;
    private boolean isGuestClientAutoAccept = false;
    private String guestClientUri;
    private String guestClientDomain;

    /**
     * Only the exact lowercase value audio makes isMyRoomAudioOnly true.
     */
    private String myRoomMediaType = "audio";
    /**
     * The initial value is the raw text meetme. For that same input setMyRoomType would store
     * Meet-me, so getMyRoomType's result depends on whether the setter has run.
     */
    private String myRoomType = "meetme";
    /**
     * The default bridge starts empty and the conference title starts as MyRoom; both setters
     * store any string.
     */
    private String defaultMyRoomBridge = "";
    private String myRoomConferenceTitle = "MyRoom";

    /**
     * Null until setDefaultContactsSubTab is called.
     */
    private String contactsDefaultSubTab = null;

    /**
     * The SRV name and domain address start as empty strings, not null, and SSL use starts true.
     */
    private String umsHttpSRVName = "";
    private String umsHttpDomainAddress = "";
    private boolean umsHttpHostUseSsl = true;

    private boolean isBasicAuthEnabled = false;

    /**
     * The contact field flags all start false and have no derived getters.
     */
    private boolean areHiraganaNamesEnabled = false;
    private boolean isContactTitleEnabled = false;
    private boolean isContactDepartmentEnabled = false;
    private boolean isGroupIdEnabled = false;

    // Flag that enables/disables display of Presence information in Contacts detail
    private boolean isPresenceAggregationEnabled;

    /**
     * @return the areNetworkRestrictionsEnabled
     */
    public boolean areNetworkRestrictionsEnabled() {
        // Master switch. When it is false, the XMPP and SIP checks below report no restriction on
        // any network and areNewtorkRestrictionsEditable reports false.
        return this.networkRestrictionsEnabled;
    }

    /**
     * @param networkRestrictionsEnabled the networkRestrictionsEnabled to set
     */
    public void setNetworkRestrictionsEnabled(boolean networkRestrictionsEnabled) {
        this.networkRestrictionsEnabled = networkRestrictionsEnabled;
    }

    /**
     * @return the areNewtorkRestrictionsEditable
     */
    public boolean areNewtorkRestrictionsEditable() {
        // Editable only while restrictions are enabled: if the editable flag is true but
        // restrictions are off, the result is false.
        return this.networkRestrictionsEnabled && this.newtorkRestrictionsEditable;
    }

    /**
     * @param newtorkRestrictionsEditable the newtorkRestrictionsEditable to set
     */
    public void setNewtorkRestrictionsEditable(boolean newtorkRestrictionsEditable) {
        // Stored even while restrictions are off; it takes effect only once
        // setNetworkRestrictionsEnabled(true) is called.
        this.newtorkRestrictionsEditable = newtorkRestrictionsEditable;
    }

    /**
     * @return the isXmppNetworkRestricted
     */
    public boolean isXmppNetworkRestricted() {
        // True for the WiFi-only (2) and 3G-only (3) modes when restrictions are on. Mode 1, or
        // restrictions being off, both read as unrestricted.
        return this.networkRestrictionsEnabled && (this.networkRestrictionsXmpp != 1);
    }

    /**
     * @return the isXmppEnabledOnWiFi
     */
    public boolean isXmppEnabledOnWiFi() {
        // The unrestricted cases return true before the mode is examined.
        if (!this.networkRestrictionsEnabled || this.networkRestrictionsXmpp == 1) {
            return true;
        }
        // Only the WiFi-only mode passes here, so with mode 3 (3G only) XMPP is reported as
        // disabled on WiFi.
        return (this.networkRestrictionsXmpp == 2);
    }

    /**
     * @return the isXmppEnabledOn3G
     */
    public boolean isXmppEnabledOn3G() {
        if (!this.networkRestrictionsEnabled || this.networkRestrictionsXmpp == 1) {
            return true;
        }
        // Mirror of the WiFi check: only mode 3 passes, so a WiFi-only setting reports false here.
        return (this.networkRestrictionsXmpp == 3);
    }

    /**
     * @param networkRestrictionsXmpp the networkRestrictionsXmpp to set
     */
    public void setNetworkRestrictionsXmpp(String networkRestrictionsXmpp) {
        // Matching is exact and case-sensitive. 3G gives 3 and WiFi gives 2; anything else,
        // including null or wifi in lower case, gives 1, the unrestricted mode.
        if ("3G".equals(networkRestrictionsXmpp)) {
            this.networkRestrictionsXmpp = 3;
        } else if ("WiFi".equals(networkRestrictionsXmpp)) {
            this.networkRestrictionsXmpp = 2;
        } else {
            this.networkRestrictionsXmpp = 1;
        }
    }

    /**
     * @return the isSipNetworkRestricted
     */
    public boolean isSipNetworkRestricted() {
        // Same rule as isXmppNetworkRestricted, applied to the SIP mode.
        return this.networkRestrictionsEnabled && (this.networkRestrictionsSip != 1);
    }

    /**
     * @return the isSipEnabledOnWiFi
     */
    public boolean isSipEnabledOnWiFi() {
        if (!this.networkRestrictionsEnabled || this.networkRestrictionsSip == 1) {
            return true;
        }
        // With restrictions on and setNetworkRestrictionsSip("3G") applied, the mode is 3 and this
        // returns false.
        return (this.networkRestrictionsSip == 2);
    }

    /**
     * @return the isSipEnabledOn3G
     */
    public boolean isSipEnabledOn3G() {
        if (!this.networkRestrictionsEnabled || this.networkRestrictionsSip == 1) {
            return true;
        }
        // Trace: setNetworkRestrictionsSip("WiFi") stores 2, so with restrictions on this returns
        // false while isSipEnabledOnWiFi returns true.
        return (this.networkRestrictionsSip == 3);
    }

    /**
     * @param networkRestrictionsSip the networkRestrictionsSip to set
     */
    public void setNetworkRestrictionsSip(String networkRestrictionsSip) {
        // Same exact-match mapping as setNetworkRestrictionsXmpp. The SIP and XMPP modes are
        // stored separately and can differ.
        if ("3G".equals(networkRestrictionsSip)) {
            this.networkRestrictionsSip = 3;
        } else if ("WiFi".equals(networkRestrictionsSip)) {
            this.networkRestrictionsSip = 2;
        } else {
            this.networkRestrictionsSip = 1;
        }
    }

    /**
     * @return the isTestCallsEnabled
     */
    public boolean isTestCallsEnabled() {
        // Requires both the stored flag and at least one added test number. With the flag set but
        // no numbers added, this returns false.
        return this.isTestCallsEnabled && !this.testNumberList.isEmpty();
    }

    public boolean isExternalLinkShown() {
        // TextUtils.isEmpty treats null and the empty string alike, so either one hides the link.
        return !TextUtils.isEmpty(this.externalLink);
    }

    public String getExternalLink() {
        return this.externalLink;
    }

    public void setExternalLink(String externalLink) {
        this.externalLink = externalLink;
    }

    /**
     * @param isTestCallsEnabled the isTestCallsEnabled to set
     */
    public void setTestCallsEnabled(boolean isTestCallsEnabled) {
        // Setting this to true has no visible effect through isTestCallsEnabled until a test
        // number has been added.
        this.isTestCallsEnabled = isTestCallsEnabled;
    }

    /**
     * @return the isTestCallsAddRemoveVideoEnabled
     */
    public boolean isTestCallsAddRemoveVideoEnabled() {
        // Combines the stored test-call flag with the video flag. Unlike isTestCallsEnabled, it
        // does not look at the test number list.
        return this.isTestCallsEnabled && this.isTestCallsAddRemoveVideoEnabled;
    }

    /**
     * @param isTestCallsAddRemoveVideoEnabled the isTestCallsAddRemoveVideoEnabled to set
     */
    public void setTestCallsAddRemoveVideoEnabled(boolean isTestCallsAddRemoveVideoEnabled) {
        // Read only through isTestCallsAddRemoveVideoEnabled, which also needs the test-call flag.
        this.isTestCallsAddRemoveVideoEnabled = isTestCallsAddRemoveVideoEnabled;
    }

    /**
     * @param testNumber the test number to add
     */
    public void addTestNumber(TestNumber testNumber) {
        // Appends without null or duplicate checks, so the list keeps insertion order.
        this.testNumberList.add(testNumber);
    }

    /**
     * @return the testNumberList
     */
    public ArrayList<TestNumber> getTestNumberList() {
        // Returns the live list, not a copy.
        return this.testNumberList;
    }

    /**
     * @return the welcomeDialogEnabled
     */
    public boolean isWelcomeDialogEnabled() {
        return this.welcomeDialogEnabled;
    }

    /**
     * @param welcomeDialogEnabled the welcomeDialogEnabled to set
     */
    public void setWelcomeDialogEnabled(boolean welcomeDialogEnabled) {
        this.welcomeDialogEnabled = welcomeDialogEnabled;
    }

    public boolean isConfirmationDialogEnabled() {
        return this.confirmationDialogEnabled;
    }

    /**
     * The argument is written to confirmationDialogEnabled; welcomeDialogEnabled is not changed
     * here.
     */
    public void setConfirmationDialogEnabled(boolean welcomeDialogEnabled) {
        this.confirmationDialogEnabled = welcomeDialogEnabled;
    }

    /**
     * Read independently of isConfirmationDialogEnabled; this getter does not check that the
     * dialog is enabled.
     */
    public boolean isConfirmationDialogRecurring() {
        return this.confirmationDialogRecurring;
    }

    public void setConfirmationDialogRecurring(boolean confirmationDialogRecurring) {
        this.confirmationDialogRecurring = confirmationDialogRecurring;
    }

    public String getTabSelectedOnLogin() {
        return this.tabSelectedOnLogin;
    }

    public void setTabSelectedOnLogin(String tabSelectedOnLogin) {
        // Stored lowercased using the default locale, so comparisons against the stored value
        // should use lowercase. A null argument throws NullPointerException.
        this.tabSelectedOnLogin = tabSelectedOnLogin.toLowerCase();
    }

    /**
     * @return menu tabs order
     */
    public ArrayList<OrderedTab> getOrderedTabsList() {
        // Returns the list passed to setOrderedTabsList, or null if none was set.
        return this.orderedTabsList;
    }

    /**
     * @param orderedTabsList new menu tabs order
     */
    public void setOrderedTabsList(ArrayList<OrderedTab> orderedTabsList) {
        this.orderedTabsList = orderedTabsList;
    }

    /**
     * @return the isDirectoryIntegrationEnabled
     */
    public boolean isDirectoryIntegrationEnabled() {
        // Turning this off also turns off isDirectorySearchEnabled, whatever the search flag
        // itself holds.
        return this.isDirectoryIntegrationEnabled;
    }

    /**
     * @param isDirectoryIntegrationEnabled the isDirectoryIntegrationEnabled to set
     */
    public void setDirectoryIntegrationEnabled(boolean isDirectoryIntegrationEnabled) {
        this.isDirectoryIntegrationEnabled = isDirectoryIntegrationEnabled;
    }

    /**
     * @return the isDirectorySearchEnabled
     */
    public boolean isDirectorySearchEnabled() {
        // Server search needs both flags: search true with integration false yields false.
        return this.isDirectorySearchEnabled && this.isDirectoryIntegrationEnabled;
    }

    /**
     * @param isDirectorySearchEnabled the isDirectorySearchEnabled to set
     */
    public void setDirectorySearchEnabled(boolean isDirectorySearchEnabled) {
        // Stored as given; the getter still requires directory integration.
        this.isDirectorySearchEnabled = isDirectorySearchEnabled;
    }

    /**
     * @return the isPreventDuplicationEnabled
     */
    public boolean isPreventDuplicationEnabled() {
        return this.isPreventDuplicationEnabled;
    }

    /**
     * @param isPreventDuplicationEnabled the isPreventDuplicationEnabled to set
     */
    public void setPreventDuplicationEnabled(boolean isPreventDuplicationEnabled) {
        this.isPreventDuplicationEnabled = isPreventDuplicationEnabled;
    }

    /**
     * Defines whether BroadworksAnywhere tab is visible in App
     */
    private boolean isBroadworksAnywhereShown = true;

    /**
     * @return the isBroadworksAnywhereShown
     */
    public boolean isBroadworksAnywhereShown() {
        return this.isBroadworksAnywhereShown;
    }

    /**
     * @param isBroadworksAnywhereShown the isBroadworksAnywhereShown to set
     */
    public void setBroadworksAnywhereShown(boolean isBroadworksAnywhereShown) {
        this.isBroadworksAnywhereShown = isBroadworksAnywhereShown;
    }

    /**
     * Defines if the BroadworksAnywhere should be enabled on login
     */
    private boolean isBroadworksAnywhereMandatory = false;

    /**
     * @return the isBroadworksAnywhereMandatory
     */
    public boolean isBroadworksAnywhereMandatory() {
        // Independent of isBroadworksAnywhereShown; this class does not tie the two flags
        // together.
        return this.isBroadworksAnywhereMandatory;
    }

    /**
     * @param isBroadworksAnywhereMandatory the isBroadworksAnywhereMandatory to set
     */
    public void setBroadworksAnywhereMandatory(boolean isBroadworksAnywhereMandatory) {
        this.isBroadworksAnywhereMandatory = isBroadworksAnywhereMandatory;
    }

    /**
     * Defines whether BroadworksAnywhere description is shown in App
     */
    private boolean isBroadworksAnywhereDescriptionShown = true;

    /**
     * @return the isBroadworksAnywhereDescriptionShown
     */
    public boolean isBroadworksAnywhereDescriptionShown() {
        return this.isBroadworksAnywhereDescriptionShown;
    }

    /**
     * @param isBroadworksAnywhereDescriptionShown the isBroadworksAnywhereDescriptionShown to set
     */
    public void setBroadworksAnywhereDescriptionShown(boolean isBroadworksAnywhereDescriptionShown) {
        this.isBroadworksAnywhereDescriptionShown = isBroadworksAnywhereDescriptionShown;
    }

    /**
     * Defines whether "Call Control" is shown in BroadworksAnywhere Preferences in App
     */
    private boolean isBroadworksAnywhereCallControlShown = true;

    /**
     * @return the isBroadworksAnywhereCallControlShown
     */
    public boolean isBroadworksAnywhereCallControlShown() {
        return this.isBroadworksAnywhereCallControlShown;
    }

    /**
     * @param isBroadworksAnywhereCallControlShown the isBroadworksAnywhereCallControlShown to set
     */
    public void setBroadworksAnywhereCallControlShown(boolean isBroadworksAnywhereCallControlShown) {
        this.isBroadworksAnywhereCallControlShown = isBroadworksAnywhereCallControlShown;
    }

    /**
     * Defines whether "Diversion Inhibitor" is shown in BroadworksAnywhere Preferences in App
     */
    private boolean isBroadworksAnywhereDiversionInhibitorShown = true;

    /**
     * @return the isBroadworksAnywhereDiversionInhibitorShown
     */
    public boolean isBroadworksAnywhereDiversionInhibitorShown() {
        return this.isBroadworksAnywhereDiversionInhibitorShown;
    }

    /**
     * @param isBroadworksAnywhereDiversionInhibitorShown the isBroadworksAnywhereDiversionInhibitorShown to set
     */
    public void setBroadworksAnywhereDiversionInhibitorShown(boolean isBroadworksAnywhereDiversionInhibitorShown) {
        this.isBroadworksAnywhereDiversionInhibitorShown = isBroadworksAnywhereDiversionInhibitorShown;
    }

    /**
     * Defines whether "Answer Confirmation" is shown in BroadworksAnywhere Preferences in App
     */
    private boolean isBroadworksAnywhereAnswerConfirmationShown = true;

    /**
     * @return the isBroadworksAnywhereAnswerConfirmationShown
     */
    public boolean isBroadworksAnywhereAnswerConfirmationShown() {
        return this.isBroadworksAnywhereAnswerConfirmationShown;
    }

    /**
     * @param isBroadworksAnywhereAnswerConfirmationShown the isBroadworksAnywhereAnswerConfirmationShown to set
     */
    public void setBroadworksAnywhereAnswerConfirmationShown(boolean isBroadworksAnywhereAnswerConfirmationShown) {
        this.isBroadworksAnywhereAnswerConfirmationShown = isBroadworksAnywhereAnswerConfirmationShown;
    }

    /**
     * Defines whether BroadworksMobility tab is visible in App
     */
    private boolean isBroadworksMobilityShown = true;

    /**
     * @return the isBroadworksMobilityShown
     */
    public boolean isBroadworksMobilityShown() {
        // The BroadWorks Mobility flags parallel the Anywhere ones but are stored separately, so
        // changing one set leaves the other unchanged.
        return this.isBroadworksMobilityShown;
    }

    /**
     * @param isBroadworksMobilityShown the isBroadworksMobilityShown to set
     */
    public void setBroadworksMobilityShown(boolean isBroadworksMobilityShown) {
        this.isBroadworksMobilityShown = isBroadworksMobilityShown;
    }

    /**
     * Defines whether "Call Control" is shown in BroadworksMobility Preferences in App
     */
    private boolean isBroadworksMobilityCallControlShown = true;

    /**
     * @return the isBroadworksMobilityCallControlShown
     */
    public boolean isBroadworksMobilityCallControlShown() {
        return this.isBroadworksMobilityCallControlShown;
    }

    /**
     * @param isBroadworksMobilityCallControlShown the isBroadworksMobilityCallControlShown to set
     */
    public void setBroadworksMobilityCallControlShown(boolean isBroadworksMobilityCallControlShown) {
        this.isBroadworksMobilityCallControlShown = isBroadworksMobilityCallControlShown;
    }

    /**
     * Defines whether "Diversion Inhibitor" is shown in BroadworksMobility Preferences in App
     */
    private boolean isBroadworksMobilityDiversionInhibitorShown = true;

    /**
     * @return the isBroadworksMobilityDiversionInhibitorShown
     */
    public boolean isBroadworksMobilityDiversionInhibitorShown() {
        return this.isBroadworksMobilityDiversionInhibitorShown;
    }

    /**
     * @param isBroadworksMobilityDiversionInhibitorShown the isBroadworksMobilityDiversionInhibitorShown to set
     */
    public void setBroadworksMobilityDiversionInhibitorShown(boolean isBroadworksMobilityDiversionInhibitorShown) {
        this.isBroadworksMobilityDiversionInhibitorShown = isBroadworksMobilityDiversionInhibitorShown;
    }

    /**
     * Defines whether "Answer Confirmation" is shown in BroadworksMobility Preferences in App
     */
    private boolean isBroadworksMobilityAnswerConfirmationShown = true;

    /**
     * @return the isBroadworksMobilityAnswerConfirmationShown
     */
    public boolean isBroadworksMobilityAnswerConfirmationShown() {
        return this.isBroadworksMobilityAnswerConfirmationShown;
    }

    /**
     * @param isBroadworksMobilityAnswerConfirmationShown the isBroadworksMobilityAnswerConfirmationShown to set
     */
    public void setBroadworksMobilityAnswerConfirmationShown(boolean isBroadworksMobilityAnswerConfirmationShown) {
        this.isBroadworksMobilityAnswerConfirmationShown = isBroadworksMobilityAnswerConfirmationShown;
    }

    // XSI Events Channels
    private int xsiChannelHeartbeat = 10000;

    /**
     * Returns 10000 unless setXsiChannelHeartbeat has changed it; the setter does no range check.
     */
    public int getXsiChannelHeartbeat() {
        return this.xsiChannelHeartbeat;
    }

    public void setXsiChannelHeartbeat(int xsiChannelHeartbeat) {
        this.xsiChannelHeartbeat = xsiChannelHeartbeat;
    }

    private boolean xsiTransferCallEnabled = false;

    public boolean isXsiTransferCallEnabled() {
        // Separate from isTransferEnabled and the transfer type; no method in this class combines
        // them.
        return this.xsiTransferCallEnabled;
    }

    public void setXsiTransferCallEnabled(boolean xsiTransferCallEnabled) {
        this.xsiTransferCallEnabled = xsiTransferCallEnabled;
    }

    private boolean xsiConferenceCallEnabled = false;

    public boolean isXsiConferenceCallEnabled() {
        // Separate from isConferenceEnabled and its URI check.
        return this.xsiConferenceCallEnabled;
    }

    public void setXsiConferenceCallEnabled(boolean xsiConferenceCallEnabled) {
        this.xsiConferenceCallEnabled = xsiConferenceCallEnabled;
    }

    /**
     * Defines whether BroadworksMobility "group paging calls" setting is visible in App
     */
    private boolean isBroadworksMobilityGroupPagingCallsShown = true;

    /**
     * @return the isBroadworksMobilityGroupPagingCallsShown
     */
    public boolean isBroadworksMobilityGroupPagingCallsShown() {
        return this.isBroadworksMobilityGroupPagingCallsShown;
    }

    /**
     * @param isBroadworksMobilityGroupPagingCallsShown the isBroadworksMobilityGroupPagingCallsShown to set
     */
    public void setBroadworksMobilityGroupPagingCallsShown(boolean isBroadworksMobilityGroupPagingCallsShown) {
        this.isBroadworksMobilityGroupPagingCallsShown = isBroadworksMobilityGroupPagingCallsShown;
    }

    /**
     * Defines whether BroadworksMobility "click to dial calls" setting is visible in App
     */
    private boolean isBroadworksMobilityClickToDialCallsShown = true;

    /**
     * @return the isBroadworksMobilityClickToDialCallsShown
     */
    public boolean isBroadworksMobilityClickToDialCallsShown() {
        return this.isBroadworksMobilityClickToDialCallsShown;
    }

    /**
     * @param isBroadworksMobilityClickToDialCallsShown the isBroadworksMobilityClickToDialCallsShown to set
     */
    public void setBroadworksMobilityClickToDialCallsShown(boolean isBroadworksMobilityClickToDialCallsShown) {
        this.isBroadworksMobilityClickToDialCallsShown = isBroadworksMobilityClickToDialCallsShown;
    }

    /**
     * Defines whether BroadworksMobility "phones to ring" settings are visible in App
     */
    private boolean isBroadworksMobilityPhonesToRingShown = true;

    /**
     * @return the isBroadworksMobilityPhonesToRingShown
     */
    public boolean isBroadworksMobilityPhonesToRingShown() {
        return this.isBroadworksMobilityPhonesToRingShown;
    }

    /**
     * @param isBroadworksMobilityPhonesToRingShown the isBroadworksMobilityPhonesToRingShown to set
     */
    public void setBroadworksMobilityPhonesToRingShown(boolean isBroadworksMobilityPhonesToRingShown) {
        this.isBroadworksMobilityPhonesToRingShown = isBroadworksMobilityPhonesToRingShown;
    }

    /**
     * Defines whether BroadworksMobility "persona management" setting is visible in App
     */
    private boolean isBroadworksMobilityPersonaManagementShown = false;

    /**
     * @return the isBroadworksMobilityPersonaManagementShown
     */
    public boolean isBroadworksMobilityPersonaManagementShown() {
        // Among the Mobility flags, this is the only one that starts false.
        return this.isBroadworksMobilityPersonaManagementShown;
    }

    /**
     * @param isBroadworksMobilityPersonaManagementEnabled the isBroadworksMobilityPersonaManagementEnabled to set
     */
    public void setBroadworksMobilityPersonaManagementShown(boolean isBroadworksMobilityPersonaManagementEnabled) {
        this.isBroadworksMobilityPersonaManagementShown = isBroadworksMobilityPersonaManagementEnabled;
    }

    /**
     * Defines whether "Call Waiting" is shown in Call Settings in App
     */
    private boolean isCallWaitingShown = false;

    /**
     * @return the isCallWaitingShown
     */
    public boolean isCallWaitingShown() {
        // Call Waiting starts hidden, as does Personal Assistant; most other Call Settings entries
        // in this class start shown.
        return this.isCallWaitingShown;
    }

    /**
     * @param isCallWaitingShown the isCallWaitingShown to set
     */
    public void setCallWaitingShown(boolean isCallWaitingShown) {
        this.isCallWaitingShown = isCallWaitingShown;
    }

    /**
     * Defines whether "Remote Office" is shown in Call Settings in App
     */
    private boolean isRemoteOfficeShown = true;

    /**
     * @return the isRemoteOfficeShown
     */
    public boolean isRemoteOfficeShown() {
        return this.isRemoteOfficeShown;
    }

    /**
     * @param isRemoteOfficeShown the isRemoteOfficeShown to set
     */
    public void setRemoteOfficeShown(boolean isRemoteOfficeShown) {
        this.isRemoteOfficeShown = isRemoteOfficeShown;
    }

    /**
     * Defines whether "Call Forwarding Always" is shown in Call Settings in App
     */
    private boolean isCallForwardingAlwaysShown = true;

    /**
     * @return the isCallForwardingAlwaysShown
     */
    public boolean isCallForwardingAlwaysShown() {
        return this.isCallForwardingAlwaysShown;
    }

    /**
     * @param isCallForwardingAlwaysSShown the isCallForwardingAlwaysSShown to set
     */
    public void setCallForwardingAlwaysShown(boolean isCallForwardingAlwaysSShown) {
        this.isCallForwardingAlwaysShown = isCallForwardingAlwaysSShown;
    }

    /**
     * Defines whether "Personal Assistant" is shown in Call Settings in App
     */
    private boolean isPersonalAssistantShown = false;

    /**
     * @return the isPersonalAssistantShown
     */
    public boolean isPersonalAssistantShown() {
        return this.isPersonalAssistantShown;
    }

    /**
     * @param isPersonalAssistantShown the isPersonalAssistantShown to set
     */
    public void setPersonalAssistantShown(boolean isPersonalAssistantShown) {
        this.isPersonalAssistantShown = isPersonalAssistantShown;
    }

    /**
     * Defines whether "My Telephone Number" is shown in Call Settings in App
     */
    private boolean isMyTelephoneNumberShown = true;

    /**
     * @return the isMyTelephoneNumberShown
     */
    public boolean isMyTelephoneNumberShown() {
        return this.isMyTelephoneNumberShown;
    }

    /**
     * @param isMyTelephoneNumberShown the isMyTelephoneNumberShown to set
     */
    public void setMyTelephoneNumberShown(boolean isMyTelephoneNumberShown) {
        this.isMyTelephoneNumberShown = isMyTelephoneNumberShown;
        // Besides setting the field, this pushes the value to the CallSettings singleton so both
        // copies match. The other Call Settings show setters update only this object.
        CallSettings.getInstance().setMyTelephoneNumberShown(isMyTelephoneNumberShown);
    }

    /**
     * Defines whether "Call Forwarding Busy" is shown in Call Settings in App
     */
    private boolean isCallForwardingBusyShown = true;

    /**
     * @return the isCallForwardingBusyShown
     */
    public boolean isCallForwardingBusyShown() {
        return this.isCallForwardingBusyShown;
    }

    /**
     * @param isCallForwardingBusyESShown the isCallForwardingBusyESShown to set
     */
    public void setCallForwardingBusyShown(boolean isCallForwardingBusyESShown) {
        this.isCallForwardingBusyShown = isCallForwardingBusyESShown;
    }

    /**
     * Defines whether "Call Forwarding Not Reachable" is shown in Call Settings in App
     */
    private boolean isCallForwardingNotReachableShown = true;

    /**
     * @return the isCallForwardingNotReachableShown
     */
    public boolean isCallForwardingNotReachableShown() {
        return this.isCallForwardingNotReachableShown;
    }

    /**
     * @param isCallForwardingNotReachableEShown the isCallForwardingNotReachableEShown to set
     */
    public void setCallForwardingNotReachableShown(boolean isCallForwardingNotReachableEShown) {
        this.isCallForwardingNotReachableShown = isCallForwardingNotReachableEShown;
    }

    /**
     * Defines whether "Call Forwarding No Answer" is shown in Call Settings in App
     */
    private boolean isCallForwardingNoAnswerShown = true;

    /**
     * @return the isCallForwardingNoAnswerShown
     */
    public boolean isCallForwardingNoAnswerShown() {
        return this.isCallForwardingNoAnswerShown;
    }

    /**
     * @param isCallForwardingNoAnswerShown the isCallForwardingNoAnswerShown to set
     */
    public void setCallForwardingNoAnswerShown(boolean isCallForwardingNoAnswerShown) {
        this.isCallForwardingNoAnswerShown = isCallForwardingNoAnswerShown;
    }

    /**
     * Defines whether "Calling Line ID Delivery Blocking" is shown in Call Settings in App
     */
    private boolean isCallingLineIdDeliveryBlockingShown = true;

    /**
     * @return the isCallingLineIdDeliveryBlockingShown
     */
    public boolean isCallingLineIdDeliveryBlockingShown() {
        return this.isCallingLineIdDeliveryBlockingShown;
    }

    /**
     * @param isCallingLineIdDeliveryBlockingShown the isCallingLineIdDeliveryBlockingShown to set
     */
    public void setCallingLineIdDeliveryBlockingShown(boolean isCallingLineIdDeliveryBlockingShown) {
        this.isCallingLineIdDeliveryBlockingShown = isCallingLineIdDeliveryBlockingShown;
    }

    /**
     * Defines whether "Do Not Disturb" is shown in Call Settings in App
     */
    private boolean isDoNotDisturbShown = true;

    /**
     * @return the isDoNotDisturbShown
     */
    public boolean isDoNotDisturbShown() {
        return this.isDoNotDisturbShown;
    }

    /**
     * @param isDoNotDisturbShown the isDoNotDisturbShown to set
     */
    public void setDoNotDisturbShown(boolean isDoNotDisturbShown) {
        this.isDoNotDisturbShown = isDoNotDisturbShown;
    }

    /**
     * Defines whether "Simultaneous Ring Personal" is shown in Call Settings in App
     */
    private boolean isSimultaneousRingPersonalShown = true;

    /**
     * @return the isSimultaneousRingPersonalShown
     */
    public boolean isSimultaneousRingPersonalShown() {
        return this.isSimultaneousRingPersonalShown;
    }

    /**
     * @param isSimultaneousRingPersonalShown the isSimultaneousRingPersonalShown to set
     */
    public void setSimultaneousRingPersonalShown(boolean isSimultaneousRingPersonalShown) {
        this.isSimultaneousRingPersonalShown = isSimultaneousRingPersonalShown;
    }

    /**
     * Defines whether "Connected Line Identification Presentation" is shown in Call Settings in App
     */
    private boolean isConnectedLineIdentificationPresentationShown = true;

    /**
     * @return the isConnectedLineIdentificationPresentationShown
     */
    public boolean isConnectedLineIdentificationPresentationShown() {
        return this.isConnectedLineIdentificationPresentationShown;
    }

    /**
     * @param isConnectedLineIdentificationPresentationShown
     */
    public void setConnectedLineIdentificationPresentationShown(boolean isConnectedLineIdentificationPresentationShown) {
        this.isConnectedLineIdentificationPresentationShown = isConnectedLineIdentificationPresentationShown;
    }

    /**
     * Defines whether "Connected Line Identification Restriction" is shown in Call Settings in App
     */
    private boolean isConnectedLineIdentificationRestrictionShown = true;

    /**
     * @return the isConnectedLineIdentificationRestrictionShown
     */
    public boolean isConnectedLineIdentificationRestrictionShown() {
        return this.isConnectedLineIdentificationRestrictionShown;
    }

    /**
     * @param isConnectedLineIdentificationRestrictionShown
     */
    public void setConnectedLineIdentificationRestrictionShown(boolean isConnectedLineIdentificationRestrictionShown) {
        this.isConnectedLineIdentificationRestrictionShown = isConnectedLineIdentificationRestrictionShown;
    }

    /**
     * Defines whether "Extended Call Control" is enabled
     */
    private boolean isExtendedCallControlEnabled = true;

    /**
     * @return isExtendedCallControlEnabled
     */
    public boolean isExtendedCallControlEnabled() {
        return this.isExtendedCallControlEnabled;
    }

    /**
     * @param isExtendedCallControlEnabled
     */
    public void setExtendedCallControlEnabled(boolean isExtendedCallControlEnabled) {
        this.isExtendedCallControlEnabled = isExtendedCallControlEnabled;
    }

    private boolean isExtendedCallControlWindowEnabled = false;

    /**
     * @return isExtendedCallControlWindowEnabled
     */
    public boolean isExtendedCallControlWindowEnabled() {
        // Not combined with isExtendedCallControlEnabled here, so callers that need both must
        // check both.
        return this.isExtendedCallControlWindowEnabled;
    }

    /**
     * @param isExtendedCallControlWindowEnabled
     */
    public void setExtendedCallControlWindowEnabled(boolean isExtendedCallControlWindowEnabled) {
        this.isExtendedCallControlWindowEnabled = isExtendedCallControlWindowEnabled;
    }

    /**
     * The deployment type starts as ott, and both device types start as empty strings rather than
     * null.
     */
    private String extendedCallControlDeploymentType = "ott";
    private String extendedCallDeviceTypeIncomingCalls = "";
    private String extendedCallDeviceTypeOutgoingCalls = "";

    /**
     * @return is Extended Call Deployment over the top
     */
    public boolean isExtendedCallcontrolDeploymentOTT() {
        // An exact, case-sensitive match. The three deployment checks are mutually exclusive, and
        // all of them return false for null or any other string.
        return "ott".equals(this.extendedCallControlDeploymentType);
    }

    /**
     * @return is Extended Call Deployment SCF
     */
    public boolean isExtendedCallcontrolDeploymentSCF() {
        // Matches only the exact string mno_scf.
        return "mno_scf".equals(this.extendedCallControlDeploymentType);
    }

    /**
     * @return is Extended Call Deployment SCA
     */
    public boolean isExtendedCallcontrolDeploymentSCA() {
        // Matches only the exact string mno_sca, so MNO_SCA returns false.
        return "mno_sca".equals(this.extendedCallControlDeploymentType);
    }

    /**
     * @param extendedCallControlDeploymentType
     */
    public void setExtendedCallControlDeploymentType(String extendedCallControlDeploymentType) {
        // Stored unchecked. A value outside the three known strings makes every
        // isExtendedCallcontrolDeployment check return false.
        this.extendedCallControlDeploymentType = extendedCallControlDeploymentType;
    }

    /**
     * @return extendedCallDeviceTypeIncomingCalls
     */
    public String getExtendedCallControlDeviceTypeIncomingCalls() {
        // Starts as an empty string; the setter stores any value as given.
        return this.extendedCallDeviceTypeIncomingCalls;
    }

    /**
     * @param extendedCallDeviceTypeIncomingCalls
     */
    public void setExtendedCallControlDeviceTypeIncomingCalls(String extendedCallDeviceTypeIncomingCalls) {
        this.extendedCallDeviceTypeIncomingCalls = extendedCallDeviceTypeIncomingCalls;
    }

    /**
     * @return extendedCallDeviceTypeOutgoingCalls
     */
    public String getExtendedCallControlDeviceTypeOutgoingCalls() {
        return this.extendedCallDeviceTypeOutgoingCalls;
    }

    /**
     * @param extendedCallDeviceTypeOutgoingCalls
     */
    public void setExtendedCallControlDeviceTypeOutgoingCalls(String extendedCallDeviceTypeOutgoingCalls) {
        this.extendedCallDeviceTypeOutgoingCalls = extendedCallDeviceTypeOutgoingCalls;
    }

    /**
     * Defines whether "Default Call Type" is shown in Call Settings in App
     */
    private boolean isDefaultCallTypeShown = true;

    /**
     * @return the isDefaultCallTypeShown
     */
    public boolean isDefaultCallTypeShown() {
        // The default call type choices below (mobile, VoIP, call back, call through, always ask)
        // each have their own shown flag. All of them start true and are independent of this one.
        return this.isDefaultCallTypeShown;
    }

    /**
     * @param isDefaultCallTypeShown the isDefaultCallTypeShown to set
     */
    public void setDefaultCallTypeShown(boolean isDefaultCallTypeShown) {
        this.isDefaultCallTypeShown = isDefaultCallTypeShown;
    }

    /**
     * Defines whether "Mobile" is shown in Call Settings in App
     */
    private boolean isMobileShown = true;

    /**
     * @return the isMobileShown
     */
    public boolean isMobileShown() {
        return this.isMobileShown;
    }

    /**
     * @param isMobileShown the isMobileShown to set
     */
    public void setMobileShown(boolean isMobileShown) {
        this.isMobileShown = isMobileShown;
    }

    /**
     * Defines whether "VoIP" is shown in Call Settings in App
     */
    private boolean isVoipShown = true;

    /**
     * @return the isVoipShown
     */
    public boolean isVoipShown() {
        return this.isVoipShown;
    }

    /**
     * @param isVoipShown the isVoipShown to set
     */
    public void setVoipShown(boolean isVoipShown) {
        this.isVoipShown = isVoipShown;
    }

    /**
     * Defines whether "Call Back" is shown in Call Settings in App
     */
    private boolean isCallBackShown = true;

    /**
     * @return the isCallBackShown
     */
    public boolean isCallBackShown() {
        return this.isCallBackShown;
    }

    /**
     * @param isCallBackShown the isCallBackShown to set
     */
    public void setCallBackShown(boolean isCallBackShown) {
        this.isCallBackShown = isCallBackShown;
    }

    /**
     * Defines whether "Call Through" is shown in Call Settings in App
     */
    private boolean isCallThroughShown = true;

    /**
     * @return the isCallThroughShown
     */
    public boolean isCallThroughShown() {
        return this.isCallThroughShown;
    }

    /**
     * @param isCallThroughShown the isCallThroughShown to set
     */
    public void setCallThroughShown(boolean isCallThroughShown) {
        this.isCallThroughShown = isCallThroughShown;
    }

    /**
     * Defines whether "Always Ask" is shown in Call Settings in App
     */
    private boolean isAlwaysAskShown = true;

    /**
     * @return the isAlwaysAskShown
     */
    public boolean isAlwaysAskShown() {
        return this.isAlwaysAskShown;
    }

    /**
     * @param isAlwaysAskShown the isAlwaysAskShown to set
     */
    public void setAlwaysAskShown(boolean isAlwaysAskShown) {
        this.isAlwaysAskShown = isAlwaysAskShown;
    }

    /**
     * Defines whether cs calls are allowed in Call Settings in App
     */
    public boolean isCallsCircuitSwitchedEnabled() {
        return this.isCallsCircuitSwitchedEnabled;
    }

    /**
     * @param isCallsCircuitSwitchedEnabled the isCallsCircuitSwitchedEnabled to set
     */
    public void setCallsCircuitSwitchedEnabled(boolean isCallsCircuitSwitchedEnabled) {
        // A stored flag. Transfer to circuit switch has its own flag and is not derived from this
        // one.
        this.isCallsCircuitSwitchedEnabled = isCallsCircuitSwitchedEnabled;
    }

    /**
     * @return the audioCodecsArray
     */
    public ArrayList<String> getAudioCodecsArray() {
        // Returns the stored reference, which is null if the setter was never called.
        return this.audioCodecsArray;
    }

    /**
     * @param codecsArray the audioCodecsArray to set
     */
    public void setAudioCodecsArray(ArrayList<String> codecsArray) {
        this.audioCodecsArray = codecsArray;
    }

    /**
     * @return the videoCodecsArray
     */
    public ArrayList<String> getVideoCodecsArray() {
        return this.videoCodecsArray;
    }

    /**
     * @param codecsArray the videoCodecsArray to set
     */
    public void setVideoCodecsArray(ArrayList<String> codecsArray) {
        this.videoCodecsArray = codecsArray;
    }

    /**
     * @return the isXsiCacheEnabled
     */
    public boolean isXsiCacheEnabled() {
        return this.isXsiCacheEnabled;
    }

    /**
     * @param isXsiCacheEnabled the isXsiCacheEnabled to set
     */
    public void setXsiCacheEnabled(boolean isXsiCacheEnabled) {
        // A stored flag only; the directory source list does not depend on it.
        this.isXsiCacheEnabled = isXsiCacheEnabled;
    }

    /**
     * @return the isEnterpriseSourceEnabled
     */
    public boolean isEnterpriseSourceEnabled() {
        // Read by getXsiDirectorySources; starts true.
        return this.isEnterpriseSourceEnabled;
    }

    /**
     * @param isEnterpriseSourceEnabled the isEnterpriseSourceEnabled to set
     */
    public void setEnterpriseSourceEnabled(boolean isEnterpriseSourceEnabled) {
        this.isEnterpriseSourceEnabled = isEnterpriseSourceEnabled;
    }

    /**
     * @return the isEnterpriseCommonSourceEnabled
     */
    public boolean isEnterpriseCommonSourceEnabled() {
        return this.isEnterpriseCommonSourceEnabled;
    }

    /**
     * @param isEnterpriseCommonSourceEnabled the isEnterpriseCommonSourceEnabled to set
     */
    public void setEnterpriseCommonSourceEnabled(boolean isEnterpriseCommonSourceEnabled) {
        this.isEnterpriseCommonSourceEnabled = isEnterpriseCommonSourceEnabled;
    }

    /**
     * @return the isPersonalSourceEnabled
     */
    public boolean isPersonalSourceEnabled() {
        return this.isPersonalSourceEnabled;
    }

    /**
     * @param isPersonalSourceEnabled the isPersonalSourceEnabled to set
     */
    public void setPersonalSourceEnabled(boolean isPersonalSourceEnabled) {
        this.isPersonalSourceEnabled = isPersonalSourceEnabled;
    }

    /**
     * @return the isGroupCommonSourceEnabled
     */
    public boolean isGroupCommonSourceEnabled() {
        return this.isGroupCommonSourceEnabled;
    }

    /**
     * @param isGroupCommonSourceEnabled the isGroupCommonSourceEnabled to set
     */
    public void setGroupCommonSourceEnabled(boolean isGroupCommonSourceEnabled) {
        this.isGroupCommonSourceEnabled = isGroupCommonSourceEnabled;
    }

    /**
     * @return xsiDirSources
     */
    public List<SubDirectoryTypes> getXsiDirectorySources() {
        // Builds a new list on each call from the four source flags, in a fixed order: enterprise,
        // personal, enterprise common, group common. With only personal and group common on, the
        // result is [PERSONAL, GROUP_COMMON]; with all four off it is an empty list, never null.
        List<SubDirectoryTypes> dirTypes = new ArrayList<SubDirectoryTypes>();

        // The order of these checks sets the order of the returned sources.
        if (isEnterpriseSourceEnabled()) {
            dirTypes.add(SubDirectoryTypes.ENTERPRISE);
        }
        if (isPersonalSourceEnabled()) {
            dirTypes.add(SubDirectoryTypes.PERSONAL);
        }
        if (isEnterpriseCommonSourceEnabled()) {
            dirTypes.add(SubDirectoryTypes.ENTERPRISE_COMMON);
        }
        if (isGroupCommonSourceEnabled()) {
            dirTypes.add(SubDirectoryTypes.GROUP_COMMON);
        }
        return dirTypes;
    }

    /**
     * @return the xsiSearchDelay
     */
    public int getXsiSearchDelay() {
        return this.xsiSearchDelay;
    }

    /**
     * @param xsiSearchDelay the xsiSearchDelay to set
     */
    public void setXsiSearchDelay(int xsiSearchDelay) {
        // Accepted without a range check.
        this.xsiSearchDelay = xsiSearchDelay;
    }

    /**
     * @return the xsiMininalSearchStringLength
     */
    public int getXsiMininalSearchStringLength() {
        return this.xsiMininalSearchStringLength;
    }

    /**
     * @param xsiMininalSearchStringLength the xsiMininalSearchStringLength to set
     */
    public void setXsiMininalSearchStringLength(int xsiMininalSearchStringLength) {
        this.xsiMininalSearchStringLength = xsiMininalSearchStringLength;
    }

    /**
     * @return the show sort order flag
     */
    public boolean isShowSortOrder() {
        return this.showSortOrder;
    }

    /**
     * @param showSortOrder the show sort order flag to set
     */
    public void setShowSortOrder(boolean showSortOrder) {
        this.showSortOrder = showSortOrder;
    }

    /**
     * @return the sort order
     */
    public String getSortOrder() {
        return this.sortOrder;
    }

    /**
     * @param sortOrder the sort order to set
     */
    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * @return the show display order flag
     */
    public boolean isShowDisplayOrder() {
        return this.showDisplayOrder;
    }

    /**
     * @param showDisplayOrder the show display order flag to set
     */
    public void setShowDisplayOrder(boolean showDisplayOrder) {
        this.showDisplayOrder = showDisplayOrder;
    }

    /**
     * @return the display order
     */
    public String getDisplayOrder() {
        return this.displayOrder;
    }

    /**
     * @param displayOrder the display order to set
     */
    public void setDisplayOrder(String displayOrder) {
        this.displayOrder = displayOrder;
    }

    /**
     * @return the show short names flag
     */
    public boolean isShowShortNames() {
        return this.showShortNames;
    }

    /**
     * @param showShortNames flag
     */
    public void setShowShortNames(boolean showShortNames) {
        this.showShortNames = showShortNames;
    }

    /**
     * @return the short names behavior
     */
    public String getShortNames() {
        return this.shortNames;
    }

    /**
     * @param shortNames behavior
     */
    public void setShortNames(String shortNames) {
        this.shortNames = shortNames;
    }

    public boolean isAutomaticSyncEnabled() {
        // An exact match on automatic. Null or any other value, such as manual, turns automatic
        // sync off.
        return "automatic".equals(this.contactCardSyncFrom);
    }

    /**
     * @param contactCardSyncFrom the contactCardSyncFrom to set
     */
    public void setContactCardSyncFrom(String contactCardSyncFrom) {
        // Stored unchecked; isAutomaticSyncEnabled recognizes only automatic.
        this.contactCardSyncFrom = contactCardSyncFrom;
    }

    /**
     * Only the dialed number has separators stripped; configured entries are compared as stored,
     * ignoring case. A dialed 9-1-1 strips to 911 and matches a configured 911, but a configured
     * 9-1-1 cannot match a stripped number.
     */
    public boolean isEmergencyNumberFromConfig(String number) {
        boolean isEmergency = false;

        // A null or empty number, or a missing list, gives false without any stripping.
        if (!TextUtils.isEmpty(number) && (this.emergencyNumbersArray != null)) {
            String cleanNumber = PhoneNumberUtils.stripSeparators(number);

            for (String emNum : this.emergencyNumbersArray) {
                // The first match wins and the loop stops at once.
                if (cleanNumber.equalsIgnoreCase(emNum)) {
                    isEmergency = true;
                    break;
                }
            }
        }
        return isEmergency;
    }

    public void setEmergencyNumbersArray(ArrayList<String> emergencyNumbersArray) {
        this.emergencyNumbersArray = emergencyNumbersArray;
    }

    /**
     * Returns true for mode always. For one-time it returns true only until UCSharedPreference
     * records the acceptance. Any other value, empty or null gives false, and because matching is
     * exact, Always in another case also gives false.
     */
    public boolean shouldShowWarningDialogForEmergencyDialing() {

        boolean shouldShow = false;

        if (!TextUtils.isEmpty(this.showDialog)) {
            if ("always".equals(this.showDialog)) {
                shouldShow = true;
            } else if ("one-time".equals(this.showDialog)) {
                // The preference is read each time this branch runs, so a later acceptance changes
                // the result without touching this object.
                boolean isDialogAccepted = UCSharedPreference.isOneTimeEmergencyDialogAccepted();
                if (!isDialogAccepted) {
                    shouldShow = true;
                }
            }
        }
        return shouldShow;
    }

    public String getDialingBehavior() {
        // Returned as stored; this class does not interpret the value.
        return this.dialingBehavior;
    }

    /**
     * Sets the mode that shouldShowWarningDialogForEmergencyDialing interprets; the string is
     * stored unchanged.
     */
    public void setShowWarningDialogState(String showDialog) {
        this.showDialog = showDialog;
    }

    /**
     * @param dialingBehavior the dialingBehavior to set
     */
    public void setDialingBehavior(String dialingBehavior) {
        this.dialingBehavior = dialingBehavior;
    }

    // @formatter:off
    // FIELD SETTERS
    // @formatter:on

    public void setName(String name) {
        this.name = name;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    /**
     * Ports are stored without range checks, and each stays 0 if its setter is never called.
     */
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setDnsEnabled(boolean isDnsEnabled) {
        this.isDnsEnabled = isDnsEnabled;
    }

    public boolean isDnsEnabled() {
        return this.isDnsEnabled;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    /**
     * Declared after its setter, which is legal in Java; it stays null until setRecordName is
     * called.
     */
    private String recordName;

    public String getRecordName() {
        return this.recordName;
    }

    public void setRegisterHost(String registerHost) {
        this.registerHost = registerHost;
    }

    public void setRegisterPort(int registerPort) {
        this.registerPort = registerPort;
    }

    public void setLocalPort(int localPort) {
        this.mLocalPort = localPort;
    }

    /**
     * Overwrites the build-time default; passing null leaves getDomain returning null.
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * No check against CONNECTYPE_TCP or CONNECTYPE_UDP.
     */
    public void setConnectType(String connectType) {
        this.connectType = connectType;
    }

    public void setRcsTelUri(boolean rcsTelUri) {
        this.rcsTelUri = rcsTelUri;
    }

    public void setSipUserAgent(String sipUserAgent) {
        this.sipUserAgent = sipUserAgent;
    }

    public void setGroupServiceUri(String groupServiceUri) {
        this.groupServiceUri = groupServiceUri;
    }

    public void setMMTelEnabled(boolean mmTelEnabled) {
        this.mmtelEnabled = mmTelEnabled;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public void setPaniEnabled(boolean paniEnabled) {
        this.paniEnabled = paniEnabled;
    }

    public void setCallPullEnabled(boolean isCallPullEnabled) {
        this.isCallPullEnabled = isCallPullEnabled;
    }

    public void setGpsLocationUpdateInterval(long interval) {
        // Accepted without a range check.
        this.gpsLocationUpdateInterval = interval;
    }

    public void setChatEnabled(boolean chatEnabled) {
        this.chatEnabled = chatEnabled;
    }

    public void setChatTypingNotificationsEnabled(boolean chatTypingNotificationsEnabled) {
        this.chatTypingNotificationsEnabled = chatTypingNotificationsEnabled;
    }

    public void setCallLogsEnabled(boolean callLogsEnabled) {
        this.callLogsEnabled = callLogsEnabled;
    }

    public void setEnhancedCallLogsEnabled(boolean enhancedCallLogsEnabled) {
        this.enhancedCallLogsEnabled = enhancedCallLogsEnabled;
    }

    public void setAddCallogToBuddiesEnabled(boolean addCallLogToBuddiesEnabled) {
        this.addCallLogToBuddiesEnabled = addCallLogToBuddiesEnabled;
    }

    public void setIcsiRef(String icsiRef) {
        this.icsiRef = icsiRef;
    }

    public void setIariRef(String iariRef) {
        this.iariRef = iariRef;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setSipUserName(String sipUserName) {
        this.sipUserName = sipUserName;
    }

    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    public void setPhoneNumber(String newPhoneNumber) {
        this.phoneNumber = newPhoneNumber;
    }

    public void setOldXsiRoot(String oldXsiRoot) {
        this.oldXsiRoot = oldXsiRoot;
    }

    public void setVoicemailCenterNumber(String voicemailCenterNumber) {
        this.voicemailCenterNumber = voicemailCenterNumber;
    }

    public void setConferenceEnabled(boolean isConferenceEnabled) {
        // Sets only the flag; isConferenceEnabled also needs a usable conference URI.
        this.isConferenceEnabled = isConferenceEnabled;
    }

    public void setTransferEnabled(boolean isTransferEnabled) {
        // Also gates the three type-specific transfer checks.
        this.isTransferEnabled = isTransferEnabled;
    }

    /**
     * Stored as given. The transfer checks compare it ignoring case, so FULL behaves the same as
     * full.
     */
    public void setTransferType(String type) {
        this.transferType = type;
    }

    public void setTransferToCircuitSwitchEnabled(boolean isTransferToCircuitSwitchEnabled) {
        this.isTransferToCircuitSwitchEnabled = isTransferToCircuitSwitchEnabled;
    }

    public void setCallParkEnabled(boolean isCallParkEnabled) {
        this.isCallParkEnabled = isCallParkEnabled;
    }

    public void setConferenceServiceUri(String conferenceServiceUri) {
        // A null, empty or bare sip: URI here disables conferencing even when the flag is set.
        this.conferenceServiceUri = conferenceServiceUri;
    }

    // @formatter:off
    // GETTERS
    // @formatter:on

    public String getName() {
        return this.name;
    }

    public String getProxyHost() {
        return this.proxyHost;
    }

    public int getProxyPort() {
        return this.proxyPort;
    }

    public String getRegisterHost() {
        return this.registerHost;
    }

    public int getRegisterPort() {
        return this.registerPort;
    }

    public int getLocalPort() {
        return this.mLocalPort;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getConnectType() {
        return this.connectType;
    }

    public boolean isRcsTelUri() {
        return this.rcsTelUri;
    }

    public String getSipUserAgent() {
        return this.sipUserAgent;
    }

    public String getGroupServiceUri() {
        return this.groupServiceUri;
    }

    public boolean isMMTelEnabled() {
        return this.mmtelEnabled;
    }

    public String getRealm() {
        return this.realm;
    }

    public boolean isAudioEnabled() {
        return this.audioEnabled;
    }

    public boolean isVideoEnabled() {
        return this.videoEnabled;
    }

    public boolean isPaniEnabled() {
        return this.paniEnabled;
    }

    public boolean isCallPullEnabled() {
        return this.isCallPullEnabled;
    }

    public boolean isChatEnabled() {
        return this.chatEnabled;
    }

    public boolean isChatTypingNotificationsEnabled() {
        return this.chatTypingNotificationsEnabled;
    }

    public boolean isCallLogsEnabled() {
        return this.callLogsEnabled;
    }

    public boolean isEnhancedCallLogsEnabled() {
        return this.enhancedCallLogsEnabled;
    }

    public boolean isAddCallogToBuddiesEnabled() {
        return this.addCallLogToBuddiesEnabled;
    }

    public long getGpsLocationUpdateInterval() {
        return this.gpsLocationUpdateInterval;
    }

    public String getIcsiRef() {
        return this.icsiRef;
    }

    public String getIariRef() {
        return this.iariRef;
    }

    public String getTags() {
        return this.tags;
    }

    public String getSipUserName() {
        return this.sipUserName;
    }

    public String getSipPassword() {
        return this.sipPassword;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public String getOldXsiRoot() {
        return this.oldXsiRoot;
    }

    public String getVoicemailCenterNumber() {
        return this.voicemailCenterNumber;
    }

    /**
     * The raw flag only; the type-specific checks below also require it.
     */
    public boolean isTransferEnabled() {
        return this.isTransferEnabled;
    }

    public boolean isFullTransferEnabled() {
        // Full transfer needs the flag and a type of full in any case.
        return this.isTransferEnabled && TRANSFER_TYPE_FULL.equalsIgnoreCase(this.transferType);
    }

    public boolean isBlindTransferEnabled() {
        // Blind transfer is offered for type blind or full. Trace: type full gives true here and
        // in isTalkFirstTransferEnabled; type blind gives true here only; an unknown type gives
        // false in all three type checks, while isTransferEnabled can still be true.
        return this.isTransferEnabled
                && (TRANSFER_TYPE_BLIND.equalsIgnoreCase(this.transferType) || TRANSFER_TYPE_FULL
                        .equalsIgnoreCase(this.transferType));
    }

    public boolean isTalkFirstTransferEnabled() {
        // Talk-first is offered for type talk-first or full; type blind alone does not enable it.
        return this.isTransferEnabled
                && (TRANSFER_TYPE_TALK_FIRST.equalsIgnoreCase(this.transferType) || TRANSFER_TYPE_FULL
                        .equalsIgnoreCase(this.transferType));
    }

    public String getTransferType() {
        // Returns the type as stored, in its original case.
        return this.transferType;
    }

    public boolean isTransferToCircuitSwitchEnabled() {
        return this.isTransferToCircuitSwitchEnabled;
    }

    public boolean isCallParkEnabled() {
        return this.isCallParkEnabled;
    }

    public boolean isSecurityClassificationEnabled() {
        return this.isSecurityClassificationEnabled;
    }

    public void setSecurityClassificationEnabled(boolean isSecurityClassificationEnabled) {
        this.isSecurityClassificationEnabled = isSecurityClassificationEnabled;
    }

    public boolean isCallRecordingEnabled() {
        return this.isCallRecordingEnabled;
    }

    public void setCallRecordingEnabled(boolean isCallsRecordingEnabled) {
        this.isCallRecordingEnabled = isCallsRecordingEnabled;
    }

    public String getConferenceServiceUri() {
        return this.conferenceServiceUri;
    }

    public String getChatType() {
        return this.chatType;
    }

    public void setChatType(String chattype) {
        this.chatType = chattype;
    }

    private boolean broadworksAnywhereCallControlDefault = false;

    /**
     * The default state of the Anywhere call control option, kept separate from the flag that
     * decides whether the option is shown.
     */
    public boolean getBroadworksAnywhereCallControlDefault() {
        return this.broadworksAnywhereCallControlDefault;
    }

    public void setBroadworksAnywhereCallControlDefault(boolean defaultValue) {
        this.broadworksAnywhereCallControlDefault = defaultValue;
    }

    private boolean broadworksAnywhereDiversionInhibitorDefault = false;

    public boolean getBroadworksAnywhereDiversionInhibitorDefault() {
        return this.broadworksAnywhereDiversionInhibitorDefault;
    }

    public void setBroadworksAnywhereDiversionInhibitorDefault(boolean defaultValue) {
        this.broadworksAnywhereDiversionInhibitorDefault = defaultValue;
    }

    private boolean broadworksAnywhereAnswerConfirmationDefault = false;

    public boolean getBroadworksAnywhereAnswerConfirmationDefault() {
        return this.broadworksAnywhereAnswerConfirmationDefault;
    }

    public void setBroadworksAnywhereAnswerConfirmationDefault(boolean defaultValue) {
        this.broadworksAnywhereAnswerConfirmationDefault = defaultValue;
    }

    public boolean hasSipCredentials() {
        // Both values must be non-null and non-empty, so a user name without a password counts as
        // no credentials.
        return (!TextUtils.isEmpty(this.sipUserName) && !TextUtils.isEmpty(this.sipPassword));
    }

    public boolean hasXmppCredentials() {
        // Same rule for XMPP. Because setXMPPUserName ignores empty input, a name that was set
        // earlier survives an attempt to clear it.
        return (!TextUtils.isEmpty(this.xmppUserName) && !TextUtils.isEmpty(this.xmppPassword));
    }

    public void setXMPPUserName(String xmppUserName) {
        // Empty or null input is ignored and the previous name is kept. Otherwise the name is
        // lowercased with the default locale, so ABC@Host is stored as abc@host.
        if (!TextUtils.isEmpty(xmppUserName)) {
            this.xmppUserName = xmppUserName.toLowerCase();
        }
    }

    public void setXMPPPassword(String xmppPassword) {
        // Stored as given, unlike the user name, so its case is kept.
        this.xmppPassword = xmppPassword;
    }

    public void setXmppRegisterPort(int registerPort) {
        this.xmppRegisterPort = registerPort;
    }

    /**
     * Completes the user name and the domain from each other using Smack's address parsing, so
     * setXMPPUserName must run first. Trace: name u1 with domain dom gives an empty user part and
     * server part u1, so the name becomes u1@dom. Name u1@srv with an empty domain gives user u1
     * and server srv, so the domain becomes srv. Name u1@srv with domain dom keeps both as given.
     */
    public void setXmppDomain(String domain) {
        // The domain is stored first; the branch below may overwrite it when it is empty.
        this.xmppDomain = domain;

        String user = StringUtils.parseName(this.xmppUserName);
        String service = StringUtils.parseServer(this.xmppUserName);
        if (!TextUtils.isEmpty(domain)) {
            if (TextUtils.isEmpty(user)) {
                // Only a bare name gains the domain; a name that already has a user part keeps its
                // own server part.
                this.xmppUserName = service + "@" + domain;
            }
        } else {
            if (!TextUtils.isEmpty(user)) {
                // With no domain given, the server part of a full name becomes the domain. With a
                // bare name and no domain, the domain stays as passed.
                this.xmppDomain = service;
            }
        }
    }

    public void setResource(String resource) {
        this.xmppResource = resource;
    }

    public void setSecurityLevelEnabled(boolean isEnabled) {
        this.isXmppSecurityLevelEnabled = isEnabled;
    }

    public void setXmppSecurityLevel(String level) {
        // Stored without checking against the XMPP_SECURITY_LEVEL constants;
        // setSecurityLevelEnabled sets the enabled flag separately.
        this.xmppSecurityLevel = level;
    }

    public void setXmppChatRecordingEnabled(boolean isEnabled) {
        this.isXmppChatRecordingEnabled = isEnabled;
    }

    /**
     * This setter and the two after it write the XMPP SSL, SASL and SRV flags, which are read
     * through isXmppSSLEnabled, isXmppSASLEnabled and isXmppSrvEnabled.
     */
    public void setSSLAuthenticationEnabled(boolean isEnabled) {
        this.isXmppSSLEnabled = isEnabled;
    }

    public void setSASLAuthenticationEnabled(boolean isEnabled) {
        this.isXmppSASLEnabled = isEnabled;
    }

    public void setSrvAuthenticationEnabled(boolean isEnabled) {
        this.isXmppSrvEnabled = isEnabled;
    }

    public boolean isSelfSignedCertificateEnabled() {
        return this.selfSignedCertificateEnabled;
    }

    public void setSelfSignedCertificateEnabled(boolean selfSignedCertificateEnabled) {
        this.selfSignedCertificateEnabled = selfSignedCertificateEnabled;
    }

    public boolean isUseDomainForSSLValidation() {
        return this.useDomainForSSLValidation;
    }

    public void setUseDomainForSSLValidation(boolean useDomainForSSLValidation) {
        this.useDomainForSSLValidation = useDomainForSSLValidation;
    }

    public void setAutoSubscribeEnabled(boolean isEnabled) {
        this.isXmppAutoSubscribeEnabled = isEnabled;
    }

    public void setKeepAliveInterval(int keep_alive_interval_sec) {
        this.xmppKeepAliveIntervalSec = keep_alive_interval_sec;
    }

    public String getXmppUserName() {
        // Returns the lowercased and possibly domain-completed name, or null if no name was ever
        // set.
        return this.xmppUserName;
    }

    public String getXmppPassword() {
        return this.xmppPassword;
    }

    public int getXmppRegisterPort() {
        return this.xmppRegisterPort;
    }

    public String getXmppDomain() {
        // May have been derived from the user name by setXmppDomain rather than set directly.
        return this.xmppDomain;
    }

    public String getResource() {
        return this.xmppResource;
    }

    public boolean isXmppSecurityLevelEnabled() {
        return this.isXmppSecurityLevelEnabled;
    }

    public String getXmppSecurityLevel() {
        return this.xmppSecurityLevel;
    }

    public boolean isXmppChatRecordingEnabled() {
        return this.isXmppChatRecordingEnabled;
    }

    public boolean isXmppSSLEnabled() {
        return this.isXmppSSLEnabled;
    }

    public boolean isXmppSASLEnabled() {
        return this.isXmppSASLEnabled;
    }

    public boolean isXmppSrvEnabled() {
        return this.isXmppSrvEnabled;
    }

    public boolean isAutoSubscribeEnabled() {
        return this.isXmppAutoSubscribeEnabled;
    }

    public int getKeepAliveInterval() {
        return this.xmppKeepAliveIntervalSec;
    }

    public boolean isConferenceEnabled() {
        // Needs the flag and a usable URI. A null or empty URI, or the bare scheme sip: in any
        // case, turns conferencing off; any longer value turns it on while the flag is true.
        return this.isConferenceEnabled && !TextUtils.isEmpty(this.conferenceServiceUri)
                && !"sip:".equalsIgnoreCase(this.conferenceServiceUri);
    }

    /**
     * @return the areCustomPresenceRulesEnabled
     */
    public boolean isAreCustomPresenceRulesEnabled() {
        return this.areCustomPresenceRulesEnabled;
    }

    /**
     * @param areCustomPresenceRulesEnabled the areCustomPresenceRulesEnabled to set
     */
    public void setAreCustomPresenceRulesEnabled(boolean areCustomPresenceRulesEnabled) {
        this.areCustomPresenceRulesEnabled = areCustomPresenceRulesEnabled;
    }

    /**
     * @return the areRoomsEnabled
     */
    public boolean areRoomsEnabled() {
        return this.areRoomsEnabled;
    }

    /**
     * @param areRoomsEnabled the areRoomsEnabled to set
     */
    public void setRoomsEnabled(boolean areRoomsEnabled) {
        this.areRoomsEnabled = areRoomsEnabled;
    }

    /**
     * @return the isMyRoomEnabled
     */
    public boolean isMyRoomEnabled() {
        // My Room needs both its own flag and the rooms flag, so turning rooms off hides it
        // whatever setMyRoomEnabled stored.
        return this.isMyRoomEnabled && this.areRoomsEnabled;
    }

    /**
     * @param isMyRoomEnabled the isMyRoomEnabled to set
     */
    public void setMyRoomEnabled(boolean isMyRoomEnabled) {
        // Stored as given; the getter still needs rooms to be enabled.
        this.isMyRoomEnabled = isMyRoomEnabled;
    }

    /**
     * @return the roomHistorySize
     */
    public int getRoomHistorySize() {
        return this.roomHistorySize;
    }

    /**
     * @param roomHistorySize the roomHistorySize to set
     */
    public void setRoomHistorySize(int roomHistorySize) {
        // Stored unchecked; starts at 10.
        this.roomHistorySize = roomHistorySize;
    }

    /**
     * @return the areProjectRoomsEnabled
     */
    public boolean areProjectRoomsEnabled() {
        // Checks the device first: on a tablet the result is false whatever the flags hold.
        // Otherwise the project rooms flag and the rooms flag must both be true. Each call goes
        // through ClientCommonApplication.getInstance().
        return !ClientCommonApplication.getInstance().isTablet() && this.areProjectRoomsEnabled && this.areRoomsEnabled;
    }

    /**
     * @param areProjectRoomsEnabled the areProjectRoomsEnabled to set
     */
    public void setProjectRoomsEnabled(boolean areProjectRoomsEnabled) {
        this.areProjectRoomsEnabled = areProjectRoomsEnabled;
    }

    /**
     * @return the createProjectRooms
     */
    public boolean canCreateProjectRooms() {
        // Builds on areProjectRoomsEnabled, so creating project rooms is also off on tablets and
        // whenever rooms are disabled.
        return this.createProjectRooms && this.areProjectRoomsEnabled();
    }

    /**
     * @param createProjectRooms the createProjectRooms to set
     */
    public void setCreateProjectRooms(boolean createProjectRooms) {
        // Stored as given; creation also needs project rooms to be available.
        this.createProjectRooms = createProjectRooms;
    }

    /**
     * @return the autodetectMyRoomConference
     */
    public boolean shouldAutodetectMyRoomConference() {
        return this.autodetectMyRoomConference;
    }

    /**
     * @param autodetectMyRoomConference the autodetectMyRoomConference to set
     */
    public void setAutodetectMyRoomConference(boolean autodetectMyRoomConference) {
        this.autodetectMyRoomConference = autodetectMyRoomConference;
    }

    public boolean isMyRoomAudioOnly() {
        // An exact, case-sensitive match on audio; the initial field value makes this true.
        return "audio".equals(this.myRoomMediaType);
    }

    public void setMyRoomMediaType(String myRoomMediaType) {
        this.myRoomMediaType = myRoomMediaType;
    }

    public void setvCardInterval(long vCardInterval) {
        this.vCardInterval = vCardInterval;
    }

    public long getvCardInterval() {
        return this.vCardInterval;
    }

    public String getMyRoomType() {
        // Returns the raw initial meetme until setMyRoomType runs, then one of UVS, Meet-me or
        // Other.
        return this.myRoomType;
    }

    public void setMyRoomType(String myRoomType) {
        // Normalizes to one of three values. UVS in any case gives UVS, meetme in any case gives
        // Meet-me, and anything else, including null, gives Other.
        if ("UVS".equalsIgnoreCase(myRoomType)) {
            this.myRoomType = "UVS";
        } else if ("meetme".equalsIgnoreCase(myRoomType)) {
            this.myRoomType = "Meet-me";
        } else {
            this.myRoomType = "Other";
        }
    }

    public String getMyRoomDefaultBridge() {
        return this.defaultMyRoomBridge;
    }

    public void setMyRoomDefaultBridge(String defaultMyRoomBridge) {
        this.defaultMyRoomBridge = defaultMyRoomBridge;
    }

    public String getMyRoomConferenceTitle() {
        return this.myRoomConferenceTitle;
    }

    public void setMyRoomConferenceTitle(String myRoomConferenceTitle) {
        this.myRoomConferenceTitle = myRoomConferenceTitle;
    }

    public boolean isGuestClientSupportEnabled() {
        return this.isGuestClientSupportEnabled;
    }

    public void setGuestClientSupportEnabled(boolean isGuestClientSupportEnabled) {
        this.isGuestClientSupportEnabled = isGuestClientSupportEnabled;
    }

    public String getGuestClientUri() {
        return this.guestClientUri;
    }

    public void setGuestClientUri(String guestClientUri) {
        this.guestClientUri = guestClientUri;
    }

    public String getGuestClientDomain() {
        return this.guestClientDomain;
    }

    public void setGuestClientDomain(String guestClientDomain) {
        this.guestClientDomain = guestClientDomain;
    }

    public boolean isGuestClientAutoAccept() {
        return this.isGuestClientAutoAccept;
    }

    public void setGuestClientAutoAccept(boolean isGuestClientAutoAccept) {
        this.isGuestClientAutoAccept = isGuestClientAutoAccept;
    }

    /**
     * @return the isCallCenterEnabled
     */
    public boolean isCallCenterEnabled() {
        // The field is declared just below and is false until set.
        return this.isCallCenterEnabled;
    }

    private boolean isCallCenterEnabled;

    /**
     * @param isCallCenterEnabled the isCallCenterEnabled to set
     */
    public void setCallCenterEnabled(boolean isCallCenterEnabled) {
        this.isCallCenterEnabled = isCallCenterEnabled;
    }

    /**
     * @return the isUpdateEmergencyLocationEnabled
     */
    public boolean isUpdateEmergencyLocationEnabled() {
        return this.isUpdateEmergencyLocationEnabled;
    }

    /**
     * @param isUpdateEmergencyLocationEnabled the isUpdateEmergencyLocationEnabled to set
     */
    public void setUpdateEmergencyLocationEnabled(boolean isUpdateEmergencyLocationEnabled) {
        this.isUpdateEmergencyLocationEnabled = isUpdateEmergencyLocationEnabled;
    }

    /**
     * @return the updateEmergencyLocationVerificationTimeout
     */
    public int getUpdateEmergencyLocationVerificationTimeout() {
        // Starts at 900; the setter stores any int.
        return this.updateEmergencyLocationVerificationTimeout;
    }

    /**
     * @param updateEmergencyLocationVerificationTimeout the updateEmergencyLocationVerificationTimeout to set
     */
    public void setUpdateEmergencyLocationVerificationTimeout(int updateEmergencyLocationVerificationTimeout) {
        this.updateEmergencyLocationVerificationTimeout = updateEmergencyLocationVerificationTimeout;
    }

    /**
     * @return the updateEmergencyLocationURL
     */
    public String getUpdateEmergencyLocationURL() {
        return this.updateEmergencyLocationURL;
    }

    /**
     * @param updateEmergencyLocationURL the updateEmergencyLocationURL to set
     */
    public void setUpdateEmergencyLocationURL(String updateEmergencyLocationURL) {
        this.updateEmergencyLocationURL = updateEmergencyLocationURL;
    }

    /**
     * @return the enableUpdateEmergencyLocationAtLogin
     */
    public boolean isEnableUpdateEmergencyLocationAtLogin() {
        return this.enableUpdateEmergencyLocationAtLogin;
    }

    /**
     * @param enableUpdateEmergencyLocationAtLogin the enableUpdateEmergencyLocationAtLogin to set
     */
    public void setEnableUpdateEmergencyLocationAtLogin(boolean enableUpdateEmergencyLocationAtLogin) {
        this.enableUpdateEmergencyLocationAtLogin = enableUpdateEmergencyLocationAtLogin;
    }

    /**
     * @return the updateEmergencyLocationRequired
     */
    public boolean isUpdateEmergencyLocationRequired() {
        return this.updateEmergencyLocationRequired;
    }

    /**
     * @param updateEmergencyLocationRequired the updateEmergencyLocationRequired to set
     */
    public void setUpdateEmergencyLocationRequired(boolean updateEmergencyLocationRequired) {
        this.updateEmergencyLocationRequired = updateEmergencyLocationRequired;
    }

    /**
     * @return the updateEmergencyLocationRecurring
     */
    public String getUpdateEmergencyLocationRecurring() {
        // Starts as RECURRING_ALWAYS.
        return this.updateEmergencyLocationRecurring;
    }

    /**
     * @param updateEmergencyLocationRecurring the updateEmergencyLocationRecurring to set
     */
    public void setUpdateEmergencyLocationRecurring(String updateEmergencyLocationRecurring) {
        // Stored as given; nothing here checks it against RECURRING_ALWAYS or RECURRING_ONE_TIME.
        this.updateEmergencyLocationRecurring = updateEmergencyLocationRecurring;
    }

    public boolean isEmergencyCallingCSFirstWithVoIPSuggestion() {
        // A case-insensitive match on cs-first. With null or any other value, both dial sequence
        // checks are false.
        return "cs-first".equalsIgnoreCase(this.emergencyDialSequence);
    }

    public boolean isEmergencyCallingVoIPOnly() {
        // Matches voip-only in any case; at most one of the two dial sequence checks can be true
        // at a time.
        return "voip-only".equalsIgnoreCase(this.emergencyDialSequence);
    }

    public void setEmergencyDialSequence(String emergencyDialSequence) {
        this.emergencyDialSequence = emergencyDialSequence;
    }

    private boolean isScreenSharingEnabled = false;

    public boolean isScreenSharingEnabled() {
        return this.isScreenSharingEnabled;
    }

    public void setScreenSharingEnabled(boolean isScreenSharingEnabled) {
        this.isScreenSharingEnabled = isScreenSharingEnabled;
    }

    private String screenSharingAddress;

    public String getScreenSharingAddress() {
        // Null until setScreenSharingAddress is called.
        return this.screenSharingAddress;
    }

    public void setScreenSharingAddress(String screenSharingAddress) {
        this.screenSharingAddress = screenSharingAddress;
    }

    /**
     * @return whether location update happen only on users demand or it is controlled by application
     */
    public boolean isUpdateLocationAtWill() {
        return this.isUpdateLocationAtWill;
    }

    /**
     * @param isUpdateLocationAtWill
     */
    public void setUpdateLocationAtWill(boolean isUpdateLocationAtWill) {
        this.isUpdateLocationAtWill = isUpdateLocationAtWill;
    }

    public void setBasicAuthEnabled(boolean enable) {
        this.isBasicAuthEnabled = enable;
    }

    public boolean isBasicAuthEnabled() {
        // Starts false.
        return this.isBasicAuthEnabled;
    }

    /**
     * @param enable the arePNEnabled to set
     */
    public void setPNEnabled(boolean enable) {
        this.arePNEnabled = enable;
    }

    /**
     * @return the arePNEnabled
     */
    public boolean arePushNotificationsEnabled() {
        return this.arePNEnabled;
    }

    /**
     * @param areMWIEnabled the areMWIEnabled to set
     */
    public void setMWIEnabled(boolean areMWIEnabled) {
        this.areMWIEnabled = areMWIEnabled;
    }

    /**
     * @return the areMWIEnabled
     */
    public boolean areMWIEnabled() {
        return this.areMWIEnabled;
    }

    public String getRejectWithXSIMode() {
        return this.rejectWithXSIMode;
    }

    public void setRejectWithXSIMode(String mode) {
        this.rejectWithXSIMode = mode;
    }

    public int getRejectReason() {
        // Starts at 1; the setter accepts any int.
        return this.rejectReason;
    }

    public void setRejectReason(int reason) {
        this.rejectReason = reason;
    }

    public boolean isVoipModeEnabled() {
        return this.isVoipModeEnabled;
    }

    public void setVoipModeEnabled(boolean enabled) {
        this.isVoipModeEnabled = enabled;
    }

    public String getVoipOverCellularState() {
        return this.voipOverCellularState;
    }

    public void setVoipOverCellularState(String state) {
        this.voipOverCellularState = state;
    }

    /**
     * The chat push flag and the general push flag are stored separately, so setting one does not
     * change the other.
     */
    public void setPNforChatEnabled(boolean enable) {
        this.arePNforChatEnabled = enable;
    }

    public boolean arePushNotificationsForChatEnabled() {
        return this.arePNforChatEnabled;
    }

    /**
     * Starts as an empty string, not null.
     */
    public String getUmsHttpSRVName() {
        return this.umsHttpSRVName;
    }

    public void setUmsHttpSRVName(String umsHttpSRVName) {
        this.umsHttpSRVName = umsHttpSRVName;
    }

    public String getUmsHttpDomainAddress() {
        return this.umsHttpDomainAddress;
    }

    public void setUmsHttpDomainAddress(String umsHttpDomainAddress) {
        this.umsHttpDomainAddress = umsHttpDomainAddress;
    }

    public boolean isUmsHttpHostUseSsl() {
        // Starts true.
        return this.umsHttpHostUseSsl;
    }

    public void setUmsHttpHostUseSsl(boolean umsHttpHostUseSsl) {
        this.umsHttpHostUseSsl = umsHttpHostUseSsl;
    }

    public void setDefaultContactsSubTab(String defaultSubTab) {
        this.contactsDefaultSubTab = defaultSubTab;
    }

    /**
     * Returns null until setDefaultContactsSubTab is called.
     */
    public String getDefaultContactsSubTab() {
        return this.contactsDefaultSubTab;
    }

    public String getXsiRoot() {
        return this.xsiRoot;
    }

    public void setXsiRoot(String xsiRoot) {
        // Replacing the root does not update oldXsiRoot or the actions and events paths.
        this.xsiRoot = xsiRoot;
    }

    public String getXsiActionsPath() {
        return this.xsiActionsPath;
    }

    public void setXsiActionsPath(String xsiActionsPath) {
        this.xsiActionsPath = xsiActionsPath;
    }

    public String getXsiEventsPath() {
        return this.xsiEventsPath;
    }

    public void setXsiEventsPath(String xsiEventsPath) {
        this.xsiEventsPath = xsiEventsPath;
    }

    public void setHiraganaNamesEnabled(boolean enable) {
        this.areHiraganaNamesEnabled = enable;
    }

    public boolean areHiraganaNamesEnabled() {
        return this.areHiraganaNamesEnabled;
    }

    public void setContactTitleEnabled(boolean enable) {
        this.isContactTitleEnabled = enable;
    }

    public boolean isContactTitleEnabled() {
        return this.isContactTitleEnabled;
    }

    public void setContactDepartmentEnabled(boolean enable) {
        this.isContactDepartmentEnabled = enable;
    }

    public boolean isContactDepartmentEnabled() {
        return this.isContactDepartmentEnabled;
    }

    public void setGroupIdEnabled(boolean enable) {
        this.isGroupIdEnabled = enable;
    }

    public boolean isGroupIdEnabled() {
        return this.isGroupIdEnabled;
    }

    /**
     * Whether to show the presence info in contacts detail.
     * 
     * @return true if enabled, false otherwise
     */
    public boolean isPresenceAggregationEnabled() {
        // Starts false, because the field is not initialized.
        return this.isPresenceAggregationEnabled;
    }

    /**
     * Sets the flag for showing presence information in contacts detail.
     * 
     * @param isPresenceAggregationEnabled enable (true) or disable (false)
     */
    public void setPresenceAggregationEnabled(boolean isPresenceAggregationEnabled) {
        this.isPresenceAggregationEnabled = isPresenceAggregationEnabled;
    }
}
