/*
 * Builds the XML request bodies for a set of call-service settings, turning a boolean, string or
 * data object into one UTF-8 document string. Every writer method follows the same sequence: it
 * creates a fresh StringWriter and serializer, calls beginXmlDocument to open the document and
 * root element with its namespace declarations, writes child elements mostly through addTag, then
 * calls endXmlDocument to close and flush before reading the buffer. Calls share nothing but the
 * log tag, since each method creates its own writer and serializer. An empty or missing optional
 * value is either left out or written as a nil-marked element, depending on the service.
 */
package com.belrito.android.xsilibrary.writer;

import android.text.TextUtils;
import android.util.Xml;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.Constants;
import com.belrito.android.xsilibrary.XsiServiceName;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.SequentialRingCriteriaData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SequentialRingLocationData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class XsiWriter {
	/**
	 * Log tag taken from the runtime class name and used in each catch block below.
	 */
	private final String TAG = getClass().getSimpleName();
	
	 /**
	 * @method writeBroadWorksMobilityCallingLineIdXml(boolean)
	 * Create XML String for updating the service
	 * @param boolean isEnabled - Indicates whether to show calling line ID on remote device or not
	 * @return String represents valid XML
	 */
	public String writeBroadWorksMobilityCallingLineIdXml(boolean isEnabled)
	{
		// Stays null unless the whole document is written; on any exception the catch block logs
		// and this null is returned instead of a partial string.
		String xmlStr = null;
		// Each call owns its buffer and serializer, so concurrent or repeated calls never share
		// output state.
		StringWriter fileos = new StringWriter();
	    String mainTag = "BroadWorksMobilityMobileIdentity";
	    XmlSerializer serializer = Xml.newSerializer();
	    
	    try {
			// Must come before any child element, because it binds the serializer to fileos and
			// writes the root start tag with its namespace attributes.
			beginXmlDocument(fileos, mainTag, serializer);
			
			serializer.startTag(null, "useMobilityCallingLineID");
		    // Booleans are written as the literal text true or false.
		    serializer.text(isEnabled ? "true" : "false");
		    serializer.endTag(null, "useMobilityCallingLineID");
			
			endXmlDocument(fileos, mainTag, serializer);
			// Read only after endXmlDocument has flushed the serializer, so the string holds the
			// complete document.
			xmlStr = fileos.toString();
			
		} catch (Exception e) {
			Log.e(TAG, "error occurred while creating xml file");
		}
		
		return xmlStr;
	}
	
	/**
	 * @method writeBroadWorksMobilityAlertingXml(boolean)
	 * Create XML String for updating the service
	 * @param boolean isEnabled - Indicates whether alerting is enabled or not
	 * @return String represents valid XML
	 */
	public String writeBroadWorksMobilityAlertingXml(boolean isEnabled)
	{
		String xmlStr = null;
		StringWriter fileos = new StringWriter();
	    // Same root element as the calling-line-ID writer; only the single child element differs.
	    String mainTag = "BroadWorksMobilityMobileIdentity";
	    XmlSerializer serializer = Xml.newSerializer();
	    
	    try {
			beginXmlDocument(fileos, mainTag, serializer);
			
			serializer.startTag(null, "enableAlerting");
		    serializer.text(isEnabled ? "true" : "false");
		    serializer.endTag(null, "enableAlerting");
			
			endXmlDocument(fileos, mainTag, serializer);
			xmlStr = fileos.toString();
			
		} catch (Exception e) {
			Log.e(TAG, "error occurred while creating xml file");
		}
		
		return xmlStr;
	}
	
	/**
	 * Writes the settings for a forwarding-style service identified by typeService, comparing it
	 * with Constants values to choose which child elements appear.
	 */
	public String writeCallForwardServicesXml(int typeService, CallForwardData callForwardData)
	{
		String xmlStr = null;
		StringWriter fileos = new StringWriter();
	    // The root element name depends on typeService and is looked up in XsiServiceName, so one
	    // method serves several services.
	    String mainTag = XsiServiceName.getNameForType(typeService);
	    XmlSerializer serializer = Xml.newSerializer();
	    
	    try {
			beginXmlDocument(fileos, mainTag, serializer);
			serializer.startTag(null, "active");
			// For services other than Do Not Disturb and Calling ID Blocking, a missing or empty
			// forward number forces active to false whatever the data says; e.g. Call Forward Busy
			// with number "" gives false. The two excepted types read isActive() directly, so for
			// them callForwardData must be non-null or the catch block returns null.
			if (typeService != Constants.CALLCONFIG_MSG_DONOTDISTURB && typeService != Constants.CALLCONFIG_MSG_CALLINGIDBLOCKING && (callForwardData == null || callForwardData.getForwardNumber() == null || callForwardData.getForwardNumber().length() <= 0))
				serializer.text("false");
			else 
				serializer.text(String.valueOf(callForwardData.isActive()));
			serializer.endTag(null, "active");
			
			// Only these four forwarding types carry a destination number.
			if (typeService == Constants.CALLCONFIG_MSG_CALLFWDALWAYS 
				 || typeService == Constants.CALLCONFIG_MSG_CALLFWDNOANSWER 
				 || typeService == Constants.CALLCONFIG_MSG_CALLFWDBUSY 
				 || typeService == Constants.CALLCONFIG_MSG_CALLFWDNOTREACHABLE) {
				serializer.startTag(null, "forwardToPhoneNumber");
				if (callForwardData != null && callForwardData.getForwardNumber() != null && callForwardData.getForwardNumber().length() > 0)
					serializer.text(callForwardData.getForwardNumber());
				else
					serializer.attribute(null, "xsi:nil", "true");
				serializer.endTag(null, "forwardToPhoneNumber");
			}
			// Remote Office uses its own element name but the same number-or-nil rule.
			if (typeService == Constants.CALLCONFIG_MSG_REMOTEOFFICE) {
				serializer.startTag(null, "remoteOfficeNumber");
				if (callForwardData != null && callForwardData.getForwardNumber() != null && callForwardData.getForwardNumber().length() > 0)
					serializer.text(callForwardData.getForwardNumber());
				else
					serializer.attribute(null, "xsi:nil", "true");
				serializer.endTag(null, "remoteOfficeNumber");
			}
			if (typeService == Constants.CALLCONFIG_MSG_CALLFWDNOANSWER) {			    
				// Unlike the checks above, this reads callForwardData without a null test.
				addTag(serializer, "numberOfRings", String.valueOf(callForwardData.getNbRings()));
			}
			// Ring splash is sent only for Always and Do Not Disturb.
			if (typeService == Constants.CALLCONFIG_MSG_CALLFWDALWAYS || typeService == Constants.CALLCONFIG_MSG_DONOTDISTURB) {			    
				addTag(serializer, "ringSplash", String.valueOf(callForwardData.isRingSplashEnabled()));
			}
			
			endXmlDocument(fileos, mainTag, serializer);
			xmlStr = fileos.toString();
			
		} catch (Exception e) {
			Log.e(TAG, "error occurred while creating xml file");
		}
		
		return xmlStr;
	}
	
	/**
	 * Writes the single account-wide BroadWorks Anywhere flag; broadWorksAnywhereData must be
	 * non-null or the result is null.
	 */
	public String writeBroadWorksAnywhereServicesXml(BroadWorksAnywhereData broadWorksAnywhereData)
	{
		String xmlStr = null;
		StringWriter fileos = new StringWriter();
	    String mainTag = "BroadWorksAnywhere";
	    XmlSerializer serializer = Xml.newSerializer();
	    
	    try {
			beginXmlDocument(fileos, mainTag, serializer);
			addTag(serializer, "alertAllLocationsForClickToDialCalls", String.valueOf(broadWorksAnywhereData.shouldAlertAllLocations()));
			endXmlDocument(fileos, mainTag, serializer);
			xmlStr = fileos.toString();
			
		} catch (Exception e) {
			Log.e(TAG, "error occurred while creating xml file");
		}
		
		return xmlStr;
	}
	
	/**
	 * Writes one BroadWorks Anywhere location; locData must be non-null.
	 */
	public String writeBroadWorksAnywhereLocServicesXml(BroadWorksAnywhereLocData locData)
	{
		String xmlStr = null;
		StringWriter fileos = new StringWriter();
	    String mainTag = "BroadWorksAnywhereLocation";
	    XmlSerializer serializer = Xml.newSerializer();
	    
	    try {
			beginXmlDocument(fileos, mainTag, serializer);
			// Phone number and description are left out entirely when null or empty rather than
			// sent as nil, while the four booleans below are always written.
			if (!TextUtils.isEmpty(locData.getTelephoneNumber()))
				addTag(serializer, "phoneNumber", String.valueOf(locData.getTelephoneNumber()));
			if (!TextUtils.isEmpty(locData.getDescription()))
				addTag(serializer, "description", String.valueOf(locData.getDescription()));
			addTag(serializer, "active", String.valueOf(locData.isActive()));
			addTag(serializer, "broadworksCallControl", String.valueOf(locData.hasCallControl()));
			addTag(serializer, "useDiversionInhibitor", String.valueOf(locData.useDiversionInhibitor()));
			addTag(serializer, "answerConfirmationRequired", String.valueOf(locData.hasAnswerConfirmation()));
            
			endXmlDocument(fileos, mainTag, serializer);
			xmlStr = fileos.toString();
			
		} catch (Exception e) {
			Log.e(TAG, "error occurred while creating xml file");
		}
		
		return xmlStr;
	}
	
	/**
	 * @method writeSimultaneousRingServicesXml(SimRingData)
	 * Create XML String for updating the service
	 * @param SimRingData simRingData - The object contains the data about the Simultaneous Ring Service
	 * @return String represents valid XML
	 */
	public String writeSimultaneousRingServicesXml(SimRingData simRingData)
	{
		String xmlStr = null;
		StringWriter fileos = new StringWriter();
	    String mainTag = "SimultaneousRingPersonal";
	    XmlSerializer serializer = Xml.newSerializer();
	    
	    try {
			beginXmlDocument(fileos, mainTag, serializer);
			
			addTag(serializer, "active", String.valueOf(simRingData.isEnabled()));
			// The boolean selects one of two fixed text values for the element.
			addTag(serializer, "incomingCalls", simRingData.isDoNotRing() ? "Do not Ring if on a Call" : "Ring for all Incoming Calls");
			
			// A null or empty location list takes the else branch.
			if (simRingData.getSimRingItems() != null && simRingData.getSimRingItems().size() != 0) {
				serializer.startTag(null, "simRingLocations");
				// Locations are written in list order, each with its address and confirmation
				// flag.
				for(int i=0; i < simRingData.getSimRingItems().size(); i++) {
					SimRingLocData temp = simRingData.getSimRingItems().get(i);
					serializer.startTag(null, "simRingLocation");
						addTag(serializer, "address", temp.getAddress());
						addTag(serializer, "answerConfirmationRequired", String.valueOf(temp.isAnswerConfirmationRequired()));
				
					serializer.endTag(null, "simRingLocation");
				}
				serializer.endTag(null, "simRingLocations");
			} else {
				// The nil marker and its namespace declaration are part of the tag name string
				// itself, so the matching endTag must pass the identical string.
				serializer.startTag(null, "simRingLocations xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
				serializer.endTag(null, "simRingLocations xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
			}
			
			endXmlDocument(fileos, mainTag, serializer);
			xmlStr = fileos.toString();
			
		} catch (Exception e) {
			Log.e(TAG, "error occurred while creating xml file");
		}
		
		return xmlStr;
	}
	
	/**
	 * @method writeCallWaitingServicesXml(boolean)
	 * Create XML String for updating the service
	 * @param boolean enabled - Indicates whether call waiting is enabled or not
	 * @return String represents valid XML
	 */
	public String writeCallWaitingServicesXml(boolean enabled)
	{
		String xmlStr = null;
		StringWriter fileos = new StringWriter();
	    String mainTag = "CallWaiting";
	    XmlSerializer serializer = Xml.newSerializer();
	    
	    try {
			beginXmlDocument(fileos, mainTag, serializer);
			addTag(serializer, "active", String.valueOf(enabled));
			endXmlDocument(fileos, mainTag, serializer);
			xmlStr = fileos.toString();
			
		} catch (Exception e) {
			Log.e(TAG, "error occurred while creating xml file");
		}
		
		return xmlStr;
	}
	
	/**
	 * @method writeSequentialRingServicesXml(SequentialRingData)
	 * Create XML String for updating the service
	 * @param seqRingData, the object contain all data related to Sequential Ring Service
	 * @return String represents valid XML
	 */
	public String writeSequentialRingServicesXml(SequentialRingData seqRingData)
	{
		String xmlStr = null;
		StringWriter fileos = new StringWriter();
	    String mainTag = "SequentialRing";
	    XmlSerializer serializer = Xml.newSerializer();
	    
	    try {
	    	
			beginXmlDocument(fileos, mainTag, serializer);
			addTag(serializer, "ringBaseLocationFirst", String.valueOf(seqRingData.toRingBaseLocationFirst()));
			
			serializer.startTag(null, "baseLocationNumberOfRings");
				// The base ring count is clamped before writing: above 20 becomes 20, below 0
				// becomes 0, and exactly 1 becomes 2; e.g. 25 is sent as 20 and 1 as 2. The
				// setters store the adjusted value back into seqRingData, so the caller's object
				// changes too.
				if (seqRingData.getBaseLocationNumberOfRings() > 20)
		    		seqRingData.setBaseLocationNumberOfRings(20);
		    	if (seqRingData.getBaseLocationNumberOfRings() < 0)
		    		seqRingData.setBaseLocationNumberOfRings(0);
		    	if (seqRingData.getBaseLocationNumberOfRings() == 1)
		    		seqRingData.setBaseLocationNumberOfRings(2);
		    	serializer.text(String.valueOf(seqRingData.getBaseLocationNumberOfRings()));
			serializer.endTag(null, "baseLocationNumberOfRings");
			
			addTag(serializer, "continueIfBaseLocationIsBusy", String.valueOf(seqRingData.toContinueIfBaseLocationIsBusy()));
			addTag(serializer, "callerMayStopSearch", String.valueOf(seqRingData.mayCallerStopSearch()));

			// Exactly five location elements, location1 to location5, are always written; list
			// entries past index 4 are not sent, and missing ones get default values.
			for (int i = 0; i < 5; i++) {
				String locName = "location" + (i+1);
				serializer.startTag(null, locName);
				SequentialRingLocationData temp = null;
				if (seqRingData.getSeqRingLocations() != null) {
					if (i < seqRingData.getSeqRingLocations().size()) {
						temp = seqRingData.getSeqRingLocations().get(i);
					}
				}
				// A missing entry or a null address produces a nil address element.
				if (temp != null && temp.getAddress() != null) {
					addTag(serializer, "address", temp.getAddress());
				}
				else {
					serializer.startTag(null, "address xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
					serializer.endTag(null, "address xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
				}
		   
				serializer.startTag(null, "numberOfRings");
					    // Same clamp as for the base location, applied to and stored in the entry;
					    // an absent entry is sent with 3 rings.
					    if (temp != null) {
					    	if (temp.getNumberOfRings() > 20)
					    		temp.setNumberOfRings(20);
					    	if (temp.getNumberOfRings() < 0)
					    		temp.setNumberOfRings(0);
					    	if (temp.getNumberOfRings() == 1)
					    		temp.setNumberOfRings(2);
					    	serializer.text(String.valueOf(temp.getNumberOfRings()));
					    } else {
					    	serializer.text("3");
					    }
				serializer.endTag(null, "numberOfRings");

				serializer.startTag(null, "answerConfirmationRequired");
					    // Absent entries default to false.
					    if (temp != null) {
					    	serializer.text(String.valueOf(temp.isAnswerConfirmationRequired()));
					    } else {
					    	serializer.text("false");
					    }
				serializer.endTag(null, "answerConfirmationRequired");
			
				serializer.endTag(null, locName);
			}
			
			// getSeqRingCriterias() is used without a null check; an empty list leaves out
			// criteriaActivationList altogether.
			if (seqRingData.getSeqRingCriterias().size() > 0) {
				serializer.startTag(null, "criteriaActivationList");			
				for (int i = 0; i < seqRingData.getSeqRingCriterias().size(); i++) {
					SequentialRingCriteriaData temp = seqRingData.getSeqRingCriterias().get(i);
					serializer.startTag(null, "criteriaActivation");
						addTag(serializer, "criteriaName", temp.getCriteriaName());
						addTag(serializer, "active", String.valueOf(temp.isActive()));
					serializer.endTag(null, "criteriaActivation");
				}
				serializer.endTag(null, "criteriaActivationList");
			}
			
			endXmlDocument(fileos, mainTag, serializer);
			xmlStr = fileos.toString();
			
		} catch (Exception e) {
			Log.e(TAG, "error occurred while creating xml file");
		}
		
		return xmlStr;
	}
	
	/**
	 * @method writeBroadWorksMobilityServicesXml(BroadWorksMobilityData, boolean)
	 * Create XML String for updating the service
	 * @param BroadWorksMobilityData mobilityData	BroadWorks Mobility service data object
	 * @param boolean bAboveR20	when true, the mobilePhoneNumber tag is not written
	 * @return String represents valid XML
	 */
	public String writeBroadWorksMobilityServicesXml(BroadWorksMobilityData mobilityData, boolean bAboveR20)
	{
		String xmlStr = null;
		StringWriter fileos = new StringWriter();
	    String mainTag = "BroadWorksMobility";
	    XmlSerializer serializer = Xml.newSerializer();
	    
	    try {
			beginXmlDocument(fileos, mainTag, serializer);
			
			// A null or empty mobile number forces active to false and sends a nil
			// mobilePhoneNumber, whatever bAboveR20 is.
			if (mobilityData.getMobilePhoneNumber() == null || mobilityData.getMobilePhoneNumber().length() == 0) {
				
				addTag(serializer, "active", "false");
				
				serializer.startTag(null, "mobilePhoneNumber xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
				serializer.endTag(null, "mobilePhoneNumber xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
			
			} else {
				addTag(serializer, "active", String.valueOf(mobilityData.isActive()));
				
				// phonesToRing is left out when null or empty.
				if (mobilityData.getPhonesToRing() != null && mobilityData.getPhonesToRing().length() > 0)
					addTag(serializer, "phonesToRing", String.valueOf(mobilityData.getPhonesToRing()));
				
				// With bAboveR20 true, mobilePhoneNumber is left out even though a number is
				// present.
				if (!bAboveR20) {
					addTag(serializer, "mobilePhoneNumber", String.valueOf(mobilityData.getMobilePhoneNumber()));
				}
				
			}
			// These five flags are written in both branches, after the number-dependent elements.
			addTag(serializer, "alertClickToDialCalls", String.valueOf(mobilityData.toAlertClickToDialCalls()));
			addTag(serializer, "alertGroupPagingCalls", String.valueOf(mobilityData.toAlertGroupPagingCalls()));
			addTag(serializer, "enableDiversionInhibitor", String.valueOf(mobilityData.toUseDiversionInhibitor()));
			addTag(serializer, "requireAnswerConfirmation", String.valueOf(mobilityData.hasAnswerConfirmation()));
			addTag(serializer, "broadworksCallControl", String.valueOf(mobilityData.hasCallControl()));
			
			endXmlDocument(fileos, mainTag, serializer);
			xmlStr = fileos.toString();
			
		} catch (Exception e) {
			Log.e(TAG, "error occurred while creating xml file");
		}
		
		return xmlStr;
	}
	
	/**
	 * @method writeCallCenterServicesXml(CallCenterData)
	 * Create XML String for updating the service
	 * @param CallCenterData -  the CallCenterData object contains data of a Call Center service
	 * @return String represents valid XML
	 */
	public String writeCallCenterServicesXml(CallCenterData callCenterData)
	{
		String xmlStr = null;
		StringWriter fileos = new StringWriter();
	    String mainTag = "CallCenter";
	    XmlSerializer serializer = Xml.newSerializer();
	    
	    try {
			beginXmlDocument(fileos, mainTag, serializer);
	    	
			// agentACDState is left out when null, whereas a null unavailable code is sent as a
			// nil element below.
			if (callCenterData.getAgentACDState() != null) {
				addTag(serializer, "agentACDState", callCenterData.getAgentACDState());
			}
				
			if (callCenterData.getAgentUnavailableCode() != null) {
				addTag(serializer, "agentUnavailableCode", callCenterData.getAgentUnavailableCode());
			}
			else {
				serializer.startTag(null, "agentUnavailableCode xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
				serializer.endTag(null, "agentUnavailableCode xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
			}
			
			// A null or empty queue list leaves out callCenterList. Queues whose isLogOffAllowed()
			// is false are skipped, so the list can be written with no details inside when none
			// qualify.
			if (callCenterData.getCallCenterQueues() != null
	    			&& callCenterData.getCallCenterQueues().size() > 0) {
				serializer.startTag(null, "callCenterList");
				for (int i = 0; i < callCenterData.getCallCenterQueues().size(); i++) {
					CallCenterQueueData temp = callCenterData.getCallCenterQueues().get(i);
					if (temp.isLogOffAllowed()) {
						serializer.startTag(null, "callCenterDetails");
						addTag(serializer, "serviceUserId", temp.getServiceUserId());
						addTag(serializer, "available", String.valueOf(temp.isAvailable()));
						serializer.endTag(null, "callCenterDetails");
					}
				}
				serializer.endTag(null, "callCenterList");
			}
			
			endXmlDocument(fileos, mainTag, serializer);
			xmlStr = fileos.toString();
			
		} catch (Exception e) {
			Log.e(TAG, "error occurred while creating xml file");
		}
		
		return xmlStr;
	}

	/**
	 * Writes Personal Assistant settings, where two values appear only when their enable flags are
	 * set.
	 */
	public String writePersonalAssistantXml(PersonalAssistantData personalAssistantData)
	{
		String xmlStr = null;
		StringWriter fileos = new StringWriter();
		String mainTag = "PersonalAssistant";
		XmlSerializer serializer = Xml.newSerializer();
		// Only IOException is caught here, so runtime exceptions, such as those from a null data
		// object or from the serializer's argument checks, reach the caller instead of yielding
		// null.
		try {
			beginXmlDocument(fileos, mainTag, serializer);
			addTag(serializer, "presence", personalAssistantData.getPresence());
			// Values become text by concatenation with an empty string, which gives the same
			// result as String.valueOf.
			addTag(serializer, "enableExpirationTime", personalAssistantData.isExpirationTimeEnabled() + "");
			// expirationTime is sent only when enabled, and attendantNumber only when transfer to
			// attendant is enabled.
			if (personalAssistantData.isExpirationTimeEnabled())
				addTag(serializer, "expirationTime", personalAssistantData.getExpriationTime() + "");
			addTag(serializer, "enableTransferToAttendant", personalAssistantData.isTransferToAttendantEnabled() + "");
			if (personalAssistantData.isTransferToAttendantEnabled())
				addTag(serializer, "attendantNumber", personalAssistantData.getAttendantNumber());
			addTag(serializer, "ringSplash", personalAssistantData.isRingSplashEnabled() + "");

			endXmlDocument(fileos, mainTag, serializer);
			xmlStr = fileos.toString();
		} catch (IOException e) {
			Log.e(TAG, "error occurred while creating xml file");
		}
		return xmlStr;
	}
	
	/**
	 * Creates a reservationless conference from the given title and start time plus fixed options.
	 */
	public String writeCreateMeetMeConferenceXml(String title, String startTime)
	{
		String xmlStr = null;
		StringWriter fileos = new StringWriter();
	    String mainTag = "MeetMeConferencingConference";
	    XmlSerializer serializer = Xml.newSerializer();
	    
	    try {
			beginXmlDocument(fileos, mainTag, serializer);
			
			// Every option except the title is fixed: moderator required is true, the other flags
			// are false, and attendees are notified with a tone.
			addTag(serializer, "conferenceTitle", title);
			addTag(serializer, "restrictParticipants", "false");
			addTag(serializer, "muteAllAttendeesOnEntry", "false");
			addTag(serializer, "endConferenceOnModeratorExit", "false");
			addTag(serializer, "moderatorRequired", "true");
			addTag(serializer, "requireSecurityPin", "false");
			addTag(serializer, "allowUniqueIdentifier", "false");
			addTag(serializer, "attendeeNotification", "Play Tone");
			
			// Reservationless schedule with the given start time and a nil end time.
			serializer.startTag(null, "conferenceSchedule");
				serializer.startTag(null, "scheduleReservationless");
					addTag(serializer, "startTime", startTime);
					serializer.startTag(null, "endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
					serializer.endTag(null, "endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
				serializer.endTag(null, "scheduleReservationless");
			serializer.endTag(null, "conferenceSchedule");
		   
			endXmlDocument(fileos, mainTag, serializer);
			xmlStr = fileos.toString();
			
		} catch (Exception e) {
			Log.e(TAG, "error occurred while creating xml file");
		}
		
		return xmlStr;
	}

	/**
	 * Updates only the schedule of a conference, using the same block shape as
	 * writeCreateMeetMeConferenceXml.
	 */
	public String writeActivateMeetMeConferenceXml(String startTime)
	{
		String xmlStr = null;
		StringWriter fileos = new StringWriter();
	    String mainTag = "MeetMeConferencingConference";
	    XmlSerializer serializer = Xml.newSerializer();
	    
	    try {
			beginXmlDocument(fileos, mainTag, serializer);
			
			serializer.startTag(null, "conferenceSchedule");
				serializer.startTag(null, "scheduleReservationless");
					addTag(serializer, "startTime", startTime);
					serializer.startTag(null, "endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
					serializer.endTag(null, "endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
				serializer.endTag(null, "scheduleReservationless");
			serializer.endTag(null, "conferenceSchedule");
		   
			endXmlDocument(fileos, mainTag, serializer);
			xmlStr = fileos.toString();
			
		} catch (Exception e) {
			Log.e(TAG, "error occurred while creating xml file");
		}
		
		return xmlStr;
	}
	
	/**
	 * Wraps an error code and optional summary text in an ErrorInfo document.
	 */
	public String writeXmlErrorInfo(int errorCode, String errorInfo)
	{
		String xmlStr = null;
		StringWriter fileos = new StringWriter();
	    String mainTag = "ErrorInfo";
	    XmlSerializer serializer = Xml.newSerializer();
	    
	    try {
			beginXmlDocument(fileos, mainTag, serializer);
			serializer.startTag(null, "summary");	    
				// A null or empty summary becomes an xsi:nil attribute with no text; errorCode is
				// always written after it.
				if (errorInfo != null && errorInfo.length() > 0)
				    serializer.text(errorInfo);
				else
				    serializer.attribute(null, "xsi:nil", "true");
			serializer.endTag(null, "summary");
			addTag(serializer, "errorCode", String.valueOf(errorCode));
			
			endXmlDocument(fileos, mainTag, serializer);
			xmlStr = fileos.toString();
			
		} catch (Exception e) {
			Log.e(TAG, "error occurred while creating xml file");
		}
		
		return xmlStr;
	}
	
	/**
	 * Writes the full voice messaging settings in a fixed element order.
	 */
	public String writeVoiceMessagingServiceRequest(BroadWorksVoiceMailData broadWorksVoiceMailData)
	{
		String xmlStr = null;
		StringWriter fileos = new StringWriter();
	    String mainTag = "VoiceMessaging";
	    XmlSerializer serializer = Xml.newSerializer();
	    
	    try {
			beginXmlDocument(fileos, mainTag, serializer);
			
			addTag(serializer, "active", String.valueOf(broadWorksVoiceMailData.isActive()));
			addTag(serializer, "processing", broadWorksVoiceMailData.getProcessing());
			
			// Each optional address or number in this request follows the same rule: null or empty
			// gives a nil element built into the tag name, otherwise the value is written as text.
			if (broadWorksVoiceMailData.getVoiceMessageDeliveryEmailAddress() == null || broadWorksVoiceMailData.getVoiceMessageDeliveryEmailAddress().length() == 0) {
				serializer.startTag(null, "voiceMessageDeliveryEmailAddress xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
				serializer.endTag(null, "voiceMessageDeliveryEmailAddress xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
			} else {
				addTag(serializer, "voiceMessageDeliveryEmailAddress", broadWorksVoiceMailData.getVoiceMessageDeliveryEmailAddress());
			}

			addTag(serializer, "usePhoneMessageWaitingIndicator", String.valueOf(broadWorksVoiceMailData.toUsePhoneMessageWaitingIndicator()));
			addTag(serializer, "sendVoiceMessageNotifyEmail", String.valueOf(broadWorksVoiceMailData.toSendVoiceMessageNotifyEmail()));
				
			if (broadWorksVoiceMailData.getNotifyMeEmail() == null || broadWorksVoiceMailData.getNotifyMeEmail().length() == 0) {
				serializer.startTag(null, "voiceMessageNotifyEmailAddress xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
				serializer.endTag(null, "voiceMessageNotifyEmailAddress xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
			} else {
				addTag(serializer, "voiceMessageNotifyEmailAddress", broadWorksVoiceMailData.getNotifyMeEmail());
			}
			
			addTag(serializer, "sendCarbonCopyVoiceMessage", String.valueOf(broadWorksVoiceMailData.toSendCarbonCopyVoiceMessage()));
				
			if (broadWorksVoiceMailData.getCarbonCopyEmail() == null || broadWorksVoiceMailData.getCarbonCopyEmail().length() == 0) {
				serializer.startTag(null, "voiceMessageCarbonCopyEmailAddress xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
				serializer.endTag(null, "voiceMessageCarbonCopyEmailAddress xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
			} else {
				addTag(serializer, "voiceMessageCarbonCopyEmailAddress", broadWorksVoiceMailData.getCarbonCopyEmail());
			}
				
			addTag(serializer, "transferOnZeroToPhoneNumber", String.valueOf(broadWorksVoiceMailData.toTransferOnZeroToPhoneNumber()));
				
			if (broadWorksVoiceMailData.getTransferPhoneNumber() == null || broadWorksVoiceMailData.getTransferPhoneNumber().length() == 0) {
				serializer.startTag(null, "transferPhoneNumber xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
				serializer.endTag(null, "transferPhoneNumber xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
			} else {
				addTag(serializer, "transferPhoneNumber", broadWorksVoiceMailData.getTransferPhoneNumber());
			}

			// The four redirect flags are always written and close the document.
			addTag(serializer, "alwaysRedirectToVoiceMail", String.valueOf(broadWorksVoiceMailData.toSendAllCalls()));
			addTag(serializer, "busyRedirectToVoiceMail", String.valueOf(broadWorksVoiceMailData.toSendBusyCalls()));
			addTag(serializer, "noAnswerRedirectToVoiceMail", String.valueOf(broadWorksVoiceMailData.isToSendUnansweredCalls()));
			addTag(serializer, "outOfPrimaryZoneRedirectToVoiceMail", String.valueOf(broadWorksVoiceMailData.toRedirectOutOfPrimaryZoneToVoiceMail()));
			
			endXmlDocument(fileos, mainTag, serializer);
			xmlStr = fileos.toString();

		} catch (Exception e) {
			Log.e(TAG, "error occurred while creating xml file");
		}
		
		return xmlStr;
	}
	
	/**
	 * Writes voice greeting settings, including the action taken when message deposit is disabled.
	 */
	public String writeVoiceGreetingsServiceRequest(BroadWorksVoiceGreetingsData broadWorksVoiceGreetingsData)
	{
		String xmlStr = null;
		StringWriter fileos = new StringWriter();
	    String mainTag = "VoiceMessagingGreetings";
	    XmlSerializer serializer = Xml.newSerializer();
	    
	    try {
			beginXmlDocument(fileos, mainTag, serializer);
			
			addTag(serializer, "noAnswerNumberOfRings", String.valueOf(broadWorksVoiceGreetingsData.getNbRingsBeforeGreetings()));
			addTag(serializer, "disableMessageDeposit", String.valueOf(broadWorksVoiceGreetingsData.getDisableMessageDeposit()));
				
			// The boolean picks between the two action values Disconnect and Forward.
			if (broadWorksVoiceGreetingsData.getDisconnectAfterCallGreetings()) {
				addTag(serializer, "disableMessageDepositAction", "Disconnect");
			} else {
				addTag(serializer, "disableMessageDepositAction", "Forward");
			}
				
			// A null or empty forward destination is sent as nil.
			if (broadWorksVoiceGreetingsData.getForwardAfterGreetingTelephone() == null || broadWorksVoiceGreetingsData.getForwardAfterGreetingTelephone().length() == 0) {
				serializer.startTag(null, "greetingOnlyForwardDestination xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
				serializer.endTag(null, "greetingOnlyForwardDestination xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
			} else {
				addTag(serializer, "greetingOnlyForwardDestination", broadWorksVoiceGreetingsData.getForwardAfterGreetingTelephone());
			}

			endXmlDocument(fileos, mainTag, serializer);
			xmlStr = fileos.toString();

		} catch (Exception e) {
			Log.e(TAG, "error occurred while creating xml file");
		}
		
		return xmlStr;
	}
	public String writeSecurityClassificationServiceXml(String override)
	{
		String xmlStr = null;
		StringWriter fileos = new StringWriter();
	    String mainTag = "SecurityClassification";
	    XmlSerializer serializer = Xml.newSerializer();
	    
	    try {
			beginXmlDocument(fileos, mainTag, serializer);
			// override is written as given, with no checks on its value.
			addTag(serializer, "overrideLevel", override);
			endXmlDocument(fileos, mainTag, serializer);
			xmlStr = fileos.toString();
			
		} catch (Exception e) {
			Log.e(TAG, "error occurred while creating xml file");
		}
		
		return xmlStr;
	}
	
	/**
	 * Requests a room of the fixed type InstantRoom; no input is needed.
	 */
	public String writeUVSInstantRoomXml()
	{
		String xmlStr = null;
		StringWriter fileos = new StringWriter();
		String mainTag = "CollaborateRoomInfo";
		XmlSerializer serializer = Xml.newSerializer();

		try {
			beginXmlDocument(fileos, mainTag, serializer);
			addTag(serializer, "roomType", "InstantRoom");
			endXmlDocument(fileos, mainTag, serializer);
			xmlStr = fileos.toString();

		} catch (Exception e) {
			Log.e(TAG, "error occurred while creating xml file");
		}

		return xmlStr;
	}
	
	/**
	 * Binds the serializer to fileos, writes the UTF-8 declaration with no standalone value, then
	 * opens the root element. The namespace declarations are added as ordinary attributes, which
	 * must happen right after startTag and before any child content. They provide the xsi prefix
	 * used by the nil markers in the writers.
	 */
	private void beginXmlDocument(StringWriter fileos, String mainTag, XmlSerializer serializer) throws IOException 
	{
		serializer.setOutput(fileos);
		serializer.startDocument("UTF-8", null);
		serializer.startTag(null, mainTag);
		serializer.attribute(null, "xmlns", "http://schema.belrito.com/xsi");
		serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

	/**
	 * Closes the root, ends the document and flushes buffered output into fileos; callers read
	 * fileos only after this. Closing a StringWriter leaves its contents readable by toString.
	 */
	private void endXmlDocument(StringWriter fileos, String mainTag, XmlSerializer serializer) throws IOException 
	{
		serializer.endTag(null, mainTag);
		serializer.endDocument();
		serializer.flush();
		fileos.close();
	}
	
	/**
	 * Writes one element with value as its text and does no nil handling, so callers test optional
	 * values before calling it.
	 */
	private void addTag(XmlSerializer serializer, String tag, String value) throws IllegalArgumentException, IllegalStateException, IOException 
	{
		serializer.startTag(null, tag);
			serializer.text(value);
		serializer.endTag(null, tag);
	}

	/**
	 * Builds a Portal document with the old and new passwords as plain element text, following the
	 * same begin, add, end sequence.
	 */
	public String writeUpdatePassword(String oldPassword, String newPassword) {
		String xmlStr = null;
		StringWriter fileos = new StringWriter();
		String mainTag = "Portal";
		XmlSerializer serializer = Xml.newSerializer();

		try {
			beginXmlDocument(fileos, mainTag, serializer);
			//Old Password
			addTag(serializer, "oldPassword", oldPassword);
			//New password
			addTag(serializer, "newPassword", newPassword);

			endXmlDocument(fileos, mainTag, serializer);
			xmlStr = fileos.toString();

		} catch (Exception e) {
			Log.e(TAG, "error occurred while creating xml file");
		}

		return xmlStr;
	}
}
