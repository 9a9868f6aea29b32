package com.belrito.android.common.calls;

import android.text.TextUtils;

import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Call describes call state and participants.
 */
public class Call implements Cloneable {
    public static final int NO_TRANSFER_ID = -1;
    private int id;
    private volatile Vector<ContactInfo> remoteContactInfosList = new Vector<ContactInfo>();
    private volatile int state = CallState.UNINITIALIZED;
    private volatile boolean isConference;
    private boolean isMuted;
    private boolean isOutgoing;
    private Date startTime;
    private Date initTime;
    private int transferTalkFirstCallId;
    private volatile boolean isVideo;
    private boolean isFAC;
    private ArrayList<String> waitingDTMFs;
    private String securityLevel = "";
    private boolean isTestCall;
    private boolean isTransferCompleted = false;
    private ArrayList<Integer> pendingParticipantIds = new ArrayList<Integer>();

    // when adding new members to the class, please add if required in the clone() method
    private String displayName = ""; // name to display - initially PAI, later on from contact
    private String displayNumber = ""; // number in bracket, might be empty string
    private String paiName = ""; // PAI name
    private String paiNumber = ""; // PAI number
    private String initials = ""; // initials of the remote party
    private String originalDialedNumber = "";
    
    public ArrayList<String> getWaitingDTMFs() {
        return waitingDTMFs;
    }

    public boolean hasWaitingDTMFs() {
        return waitingDTMFs != null && !waitingDTMFs.isEmpty();
    }

    /**
     * Creates new instance of call info.
     * 
     * @param id of call.
     * @param remoteContact the remote number if is an outgoing call, or the
     *        calling number if incomming.
     * @param state initial state of call
     * @param video whether video is available.
     * @param transferId if call is transfer then Call ID of transferred call,
     *        otherwise NO_TRANSFER_ID.
     * @param isFAC whether or not this is a FAC call
     * @param securityLevel the security level the call happens on
     */
    public Call(int id, ContactInfo remoteContact, int state, boolean video, int transferId,
            boolean isFAC, String securityLevel) {
        super();
        // Validation runs before any field is set, so only CALLING, RINGING or WAITING can start a
        // call. Anything else throws, and UNINITIALIZED is therefore never seen on a constructed
        // call.
        validateInitialCallState(state);
        this.id = id;
        // isConference is still false here, so display fields stay empty until
        // updateDisplayInformation is called.
        addRemoteContactInfo(remoteContact);
        this.state = state;
        this.isOutgoing = false;
        // Only a call created in CALLING is treated as outgoing.
        if (state == CallState.CALLING) {
            this.isOutgoing = true;
        }
        this.isVideo = video;
        this.transferTalkFirstCallId = transferId;
        this.initTime = new Date();
        this.isFAC = isFAC;
        this.securityLevel = securityLevel;
    }

    public Call(int id, ContactInfo remoteContact, int state, boolean video, int transferId,
            String securityLevel) {
        this(id, remoteContact, state, video, transferId, false, securityLevel);
    }

    public Call(int id, ContactInfo remoteContact, int state, boolean video, String securityLevel) {
        // -1 equals NO_TRANSFER_ID, so this call is not transfer talk first.
        this(id, remoteContact, state, video, -1, false, securityLevel);
    }

    public Call(int id,
                ContactInfo remoteContact,
                int state,
                boolean video,
                int transferId,
                boolean isFAC,
                String securityLevel,
                ArrayList<String> waitingDTMFs,
                boolean isTestCall,
                String originalDialedNumber) {
        this(id, remoteContact, state, video, transferId, isFAC, securityLevel);
        // The list is kept by reference, and getWaitingDTMFs returns that same list.
        this.waitingDTMFs = waitingDTMFs;
        this.isTestCall = isTestCall;
        this.originalDialedNumber = originalDialedNumber;
    }

    /**
     * Returns the state of the call.
     * 
     * @return the state of the call.
     * @see CallState
     */
    public int getState() {
        return state;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    /**
     * Returns the call id.
     * 
     * @return the call id.
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the remoteContactInfos list.
     * 
     * @return the remoteContactInfos.
     */
    public Vector<ContactInfo> getRemoteContactInfosList() {
        return remoteContactInfosList;
    }

    /**
     * @return the last ContactInfo instance if this is conference call, or null
     * otherwise.
     */
    public ContactInfo getLastConferenceContact() {
        // Throws if this is a conference whose contact list is empty.
        return isConference ? remoteContactInfosList.get(remoteContactInfosList.size() - 1) : null;
    }

    /**
     * Adds new contact info into remoteContactInfos.
     * 
     * @param remoteContact the contact to add
     */
    public void addRemoteContactInfo(ContactInfo remoteContact) {
        remoteContactInfosList.add(remoteContact);
        if (isConference) {
            updateDisplayInformation();
        }
    }
    
    /**
     * Remove remote contact, given its number
     * @param number number of the contact
     */
    public void removeRemoteContactInfo(String number) {
        // Removes only the first contact whose default number matches. The break is required
        // because removing inside a for-each loop would throw ConcurrentModificationException on
        // the next step. A null number throws, and display information is not refreshed.
        for (ContactInfo contact : remoteContactInfosList) {
            if (number.equals(contact.getDefaultNumber())) {
                remoteContactInfosList.remove(contact);
                break;
            }
        }
    }

    /**
     * If this is a conference with at least one remoteContactInfo, then removes
     * the last one from remoteContactInfos. 
     */
    public void removeLastConferenceContact() {
        if (isConference && remoteContactInfosList.size() > 0) {
            remoteContactInfosList.remove(remoteContactInfosList.size() - 1);
        }
    }

    /**
     * Returns if this is conference call.
     * 
     * @return true if this is conference call.
     */
    public boolean isConference() {
        return isConference;
    }

    /**
     * @return the Date on which the call was initiated
     */
    public Date getInitTime() {
        return initTime;
    }

    /**
     * Called when early media starts.
     */
    public void startEarlyMedia() {
        this.state = CallState.EARLY_MEDIA;
    }

    /**
     * Start call means inbound ringing or outbound calling are finished. And
     * the call started.
     */
    public void startCall() {
        if (this.state != CallState.HANDOVER) {
            // Once handover has begun, the call keeps the start time it already had.
            this.startTime = new Date(); // handover has already created call
                                         // start time
        }
        this.state = CallState.ACTIVE;
    }

    /**
     * Called when call is put on hold.
     */
    public void holdCall() {
        this.state = CallState.ONHOLD;
    }

    /**
     * Called when a remote user put the call on hold.
     */
    public void remoteHoldCall() {
        this.state = CallState.REMOTE_HOLD;
    }

    /**
     * Called when call is terminated.
     */
    public void terminateCall() {
        this.state = CallState.TERMINATED;
    }

    /**
     * Called when call is completed elsewhere.
     */
    public void completeElsewhere() {
        this.state = CallState.COMPLETED_ELSEWHERE;
    }

    /**
     * Called when conference is created for the call.
     */
    public void startConference() {
        // isConference must be set before the refresh so the conference branch builds the name
        // list. After this, every added contact refreshes the display.
        isConference = true;
        state = CallState.ACTIVE;
        updateDisplayInformation();
    }

    /**
     * Checks if the call is on hold.
     * 
     * @return true if the call is on hold.
     */
    public boolean isOnHold() {
        return (this.state == CallState.ONHOLD || this.state == CallState.REMOTE_HOLD);
    }

    /**
     * 
     * @return true if the call was put on hold remotely.
     */
    public boolean isRemoteHold() {
        return (this.state == CallState.REMOTE_HOLD);
    }

    /**
     * @return true if the call is in early media state.
     */
    public boolean isEarlyMedia() {
        return this.state == CallState.EARLY_MEDIA;
    }

    /**
     * Called when the call returns from on hold state.
     */
    public void resumeCall() {
        this.state = CallState.ACTIVE;
    }

    /**
     * Called when call handover starts.
     */
    public void startHandover() {
        this.state = CallState.HANDOVER;
    }

    /**
     * Called when call is muted.
     */
    public void muteCall() {
        this.isMuted = true;
    }

    /**
     * Called when call is unmuted.
     */
    public void unmuteCall() {
        this.isMuted = false;
    }

    /**
     * Checks if the call is muted.
     * 
     * @return true if the call is muted.
     */
    public boolean isMuted() {
        return this.isMuted;
    }

    /**
     * Returns the call start time.
     * 
     * @return the call start time.
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * Checks if the call is outgoing.
     * 
     * @return true if the call is outgoing.
     */
    public boolean isOutgoing() {
        return this.isOutgoing;
    }

    /**
     * Checks if the call is FAC call.
     * 
     * @return true if the call is FAC call.
     */
    public boolean isFAC() {
        return this.isFAC;
    }

    /**
     * Checks if call is transfer talk first.
     * 
     * @return true when call is transfer talk first.
     */
    public boolean isTransferTalkFirst() {
        return this.transferTalkFirstCallId != NO_TRANSFER_ID;
    }

    /**
     * Checks if call is accepted by client.
     * 
     * @return true if call is accepted by client.
     */
    public boolean isAccepted() {
        // Any state outside the pre-answer set counts as accepted, including ONHOLD and
        // TERMINATED.
        return !(this.state == CallState.RINGING
                || this.state == CallState.WAITING
                || this.state == CallState.CALLING
                || this.state == CallState.EARLY_MEDIA
                || this.state == CallState.HANDOVER)
               ? true : false;
    }

    /**
     * Checks if call is terminated.
     * 
     * @return true if call is terminated.
     */
    public boolean isTerminated() {
        return this.state == CallState.TERMINATED;
    }

    /**
     * Checks if call is completed elsewhere.
     * 
     * @return true if call is completed elsewhere.
     */
    public boolean isCompletedElsewhere() {
        return this.state == CallState.COMPLETED_ELSEWHERE;
    }

    /*
     * An exception is thrown when the initial state of call is not allowed.
     */
    private void validateInitialCallState(int state) {
        boolean ok = (state == CallState.CALLING
                || state == CallState.RINGING
                || state == CallState.WAITING);
        if (!ok) {
            throw new IllegalStateException();
        }
    }

    public int getTransferTalkFirstId() {
        return transferTalkFirstCallId;
    }

    public void transformToNormalCall() {
        this.transferTalkFirstCallId = NO_TRANSFER_ID;
    }
    
    public String getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(String secLevel) {
        this.securityLevel = secLevel;
    }

    /**
     * Returns the original dialed number.
     * 
     * @return The original dialed number
     */
    public String getOriginalDialedNumber() {
        return originalDialedNumber;
    }
    
    /**
     * @return true if test call
     */
    public boolean isTestCall() {
        return isTestCall;
    }

    /**
     * Neither PAI setter refreshes display information; call updateDisplayInformation afterwards.
     */
    public void setPaiName(String paiName) {
        if (paiName == null) {
            this.paiName = "";
        } else {
            this.paiName = paiName;
        }
    }

    public void setPaiNumber(String paiNumber) {
        if (paiNumber == null) {
            this.paiNumber = "";
        } else {
            this.paiNumber = ContactUtils.getContactIndenty(paiNumber);
        }
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public String getDisplayNumber() {
        return displayNumber;
    }
    
    /**
     * Recomputes displayName, displayNumber and initials. Outside a conference the list must hold
     * at least one contact. In a conference, names are joined with ", ", falling back to each
     * contact's default number. The number then becomes the localized conference label.
     */
    public void updateDisplayInformation() {
        String displayName = "";
        String displayNumber = paiNumber;
        if (isConference) {
            StringBuilder callName = new StringBuilder("");
            boolean firstContact = true;
            for (ContactInfo contact : remoteContactInfosList) {
                if (firstContact) {
                    firstContact = false;
                } else {
                    callName.append(", ");
                }
                String name = ContactUtils.getShortName(contact, false);
                if (!TextUtils.isEmpty(name)) {
                    callName.append(name);
                } else {
                    callName.append(contact.getDefaultNumber());
                }
            }
            displayName = callName.toString();
            displayNumber = ClientCommonApplication.getInstance().getString(R.string.conference);
        } else {
            displayNumber = paiNumber;
            if (TextUtils.isEmpty(displayNumber)) {
                displayNumber = remoteContactInfosList.get(0).getDefaultNumber();
            }
            displayName = ContactUtils.getDisplayName(remoteContactInfosList.get(0));
            // Contact initials are used only when the contact's name differs from the number;
            // otherwise the PAI name supplies both the name and the initials.
            if (!TextUtils.isEmpty(displayName) && !SipSimpleUtils.partialStripSipUri(displayName)
                    .equals(SipSimpleUtils.partialStripSipUri(displayNumber))) {
                // init the initials
                initials = ContactUtils.getInitials(remoteContactInfosList.get(0));
            } else {
                displayName = paiName;
                // init the initials
                initials = ContactUtils.getInitials(displayName);
            }
        }
        
        
        //
        // Process fac service
        //
        if (!CallHelper.isFACNumber(SipSimpleUtils.partialStripSipUri(displayNumber))) {
            isFAC = false;
        }
        
        // strip roomid from displayName
        if (displayName.contains(";roomid=")) {
            // Example: "5000;roomid=7" becomes "5000".
            displayName = displayName.substring(0, displayName.indexOf(";roomid="));
        }

        // strip roomid from displayNumber
        if (displayNumber.contains(";roomid=")) {
            displayNumber = displayNumber.substring(0, displayNumber.indexOf(";roomid="));
        }

        // if the name is empty or equals the number,
        // show only the number as the name
        if (!TextUtils.isEmpty(displayName) && !SipSimpleUtils.partialStripSipUri(displayName)
                .equals(SipSimpleUtils.partialStripSipUri(displayNumber))) {
            this.displayName = displayName;
            this.displayNumber = SipSimpleUtils.partialStripSipUri(displayNumber);
        } else {
            this.displayName = SipSimpleUtils.partialStripSipUri(displayNumber);
            this.displayNumber = "";
            this.initials = "";
        }
    }


    
    /**
     * Indicates that remote party confirmed transfer.
     */
    public void transferCompleted() {
        isTransferCompleted = true;
    }

    /**
     * Checks if call has already been transfered.
     * 
     * @return true if call has been transfered.
     */
    public boolean isTransferCompleted() {
        return isTransferCompleted;
    }
    
    /**
     * To be used ONLY by clone method.
     */
    protected void resetRemoteContactInfosList() {
        remoteContactInfosList = new Vector<ContactInfo>();
    }
    
    
    @Override
    public Call clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly. The contact list is replaced so changes on the copy
        // leave the original's list alone. The ContactInfo objects, waitingDTMFs and
        // pendingParticipantIds stay shared with the original.
        Call c = (Call)super.clone();

        // cloning remoteContactInfosList        
        c.resetRemoteContactInfosList();
        for (ContactInfo contactInfo : this.remoteContactInfosList) {
            c.addRemoteContactInfo(contactInfo);
        }
        
        return c;
    }

    /**
     * Replaces the call id itself.
     */
    public void setConferenceId(int id) {
        this.id = id;
    }
    
    public String getInitials() {
        return initials;
    }
    
    public void addPendingParticipantId(Integer id) {
        pendingParticipantIds.add(id);
    }
    
    public void removePendingParticipantId(Integer id) {
        // The Integer parameter selects remove(Object), so this removes by value and not by index.
        pendingParticipantIds.remove(id);
    }
    
    public boolean allParticipantsHandled() {
        // This is also true when no participant was ever added.
        return pendingParticipantIds.isEmpty();
    }
}
