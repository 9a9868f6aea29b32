package com.belrito.android.common.calls.history;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.contacts.LocalContactsManager;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ResUtils;

import java.util.HashMap;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The Class CallHistoryManager processes and provides a latest CallLogData.
 * 
 */
public class CallHistoryManager {

    /** Name for Anonymous user in call log */
    public static final String CALL_LOG_ANONYMOUS = "Anonymous";
    /** Name for Unavailable user in call log */
    public static final String CALL_LOG_UNAVAILABLE = "Unavailable";
    /** Name for Private user in call log */
    public static final String CALL_LOG_PRIVATE = "Private";
    /** The instance. */
    private static CallHistoryManager instance;

    /** The xsi call histor download runnable. */
    private XsiCallHistorDownloadRunnable xsiCallHistorDownloadRunnable;

    /**
     * Returns the shared call history manager object.
     * 
     * @return Instance of CallHistoryManager
     */
    public static CallHistoryManager getInstance() {
        // The instance is created lazily on first use, under the class lock.
        if (instance == null) {
            synchronized (CallHistoryManager.class) {
                if (instance == null) {
                    instance = new CallHistoryManager();
                }
            }
        }
        return instance;
    }

    /**
     * Asynchronously refresh call log data. Reports result to fetch listener.
     * 
     * @param xsiCallHistorDownloadListener the xsi call histor download listener
     */
    public void fetchLatestCallHistory(final CallHistoryFetchListener xsiCallHistorDownloadListener) {

        // Only one download runs at a time. While one is running, the new listener replaces the
        // previous one, which then receives no result.
        if (xsiCallHistorDownloadRunnable == null || xsiCallHistorDownloadRunnable.isFinished()) {
            xsiCallHistorDownloadRunnable = new XsiCallHistorDownloadRunnable(xsiCallHistorDownloadListener);
            new Thread(xsiCallHistorDownloadRunnable, "XsiCallHistorDownloadThread").start();
        } else {
            // a download is still running, report its result to the new listener
            xsiCallHistorDownloadRunnable.setListener(xsiCallHistorDownloadListener);
        }
    }

    /**
     * Gets the current call log data. Asynchronously refresh for new data by calling fetchLatestCallHistory.
     * 
     * @return Latest downloaded call history CallLogData
     */
    public CallLogData getCurrentCallLogData() {
        // An empty CallLogData is returned until a download has finished, and again after clear().
        return xsiCallHistorDownloadRunnable != null && xsiCallHistorDownloadRunnable.isFinished() ? 
                xsiCallHistorDownloadRunnable.latestCallLogData : new CallLogData();
    }

    /**
     * Clear listener.
     */
    public void clear() {
        if (xsiCallHistorDownloadRunnable != null) {
            // The listener is detached so a running download reports to no one. The thread keeps
            // running, and the next fetch starts a new download.
            xsiCallHistorDownloadRunnable.setListener(null);
            xsiCallHistorDownloadRunnable = null;
        }
    }

    /**
     * Returns the enhanced number of call log if it's available, populates not specified string to number otherwise.
     * 
     * @param callLogInfo the call log info
     * @param ctx the ctx
     * @param showTextIfEmpty the show text if empty
     * @return the call log number
     */
    public static String getCallLogNumber(final CallLogInfo callLogInfo, final Context ctx, final boolean showTextIfEmpty) {
        String number = callLogInfo.getEnhancedNumber();
        // The placeholder names are compared without regard to case and count as having no number.
        if (TextUtils.isEmpty(number)
                || CallHistoryManager.CALL_LOG_UNAVAILABLE.equalsIgnoreCase(number)
                || CallHistoryManager.CALL_LOG_PRIVATE.equalsIgnoreCase(number)
                || CallHistoryManager.CALL_LOG_ANONYMOUS.equalsIgnoreCase(number)) {
            // Callers choose between localized placeholder text and an empty string.
            number = showTextIfEmpty ? ctx.getString(R.string.no_number) : "";
        }
        return number;
    }
    
    /**
     * Populate avatar for a call.
     * 
     * @param callLogInfo the call log info
     * @param avatar the avatar ImageView
     */
    public static void populateAvatar(final CallLogInfo callLogInfo, final ImageView avatar) {
        // get client common application
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        
        // try get extended contact from xmpp addressbook
        final ExtendedContact extContact = app.getXmppContactManager().getAddressbook().getContactById(
                callLogInfo.getContactId());

        // get xmpp contact from addressbook
        if (extContact != null) {
            final XMPPContact xmppContact = ContactUtils.getXMPPContact(extContact);
            if (xmppContact != null) {
                app.getXmppAvatarManager().displayImage(xmppContact.getUri(), avatar,
                        ContactUtils.getInitials(extContact, xmppContact));
            } else { // conference numbers in xmpp addressbook get the conference avatar
                // A contact with conference numbers but no XMPP contact gets the conference
                // avatar.
                if (!extContact.getConfNumberList().isEmpty()) {
                    avatar.setImageDrawable(ResUtils.generateReusableTintedDrawable(R.drawable.avatar_conference,
                            R.color.PrimaryButton));
                } else {
                    AvatarUtils.setDefaultAvatar(avatar, ContactUtils.getInitials(extContact));
                }
            }
        } else {
            // check if this is call to self
            boolean isCallToSelf = false;
            final RoomBridgeData data = MockMSRPChatManager.getInstance().getMyRoomInfoData();
            final String logNumber = callLogInfo.getEnhancedNumber();
            // Numbers are matched only when both are non-empty. Any match level other than
            // NO_MATCH or NOT_A_NUMBER counts as a call to self.
            if (!TextUtils.isEmpty(logNumber) && !TextUtils.isEmpty(data.getNumber())) {
                final PhoneNumberUtil.MatchType endpointMatchType = PhoneNumberUtil.getInstance().isNumberMatch(
                        logNumber, data.getNumber());
                isCallToSelf = !PhoneNumberUtil.MatchType.NO_MATCH.equals(endpointMatchType)
                        && !(PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(endpointMatchType));
            }
            // A test call or a call to self gets the conference avatar. logNumber may be empty
            // here.
            final boolean isConference = app.getSipCallManager().isTestCall(logNumber) || isCallToSelf;

            // conference number in device call history
            if (isConference) {
                avatar.setImageDrawable(ResUtils.generateReusableTintedDrawable(R.drawable.avatar_conference,
                        R.color.PrimaryButton));
            } else {
                // default avatar with initials of the enhanced name
                AvatarUtils.setDefaultAvatar(avatar, ContactUtils.getInitials(callLogInfo.getEnhancedName()));
            }
        }
    }

    /**
     * A single time thread to get call history data. A real new instance is required for new data.
     */
    private static class XsiCallHistorDownloadRunnable implements Runnable {

        /** The call history fetch listener. */
        private CallHistoryFetchListener callHistoryFetchListener;

        /** The latest call log data. */
        private CallLogData latestCallLogData = new CallLogData();

        /** The is finished boolean. */
        private boolean isFinished = false;

        /**
         * Instantiates a new call history download runnable.
         * 
         * @param callHistoryFetchListener the call history fetch listener
         */
        public XsiCallHistorDownloadRunnable(final CallHistoryFetchListener callHistoryFetchListener) {
            setListener(callHistoryFetchListener);
        }

        /**
         * Sets the listener.
         * 
         * @param callHistoryFetchListener the new callHistoryFetchListener
         */
        public void setListener(final CallHistoryFetchListener callHistoryFetchListener) {
            this.callHistoryFetchListener = callHistoryFetchListener;
        }

        /**
         * Checks if is finished is true when this fetch thread executed the Downloader.
         * 
         * @return if thread is finished
         */
        public boolean isFinished() {
            return isFinished;
        }

        @Override
        public void run() {
            final ClientCommonApplication app = ClientCommonApplication.getInstance();
            // The finally block marks the runnable finished on success or on any exception, so a
            // failed fetch still lets the next call start a new download.
            try {
                if (LicenseManager.getInstance().isEnhancedCallogsLicensed()) {
                    // The license decides which XSI request is used. The result replaces the data
                    // before it is enriched below.
                    latestCallLogData = app.getXsiRequestManager().getEnhancedCallLogRequest();
                } else {
                    latestCallLogData = app.getXsiRequestManager().getCallLogServiceRequest();
                }
                
                final LocalContactsManager localContactsManager = new LocalContactsManager(
                        ClientCommonApplication.getInstance());

                // cache results, since we will have many duplicates in call logs
                HashMap<String, ExtendedContact> foundExtendedContacts = new HashMap<String, ExtendedContact>();
                HashMap<String, String> foundLocalContacts = new HashMap<String, String>();
                
                // Lookups are cached per number. For example, ten log entries with the same number
                // cost one address book lookup.
                for (final CallLogInfo callLog : latestCallLogData.getAllCallLogs()) {
                    final String number = callLog.getEnhancedNumber();

                    // get cached extended contact
                    ExtendedContact contact;
                    // containsKey is used rather than a null check, so a number whose lookup found
                    // nothing is cached as null and not looked up again.
                    if (foundExtendedContacts.containsKey(number)) {
                        contact = foundExtendedContacts.get(number);
                    } else {
                        // find an extended contact by number
                        contact = app.getXmppContactManager().getAddressbook().getContactByNumber(number);
                        
                        // update cache
                        foundExtendedContacts.put(number, contact);
                    }
                    
                    // A matched contact only gets its id linked; the enhanced name is left as it
                    // is.
                    if (contact != null) {
                        // link the call log to the found contact
                        callLog.setContactId(contact.getId());
                    } else {
                        // get cached contact name
                        String foundName = null;
                        if (foundLocalContacts.containsKey(number)) {
                            foundName = foundLocalContacts.get(number);
                        } else {
                            // use enhanced name as default
                            final String name = callLog.getEnhancedName();

                            // The local address book is consulted only when the enhanced name is
                            // empty or "Unavailable". Otherwise nothing is cached and the entry's
                            // own name is kept.
                            if (TextUtils.isEmpty(name) || CallHistoryManager.CALL_LOG_UNAVAILABLE.equalsIgnoreCase(name)) {
                                // get the contact from local address book
                                foundName = localContactsManager.getContactNameByPhone(number);
                                
                                // update cache
                                foundLocalContacts.put(number, foundName);
                            }
                        }
                        
                        // replace enhanced name with found name
                        if (!TextUtils.isEmpty(foundName)) {
                            // Only a non-empty name found locally replaces the enhanced name.
                            callLog.setEnhancedName(foundName);
                        }
                    }
                }

                // send refreshed callLog
                if (callHistoryFetchListener != null) {
                    // The listener is called on the download thread before isFinished is set.
                    // Inside the callback getCurrentCallLogData() still returns an empty
                    // CallLogData, so the argument must be used.
                    callHistoryFetchListener.onCallLogsFetched(latestCallLogData);
                }
            } catch (final XsiException e) {
                // pass through the exception
                if (callHistoryFetchListener != null) {
                    // Only XsiException is reported to the listener; other exceptions leave the
                    // thread without a callback.
                    callHistoryFetchListener.onCallLogsFetchFailed(e);
                }
            } finally {
                // all results are processed, make true for another download
                isFinished = true;
            }
            
        }
    }

}
