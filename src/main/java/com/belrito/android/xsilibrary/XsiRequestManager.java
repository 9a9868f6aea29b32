/*
 * Sends authenticated requests to an Xsi server and turns its XML replies into data objects for
 * the app. Most request methods follow one path: checkCredentials, build a URL with urlGenerator,
 * call httpRetriever with the stored username and password and a version string from
 * broadWorksProtocolVersion, then pass the returned Reader to xsiParser or checkXsiResponse.
 * Methods that write settings first build the XML body with xsiWriter. broadWorksProtocolVersion
 * is shared state that getVersion and setVersion reconfigure, so the versions sent by later
 * requests depend on whether one of those ran first. Directory searches run on one Timer through
 * DirectorySearchTask, where each new search cancels the previous one. Cached searches fill a
 * whole-directory list once under a lock and then filter it locally.
 */
package com.belrito.android.xsilibrary;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksServiceInfo;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;
import com.belrito.android.xsilibrary.core.CallCenterUnavailableCodesData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallInfoData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.CallsCallData;
import com.belrito.android.xsilibrary.core.CallsCallDetailsData;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.SecurityClassificationData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.core.UVSData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.NoActiveMeetMeBridgeException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.http.BroadWorksProtocolVersion;
import com.belrito.android.xsilibrary.http.HttpRetriever;
import com.belrito.android.xsilibrary.http.URLGenerator;
import com.belrito.android.xsilibrary.parser.XsiParser;
import com.belrito.android.xsilibrary.writer.XsiWriter;

import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class XsiRequestManager {

    /**
     * Scheme put in front of a domain or URL that has no "://" in it, both in the constructor and
     * in isValidURL.
     */
    private static final String HTTPS = "https"; //$NON-NLS-1$
    /**
     * Separator used to tell whether a scheme is already present; any occurrence anywhere in the
     * string counts.
     */
    private static final String PREFIX = "://"; //$NON-NLS-1$
    /**
     * Passed to URLGenerator and to the call log parser; the manager itself uses it for nothing
     * else.
     */
    private Context ctx;
    /**
     * Picks the protocol version string sent with each request; reconfigured by getVersion and
     * setVersion.
     */
    private BroadWorksProtocolVersion broadWorksProtocolVersion;
    private HttpRetriever httpRetriever;
    private XsiParser xsiParser;
    private XsiWriter xsiWriter;
    private URLGenerator urlGenerator;
    private String username;
    private String password;
    private String domain;
    /**
     * The most recently scheduled search, kept so the next search can cancel it; null until the
     * first search is started.
     */
    private DirectorySearchTask directorySearchTask;

    /**
     * A single Timer thread runs every search task in turn, so two searches never run at the same
     * time.
     */
    private Timer searchTimer = new Timer();
    /**
     * Full directory listing fetched by the first cached search and then only filtered; it stays
     * null until a fetch completes, and nothing shown here ever clears it.
     */
    private ArrayList<ContactInfo> globalContacts;
    /**
     * Guards the one-time fill of globalContacts, so only one task downloads the whole directory.
     */
    private ReentrantLock globalContactsLock = new ReentrantLock();
    /**
     * Per-bridge-id cache used by getCachedBridgeNumber; ids that found nothing are stored with a
     * null value.
     */
    private HashMap<String, ContactInfo> contactInfoMap = new HashMap<String, ContactInfo>();

    public XsiRequestManager(Context ctx, XsiCredentials xsiCredentials, XsiListener xsiListener, String clientDescription) {
        this.ctx = ctx;
        broadWorksProtocolVersion = new BroadWorksProtocolVersion();
        boolean allowAllCertificates = xsiCredentials.areAllHttpsCertificatesAllowed();
        httpRetriever = new HttpRetriever(clientDescription, allowAllCertificates, xsiListener);
        username = xsiCredentials.getUsername();
        password = xsiCredentials.getPassword();
        domain = xsiCredentials.getDomain();

        // Make the domain app friendly
        if (domain != null) {
            if (!domain.contains(PREFIX)) {
                // Default to https if no scheme is specified
                domain = HTTPS + PREFIX + domain;
            }

            // Only one trailing slash is removed, so "host//" still ends with a single "/".
            if(domain.endsWith("/")) { //$NON-NLS-1$
                domain = domain.substring(0, domain.length()-1);
            }
        }

        // Parser and writer are created once and reused by every request this manager makes.
        xsiParser = new XsiParser();
        xsiWriter = new XsiWriter();
        urlGenerator = new URLGenerator(
                this.ctx,
                this.username,
                this.domain,
                xsiCredentials.getXsiActionsPath());
    }

    /**
     * Hands clean-up to the retriever; the manager does not mark itself released, so requests made
     * afterwards still reach the retriever.
     */
    public void release() {
        if (httpRetriever != null) {
            httpRetriever.release();
        }
    }

    /**
     * Connectivity changes are only forwarded; the manager keeps no network state of its own.
     */
    public void internetAvailable() {
        if (httpRetriever != null) {
            httpRetriever.networkAvailable();
        }
    }

    public void internetUnavailable() {
        if (httpRetriever != null) {
            httpRetriever.networkUnavailable();
        }
    }

    //## XSI FUNCTIONS

    public String getCallingPartyNumberRequest(String callingPartyNumberType, String phoneNumber) throws XsiException {
        // POST with a null body; the parsed call-session reply is returned as a String.
        checkCredentials();

        String url = urlGenerator.generateImrnUrl(callingPartyNumberType, phoneNumber);
        Reader httpResult = httpRetriever.post(url, username, password, null, broadWorksProtocolVersion.getSupportedServerVersion());
        return xsiParser.parseCallSessionXmlResponse(httpResult);
    }

    /**
     * Initiates callback for outgoing oncall.
     * 
     * @param phoneNumber
     * @return
     * @throws XsiException 
     */
    public CallInfoData startNewCallbackServiceRequest(String phoneNumber) throws XsiException {
        // Plain callback: no conference id, no PIN and not a UVS call.
        return this.startNewCallbackServiceRequest(phoneNumber, null, null, false);
    }

    /**
     * Initiates callback for outgoing oncall.
     * 
     * @param phoneNumber
     * @return
     * @throws XsiException 
     */
    public CallInfoData startNewCallbackServiceRequest(String phoneNumber, String conferenceId, String pin, boolean isUVS) throws XsiException {

        // The mobility lookup sends its own GET with bAboveR20 set to true before the credentials
        // check. Only an XsiException from it is swallowed and treated as "not supported". With
        // missing credentials the call still ends in MissingCredentialsException, either from this
        // lookup or from checkCredentials below.
        boolean mobilitySupported = false;
        try {
            mobilitySupported = isBroadWorksMobilityFeatureSupported();
        } catch (XsiException e) {
            // Treat mobility as not supported
        }

        checkCredentials();

        // mobilitySupported tells URLGenerator to build the mobility variant of the call URL;
        // conferenceId and pin may be null for a plain call.
        String url = urlGenerator.generateNewCallUrl(phoneNumber, conferenceId, pin, mobilitySupported, isUVS);
        Reader httpResult = httpRetriever.post(url, username, password, null, broadWorksProtocolVersion.getSupportedServerVersion());
        return xsiParser.parseCallStartInfoXmlResponse(httpResult);
    }

    /**
     * Returns a list of all available access devices for a service provider
     * user.
     * 
     * @return - list of access devices or null
     * @throws XsiException
     */
    public ArrayList<AccessDevice> getAccessDevices() throws XsiException {
        // Device listing is the one request here that uses getVersionForDevices instead of the
        // general server version.
        checkCredentials();

        String url = urlGenerator.generateAccessDevicesUrl();
        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getVersionForDevices());
        return xsiParser.parseDeviceXmlResponse(httpResult);
    }

    /**
     * Runs right away (delay 0) against the cached full directory. Any earlier pending or running
     * search is cancelled first.
     */
    public void searchCachedDirectory(final String searchString, DirectoryContactsSearchListener directoryContactsSearchListener, List<SubDirectoryTypes> directorySources) {
        cancelPreviousSearch();
        directorySearchTask = new DirectorySearchTask(searchString, directoryContactsSearchListener, directorySources, true);
        searchTimer.schedule(directorySearchTask, 0);
    }

    /**
     * Lets the caller debounce typing: each call cancels the task that has not yet run. For
     * example, "a", "ab" and "abc" typed within a 300 ms searchDelay start only the "abc" request.
     */
    public void searchDirectory(final String searchString, DirectoryContactsSearchListener directoryContactsSearchListener, long searchDelay, List<SubDirectoryTypes> directorySources) {
        cancelPreviousSearch();
        directorySearchTask = new DirectorySearchTask(searchString, directoryContactsSearchListener, directorySources, false);
        searchTimer.schedule(directorySearchTask, searchDelay);
    }

    /**
     * cancel() keeps a task that has not started from running. stopSearch() sets shouldStop so a
     * task that is already running drops its result. purge() removes cancelled tasks from the
     * Timer queue.
     */
    private void cancelPreviousSearch() {
        if (directorySearchTask != null) {
            directorySearchTask.cancel();
            directorySearchTask.stopSearch();
            searchTimer.purge();
        }
    }

    /**
     * Inner (non-static) TimerTask, so it uses the manager's retriever, parser, credentials and
     * global contact cache directly.
     */
    public class DirectorySearchTask extends TimerTask {

        private String searchString;
        private DirectoryContactsSearchListener listener;
        private List<SubDirectoryTypes> directorySources;
        /**
         * Set by stopSearch from the caller's thread, and by the task itself after a failed cache
         * load. It is checked before each page request, between sources and before the completion
         * callback.
         */
        private boolean shouldStop;
        /**
         * true sends run() to the local filter over globalContacts, false to a live server search.
         */
        private boolean isCacheContactInfosNeeded;

        public DirectorySearchTask(String searchString, DirectoryContactsSearchListener listener, List<SubDirectoryTypes> directorySources, boolean isCacheContactInfosNeeded) {
            this.searchString = searchString;
            this.listener = listener;
            this.directorySources = directorySources;
            this.isCacheContactInfosNeeded = isCacheContactInfosNeeded;
        }

        public void stopSearch() {
            this.shouldStop = true;
        }

        @Override
        public void run() {
            // A task stopped after being queued but before cancel() took effect does nothing at
            // all.
            if (!shouldStop) {
                if (isCacheContactInfosNeeded) {
                    searchInCachedGlobalContacts(searchString, listener);
                } else {
                    search(searchString, listener);
                }
            }
        }

        /**
         * A stop during the fetch leaves result null and shouldStop set, so no completion is
         * reported. A null searchString gives a null result that is still passed to
         * onSearchCompleted. Failures reach onSearchFailed whether or not the task was stopped.
         */
        private void search(String searchString, DirectoryContactsSearchListener listener) {
            try {
                ArrayList<ContactInfo> result = getDirectorySearchRequest(searchString);
                if (!shouldStop) {
                    listener.onSearchCompleted(result, searchString);
                }
            } catch (XsiException e) {
                listener.onSearchFailed(e);
            }
        }

        private void searchInCachedGlobalContacts(String searchString, DirectoryContactsSearchListener listener) {
            // The whole-directory download runs while the lock is held, so only the first cached
            // search fetches. It uses this task's directorySources, and later cached searches with
            // other sources still filter that same list.
            globalContactsLock.lock();
            if (globalContacts == null) {
                try {
                    // An empty search string asks each source for its full listing, page by page.
                    ArrayList<ContactInfo> result = getDirectorySearchRequest(""); //$NON-NLS-1$
                    // A null result means the fetch was stopped partway. globalContacts stays
                    // null, so the next cached search tries the download again.
                    if (result != null) {
                        globalContacts = result;
                    }
                } catch (XsiException e) {
                    // The failure is reported once, and shouldStop is set so no completion
                    // callback follows it.
                    listener.onSearchFailed(e);
                    shouldStop = true;
                }
            }
            globalContactsLock.unlock();
            
            ArrayList<ContactInfo> results = null;
            if (!shouldStop) {
                // Only reached when the download was stopped; the listener gets no callback in
                // that case.
                if (globalContacts == null) {
                    // Could not cache contacts: do nothing
                } else if (TextUtils.isEmpty(searchString) || "*".equals(searchString)) { //$NON-NLS-1$
                    // Empty or "*" returns a shallow copy of the whole cache, so the listener can
                    // change the list without changing globalContacts. The contact objects
                    // themselves are shared.
                    results = (ArrayList<ContactInfo>) globalContacts.clone();
                } else {
                    // Case-insensitive substring match over several name forms and numbers. For
                    // example, "doe, j" matches first name "Jane", last name "Doe" through the
                    // "Doe, Jane" form, and "doe j" matches through "Doe Jane". The Hg name fields
                    // are joined with no separator.
                    String lowerCaseSearchString = searchString.toLowerCase();
                    results = new ArrayList<ContactInfo>();
                    for (int i = 0; i < globalContacts.size(); i++) {
                        ContactInfo contactInfo = globalContacts.get(i);
                        if (containsSearchString(contactInfo.getFirstName() + " " + contactInfo.getLastName(), lowerCaseSearchString) //$NON-NLS-1$
                                || containsSearchString(contactInfo.getLastName() + " " + contactInfo.getFirstName(), lowerCaseSearchString) //$NON-NLS-1$
                                || containsSearchString(contactInfo.getLastName() + ", " + contactInfo.getFirstName(), lowerCaseSearchString) //$NON-NLS-1$
                                || containsSearchString(contactInfo.getHgLastName() + contactInfo.getHgFirstName(), lowerCaseSearchString)
                                || containsSearchString(contactInfo.getNumber(), lowerCaseSearchString)
                                || containsSearchString(contactInfo.getExtension(), lowerCaseSearchString)
                                || containsSearchString(contactInfo.getMobile(), lowerCaseSearchString)
                                || containsSearchString(contactInfo.getEmailAddress(), lowerCaseSearchString)
                                || containsSearchString(contactInfo.getImpId(), lowerCaseSearchString)) {
                            results.add(contactInfo);
                        }
                    }
                }
                
                // Checked again because a newer search may have called stopSearch while this task
                // was filtering; a stale result list is then never delivered.
                if (!shouldStop) {
                    listener.onSearchCompleted(results, searchString);
                }
            }
        }

        /**
         * Null or empty fields never match. The search string must already be lower-cased by the
         * caller.
         */
        private boolean containsSearchString(String string, String lowerCaseSearchString) {
            if (TextUtils.isEmpty(string)) {
                return false;
            } else {
                return string.toLowerCase().contains(lowerCaseSearchString);
            }
        }

        /**
         * Trims the text, then queries each source in list order and appends the results. A null
         * input returns null without any request. A stop after any source returns null and drops
         * what was collected, so callers treat null as "stopped" rather than "no matches".
         */
        private ArrayList<ContactInfo> getDirectorySearchRequest(String searchStringNoTrim) throws XsiException {
            if (searchStringNoTrim == null) {
                return null;
            }

            String searchString = searchStringNoTrim.trim();

            checkCredentials();

            ArrayList<ContactInfo> allContactsData = new ArrayList<ContactInfo>();

            for (SubDirectoryTypes dirTypes : directorySources) {
                // Whether the server accepts a full-name search comes from the current protocol
                // version, so the URL shape can change after getVersion or setVersion.
                StringBuilder enterpriseUrlStringBuilder = urlGenerator.generateDirectoryUrlStringBuilder(
                        searchString, dirTypes, broadWorksProtocolVersion.hasEnterpriseDirectorySupportForSearchByFullName());
                // A null list here only happens when the search was stopped; the shouldStop check
                // just below then returns null.
                ArrayList<ContactInfo> contactsData = doHttpSubDirectoryRequest(enterpriseUrlStringBuilder.toString(), dirTypes);
                if (contactsData != null) {
                    allContactsData.addAll(contactsData);
                }
                if (shouldStop) {
                    return null;
                }
            }

            return allContactsData;
        }

        /**
         * Pages through one sub-directory until the collected count reaches the total the server
         * reports. It returns what it has when a reply is null, and returns null only when
         * stopped.
         */
        private ArrayList<ContactInfo> doHttpSubDirectoryRequest(final String finalUrlString, SubDirectoryTypes subDirectoryType) throws HttpXsiException, XsiRequestException, XsiException {
            ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();

            char preStartChar;
            // "start" is joined with '&' when the generated URL already has a query string,
            // otherwise with '?'.
            if (finalUrlString.contains("?")) { //$NON-NLS-1$
                preStartChar = '&';
            } else {
                preStartChar = '?';
            }

            String newUrl = finalUrlString;

            while (!shouldStop) {
                Reader httpResult = httpRetriever.get(newUrl, username, password, broadWorksProtocolVersion.getDirectoryVersion(subDirectoryType));
                if (httpResult == null) {
                    return result;
                }

                // The parser appends this page's contacts to result and returns the server's total
                // record count.
                int totalAvailableRecords = xsiParser.parseSubDirTotalXmlResponse(httpResult, result, subDirectoryType);
                // Always built from the original URL, never from newUrl, so only one start
                // parameter is present. For example, with a total of 120 and pages of 50, the
                // requests ask for start=51, then start=101, and stop once 120 contacts are held.
                newUrl = finalUrlString + preStartChar + "start=" + Integer.toString(result.size() + 1); //$NON-NLS-1$
                if (result.size() >= totalAvailableRecords) {
                    return result;
                }
            }

            // Search was stopped
            return null;
        }
    }

    /**
     * Tries each source in order. A source giving exactly one hit wins at once. If a source gives
     * several hits, the single contact whose number, extension or mobile equals phoneNumber
     * exactly wins. If no source settles on exactly one contact, the method returns null.
     */
    public ArrayList<ContactInfo> getContactInfoByNumber(String phoneNumber, List<SubDirectoryTypes> directorySources) throws XsiException {
        ArrayList<ContactInfo> tempContactsData;
        checkCredentials();

        for (SubDirectoryTypes dirType : directorySources) {
            StringBuilder phoneUrlStringBuilder = urlGenerator.generatePhoneSearchDirectoryUrlStringBuilder(phoneNumber, dirType);
            Reader httpResult = httpRetriever.get(phoneUrlStringBuilder.toString(), username, password, broadWorksProtocolVersion.getDirectoryVersion(dirType));
            tempContactsData = new ArrayList<ContactInfo>();
            // The parser fills tempContactsData; its count return value is not needed for a lookup
            // by number.
            xsiParser.parseSubDirTotalXmlResponse(httpResult, tempContactsData, dirType);

            if (tempContactsData.size() == 1) {
                return tempContactsData;
            }

            // If more than one result try to only return the exact match
            if (tempContactsData.size() > 1) {
                // For example, a search for "1234" that finds three contacts, one of them with
                // extension "1234", returns only that one. If two contacts match exactly, the
                // method moves on to the next source.
                ArrayList<ContactInfo> exactContactsData = new ArrayList<ContactInfo>();
                for (ContactInfo contactInfo : tempContactsData) {
                    if (phoneNumber.equals(contactInfo.getNumber()) || phoneNumber.equals(contactInfo.getExtension()) || phoneNumber.equals(contactInfo.getMobile())) {
                        exactContactsData.add(contactInfo);
                    }
                }
                if (exactContactsData.size() == 1) {
                    return exactContactsData;
                }
            }
        }
        
        return null;
    }

    /**
     * Returns contact information based on given id.
     * 
     * @param id
     * @return
     * @throws XsiException 
     */
    public ArrayList<ContactInfo> getBridgeNumberFromDefaultId(String id) throws XsiException {
        // A null or empty id returns null without any request, and without checking credentials.
        ArrayList<ContactInfo> tempContactsData;
        if (TextUtils.isEmpty(id)) {
            tempContactsData = null;
        } else {
            checkCredentials();

            StringBuilder enterpriseUrlStringBuilder = urlGenerator.generateEnterpriseUserIdUrlStringBuilder(id);
            Reader httpResult = httpRetriever.get(enterpriseUrlStringBuilder.toString(), username, password, broadWorksProtocolVersion.getSupportedServerVersion());
            tempContactsData = new ArrayList<ContactInfo>();
            // Uses the general directory parser (parseDirTotalXmlResponse), not the sub-directory
            // one used by the searches.
            xsiParser.parseDirTotalXmlResponse(httpResult, tempContactsData);
        }

        return tempContactsData;
    }

    /**
     * Retrieves meet me conference data and returns it.
     * @param roomName
     * @return
     * @throws XsiException
     */
    public MeetMeConferenceRoomData getMeetMeConferenceRoomData(String roomName) throws XsiException {
        // Bridges are taken in the order the server lists them. The result is null when the chosen
        // bridge has no room whose title contains roomName.
        checkCredentials();

        // Get available bridges
        ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();

        // We should get certain bridge
        MeetMeConferenceBridgeData usedBridge = null;

        // Fetch the first available active bridge from list
        for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
            if (bridge.isActive()) {
                usedBridge = bridge;
                break;
            }
        }

        if (usedBridge == null) {
            // We found no active bridge
            throw new NoActiveMeetMeBridgeException();
        }

        return getMeetMeConferenceRoomData(usedBridge, roomName);
    }

    /**
     * Returns information about bridge room with given name.
     * @param roomName
     * @param defaultBridgeId - id of the default bridge. If set then we will
     *            try to get room from this bridge.
     * @return room data
     * @throws XsiException
     */
    public MeetMeConferenceRoomData getMeetMeConferenceRoomData(String roomName, String defaultBridgeId) throws XsiException {
        // The default bridge is used only if it is in the list and active. Otherwise the first
        // active bridge is used, as in the single-argument overload.
        checkCredentials();

        // Get available bridges
        ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();

        // We should now get default bridge if it has been set
        MeetMeConferenceBridgeData usedBridge = null;

        // Fetch the default bridges data from list
        for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
            if (defaultBridgeId != null && defaultBridgeId.equals(bridge.getBridgeId()) && bridge.isActive()) {
                usedBridge = bridge;
                break;
            }
        }

        if (usedBridge == null) {
            // Default bridge was not found or was not active. Lets take the
            // first active one then.
            for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
                if (bridge.isActive()) {
                    usedBridge = bridge;
                    break;
                }
            }

            if (usedBridge == null) {
                // Now we really have no active bridge
                throw new NoActiveMeetMeBridgeException();
            }
        }

        return getMeetMeConferenceRoomData(usedBridge, roomName);
    }

    /**
     * Returns list of bridge data.
     * @return
     * @throws XsiException
     */
    public ArrayList<MeetMeConferenceBridgeData> getMeetMeConferenceBridgeData() throws XsiException {
        // One GET returns every bridge, active or not; the callers above choose among them.
        checkCredentials();

        // There might be many bridges. Lets start by getting meetme bridge's
        // data
        String meetmeConferenceBridgeUrl = urlGenerator.generateMeetMeConferencePath();
        Reader httpResult = httpRetriever.get(meetmeConferenceBridgeUrl, username, password, broadWorksProtocolVersion.getSupportedServerVersion());

        return xsiParser.parseMeetMeConferenceBridgeData(httpResult);
    }

    /**
     * Finds the first room of the given bridge whose title contains the user
     * specified room name.
     * 
     * @param bridgeData
     * @param myRoomName
     * @return - Data about meetme conference room if found, otherwise null
     * @throws XsiException
     */
    private MeetMeConferenceRoomData getMeetMeConferenceRoomData(MeetMeConferenceBridgeData bridgeData, String myRoomName) throws XsiException {
        // Two requests: the room list of the bridge, then the details of the first room whose
        // title contains myRoomName. The match is case-sensitive, so "Sales" matches "Sales
        // Weekly" but not "sales". The details are parsed into that same room object.
        checkCredentials();

        MeetMeConferenceRoomData searchedRoom = null;
        // Now we have to check available meetme rooms to find user specified
        // room
        ArrayList<MeetMeConferenceRoomData> roomDataArray = getMeetMeConferenceRoomData(bridgeData);

        // Find user defined room
        for (MeetMeConferenceRoomData room : roomDataArray) {
            String roomTitle = room.getTitle();
            if (roomTitle != null && roomTitle.contains(myRoomName)) {
                searchedRoom = room;
                break;
            }
        }

        if (searchedRoom != null) {
            // Get more information about selected room
            String specificRoomUrl = urlGenerator.generateMeetMeConferenceRoomDetailsUrl(searchedRoom);
            Reader httpResult = httpRetriever.get(specificRoomUrl, username, password, broadWorksProtocolVersion.getSupportedServerVersion());

            xsiParser.parseMeetMeConferenceRoomDetails(httpResult, searchedRoom);
        }

        return searchedRoom;
    }

    /**
     * Returns list of active meetme conference rooms.
     * 
     * @param bridgeData
     * @return
     * @throws XsiException
     */
    private ArrayList<MeetMeConferenceRoomData> getMeetMeConferenceRoomData(MeetMeConferenceBridgeData bridgeData) throws XsiException {
        // Room list for one bridge; the bridge data is passed to the parser, which builds the room
        // objects from it.
        checkCredentials();

        String meetmeConferenceRoomDataUrl = urlGenerator.generateMeetMeConferenceRoomUrl(bridgeData);
        Reader httpResult = httpRetriever.get(meetmeConferenceRoomDataUrl, username, password, broadWorksProtocolVersion.getSupportedServerVersion());

        return xsiParser.parseMeetMeConferenceRoomData(httpResult, bridgeData);
    }

    /**
     * Creates new meetMe room if not already exists.
     * 
     * @param myRoomName - Name of the room.
     * @param defaultBridgeId - id of the default bridge. If set then we will
     *            try to put new room to this bridge.
     * @return room data
     * @throws XsiException
     */
    public MeetMeConferenceRoomData setMeetMeConferenceRoomData(String myRoomName, String defaultBridgeId) throws XsiException {
        // Unlike the matching getter, there is no fallback. The default bridge must be listed and
        // active, or NoActiveMeetMeBridgeException is thrown, which also happens when
        // defaultBridgeId is null. The create request is sent without first looking for a room of
        // that name.
        checkCredentials();

        // Get available bridges
        ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();

        // We should now get default bridge if it has been set
        MeetMeConferenceBridgeData usedBridge = null;

        // Fetch the default bridges data from list
        for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
            if (defaultBridgeId != null && defaultBridgeId.equals(bridge.getBridgeId()) && bridge.isActive()) {
                usedBridge = bridge;
                break;
            }
        }

        if (usedBridge == null) {
            throw new NoActiveMeetMeBridgeException();
        } else {
            return createMeetMeConference(myRoomName, usedBridge);
        }
    }

    /**
     * Puts new MeetMe room to available bridge.
     * 
     * @param myRoomName - Name of the room.
     * @return room data
     * @throws XsiException
     */
    public MeetMeConferenceRoomData setMeetMeConferenceRoomData(String myRoomName) throws XsiException {
        // Creates the room on the first active bridge in server order.
        checkCredentials();

        // Get available bridges
        ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();

        // We should get certain bridge
        MeetMeConferenceBridgeData usedBridge = null;

        // Fetch the first available active bridge from list
        for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
            if (bridge.isActive()) {
                usedBridge = bridge;
                break;
            }
        }

        if (usedBridge == null) {
            // We found no active bridge
            throw new NoActiveMeetMeBridgeException();
        } else {
            return createMeetMeConference(myRoomName, usedBridge);
        }
    }

    /**
     * Called only after the public callers have checked credentials, so it makes no check of its
     * own. The same timestamp string goes into the request body and to the parser, so the returned
     * room records the time that was sent.
     */
    private MeetMeConferenceRoomData createMeetMeConference(String myRoomName, MeetMeConferenceBridgeData bridge) throws XsiException {
        String url = urlGenerator.generateCreateMeetMeConferenceRoomUrl(bridge);

        // SimpleDateFormat with this pattern gives local time with no zone or offset.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); //$NON-NLS-1$
        String date = dateFormat.format(new Date());

        String httpBody = xsiWriter.writeCreateMeetMeConferenceXml(myRoomName, date);

        Reader httpResult = httpRetriever.post(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());

        return xsiParser.parseCreateMeetMeConferenceXmlResponce(myRoomName, bridge, httpResult, date);
    }

    /**
     * Activates meetme conference if it's not active.
     * 
     * @param room - room whom we want to activate
     * @throws XsiException
     */
    public void activateMeetMeConference(MeetMeConferenceRoomData room) throws XsiException {
        // PUTs an activation with the current local timestamp. The local room object is changed
        // only after checkXsiResponse returns, so a failed request leaves it untouched.
        checkCredentials();

        String url = urlGenerator.generateMeetMeConferenceRoomDetailsUrl(room);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); //$NON-NLS-1$
        String date = dateFormat.format(new Date());
        String httpBody = xsiWriter.writeActivateMeetMeConferenceXml(date);

        Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());

        // Throws NetworkProblemException when there is no reply at all, which also skips the local
        // update below.
        checkXsiResponse(httpResult);

        // If we got this far then activate this room
        room.activateRoom(date);
    }

    /**
     * Returns User details by imp id.
     * 
     * @param email
     * @return ArrayList<ContactInfo>
     * @throws XsiException 
     */
    public ArrayList<ContactInfo> getContactInfoByEmail(String email) throws XsiException {
        // A single enterprise-directory query keyed by the address. The list is always non-null,
        // even when nothing matched.
        ArrayList<ContactInfo> data;
        checkCredentials();

        // ### START ENTERPRISE REQUEST
        StringBuilder enterpriseUrlStringBuilder = urlGenerator.generateEnterpriseImpIdUrlStringBuilder(email);
        // Uses the ENTERPRISE directory version no matter which sources the searches use.
        Reader httpResult = httpRetriever.get(enterpriseUrlStringBuilder.toString(), username, password, broadWorksProtocolVersion.getDirectoryVersion(SubDirectoryTypes.ENTERPRISE));
        data = new ArrayList<ContactInfo>();
        xsiParser.parseContactInfoResponse(httpResult, data);
        // ### END ENTERPRISE REQUEST

        return data;
    }

    /**
     * Tries to find bridge number from cache. If not found then will make http
     * request and get user from directory, then cache it afterwards.
     * 
     * @param bridgeId - id of bridge who's number we are trying to find
     * @return - ContactInfo of bridge if found, otherwise null
     * @throws XsiException 
     */
    public ContactInfo getCachedBridgeNumber(final String bridgeId) throws XsiException {
        // A stored null and a missing key look the same to the get() test at the top. Ids that
        // found nothing are therefore fetched again on every call, while ids with a hit are served
        // from the map. An empty id gives null without any request and stores null.
        ContactInfo info = null;
        if (contactInfoMap.get(bridgeId) == null) {

            ArrayList<ContactInfo> data = getBridgeNumberFromDefaultId(bridgeId);

            // Try to catch something
            if (data != null && !data.isEmpty()) {
                info = data.get(0);
                contactInfoMap.put(bridgeId, info);
            } else {
                contactInfoMap.put(bridgeId, null);
            }
        } else {
            info = contactInfoMap.get(bridgeId);
        }
        return info;
    }

    /**
     * Always asks with bAboveR20 set to true. Mobility counts as supported when the service is
     * active and rings "Both" or "Mobile", compared without regard to case.
     */
    private boolean isBroadWorksMobilityFeatureSupported() throws XsiException {
        BroadWorksMobilityData mobData = getBroadWorksMobilityServicesRequest(true);
        return mobData.isActive() && ("Both".equalsIgnoreCase(mobData.getPhonesToRing()) || "Mobile".equalsIgnoreCase(mobData.getPhonesToRing()));     //$NON-NLS-1$ //$NON-NLS-2$
    }

    // ############################################
    // ## XSI SERVICES FUNCTIONS
    // ############################################

    public BroadWorksServiceInfo getBroadWorksEnabledServicesRequest(CallSettingsData callSettingsData, boolean bAboveR20) {
        BroadWorksServiceInfo serviceInfo = new BroadWorksServiceInfo();

        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_REMOTEOFFICE)) {
            try {
                serviceInfo.setHasRemoteOffice(getBroadWorksRemoteOfficeEnabledServiceRequest());
            } catch (XsiException e) {
                serviceInfo.setHasRemoteOffice(false);
            }
        } else {
            serviceInfo.setHasRemoteOffice(false);
        }

        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_BROADWORKSMOBILITY)) {
            try {
                BroadWorksMobilityData mobilityData = getBroadWorksMobilityServicesRequest(bAboveR20);
                if (mobilityData != null) {
                    serviceInfo.setBroadWorksMobilityData(mobilityData);
                }
            } catch (XsiException e) {
                // We do nothing
            }
        }

        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_BROADWORKSANYWHERE)) {
            try {
                BroadWorksAnywhereData anywhereData = getBroadWorksAnywhereServicesRequest();
                serviceInfo.setBroadWorksAnywhereData(anywhereData);
            } catch (XsiException e) {
                // We do nothing
            }
        }

        return serviceInfo;
    }

    /**
     * Returns false if Remote offices feature is not available.
     * 
     * @return boolean
     * @throws XsiException 
     */
    public boolean getBroadWorksRemoteOfficeEnabledServiceRequest() throws XsiException {
        // The parser is told which feature to read, so the same parse method serves more than one
        // service.
        checkCredentials();

        String url = urlGenerator.generateRemoteOfficeUrl();
        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        return xsiParser.parseBroadWorksEnabledServicesXmlResponse(httpResult, Constants.CALLCONFIG_MSG_REMOTEOFFICE);
    }

    /**
     * 
     * @return BroadWorksVoiceMailData
     * @throws XsiException 
     */
    public BroadWorksVoiceMailData getVoiceMessagingServiceRequest() throws
            XsiException {
        checkCredentials();

        String url = urlGenerator.generateVoiceMessagingUrl();
        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        return xsiParser.parseVoiceMessagingServiceRequest(httpResult);
    }

    /**
     * 
     * @return BroadWorksVoiceGreetingsData
     * @throws XsiException 
     */
    public BroadWorksVoiceGreetingsData getVoiceGreetingsServiceRequest() throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateVoiceGreetingsUrl();
        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        return xsiParser.parseVoiceGreetingsServiceRequest(httpResult);
    }

    /**
     * Retrieve voice messaging information for pending messages available to
     * the subscriber.
     * 
     * @return Bundle with the pending messages info and the username
     * @throws XsiException
     */
    public Bundle getPendingVoiceMessagesRequest() throws XsiException {
        // The parser's Bundle gets the account's username under the key "user" alongside the
        // pending-message values.
        checkCredentials();

        String url = urlGenerator.generatePendingVoiceMessgingUrl();
        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        Bundle bundle = xsiParser.parsePendingVoiceMessagesRequest(httpResult);
        bundle.putString("user", username); //$NON-NLS-1$

        return bundle;
    }

    /**
     * Retrieves a list of available messages for the associated voice messaging
     * subscriber.
     * 
     * @return - ArrayList of CallLogInfo
     * @throws XsiException
     */
    public ArrayList<CallLogInfo> getVoiceMessagesRequest() throws XsiException {
        checkCredentials();

        // A null message id builds the URL for the whole message list.
        String url = urlGenerator.generateVoiceMessagingMessagesUrl(null);
        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());

        return xsiParser.parseVoiceMessagesRequest(httpResult);
    }

    /**
     * Get the message data and return it
     * 
     * @param messageId
     * @return message data array
     * @throws XsiException
     */
    public byte[] getVoiceMessagesRequest(String messageId) throws XsiException {
        // With an id, the same URL builder addresses one message, whose content is parsed into a
        // byte array.
        checkCredentials();

        String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageId);
        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());

        return xsiParser.parseMessageDataRequest(httpResult);
    }

    /**
     * 
     * @param messageId
     * @return true only if succeeded. Returns false otherwise.
     * @throws XsiException 
     */
    public boolean deleteVoiceMessagesRequest(String messageId) throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageId);
        // The retriever's boolean is returned directly; no reply body is parsed for deletes.
        return httpRetriever.delete(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
    }

    public void markAsReadVoiceMessagesRequest(String messageId) throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageId);
        // A null id targets every message with MarkAllAsRead; an id targets that one message with
        // MarkAsRead. Both are PUTs with no body.
        if (messageId != null) {
            url += "/MarkAsRead";         //$NON-NLS-1$
        } else {
            url += "/MarkAllAsRead";         //$NON-NLS-1$
        }

        Reader httpResult = httpRetriever.put(url, username, password, null, broadWorksProtocolVersion.getSupportedServerVersion());
        checkXsiResponse(httpResult);
    }

    public void markAsUnreadVoiceMessagesRequest(String messageId) throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageId);
        // Mirrors markAsReadVoiceMessagesRequest, with a null id meaning every message.
        if (messageId != null) {
            url += "/MarkAsUnread";         //$NON-NLS-1$
        } else {
            url += "/MarkAllAsUnread";         //$NON-NLS-1$
        }

        Reader httpResult = httpRetriever.put(url, username, password, null, broadWorksProtocolVersion.getSupportedServerVersion());
        checkXsiResponse(httpResult);
    }

    /**
     * 
     * @return SimRingData
     * @throws XsiException 
     */
    public SimRingData getSimRingServicesRequest() throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateSimRingPersonalUrl();

        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        return xsiParser.parseSimRingServicesXmlResponse(httpResult);
    }

    /**
     * 
     * @return boolean
     * @throws XsiException 
     */
    public boolean getCallWaitingServicesRequest() throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateCallWaitingUrl();

        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        return xsiParser.parseCallWaitingServicesXmlResponse(httpResult);
    }

    /**
     * 
     * @return BroadWorksAnywhereData
     * @throws XsiException 
     */
    public BroadWorksAnywhereData getBroadWorksAnywhereServicesRequest() throws XsiException {
        // Sends one extra GET per location after the list request, so N locations cost N+1
        // requests. Any failing location request aborts the whole call with an exception.
        checkCredentials();

        String url = urlGenerator.generateBroadWorksAnywhereServicesUrl();

        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        BroadWorksAnywhereData anywhereData = xsiParser.parseBroadWorksAnywhereServicesXmlResponse(httpResult);

        if (anywhereData != null) {
            ArrayList<BroadWorksAnywhereLocData> locations = anywhereData.getLocations();
            for (BroadWorksAnywhereLocData location : locations) {
                // Each field the server returns for a location is copied onto the object already
                // in the list, so callers keep the same instances.
                final BroadWorksAnywhereLocData serverData = getBroadWorksAnywhereLocServicesRequest(location.getTelephoneNumber());
                location.setActive(serverData.isActive());
                location.setAnswerConfirmation(serverData.hasAnswerConfirmation());
                location.setCallControl(serverData.hasCallControl());
                location.setDescription(serverData.getDescription());
                location.setTelephoneNumber(serverData.getTelephoneNumber());
                location.setUseDiversionInhibitor(serverData.useDiversionInhibitor());
            }
        }

        return anywhereData;
    }

    /**
     * 
     * @return CallSettingsData
     * @throws XsiException 
     */
    public CallSettingsData getCallSettingsSupportedServicesRequest() throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateCallSettingsSupportedServicesUrl();

        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        return xsiParser.parseServicesXmlResponse(httpResult);
    }

    /**
     * callForwardType picks both the URL and how the reply is parsed; the same int is used by
     * putCallForwardServicesRequest.
     */
    public CallForwardData getCallForwardServicesRequest(int callForwardType) throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateCallSettingsServicesUrl(callForwardType);

        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        return xsiParser.parseCallForwardServicesXmlResponse(httpResult, callForwardType);
    }

    public BroadWorksAnywhereLocData getBroadWorksAnywhereLocServicesRequest(String tn) throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateBroadWorksAnywhereLocServicesUrl(tn);
        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        return xsiParser.parseBroadWorksAnywhereLocServicesXmlResponse(httpResult);
    }

    /**
     * Updates an existing location addressed by its number, whereas
     * postBroadWorksAnywhereLocServicesRequest creates one.
     */
    public void putBroadWorksAnywhereLocServicesRequest(String tn, BroadWorksAnywhereLocData locData) throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateBroadWorksAnywhereLocServicesUrl(tn);

        String httpBody = xsiWriter.writeBroadWorksAnywhereLocServicesXml(locData);
        Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
        checkXsiResponse(httpResult);
    }

    /**
     * 
     * @return CallLogData
     * @throws XsiException 
     */
    public CallLogData getCallLogServiceRequest() throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateBasicCallLogServiceUrl();

        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        // The context is passed so the parser can use it while building the call log entries.
        return xsiParser.parseCallLogXmlResponse(httpResult, ctx);
    }

    /**
     * Delete logs from "Call Logs" register (basic call log).
     * 
     * @return true if action succeed, otherwise false and error occur.
     * @throws XsiRequestException 
     * @throws HttpXsiException 
     * @throws MissingCredentialsException 
     */
    public boolean deleteCallLogRequest() throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        // Clears the basic call log with a single DELETE on the same URL that
        // getCallLogServiceRequest reads.
        checkCredentials();

        final String url = urlGenerator.generateBasicCallLogServiceUrl();
        return httpRetriever.delete(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
    }

    /**
     * Delete a single entry from "Call Logs" register (basic call log).
     * 
     * @param callLog - contains callLogId of entry that needs to be deleted.
     * @return true if action succeed, otherwise false.
     */
    public boolean deleteUserCallLogRequest(CallLogInfo callLog) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        checkCredentials();

        // The URL comes from the entry's own call log id, so only that one record is removed.
        final String url = urlGenerator.generateCallLogDeleteUrl(callLog);
        return httpRetriever.delete(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
    }

    /**
     * Returns enhanced call log data.
     * 
     * @return CallLogData
     * @throws XsiException 
     */
    public CallLogData getEnhancedCallLogRequest() throws XsiException {
        checkCredentials();

        // Same parser as the basic log; only the URL differs.
        final String url = urlGenerator.generateEnhancedCallLogServiceUrl();

        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        return xsiParser.parseCallLogXmlResponse(httpResult, ctx);
    }

    /**
     * Delete logs of one category from "Call Logs" register (enhanced call log).
     * 
     * @param category - call log category
     * @return true if action succeed, otherwise false.
     */
    public boolean deleteEnhancedCallLogRequest(final int category) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        checkCredentials();

        // category selects which part of the enhanced log the DELETE URL targets.
        final String url = urlGenerator.generateEnhancedCallLogDeleteUrl(category);
        return httpRetriever.delete(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
    }

    /**
     * Delete all logs from "Call Logs" register ( enhanced call log).
     * 
     * @return true if action succeed, otherwise false and error occur.
     * @throws XsiRequestException 
     * @throws HttpXsiException 
     * @throws MissingCredentialsException 
     */
    public boolean deleteAllEnhancedCallLogRequest() throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        // Three category deletes run in the fixed order 64, 32, 128 and stop at the first one that
        // returns false. Deletes that already succeeded are not undone, so a false result can mean
        // the log was partly cleared.
        boolean isDeleted = true;
        checkCredentials();

        isDeleted = httpRetriever.delete(urlGenerator.generateEnhancedCallLogDeleteUrl(64), username, password,
                broadWorksProtocolVersion.getSupportedServerVersion());

        if (isDeleted) {
            isDeleted = httpRetriever.delete(urlGenerator.generateEnhancedCallLogDeleteUrl(32), username, password,
                    broadWorksProtocolVersion.getSupportedServerVersion());
        }

        if (isDeleted) {
            isDeleted = httpRetriever.delete(urlGenerator.generateEnhancedCallLogDeleteUrl(128), username, password,
                    broadWorksProtocolVersion.getSupportedServerVersion());
        }

        return isDeleted;
    }

    public void postBroadWorksAnywhereLocServicesRequest(BroadWorksAnywhereLocData locData) throws XsiException {
        checkCredentials();

        // A new location is created by POST to the URL built without a number, while updates and
        // deletes use the number-specific URLs.
        String url = urlGenerator.generateBroadWorksAnywhereLocServicesUrl();

        String httpBody = xsiWriter.writeBroadWorksAnywhereLocServicesXml(locData);
        Reader httpResult = httpRetriever.post(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
        checkXsiResponse(httpResult);
    }

    public boolean deleteBroadWorksAnywhereLocServicesRequest(String tn) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        checkCredentials();

        final String url = urlGenerator.generateBroadWorksAnywhereLocDeleteUrl(tn);
        // Delete address for one location is built from its number.
        return httpRetriever.delete(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
    }

    /**
     * 
     * @return BroadWorksMobilityData
     * @throws XsiException 
     */
    public BroadWorksMobilityData getBroadWorksMobilityServicesRequest(boolean bAboveR20) throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateBroadWorksMobilityUrl();

        // The version sent depends on bAboveR20, so callers must pass the flag that matches the
        // server.
        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getVersionForMobility(bAboveR20));
        return xsiParser.parseBroadWorksMobilityServicesXmlResponse(httpResult);
    }

    public void putBroadWorksAnywhereServicesRequest(BroadWorksAnywhereData bwAnywhereData) throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateBroadWorksAnywhereServicesUrl();

        String httpBody = xsiWriter.writeBroadWorksAnywhereServicesXml(bwAnywhereData);
        Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
        checkXsiResponse(httpResult);
    }

    public void putBroadWorksMobilityServicesRequest(BroadWorksMobilityData mobilityData, boolean bAboveR20) throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateBroadWorksMobilityUrl();

        // The same flag shapes both the XML body and the version header, and they must agree.
        String httpBody = xsiWriter.writeBroadWorksMobilityServicesXml(mobilityData, bAboveR20);
        Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getVersionForMobility(bAboveR20));
        checkXsiResponse(httpResult);
    }

    public ArrayList<BroadWorksMobileIdentity> getBroadWorksMobilityMobileIdentitiesRequest() throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateBroadWorksMobilityUrl();

        // Same mobility URL as the settings request, but sent with the persona management version
        // and parsed as a list of mobile identities.
        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getVersionForPersonaManagement());
        return xsiParser.parseBroadWorksMobileIdentities(httpResult);
    }

    public void putMobilityCallingLineIdState(String mobileIdentityUrl, boolean callingLineIdState) throws XsiException {
        checkCredentials();
        // The target URL is derived from the identity's own URL, as returned among the mobile
        // identities.
        String url = urlGenerator.generateMobilityCallingLineIdUrl(mobileIdentityUrl);

        String httpBody = xsiWriter.writeBroadWorksMobilityCallingLineIdXml(callingLineIdState);

        Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getVersionForPersonaManagement());
        checkXsiResponse(httpResult);
    }

    public void putMobilityAlerting(String mobileIdentityUrl, boolean enableAlerting) throws XsiException {
        checkCredentials();
        // Uses the same URL builder as the calling line id update; only the XML body differs.
        String url = urlGenerator.generateMobilityCallingLineIdUrl(mobileIdentityUrl);

        String httpBody = xsiWriter.writeBroadWorksMobilityAlertingXml(enableAlerting);

        Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getVersionForPersonaManagement());
        checkXsiResponse(httpResult);
    }

    public void putVoiceMessagingServiceRequest(BroadWorksVoiceMailData broadWorksVoiceMailData) throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateVoiceMessagingUrl();

        // Replaces the voice messaging settings with the whole object written as XML.
        String httpBody = xsiWriter.writeVoiceMessagingServiceRequest(broadWorksVoiceMailData);
        Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
        checkXsiResponse(httpResult);
    }

    public void putVoiceGreetingsServiceRequest(BroadWorksVoiceGreetingsData broadWorksVoiceGreetingsData) throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateVoiceGreetingsUrl();

        String httpBody = xsiWriter.writeVoiceGreetingsServiceRequest(broadWorksVoiceGreetingsData);
        Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
        checkXsiResponse(httpResult);
    }

    public void putCallForwardServicesRequest(int callForwardType, CallForwardData callForwardData) throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateCallSettingsServicesUrl(callForwardType);

        // callForwardType selects both the URL and the XML layout, matching
        // getCallForwardServicesRequest.
        String httpBody = xsiWriter.writeCallForwardServicesXml(callForwardType, callForwardData);
        Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
        checkXsiResponse(httpResult);
    }

    public void putSimRingServicesRequest(SimRingData simRingData) throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateSimRingPersonalUrl();

        // Writes the whole simultaneous ring configuration in one PUT.
        String httpBody = xsiWriter.writeSimultaneousRingServicesXml(simRingData);

        Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
        checkXsiResponse(httpResult);
    }

    public void putCallWaitingServicesRequest(boolean isActive) throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateCallWaitingUrl();

        // The body only carries the on or off state.
        String httpBody = xsiWriter.writeCallWaitingServicesXml(isActive);
        Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
        checkXsiResponse(httpResult);
    }

    public SecurityClassificationData getSecurityClassificationServiceRequest()
            throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateSecurityClassificationUrl();

        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        return xsiParser.parseSecurityClassificationServicesXmlResponse(httpResult);
    }

    public void putSecurityClassificationServiceRequest(String override) throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateSecurityClassificationUrl();

        // override is written into the body as given; this method does no check on it.
        String httpBody = xsiWriter.writeSecurityClassificationServiceXml(override);
        Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
        checkXsiResponse(httpResult);
    }

    public String getCallRecordingModeServiceRequest() throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateCallRecordingUrl();

        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        // The recording mode is returned as the raw parsed string.
        return xsiParser.parseCallRecordingServicesXmlResponse(httpResult);
    }

    public FeatureAccessCodes getFACServiceRequest() throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateFACUrl();

        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        return xsiParser.parseFACXmlResponse(httpResult);
    }

    /**
     * 
     * @return UserProfileData
     * @throws XsiException 
     */
    public UserProfileData getProfileRequest() throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateProfileUrl();

        // Profile reads use their own version from broadWorksProtocolVersion.
        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getVersionForProfile());
        return xsiParser.parseProfileXmlResponse(httpResult);
    }

    public boolean deleteSimultaneousRingLocServicesRequest(String tn) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        checkCredentials();

        // Removes one simultaneous ring location addressed by its number.
        final String url = urlGenerator.generateSimultaneousRingLocDeleteUrl(tn);
        return httpRetriever.delete(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
    }

    public SequentialRingData getSequentialRingServicesRequest() throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateSequentialRingServicesUrl();

        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        return xsiParser.parseSequentialRingServicesXmlResponse(httpResult);
    }

    public void putSequentialRingServicesRequest(SequentialRingData simRingData) throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateSequentialRingServicesUrl();

        // The parameter holds sequential ring data, written with the sequential ring writer.
        String httpBody = xsiWriter.writeSequentialRingServicesXml(simRingData);
        Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
        checkXsiResponse(httpResult);
    }

    public boolean deleteSequentialRingLocServicesRequest(String tn) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        checkCredentials();

        // Removes one sequential ring entry addressed by its number.
        final String url = urlGenerator.generateSequentialRingDeleteUrl(tn);
        return httpRetriever.delete(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
    }

    /**
     * 
     * @return allCallsData
     * @throws XsiException 
     */
    public CallsCallData getAllCallsRequest() throws XsiException {
        checkCredentials();

        // Lists the calls currently known to the server for this user.
        String url = urlGenerator.generateRetrieveAllCallsUrl();

        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        return xsiParser.parseRetreiveAllCallsXmlResponse(httpResult);
    }

    /**
     * 
     * @param callid
     * @return callDetails
     * @throws XsiException 
     */
    public CallsCallDetailsData getCallDetailsRequest(String callid) throws XsiException {
        checkCredentials();

        // Details for one call, addressed by the call id taken from the call list.
        String url = urlGenerator.generateRetrieveCallDetailsUrl(callid);

        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        return xsiParser.parseRetreiveCallDetailsXmlResponse(httpResult);
    }

    /**
     * The URL is built from the user profile, so the profile must be loaded before this request.
     */
    private CallCenterUnavailableCodesData getCallCenterUnavailableCodeRequest(UserProfileData userProfile) throws
            XsiException {
        checkCredentials();

        String url = urlGenerator.generateCallCenterUnavailableCodeUrl(userProfile);

        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        return xsiParser.parseCallCenterUnavailableCodeXmlResponse(httpResult);
    }

    /**
     * After the main request, unavailable codes are fetched only when iSbasiclicence is false. One
     * profile GET per queue then fills in its name. Any of these extra requests that fails aborts
     * the whole call, and a null parse result skips them all.
     */
    public CallCenterData getCallCenterServicesRequest(UserProfileData userProfile, boolean iSbasiclicence) throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateCallCenterServiceUrl();

        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        CallCenterData callCenterData = xsiParser.parseCallCenterServicesXmlResponse(httpResult);

        if (callCenterData != null) {
            if (!iSbasiclicence) {
                CallCenterUnavailableCodesData unavailableCodesData = getCallCenterUnavailableCodeRequest(userProfile);
                callCenterData.setUnavailableCodesData(unavailableCodesData);
            }

            ArrayList<CallCenterQueueData> queues = callCenterData.getCallCenterQueues();
            if (queues != null) {
                for (CallCenterQueueData callCenterQueueData : queues) {
                    // Each queue's display name comes from a separate profile request keyed by its
                    // service user id.
                    String name = getCallCenterProfile(callCenterQueueData.getServiceUserId());
                    callCenterQueueData.setName(name);
                }
            }
        }

        return callCenterData;
    }

    /**
     * Returns the queue name parsed from the call center profile reply.
     */
    private String getCallCenterProfile(String serviceUserId) throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateCallCenterProfileUrl(serviceUserId);
        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        return xsiParser.parseCallCenterProfile(httpResult);
    }

    public void putCallCenterServicesRequest(final CallCenterData callCenterData) throws XsiException {
        checkCredentials();

        final String url = urlGenerator.generateCallCenterServiceUrl();
        // Writes the full call center data, including any changes to queue and agent state that
        // the writer serialises.
        String httpBody = xsiWriter.writeCallCenterServicesXml(callCenterData);

        final Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
        checkXsiResponse(httpResult);
    }

    /**
     * 
     * @return PersonalAssistantData
     * @throws XsiException
     */
    public PersonalAssistantData getPersonalAssistantServiceRequest()
            throws XsiException {
        checkCredentials();

        String url = urlGenerator.generatePersonalAssistantServiceUrl();
        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        // Plain read; the parsed object is returned as is, null included.
        PersonalAssistantData personalAssistantData = xsiParser.parsePersonalAssistantXmlResponse(httpResult);

        return personalAssistantData;
    }

    public void putPersonalAssistantServiceRequest(final PersonalAssistantData data) throws XsiException {
        checkCredentials();

        String url = urlGenerator.generatePersonalAssistantServiceUrl();
        String httpBody = xsiWriter.writePersonalAssistantXml(data);

        Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
        checkXsiResponse(httpResult);
    }

    /**
     * 
     * @return UVSData
     * @throws XsiException
     */
    public UVSData getUVSDataRequest() throws XsiException {
        checkCredentials();

        String url = urlGenerator.generateUVSDataUrl();
        // UVS requests use their own version rather than the general server version.
        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getVersionForUVS());
        UVSData uvsData = xsiParser.parseUVSDataXmlResponse(httpResult);

        return uvsData;
    }

    /**
     * Creates an instant UVS room.
     * 
     * @return the room id taken from the response header, or null
     * @throws XsiException
     */
    public String postUVSInstantRoomRequest() throws XsiException {
        // The retriever returns a response header instead of a body. The room id is the text after
        // the first "collaborate/room" plus one separator character. For example,
        // ".../collaborate/room/abc123" gives "abc123". Without that marker the result is null.
        checkCredentials();

        String url = urlGenerator.generateUVSRoomUrl();

        String httpBody = xsiWriter.writeUVSInstantRoomXml();
        String header = httpRetriever.postUVSRoom(url, username, password, httpBody, broadWorksProtocolVersion.getVersionForUVS());

        String roomId = null;

        if (!TextUtils.isEmpty(header) && header.contains("collaborate/room")) { //$NON-NLS-1$
            roomId = header.substring(header.indexOf("collaborate/room") + "collaborate/room".length() + 1); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return roomId;
    }

    /**
     * Returns BroadWorks server's version.
     * 
     * @return BroadWorksVersion
     * @throws XsiException 
     */
    public BroadWorksVersion getVersion() throws XsiException {
        // The request is sent with the version in use before it, and the reply then reconfigures
        // broadWorksProtocolVersion. Every later request uses versions chosen for the reported
        // server.
        checkCredentials();

        String url = urlGenerator.generateVersionUrl();
        Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
        BroadWorksVersion version = xsiParser.parseVersion(httpResult);

        broadWorksProtocolVersion.reconfigure(version);

        return version;
    }

    /**
     * Force BroadWorksProtocolVersion.
     * 
     * A null version is ignored.
     * 
     * @param version
     */
    public void setVersion(BroadWorksVersion version) {
        // Sets the version without a request, such as one saved from an earlier getVersion call.
        if (version != null) {
            broadWorksProtocolVersion.reconfigure(version);
        }
    }

    /**
     * The stored password field is not changed here, so later requests from this manager still
     * send the password given at construction.
     */
    public void updatePassword(String oldPassword, String newPassword) throws XsiException {
        checkCredentials();

        final String url = urlGenerator.generatUpdatePasswordUrl();

        final String body = xsiWriter.writeUpdatePassword(oldPassword, newPassword);
        final Reader httpResult = httpRetriever.put(url, username, password, body, broadWorksProtocolVersion.getSupportedServerVersion());
        checkXsiResponse(httpResult);
    }

    /**
     * The parameters shadow the fields, so this uses the given URL and credentials instead of the
     * stored ones. There is no credentials check, and neither the domain nor the protocol version
     * is involved.
     */
    public Reader downloadConfiguration(final String serverUrl, final String username, final String password) throws XsiException {
        return httpRetriever.getConfigAsHttpEntity(serverUrl, username, password);
    }

    /**
     * Guard at the start of most requests; it throws before any network work happens.
     */
    private void checkCredentials() throws MissingCredentialsException {
        if (!hasCredentialsAndDomain()) {
            throw new MissingCredentialsException();
        }
    }

    /**
     * All three of username, password and domain must be non-null and non-empty.
     */
    private boolean hasCredentialsAndDomain() {
        return !(TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(domain));
    }

    /**
     * Used by write requests whose reply has no data to return. A null reply becomes
     * NetworkProblemException; any other reply goes to xsiParser.checkXsiResponse.
     */
    private void checkXsiResponse(Reader httpResult) throws XsiException {
        if (httpResult == null) {
            throw new NetworkProblemException();
        } else {
            // Something went wrong?
            xsiParser.checkXsiResponse(httpResult);
        }
    }

    /**
     * Static helper that applies the same https default as the constructor but does not trim a
     * trailing slash. Null or empty input returns false without calling HttpRetriever.
     */
    public static boolean isValidURL(String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            return false;
        }

        if (!urlString.contains(PREFIX)) {
            // Default to https if no scheme is specified
            urlString = HTTPS + PREFIX + urlString;
        }

        return HttpRetriever.isValidURL(urlString);
    }

    /**
     * Sends no credentials check, and the reply of the GET is ignored, so only exceptions from the
     * retriever reach the caller.
     */
    public void doJLogout() throws XsiException {
        String url = urlGenerator.generateJLogoutUrl();
        httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
    }
}
