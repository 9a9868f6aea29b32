/*
 * Turns XSI XML responses read from a Reader into the library's data objects, with one public
 * method for each kind of response. Every method first calls createXmlPullParser. That builds a
 * namespace-aware pull parser, moves it to the root start tag and, through checkIfError, throws
 * before any parsing when the root is html or ErrorInfo. Most methods then run a single event
 * loop: the name of the last start tag is kept in currentTag and cleared on each end tag, so each
 * TEXT event is assigned by the element that encloses it, and a flag set on the expected root
 * decides whether text is used at all. Parse errors are logged, and most methods turn them, or a
 * missing root, into NetworkProblemException. parseUVSDataXmlResponse,
 * parseMeetMeConferenceRoomDetails and parseBroadWorksMobileIdentities instead return null, return
 * quietly or return what they gathered. Instances hold no state beyond the static log tag, so one
 * parser object can serve calls in any order.
 */
package com.belrito.android.xsilibrary.parser;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.TimeFormatException;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.Constants;
import com.belrito.android.xsilibrary.XsiServiceName;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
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
import com.belrito.android.xsilibrary.core.FeatureAccessCode;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.PatchedCommand;
import com.belrito.android.xsilibrary.core.PatchedCommandVersion;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.SecurityClassificationData;
import com.belrito.android.xsilibrary.core.SequentialRingCriteriaData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SequentialRingLocationData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.core.UVSData;
import com.belrito.android.xsilibrary.core.UVSRoom;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Stateless: each public method builds its own pull parser from the Reader it is given and
 * advances through it, so a Reader serves a single parse call.
 */
public class XsiParser {

	private static final String	TAG	= Log.getTagClient(XsiParser.class);

	public XsiParser() {
	}

	/**
	 * Reads BroadWorksMobility settings. Text is used only after a BroadWorksMobility start tag
	 * has been seen. Each flag is true only for a case-insensitive "true", so TRUE counts but 1,
	 * empty text or an absent element give false. A response without that element, or any parse
	 * error, ends in NetworkProblemException rather than a partly filled object.
	 */
	public BroadWorksMobilityData parseBroadWorksMobilityServicesXmlResponse(Reader response) throws XsiException {
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		BroadWorksMobilityData bwMobilityData = new BroadWorksMobilityData();
		String currentTag = null, phonesToRing = null, mobilePhoneNumber = null;
		// All six flags start false, so an absent element is reported as false rather than left
		// unset.
		boolean bProperXml, bActive = false, bAlertClickToDialCalls = false, bAlertGroupPagingCalls = false, bCallControl = false, bUseDiversionInhibitor = false, bAnswerConf = false;
		bProperXml = false;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("BroadWorksMobility".equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("phonesToRing".equals(currentTag)) {
							phonesToRing = xpp.getText();
						} else if ("mobilePhoneNumber".equals(currentTag)) {
							mobilePhoneNumber = xpp.getText();
						} else if ("active".equals(currentTag)) {
							bActive = "true".equalsIgnoreCase(xpp.getText());
						} else if ("alertClickToDialCalls".equals(currentTag)) {
							bAlertClickToDialCalls = "true".equalsIgnoreCase(xpp.getText());
						} else if ("alertGroupPagingCalls".equals(currentTag)) {
							bAlertGroupPagingCalls = "true".equalsIgnoreCase(xpp.getText());
						} else if ("broadworksCallControl".equals(currentTag)) {
							bCallControl = "true".equalsIgnoreCase(xpp.getText());
						} else if ("enableDiversionInhibitor".equals(currentTag)) {
							bUseDiversionInhibitor = "true".equalsIgnoreCase(xpp.getText());
						} else if ("requireAnswerConfirmation".equals(currentTag)) {
							bAnswerConf = "true".equalsIgnoreCase(xpp.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// Clearing the tag on every end tag stops whitespace or text between elements
					// from being read as the value of the element that just closed.
					currentTag = null;
				}
				eventType = xpp.next();
			}
			if (bProperXml) {
				// Strings are copied only when present, so an absent phonesToRing or
				// mobilePhoneNumber keeps whatever BroadWorksMobilityData starts with, while the
				// six flags are always written.
				if (phonesToRing != null)
					bwMobilityData.setPhonesToRing(phonesToRing);
				if (mobilePhoneNumber != null)
					bwMobilityData.setMobilePhoneNumber(mobilePhoneNumber);
				bwMobilityData.setActive(bActive);
				bwMobilityData.setToAlertClickToDialCalls(bAlertClickToDialCalls);
				bwMobilityData.setToAlertGroupPagingCalls(bAlertGroupPagingCalls);
				bwMobilityData.setHasCallControl(bCallControl);
				bwMobilityData.setToUseDiversionInhibitor(bUseDiversionInhibitor);
				bwMobilityData.setHasAnswerConfirmation(bAnswerConf);
			} else {
				bwMobilityData = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot parse BroadWorksMobility", e);
			bwMobilityData = null;
		}
		// A missing root and a caught exception both leave the result null, so the caller sees the
		// same NetworkProblemException for either.
		if (bwMobilityData == null) {
			throw new NetworkProblemException();
		}
		return bwMobilityData;
	}

	/**
	 * Builds a CallLogData from either a basic CallLogs or an EnhancedCallLogs document. One
	 * CallLogInfo is filled while its entry element is open and is handed to callLogData when that
	 * entry closes. The entry takes the type of the most recent received, placed or missed
	 * section, and the collected logs are sorted before they are returned.
	 */
	public CallLogData parseCallLogXmlResponse(Reader response, Context ctx) throws XsiException {

		XmlPullParser xpp = createXmlPullParser(response);
		CallLogData callLogData = new CallLogData();
		boolean bProperXml = false, bProperXmlEntry;
		String mainTagBasic = "CallLogs", mainTagEnhanced = "EnhancedCallLogs", currentTag = null;
		int eventType = 0;
		int currentType = -1;
		// temp is the entry being filled. It is replaced by a fresh instance each time an entry is
		// stored, so a stored object is never written again.
		CallLogInfo temp = new CallLogInfo();
		bProperXmlEntry = false;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					// Either root name enables parsing; nothing else checks which schema it came
					// from.
					if (mainTagBasic.equals(currentTag) || mainTagEnhanced.equals(currentTag)) {
						bProperXml = true;
					} else {
						if ("received".equals(currentTag)) {
							// A section start sets the type for every entry that follows it:
							// received gives 64, placed 128 and missed 32. bProperXmlEntry is
							// cleared so that text between the section tag and its first entry is
							// not put into temp.
							currentType = 64;
							bProperXmlEntry = false;
						} else if ("placed".equals(currentTag)) {
							currentType = 128;
							bProperXmlEntry = false;
						} else if ("missed".equals(currentTag)) {
							currentType = 32;
							bProperXmlEntry = false;
						} else if ("callLogsEntry".equals(currentTag) || "enhancedCallLogsExtendedEntry".equals(currentTag)) {
							// The entry's tag name sets the enhanced flag, so basic and enhanced
							// entries could be mixed in one document.
							temp.setEnhanced("enhancedCallLogsExtendedEntry".equals(currentTag));
							bProperXmlEntry = true;
						}
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if (bProperXmlEntry) {
							// The enhanced schema's callingPresentationName and
							// callingPresentationNumber go into the same name and number fields as
							// the basic name and phoneNumber.
							if ("name".equals(currentTag) || "callingPresentationName".equals(currentTag)) {
								temp.setName(xpp.getText());
							} else if ("phoneNumber".equals(currentTag) || "callingPresentationNumber".equals(currentTag)) {
								temp.setNumber(xpp.getText());
							} else if ("time".equals(currentTag)) {
								// time is RFC 3339 text. parseDateIn3339 never throws on bad text;
								// it substitutes the current time instead.
								Date time = parseDateIn3339(xpp.getText());
								temp.setTime(time);
							} else if ("callLogId".equals(currentTag)) {
								temp.setId(xpp.getText());
							} else if ("subscriberType".equals(currentTag)) {
								temp.setSubscriberType(xpp.getText());
							} else if ("dialedNumber".equals(currentTag)) {
								temp.setDialedNumber(xpp.getText());
							} else if ("calledNumber".equals(currentTag)) {
								temp.setCalledNumber(xpp.getText());
							} else if ("calledDirectoryName".equals(currentTag)) {
								temp.setCalledDirectoryName(xpp.getText());
							} else if ("calledGroupId".equals(currentTag)) {
								temp.setCalledGroupId(xpp.getText());
							} else if ("connectedNumber".equals(currentTag)) {
								temp.setConnectedNumber(xpp.getText());
							} else if ("connectedName".equals(currentTag)) {
								temp.setConnectedName(xpp.getText());
							} else if ("basicCallType".equals(currentTag)) {
								temp.setBasicCallType(xpp.getText());
							} else if ("startTime".equals(currentTag)) {
								// startTime, answerTime and releaseTime must be integer text. Any
								// other value throws NumberFormatException, which the catch turns
								// into NetworkProblemException for the whole log.
								temp.setStartTime(Long.parseLong(xpp.getText()));
							} else if ("answerTime".equals(currentTag)) {
								temp.setAnswerTime(Long.parseLong(xpp.getText()));
							} else if ("releaseTime".equals(currentTag)) {
								temp.setReleaseTime(Long.parseLong(xpp.getText()));
							} else if ("securityClassification".equals(currentTag)) {
								temp.setSecurityClassification(xpp.getText());
							} else if ("redirectingNumber".equals(currentTag)) {
								temp.setRedirectingNumber(xpp.getText());
							} else if ("redirectingName".equals(currentTag)) {
								temp.setRedirectingName(xpp.getText());
							} else if ("redirectingReason".equals(currentTag)) {
								temp.setRedirectingReason(xpp.getText());
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String endTag = xpp.getName();
					if (bProperXml) {
						if ("callLogsEntry".equals(endTag) || "enhancedCallLogsExtendedEntry".equals(endTag)) { // store the entry and start a new one
							// The type comes from currentType when the entry closes, so an entry
							// that appears before any section tag is stored with type -1.
							temp.setType(currentType);
							callLogData.addCallLog(temp);
							temp = new CallLogInfo();
						}
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.e(TAG, "parseCallLogXmlResponse", e);
			callLogData = null;
		}
		if (callLogData == null) {
			throw new NetworkProblemException();
		}
		// Sorting runs only on success, after the null check has passed.
		callLogData.sortAllCallLogs();
		return callLogData;
	}

	/**
	 * Parses dates in RFC 3339 date-time format
	 * 
	 * @param date
	 * @return converted date
	 */
	public static Date parseDateIn3339(String date) {
		// The Time object is created for UTC, parse3339 fills it from the text, and toMillis(true)
		// converts it to epoch milliseconds while ignoring the daylight flag.
		try {
			Time time = new Time(Time.TIMEZONE_UTC);
			time.parse3339(date);
			return new Date(time.toMillis(true));
		} catch (TimeFormatException ex) {
			Log.e("CommonFunction", "date=" + date);
			Log.e("CommonFunction", ex.toString());
		}
		// After a TimeFormatException the method logs and returns the moment of the call, so
		// callers always get a non-null Date but cannot tell a bad value from a current one.
		return new Date(); // just return the current time
	}

	/**
	 * Fills a collection of ContactInfo items.
	 * 
	 * @param orig
	 *            a list that will be filled pulling ContactInfo items from the response
	 * @return the reported total of contact info items available
	 */
	public int parseContactInfoResponse(Reader response, ArrayList<ContactInfo> orig) throws XsiException {
		// Same parse as parseDirTotalXmlResponse. Items are appended to orig, which is not cleared
		// first.
		return parseDirTotalXmlResponse(response, orig);
	}

	/**
	 * Reads one page of the enterprise directory. Each entry element becomes a ContactInfo
	 * appended to orig when it closes. The return value is the server's totalAvailableRecords, not
	 * the number added: a page of 50 entries with a total of 120 adds 50 items and returns 120.
	 * With no total element, or without the enterprise main tag, the method returns 0.
	 */
	public int parseDirTotalXmlResponse(Reader response, ArrayList<ContactInfo> orig) throws XsiException {
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		String currentTag = null, currentTotal = null, firstName = null, lastName = null;
		ContactInfo temp = new ContactInfo();
		boolean bProperXml = false, bProperXmlEntryDetail = false;
		boolean hasException = false;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					// Main and entry tag names come from SubDirectoryTypes.ENTERPRISE, so the same
					// code matches whatever names that constant defines.
					if (SubDirectoryTypes.ENTERPRISE.getMainTag().equals(currentTag)) {
						bProperXml = true;
					} else if (SubDirectoryTypes.ENTERPRISE.getEntryTag().equals(currentTag)) {
						// This flag is never cleared. Once the first entry begins, detail fields
						// are read for the rest of the document, and resetting temp at each entry
						// end keeps the entries apart.
						bProperXmlEntryDetail = true; // have details
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("totalAvailableRecords".equals(currentTag)) {
							currentTotal = xpp.getText();
						}
						if (bProperXmlEntryDetail) {
							// First and last names are held in locals, set on the entry together
							// when it closes, and then cleared for the next entry.
							if ("firstName".equals(currentTag)) {
								firstName = xpp.getText();
							} else if ("lastName".equals(currentTag)) {
								lastName = xpp.getText();
							} else if ("number".equals(currentTag)) {
								temp.setNumber(xpp.getText());
							} else if ("extension".equals(currentTag)) {
								temp.setExtension(xpp.getText());
							} else if ("mobile".equals(currentTag)) {
								temp.setMobile(xpp.getText());
							} else if ("impId".equals(currentTag)) {
								temp.setImpId(xpp.getText());
							} else if ("userId".equals(currentTag)) {
								temp.setId(xpp.getText());
							} else if ("emailAddress".equals(currentTag)) {
								temp.setEmailAddress(xpp.getText());
							} else if ("addressLine1".equals(currentTag)) {
								temp.setAddressLine1(xpp.getText());
							} else if ("addressLine2".equals(currentTag)) {
								temp.setAddressLine2(xpp.getText());
							} else if ("city".equals(currentTag)) {
								temp.setCity(xpp.getText());
							} else if ("state".equals(currentTag)) {
								temp.setState(xpp.getText());
							} else if ("zip".equals(currentTag)) {
								temp.setZip(xpp.getText());
							} else if ("country".equals(currentTag)) {
								temp.setCountry(xpp.getText());
							} else if ("bridgeId".equals(currentTag)) {
								temp.setBridgeId(xpp.getText());
							} else if ("roomId".equals(currentTag)) {
								temp.setRoomId(xpp.getText());
							} else if ("groupId".equals(currentTag)) {
								temp.setGroupId(xpp.getText());
							} else if ("title".equals(currentTag)) {
								temp.setTitle(xpp.getText());
							} else if ("yahooId".equals(currentTag)) {
								temp.setYahooId(xpp.getText());
							} else if ("location".equals(currentTag)) {
								temp.setLocation(xpp.getText());
							} else if ("department".equals(currentTag)) {
								temp.setDepartment(xpp.getText());
							} else if ("pager".equals(currentTag)) {
								temp.setPager(xpp.getText());
							} else if ("hiranganaFirstName".equals(currentTag)) {
								temp.setHgFirstName(xpp.getText());
							} else if ("hiranganaLastName".equals(currentTag)) {
								temp.setHgLastName(xpp.getText());
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (bProperXml) {
						if (SubDirectoryTypes.ENTERPRISE.getEntryTag().equals(xpp.getName())) { // entry ends here
							temp.setFirstName(firstName);
							temp.setLastName(lastName);
							orig.add(temp); // finalize this item
							temp = new ContactInfo(); // make ready for next
							firstName = null;
							lastName = null;
						}
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.e(TAG, "parseDirTotalXmlResponse", e);
			hasException = true;
		}
		if (hasException) {
			throw new NetworkProblemException();
		}
		return bProperXml && !TextUtils.isEmpty(currentTotal) ? Integer.valueOf(currentTotal) : 0;
	}

	/**
	 * Reads a non-enterprise sub-directory using the main and entry tag names that
	 * subDirectoryType supplies. The enterprise type is passed to parseDirTotalXmlResponse, which
	 * reads its fuller field set. Entries carry only name and number, and the return value is
	 * again the reported total, or 0 when it is absent.
	 */
	public int parseSubDirTotalXmlResponse(Reader response, ArrayList<ContactInfo> orig, SubDirectoryTypes subDirectoryType) throws XsiException {
		if (SubDirectoryTypes.ENTERPRISE.equals(subDirectoryType)) {
			return parseDirTotalXmlResponse(response, orig);
		}
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType = 0;
		String currentTag = null, currentTotal = null, name = null;
		ContactInfo temp = new ContactInfo();
		boolean bProperXml = false, bProperXmlEntryDetail = false;
		boolean hasException = false;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					// subDirectoryType must not be null here, because its tag names are read for
					// every start tag.
					if (subDirectoryType.getMainTag().equals(currentTag)) {
						bProperXml = true;
					} else if (subDirectoryType.getEntryTag().equals(currentTag)) {
						bProperXmlEntryDetail = true; // have details
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("totalAvailableRecords".equals(currentTag)) {
							currentTotal = xpp.getText();
						}
						if (bProperXmlEntryDetail) {
							if ("name".equals(currentTag)) {
								name = xpp.getText();
							} else if ("number".equals(currentTag)) {
								temp.setNumber(xpp.getText());
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (bProperXml) {
						if (subDirectoryType.getEntryTag().equals(xpp.getName())) { // entry ends here
							// subdirectory entries only have a name; it is stored as first name and display name
							temp.setFirstName(name);
							temp.setDisplayName(name);
							orig.add(temp); // finalize this item
							temp = new ContactInfo(); // make ready for next
							name = null;
						}
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.e(TAG, "parseDirTotalXmlResponse", e);
			hasException = true;
		}
		if (hasException) {
			throw new NetworkProblemException();
		}
		return bProperXml && !TextUtils.isEmpty(currentTotal) ? Integer.valueOf(currentTotal) : 0;
	}

	/**
	 * Collects each userBridge element as a MeetMeConferenceBridgeData built from the values read
	 * inside it. The list is empty when no bridge occurs, and only a parse error, not a missing
	 * root, raises NetworkProblemException.
	 */
	public ArrayList<MeetMeConferenceBridgeData> parseMeetMeConferenceBridgeData(Reader response) throws XsiException {
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType = 0;
		ArrayList<MeetMeConferenceBridgeData> conferenceBridgeDataArray = new ArrayList<MeetMeConferenceBridgeData>();
		String currentTag = null;
		boolean bProperXml = false;
		String mainTag = "MeetMeConferencingUserBridges";
		boolean hasException = false;
		String bridgeId = null;
		String name = null;
		String number = null;
		String extension = null;
		String bridgeUri = null;
		boolean isActive = false;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					}

					// Resetting the fields at each bridge start keeps one bridge's values out of
					// the next bridge when that bridge lacks the element.
					if ("userBridge".equals(currentTag)) {
						bridgeId = null;
						name = null;
						number = null;
						extension = null;
						bridgeUri = null;
						isActive = false;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("bridgeId".equals(currentTag)) {
							bridgeId = xpp.getText();
						} else if ("name".equals(currentTag)) {
							name = xpp.getText();
						} else if ("phoneNumber".equals(currentTag)) {
							number = xpp.getText();
						} else if ("extension".equals(currentTag)) {
							extension = xpp.getText();
						} else if ("bridgeUri".equals(currentTag)) {
							bridgeUri = xpp.getText();
						} else if ("isActive".equals(currentTag)) {
							// Boolean.parseBoolean ignores case and gives false for any text other
							// than true.
							isActive = Boolean.parseBoolean(xpp.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (bProperXml) {
						if ("userBridge".equals(xpp.getName())) {
							MeetMeConferenceBridgeData bridgeData = new MeetMeConferenceBridgeData(bridgeId, name, number, extension, bridgeUri, isActive);
							conferenceBridgeDataArray.add(bridgeData);
						}
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.e(TAG, "parseMeetMeConferenceBridgeData", e);
			hasException = true;
		}
		if (hasException) {
			throw new NetworkProblemException();
		}
		return conferenceBridgeDataArray;
	}

	/**
	 * Same structure as the bridge parse, applied to userConference elements. Every room produced
	 * is linked to the bridgeData passed in, and startTime and type are kept as raw text.
	 */
	public ArrayList<MeetMeConferenceRoomData> parseMeetMeConferenceRoomData(Reader response, MeetMeConferenceBridgeData bridgeData) throws XsiException {
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType = 0;
		ArrayList<MeetMeConferenceRoomData> conferenceRoomDataArray = new ArrayList<MeetMeConferenceRoomData>();
		String currentTag = null;
		boolean bProperXml = false;
		String mainTag = "MeetMeConferencingUserConferences";
		boolean hasException = false;
		String conferenceId = null;
		String title = null;
		String conferenceUri = null;
		boolean isActive = false;
		String startTime = null;
		String type = null;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					}

					// The per-room fields are reset at each userConference start for the same
					// reason as for bridges.
					if ("userConference".equals(currentTag)) {
						conferenceId = null;
						title = null;
						conferenceUri = null;
						startTime = null;
						type = null;
						isActive = false;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("conferenceId".equals(currentTag)) {
							conferenceId = xpp.getText();
						} else if ("title".equals(currentTag)) {
							title = xpp.getText();
						} else if ("type".equals(currentTag)) {
							type = xpp.getText();
						} else if ("startTime".equals(currentTag)) {
							startTime = xpp.getText();
						} else if ("conferenceUri".equals(currentTag)) {
							conferenceUri = xpp.getText();
						} else if ("isActive".equals(currentTag)) {
							isActive = Boolean.parseBoolean(xpp.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (bProperXml) {
						if ("userConference".equals(xpp.getName())) {
							MeetMeConferenceRoomData roomData = new MeetMeConferenceRoomData(bridgeData, conferenceId, title, type, isActive, startTime,
									conferenceUri);
							conferenceRoomDataArray.add(roomData);
						}
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.e(TAG, "parseMeetMeConferenceBridgeData", e);
			hasException = true;
		}
		if (hasException) {
			throw new NetworkProblemException();
		}
		return conferenceRoomDataArray;
	}

	/**
	 * Sets the moderator and security PINs of searchedRoom in place and returns nothing. Parse
	 * errors are only logged, so a caller cannot tell whether the PINs were updated. A response
	 * that never closes MeetMeConferencingConference leaves the room unchanged.
	 */
	public void parseMeetMeConferenceRoomDetails(Reader response, MeetMeConferenceRoomData searchedRoom) {
		XmlPullParser xpp;
		try {
			xpp = createXmlPullParser(response);
			int eventType = 0;
			String currentTag = null;
			boolean bProperXml = false;
			String mainTag = "MeetMeConferencingConference";
			String moderatorPin = null;
			String securityPin = null;
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("moderatorPin".equals(currentTag)) {
							moderatorPin = xpp.getText();
						} else if ("securityPin".equals(currentTag)) {
							securityPin = xpp.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (bProperXml) {
						// PINs are written only when the main element closes, so both are set
						// together, and a PIN whose element was absent is set to null.
						if (mainTag.equals(xpp.getName())) {
							searchedRoom.setModeratorPin(moderatorPin);
							searchedRoom.setSecurityPin(securityPin);
						}
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.e(TAG, "parseMeetMeConferenceBridgeData", e);
		}
	}

	/**
	 * Reads one forwarding-style service whose root name comes from
	 * XsiServiceName.getNameForType(type). tn holds the forward-to number for the four
	 * call-forward types and the remote office number for CALLCONFIG_MSG_REMOTEOFFICE. Other types
	 * leave it null.
	 */
	public CallForwardData parseCallForwardServicesXmlResponse(Reader response, int type) throws XsiException {
		XmlPullParser xpp = createXmlPullParser(response);
		CallForwardData callForwardData = null;
		int eventType = 0;
		String currentTag = null;
		String tn = null, sNbRings = null;
		// The default of 3 rings applies unless the type is no-answer and a numberOfRings value is
		// given. For example, a busy-forward response carrying numberOfRings 5 still yields 3.
		int nbRings = 3;
		boolean bEnabled = false, bProperXml = false, bRingSplash = false;

		String mainTag = XsiServiceName.getNameForType(type);

		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("forwardToPhoneNumber".equals(currentTag)) {
							// The element is read only for the forward types, so a
							// forwardToPhoneNumber that appears in a remote office response cannot
							// overwrite tn.
							if (type == Constants.CALLCONFIG_MSG_CALLFWDALWAYS || type == Constants.CALLCONFIG_MSG_CALLFWDNOANSWER || type == Constants.CALLCONFIG_MSG_CALLFWDBUSY || type == Constants.CALLCONFIG_MSG_CALLFWDNOTREACHABLE)
								tn = xpp.getText();
						} else if ("remoteOfficeNumber".equals(currentTag)) {
							if (type == Constants.CALLCONFIG_MSG_REMOTEOFFICE)
								tn = xpp.getText();
						} else if ("numberOfRings".equals(currentTag)) {
							if (type == Constants.CALLCONFIG_MSG_CALLFWDNOANSWER) {
								sNbRings = xpp.getText();
								// A non-numeric ring count throws here, and the whole call ends in
								// NetworkProblemException.
								nbRings = Integer.parseInt(sNbRings);
							}
						} else if ("active".equals(currentTag)) {
							bEnabled = "true".equalsIgnoreCase(xpp.getText());
						} else if ("ringSplash".equals(currentTag)) {
							bRingSplash = "true".equalsIgnoreCase(xpp.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			if (bProperXml) {
				callForwardData = new CallForwardData(bEnabled, tn, bRingSplash, nbRings);
			}
		} catch (Exception e) {
			Log.e(TAG, "parseServicesXmlResponse", e);
			callForwardData = null;
		}
		if (callForwardData == null) {
			throw new NetworkProblemException();
		}
		Log.d(TAG, "parseServicesXmlResponse#finished");
		return callForwardData;
	}

	/**
	 * Reads VoiceMessaging settings into a BroadWorksVoiceMailData. Each tag check is a separate
	 * if rather than an else-if chain. Because currentTag equals at most one name, the result is
	 * the same.
	 */
	public BroadWorksVoiceMailData parseVoiceMessagingServiceRequest(Reader response) throws XsiException {
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		BroadWorksVoiceMailData voiceMailDataHolder = new BroadWorksVoiceMailData();
		String currentTag = null;
		boolean bProperXml = false, bEnabled = false;

		String mainTag = "VoiceMessaging", voiceMessageNotifyEmailAddress = null, voiceMessageCarbonCopyEmailAddress = null, processing = null, voiceMessageDeliveryEmailAddress = null, transferPhoneNumber = null;
		boolean alwaysRedirectToVoiceMail = false, busyRedirectToVoiceMail = false, noAnswerRedirectToVoiceMail = false,
				usePhoneMessageWaitingIndicator = false, sendVoiceMessageNotifyEmail = false, sendCarbonCopyVoiceMessage = false,
				transferOnZeroToPhoneNumber = false, outOfPrimaryZoneRedirectToVoiceMail = false;

		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("active".equals(currentTag)) {
							bEnabled = "true".equalsIgnoreCase(xpp.getText());
						}
						if ("voiceMessageNotifyEmailAddress".equals(currentTag)) {
							voiceMessageNotifyEmailAddress = xpp.getText();
						}
						if ("voiceMessageCarbonCopyEmailAddress".equals(currentTag)) {
							voiceMessageCarbonCopyEmailAddress = xpp.getText();
						}
						if ("alwaysRedirectToVoiceMail".equals(currentTag)) {
							alwaysRedirectToVoiceMail = "true".equalsIgnoreCase(xpp.getText());
						}
						if ("busyRedirectToVoiceMail".equals(currentTag)) {
							busyRedirectToVoiceMail = "true".equalsIgnoreCase(xpp.getText());
						}
						if ("noAnswerRedirectToVoiceMail".equals(currentTag)) {
							noAnswerRedirectToVoiceMail = "true".equalsIgnoreCase(xpp.getText());
						}
						if ("processing".equals(currentTag)) {
							processing = xpp.getText();
						}
						if ("voiceMessageDeliveryEmailAddress".equals(currentTag)) {
							voiceMessageDeliveryEmailAddress = xpp.getText();
						}
						if ("usePhoneMessageWaitingIndicator".equals(currentTag)) {
							usePhoneMessageWaitingIndicator = "true".equalsIgnoreCase(xpp.getText());
						}
						if ("sendVoiceMessageNotifyEmail".equals(currentTag)) {
							sendVoiceMessageNotifyEmail = "true".equalsIgnoreCase(xpp.getText());
						}
						if ("sendCarbonCopyVoiceMessage".equals(currentTag)) {
							sendCarbonCopyVoiceMessage = "true".equalsIgnoreCase(xpp.getText());
						}
						if ("transferOnZeroToPhoneNumber".equals(currentTag)) {
							transferOnZeroToPhoneNumber = "true".equalsIgnoreCase(xpp.getText());
						}
						if ("transferPhoneNumber".equals(currentTag)) {
							transferPhoneNumber = xpp.getText();
						}
						if ("outOfPrimaryZoneRedirectToVoiceMail".equals(currentTag)) {
							outOfPrimaryZoneRedirectToVoiceMail = "true".equalsIgnoreCase(xpp.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			// Text settings are copied only when non-empty, so an empty or absent element keeps
			// the holder's existing value. The flags are always written, with absent ones as
			// false.
			if (bProperXml) {
				voiceMailDataHolder.setActive(bEnabled);
				if (!TextUtils.isEmpty(voiceMessageNotifyEmailAddress)) {
					voiceMailDataHolder.setNotifyMeEmail(voiceMessageNotifyEmailAddress);
				}
				if (!TextUtils.isEmpty(voiceMessageCarbonCopyEmailAddress)) {
					voiceMailDataHolder.setCarbonCopyEmail(voiceMessageCarbonCopyEmailAddress);
				}
				if (!TextUtils.isEmpty(processing)) {
					voiceMailDataHolder.setProcessing(processing);
				}
				if (!TextUtils.isEmpty(voiceMessageDeliveryEmailAddress)) {
					voiceMailDataHolder.setVoiceMessageDeliveryEmailAddress(voiceMessageDeliveryEmailAddress);
				}
				if (!TextUtils.isEmpty(transferPhoneNumber)) {
					voiceMailDataHolder.setTransferPhoneNumber(transferPhoneNumber);
				}
				voiceMailDataHolder.setToSendAllCalls(alwaysRedirectToVoiceMail);
				voiceMailDataHolder.setToSendBusyCalls(busyRedirectToVoiceMail);
				voiceMailDataHolder.setSendUnansweredCalls(noAnswerRedirectToVoiceMail);
				voiceMailDataHolder.setUsePhoneMessageWaitingIndicator(usePhoneMessageWaitingIndicator);
				voiceMailDataHolder.setToSendVoiceMessageNotifyEmail(sendVoiceMessageNotifyEmail);
				voiceMailDataHolder.setToSendCarbonCopyVoiceMessage(sendCarbonCopyVoiceMessage);
				voiceMailDataHolder.setToTransferOnZeroToPhoneNumber(transferOnZeroToPhoneNumber);
				voiceMailDataHolder.setToRedirectOutOfPrimaryZoneToVoiceMail(outOfPrimaryZoneRedirectToVoiceMail);
			} else {
				voiceMailDataHolder = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "parseVoiceMailEnabledServiceRequest", e);
			voiceMailDataHolder = null;
		}
		if (voiceMailDataHolder == null) {
			throw new NetworkProblemException();
		}
		Log.d(TAG, "parseVoiceMailEnabledServiceRequest#finished");
		return voiceMailDataHolder;
	}

	/**
	 * Reads VoiceMessagingGreetings into a BroadWorksVoiceGreetingsData. A noAnswerNumberOfRings
	 * value that is absent stays 3, and non-numeric text throws and ends in
	 * NetworkProblemException.
	 */
	public BroadWorksVoiceGreetingsData parseVoiceGreetingsServiceRequest(Reader response) throws XsiException {
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		// disableMessageDepositAction defaults to Disconnect, so a response without that element
		// selects disconnect after the greeting.
		String currentTag = null, greetingOnlyForwardDestination = null, disableMessageDepositAction = "Disconnect";
		boolean bProperXml = false, disableMessageDeposit = false;
		BroadWorksVoiceGreetingsData voiceMailDataHolder = new BroadWorksVoiceGreetingsData();
		int noAnswerNumberOfRings = 3;

		String mainTag = "VoiceMessagingGreetings";
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("disableMessageDeposit".equals(currentTag)) {
							disableMessageDeposit = "true".equalsIgnoreCase(xpp.getText());
						}
						if ("disableMessageDepositAction".equals(currentTag)) {
							disableMessageDepositAction = xpp.getText();
						}
						if ("greetingOnlyForwardDestination".equals(currentTag)) {
							greetingOnlyForwardDestination = xpp.getText();
						}
						if ("noAnswerNumberOfRings".equals(currentTag)) {
							noAnswerNumberOfRings = Integer.valueOf(xpp.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			if (bProperXml) {
				voiceMailDataHolder.setDisableMessageDeposit(disableMessageDeposit);
				// The comparison is case-sensitive and exact. Only Disconnect selects
				// disconnecting; any other text, such as Forward or disconnect, selects forwarding
				// to greetingOnlyForwardDestination. The two flags are always set as opposites.
				if (disableMessageDepositAction.equals("Disconnect")) {
					voiceMailDataHolder.setDisconnectAfterCallGreetings(true);
					voiceMailDataHolder.setForwardAfterGreeting(false);
				} else {
					voiceMailDataHolder.setDisconnectAfterCallGreetings(false);
					voiceMailDataHolder.setForwardAfterGreeting(true);
				}
				voiceMailDataHolder.setForwardAfterGreetingTelephone(greetingOnlyForwardDestination);
				voiceMailDataHolder.setNbRingsBeforeGreetings(noAnswerNumberOfRings);
			} else {
				voiceMailDataHolder = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "parseVoiceGreetingsServiceRequest", e);
			voiceMailDataHolder = null;
		}
		if (voiceMailDataHolder == null) {
			throw new NetworkProblemException();
		}
		Log.d(TAG, "parseVoiceGreetingsServiceRequest#finished");
		return voiceMailDataHolder;
	}

	/**
	 * Turns a VoiceMessagingMessages response into CallLogInfo items, one per messageInfo. A null
	 * Reader returns null here instead of the NetworkProblemException that createXmlPullParser
	 * would throw.
	 */
	public ArrayList<CallLogInfo> parseVoiceMessagesRequest(Reader response) throws XsiException {
		if (response == null) {
			return null;
		}
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		ArrayList<CallLogInfo> voiceMessagesData = new ArrayList<CallLogInfo>();
		String currentTag = null, id = null, callingPartyName = null, callingPartyPhone = null;
		Date time = null;
		boolean bProperXml = false, bProperXmlList = false, bProperXmlMessageInfo = false, read = false;

		// 256 is the type of an ordinary message. A video or fax end tag inside the message
		// changes it to 512 or 1024, and the type is reset to 256 for each new message.
		int type = 256;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("VoiceMessagingMessages".equals(currentTag)) {
						bProperXml = true;
					} else if ("messageInfoList".equals(currentTag)) {
						bProperXmlList = true;
						bProperXmlMessageInfo = false;
					} else if ("messageInfo".equals(currentTag)) {
						// Fields are buffered in locals, and the previous message is stored only
						// when the next messageInfo begins. bProperXmlMessageInfo marks that a
						// message is pending, and the last one is stored after the loop.
						if (bProperXmlMessageInfo) {
							CallLogInfo temp = new CallLogInfo();
							temp.setId(id);
							temp.setTime(time);
							temp.setName(callingPartyName);
							temp.setNumber(callingPartyPhone);
							temp.setType(type);
							temp.setRead(read);
							voiceMessagesData.add(temp);
						}
						bProperXmlMessageInfo = true;
						id = null;
						time = null;
						callingPartyName = null;
						callingPartyPhone = null;
						type = 256;
						read = false;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if (bProperXmlList) {
							if ("messageId".equals(currentTag)) {
								id = xpp.getText();
								// Keeps only the text after the last slash. For example, /a/b/123
								// gives ind 5 and id 123. A value with no slash gives ind 0, and a
								// value ending in a slash gives ind equal to its length; both keep
								// the whole text.
								int ind = id.lastIndexOf("/") + 1;
								if (ind > 0 && ind != id.length())
									id = id.substring(ind);
							}
							if ("time".equals(currentTag)) {
								// time must be integer text and is taken as milliseconds since the
								// epoch, as Date(long) expects. Other text throws and fails the
								// whole parse.
								time = new Date(Long.parseLong(xpp.getText()));
							}
							if ("address".equals(currentTag)) {
								// Removes every tel: and sip: occurrence, then cuts at the first
								// @. For example, sip:2001@x becomes 2001.
								callingPartyPhone = xpp.getText().replace("tel:", "");
								callingPartyPhone = callingPartyPhone.replace("sip:", "");
								int atIndex = callingPartyPhone.indexOf("@");
								if (atIndex >= 0) {
									callingPartyPhone = callingPartyPhone.substring(0, atIndex);
								}
							}
							if ("name".equals(currentTag)) {
								callingPartyName = xpp.getText();
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// read, video and fax are detected from end tags, so empty elements such as an
					// empty read element still count. The name is held only for these checks and
					// cleared afterwards.
					currentTag = xpp.getName();
					if ("read".equals(currentTag)) {
						read = true;
					}
					if ("video".equals(currentTag)) {
						type = 512;
					}
					if ("fax".equals(currentTag)) {
						type = 1024;
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
			if (bProperXml) {
				// The pending message is stored only if a message list was opened and at least one
				// messageInfo started.
				if (bProperXmlList && bProperXmlMessageInfo) {
					CallLogInfo temp = new CallLogInfo();
					temp.setId(id);
					temp.setTime(time);
					temp.setName(callingPartyName);
					temp.setNumber(callingPartyPhone);
					temp.setType(type);
					temp.setRead(read);
					voiceMessagesData.add(temp);
				}
			} else {
				voiceMessagesData = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "parseVoiceMessagesRequest", e);
			voiceMessagesData = null;
		}
		if (voiceMessagesData == null) {
			throw new NetworkProblemException();
		}
		Log.d(TAG, "parseVoiceMessagesRequest#finished");
		return voiceMessagesData;
	}

	/**
	 * Returns the decoded bytes of the content element of a VoiceMessagingMessages response, using
	 * Base64.decode with flag 0, the DEFAULT setting. A null Reader returns null. A missing root
	 * or a decoding error ends in NetworkProblemException.
	 */
	public byte[] parseMessageDataRequest(Reader response) throws XsiException {
		if (response == null) {
			return null;
		}
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		byte[] voiceMessagesData;
		String currentTag = null, base64Data = null;
		boolean bProperXml = false;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("VoiceMessagingMessages".equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("content".equals(currentTag)) {
							base64Data = xpp.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			if (bProperXml) {
				voiceMessagesData = Base64.decode(base64Data, 0);
			} else {
				voiceMessagesData = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "parseMessageDataRequest", e);
			voiceMessagesData = null;
		}
		if (voiceMessagesData == null) {
			throw new NetworkProblemException();
		}
		Log.d(TAG, "parseMessageDataRequest#finished");
		return voiceMessagesData;
	}

	/**
	 * Returns whether CallWaiting is active. The flag is stored in a local CallSettingsData under
	 * CALLCONFIG_MSG_CALLWAITING and read back, so the answer follows that class's
	 * setFeatureEnabled and isFeatureEnabled pairing.
	 */
	public boolean parseCallWaitingServicesXmlResponse(Reader response) throws XsiException {

		XmlPullParser xpp = createXmlPullParser(response);
		CallSettingsData callSettingsData = new CallSettingsData();
		int eventType;
		boolean bEnabled = false;
		String currentTag = null, mainTag = "CallWaiting";
		boolean bProperXml = false;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("active".equals(currentTag)) {
							bEnabled = "true".equalsIgnoreCase(xpp.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			if (bProperXml) {
				callSettingsData.setFeatureEnabled(Constants.CALLCONFIG_MSG_CALLWAITING, bEnabled);
			} else {
				callSettingsData = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "parseBroadWorksEnabledServicesXmlResponse", e);
			callSettingsData = null;
		}
		if (callSettingsData == null) {
			throw new NetworkProblemException();
		}
		Log.d(TAG, "parseBroadWorksEnabledServicesXmlResponse#finished");
		return callSettingsData != null ? callSettingsData.isFeatureEnabled(Constants.CALLCONFIG_MSG_CALLWAITING) : false;
	}

	/**
	 * Returns the active flag of one service, with the expected root chosen from type. The value
	 * also passes through a local CallSettingsData keyed by type.
	 */
	public boolean parseBroadWorksEnabledServicesXmlResponse(Reader response, int type) throws XsiException {

		XmlPullParser xpp = createXmlPullParser(response);
		CallSettingsData callSettingsData = new CallSettingsData();
		int eventType;
		boolean bEnabled = false;
		String currentTag = null;
		String mainTag;

		// CALLCONFIG_MSG_REMOTEOFFICE, 206 and CALLCONFIG_MSG_BROADWORKSMOBILITY select the three
		// known roots. Any other type looks for a root named Unknown, so a normal response leaves
		// bProperXml false and ends in NetworkProblemException.
		if (type == Constants.CALLCONFIG_MSG_REMOTEOFFICE)
			mainTag = "RemoteOffice";
		else if (type == 206)
			mainTag = "BroadWorksAnywhere";
		else if (type == Constants.CALLCONFIG_MSG_BROADWORKSMOBILITY)
			mainTag = "BroadWorksMobility";
		else
			mainTag = "Unknown";

		boolean bProperXml = false;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("active".equals(currentTag)) {
							bEnabled = "true".equalsIgnoreCase(xpp.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			if (bProperXml) {
				callSettingsData.setFeatureEnabled(type, bEnabled);
			} else {
				callSettingsData = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "parseBroadWorksEnabledServicesXmlResponse", e);
			callSettingsData = null;
		}
		if (callSettingsData == null) {
			throw new NetworkProblemException();
		}
		Log.d(TAG, "parseBroadWorksEnabledServicesXmlResponse#finished");
		return callSettingsData != null ? callSettingsData.isFeatureEnabled(type) : false;
	}

	/**
	 * Parses a SimRingService response.
	 */
	public SimRingData parseSimRingServicesXmlResponse(Reader response) throws XsiException {
		// Builds SimRingData from a SimultaneousRingPersonal response. Locations follow the same
		// pending pattern as voice messages: each simRingLocation start stores the previous
		// location, and the last one is stored after the loop.
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType = 0;
		SimRingData simRingData = new SimRingData();
		simRingData.setSimRingItems(new ArrayList<SimRingLocData>());
		String currentTag = null;
		String ringOnIncoming = null;
		String address = null;
		boolean bProperXml = false, bProperXmlLocations = false, bProperXmlLocation = false, bProperXmlCriteria = false;
		boolean bActive = false, bAnswerConf = false;

		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("SimultaneousRingPersonal".equals(currentTag)) {
						bProperXml = true;
					} else if ("simRingLocations".equals(currentTag)) {
						bProperXmlLocations = true;
						bProperXmlLocation = false;
					} else if ("simRingLocation".equals(currentTag)) {
						// A location is stored only if one was already open. The first
						// simRingLocation start only marks an entry as pending.
						if (bProperXmlLocation) {
							SimRingLocData temp = new SimRingLocData();
							if (address != null)
								temp.setAddress(address);
							temp.setAnswerConfirmationRequired(bAnswerConf);
							simRingData.getSimRingItems().add(temp);
						}
						bProperXmlLocation = true;
						address = null;
						bAnswerConf = false;
					} else if ("criteriaActivationList".equals(currentTag)) {
					} else if ("criteriaActivation".equals(currentTag)) {
						// Inside a criteriaActivation, active text is not assigned to bActive, so
						// only the service-level active element decides setEnabled.
						bProperXmlCriteria = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("incomingCalls".equals(currentTag)) {
							ringOnIncoming = xpp.getText();
						} else if ("active".equals(currentTag)) {
							if (bProperXmlCriteria) {
								"true".equalsIgnoreCase(xpp.getText());
							} else {
								bActive = "true".equalsIgnoreCase(xpp.getText());
							}
						}
						if (bProperXmlLocations) {
							if ("address".equals(currentTag)) {
								address = xpp.getText();
							} else if ("answerConfirmationRequired".equals(currentTag)) {
								bAnswerConf = "true".equalsIgnoreCase(xpp.getText());
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if ("criteriaActivationList".equals(currentTag)) {
					} else if ("criteriaActivation".equals(currentTag)) {
						bProperXmlCriteria = false;
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
			if (bProperXml) {
				simRingData.setEnabled(bActive);
				// doNotRing is true only when incomingCalls equals Do not Ring if on a Call,
				// ignoring case. Any other value gives false.
				simRingData.setDoNotRing(ringOnIncoming.equalsIgnoreCase("Do not Ring if on a Call") ? true : false);
				if (bProperXmlLocation) {
					SimRingLocData temp = new SimRingLocData();
					if (address != null)
						temp.setAddress(address);
					temp.setAnswerConfirmationRequired(bAnswerConf);
					simRingData.getSimRingItems().add(temp);
				}
			} else {
				simRingData = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "parseSimRingServicesXmlResponse", e);
			simRingData = null;
		}
		if (simRingData == null) {
			throw new NetworkProblemException();
		}
		Log.d(TAG, "parseSimRingServicesXmlResponse#finished");
		return simRingData;
	}

	/**
	 * Reads BroadWorksAnywhere settings: the alertAllLocationsForClickToDialCalls flag plus one
	 * BroadWorksAnywhereLocData for each location. Locations are stored when the next one starts,
	 * and the last one after the loop.
	 */
	public BroadWorksAnywhereData parseBroadWorksAnywhereServicesXmlResponse(Reader response) throws XsiException {
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		BroadWorksAnywhereData bwAnywhereData = new BroadWorksAnywhereData();
		bwAnywhereData.setLocations(new ArrayList<BroadWorksAnywhereLocData>());
		String currentTag = null, description = null, tn = null;
		boolean bProperXml = false, bProperXmlLocations = false, bProperXmlLocation = false, bFeatureActive = false, bActive = false, isInCriteriaActivations = false;

		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("BroadWorksAnywhere".equals(currentTag)) {
						bProperXml = true;
					} else if ("locations".equals(currentTag)) {
						bProperXmlLocations = true;
						bProperXmlLocation = false;
					} else if ("location".equals(currentTag)) {
						if (bProperXmlLocation) {
							BroadWorksAnywhereLocData temp = new BroadWorksAnywhereLocData();
							if (description != null)
								temp.setDescription(description);
							if (tn != null)
								temp.setTelephoneNumber(tn);
							temp.setActive(bActive);
							bwAnywhereData.getLocations().add(temp);
						}
						bProperXmlLocation = true;
						description = null;
						tn = null;
						bActive = false;
					} else if ("criteriaActivations".equals(currentTag)) {
						// Text inside criteriaActivations is ignored until its end tag. This keeps
						// the criteria's active flags from overwriting the location's own active
						// flag.
						isInCriteriaActivations = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml && !isInCriteriaActivations) {
						if ("alertAllLocationsForClickToDialCalls".equals(currentTag)) {
							bFeatureActive = "true".equalsIgnoreCase(xpp.getText());
						}

						if (bProperXmlLocations) {
							if ("description".equals(currentTag)) {
								description = xpp.getText();
							} else if ("phoneNumber".equals(currentTag)) {
								tn = xpp.getText();
							} else if ("active".equals(currentTag)) {
								bActive = "true".equalsIgnoreCase(xpp.getText());
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = xpp.getName();
					if ("criteriaActivations".equals(currentTag)) {
						isInCriteriaActivations = false;
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
			if (bProperXml) {
				bwAnywhereData.setAlertAllLocations(bFeatureActive);
				if (bProperXmlLocation) {
					BroadWorksAnywhereLocData temp = new BroadWorksAnywhereLocData();
					if (description != null)
						temp.setDescription(description);
					if (tn != null)
						temp.setTelephoneNumber(tn);
					temp.setActive(bActive);
					bwAnywhereData.getLocations().add(temp);
				}
			} else {
				bwAnywhereData = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "parseBroadWorksAnywhereServicesXmlResponse", e);
			bwAnywhereData = null;
		}
		if (bwAnywhereData == null) {
			throw new NetworkProblemException();
		}
		// enabled is derived, not read: it is true when at least one location is active. For
		// example, locations with active false and true give true, and no locations give false.
		boolean enabled = false;
		for (BroadWorksAnywhereLocData locData : bwAnywhereData.getLocations()) {
			if (locData.isActive()) {
				enabled = true;
				break;
			}
		}
		bwAnywhereData.setEnabled(enabled);
		Log.d(TAG, "parseBroadWorksAnywhereServicesXmlResponse#finished");
		return bwAnywhereData;
	}

	/**
	 * Parses a BroadWorks Anywhere location response
	 */
	public BroadWorksAnywhereLocData parseBroadWorksAnywhereLocServicesXmlResponse(Reader response) throws XsiException {
		// Reads a single BroadWorksAnywhereLocation. Values inside a criteriaActivation are
		// skipped so that its active flag does not replace the location's.
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		BroadWorksAnywhereLocData bwAnywhereLocData = new BroadWorksAnywhereLocData();
		String currentTag = null, description = null, tn = null;
		boolean bProperXml = false;
		boolean bProperXmlCriteria = false, bActive = false, bCallControl = false, bUseDiversionInhibitor = false, bAnswerConf = false;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("BroadWorksAnywhereLocation".equals(currentTag)) {
						bProperXml = true;
					} else if ("criteriaActivation".equals(currentTag)) {
						bProperXmlCriteria = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml && !bProperXmlCriteria) {
						if ("description".equals(currentTag)) {
							description = xpp.getText();
						} else if ("phoneNumber".equals(currentTag)) {
							tn = xpp.getText();
						} else if ("active".equals(currentTag)) {
							bActive = "true".equalsIgnoreCase(xpp.getText());
						} else if ("broadworksCallControl".equals(currentTag)) {
							bCallControl = "true".equalsIgnoreCase(xpp.getText());
						} else if ("useDiversionInhibitor".equals(currentTag)) {
							bUseDiversionInhibitor = "true".equalsIgnoreCase(xpp.getText());
						} else if ("answerConfirmationRequired".equals(currentTag)) {
							bAnswerConf = "true".equalsIgnoreCase(xpp.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = xpp.getName();
					if ("criteriaActivation".equals(currentTag)) {
						bProperXmlCriteria = false;
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
			if (bProperXml) {
				if (description != null)
					bwAnywhereLocData.setDescription(description);
				if (tn != null)
					bwAnywhereLocData.setTelephoneNumber(tn);
				bwAnywhereLocData.setActive(bActive);
				bwAnywhereLocData.setCallControl(bCallControl);
				bwAnywhereLocData.setUseDiversionInhibitor(bUseDiversionInhibitor);
				bwAnywhereLocData.setAnswerConfirmation(bAnswerConf);
			} else {
				bwAnywhereLocData = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot parse BroadWorksAnywhereLoc", e);
			bwAnywhereLocData = null;
		}
		if (bwAnywhereLocData == null) {
			throw new NetworkProblemException();
		}
		Log.d(TAG, "parseBroadWorksAnywhereLocServicesXmlResponse#finished");
		return bwAnywhereLocData;
	}

	/**
	 * Lists the service names of a Services response. Every name is kept in serviceNames. Only
	 * names that XsiServiceName.getServiceCode maps to a code are also marked supported, so an
	 * unknown service appears in the list but sets no feature.
	 */
	public CallSettingsData parseServicesXmlResponse(Reader response) throws XsiException {

		XmlPullParser xpp = createXmlPullParser(response);
		CallSettingsData callSettingsData = new CallSettingsData();
		ArrayList<String> serviceNames;
		int eventType;
		String currentTag = null;
		boolean bProperXml = false;
		try {
			serviceNames = new ArrayList<String>();
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("Services".equals(currentTag)) {
						bProperXml = true;
					} else if ("service".equals(currentTag)) {

					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("name".equals(currentTag)) {
							String currentName = xpp.getText();
							if (currentName != null) {
								serviceNames.add(currentName);
								// A null code means the name has no mapping, and it is skipped for
								// setFeatureSupported only.
								Integer serviceCode = XsiServiceName.getServiceCode(currentName);
								if (serviceCode != null) {
									callSettingsData.setFeatureSupported(serviceCode, true);
								}
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			if (bProperXml) {
				callSettingsData.setServiceNames(serviceNames);
			} else {
				callSettingsData = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "parseServicesXmlResponse", e);
			callSettingsData = null;
		}
		if (callSettingsData == null) {
			throw new NetworkProblemException();
		}
		Log.d(TAG, "parseServicesXmlResponse#finished");
		return callSettingsData;
	}

	/**
	 * Returns the text of the imrn element, which serves as both the root check and the value.
	 */
	public String parseCallSessionXmlResponse(Reader response) throws XsiException {
		XmlPullParser xpp = createXmlPullParser(response);
		String currentTag = null;
		String callPartyNumber = null;
		boolean bProperXml = false;
		try {
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("imrn".equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("imrn".equals(currentTag)) {
							callPartyNumber = xpp.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			// A missing imrn element, or one without text, throws inside the try. The catch logs
			// it and throws a new NetworkProblemException, as it does for any parse error.
			if (!bProperXml || callPartyNumber == null) {
				throw new NetworkProblemException();
			}
			return callPartyNumber;
		} catch (Exception e) {
			Log.e(TAG, "Cannot parse call session response!", e);
			throw new NetworkProblemException();
		}
	}

	/**
	 * Builds the room just created on bridge from a MeetMeConferencingConferenceInfo response.
	 * conferenceId and both PINs come from the XML, and the title and start time come from the
	 * caller. The type is fixed to Reservationless and the room is marked active.
	 */
	public MeetMeConferenceRoomData parseCreateMeetMeConferenceXmlResponce(String myRoomName, MeetMeConferenceBridgeData bridge, Reader responce,
			String startTime) throws XsiException {
		XmlPullParser xpp = createXmlPullParser(responce);
		try {
			String currentTag = null;
			boolean bProperXml = false;
			int eventType = xpp.getEventType();
			String conferenceId = null;
			String moderatorPin = null;
			String securityPin = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("MeetMeConferencingConferenceInfo".equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("conferenceId".equals(currentTag)) {
							conferenceId = xpp.getText();
						} else if ("moderatorPin".equals(currentTag)) {
							moderatorPin = xpp.getText();
						} else if ("securityPin".equals(currentTag)) {
							securityPin = xpp.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			if (!bProperXml) {
				throw new NetworkProblemException();
			}
			// The room URI is the bridge URI followed by /conference/ and the id. For example,
			// bridge URI B and id 7 give B/conference/7, and an absent id gives B/conference/null.
			MeetMeConferenceRoomData room = new MeetMeConferenceRoomData(bridge, conferenceId, myRoomName, "Reservationless", true, startTime,
					bridge.getBridgeUri() + "/conference/" + conferenceId);
			room.setModeratorPin(moderatorPin);
			room.setSecurityPin(securityPin);
			return room;
		} catch (Exception e) {
			Log.e(TAG, "Cannot parse call session response!", e);
			throw new NetworkProblemException();
		}
	}

	/**
	 * Only creates the parser. That throws XsiException for an html or ErrorInfo root and
	 * NetworkProblemException for a null or unreadable Reader; the rest of the body is not read.
	 */
	public void checkXsiResponse(Reader response) throws XsiException {
		createXmlPullParser(response);
	}

	/**
	 * Returns the callId and externalTrackingId of a CallStartInfo response. Either may be null if
	 * its element is absent, but a missing root raises NetworkProblemException.
	 */
	public CallInfoData parseCallStartInfoXmlResponse(Reader response) throws XsiException {
		XmlPullParser xpp = createXmlPullParser(response);
		try {
			String currentTag = null;
			String callId = null;
			String extTrackingId = null;
			boolean bProperXml = false;
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("CallStartInfo".equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("callId".equals(currentTag)) {
							callId = xpp.getText();
						} else if ("externalTrackingId".equals(currentTag)) {
							extTrackingId = xpp.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			if (!bProperXml) {
				throw new NetworkProblemException();
			}
			CallInfoData infoData = new CallInfoData(callId, extTrackingId);
			return infoData;
		} catch (Exception e) {
			Log.e(TAG, "Cannot parse call start response!", e);
			throw new NetworkProblemException();
		}
	}

	/**
	 * Walks an AccessDevices document with nested loops instead of the single event loop used
	 * elsewhere. The parser starts on the root start tag. The outer loop advances until the
	 * AccessDevices end tag, and each start tag it meets directly under the root opens an
	 * AccessDevice.
	 */
	public ArrayList<AccessDevice> parseDeviceXmlResponse(Reader response) throws XsiException {
		ArrayList<AccessDevice> accessDevices = new ArrayList<AccessDevice>();
		XmlPullParser xpp = createXmlPullParser(response);

		try {
			AccessDevice accessDevice;
			int eventType = xpp.getEventType();
			String currentTag = xpp.getName();
			while (eventType != XmlPullParser.END_TAG || !"AccessDevices".equals(currentTag)) {
				eventType = xpp.next();
				currentTag = xpp.getName();

				if (eventType == XmlPullParser.START_TAG) {
					accessDevice = new AccessDevice();
					// The inner loop consumes events until the accessDevice end tag, so the outer
					// loop next sees what follows that device.
					while (eventType != XmlPullParser.END_TAG || !"accessDevice".equals(currentTag)) {
						if ("deviceName".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
							// For each simple field, the parser is moved to the text and then to
							// the element's end tag, so the inner loop's final next() steps past
							// it. An empty element produces no TEXT event and leaves the field
							// unset.
							if (xpp.next() == XmlPullParser.TEXT) {
								accessDevice.setDeviceName(xpp.getText());
								xpp.next();
							}
						} else if ("deviceType".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
							if (xpp.next() == XmlPullParser.TEXT) {
								accessDevice.setDeviceType(xpp.getText());
								xpp.next();
							}
						} else if ("endpointType".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
							if (xpp.next() == XmlPullParser.TEXT) {
								accessDevice.setEndpointType(xpp.getText());
								xpp.next();
							}
						} else if ("deviceLinePort".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
							if (xpp.next() == XmlPullParser.TEXT) {
								accessDevice.setDeviceLinePort(xpp.getText());
								xpp.next();
							}
						} else if ("deviceTypeUrl".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
							if (xpp.next() == XmlPullParser.TEXT) {
								accessDevice.setDeviceTypeUrl(xpp.getText());
								xpp.next();
							}
						} else if ("deviceUserNamePassword".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
							// Credentials sit one level deeper, and this loop reads userName and
							// password until deviceUserNamePassword closes.
							while (eventType != XmlPullParser.END_TAG || !"deviceUserNamePassword".equals(currentTag)) {
								eventType = xpp.next();
								currentTag = xpp.getName();
								if ("userName".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
									eventType = xpp.next();
									if (eventType == XmlPullParser.TEXT) {
										accessDevice.setUserName(xpp.getText());
										eventType = xpp.next();
									}
								} else if ("password".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
									eventType = xpp.next();
									if (eventType == XmlPullParser.TEXT) {
										accessDevice.setPassword(xpp.getText());
										eventType = xpp.next();
									}
								}
							}
						}
						eventType = xpp.next();
						currentTag = xpp.getName();
					}
					// Every device is added, even one whose fields were all absent.
					accessDevices.add(accessDevice);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot parse device response!", e);
			accessDevices = null;
		}

		if (accessDevices == null) {
			throw new NetworkProblemException();
		}

		return accessDevices;
	}

	/**
	 * Parses SecurityClassification response
	 */
	public SecurityClassificationData parseSecurityClassificationServicesXmlResponse(Reader response) throws XsiException {
		// Fills SecurityClassificationData. Each non-empty classification text is appended to the
		// allowed levels, and overrideLevel sets the override.
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		SecurityClassificationData securityClassificationData = new SecurityClassificationData();
		securityClassificationData.setAllowedLevels(new ArrayList<String>());
		String currentTag = null;
		boolean bProperXml = false, bProperAllowedLevels = false, bProperClassification = false, bProperOverrideLevel = false;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("SecurityClassification".equals(currentTag)) {
						bProperXml = true;
					} else if ("allowedLevels".equals(currentTag)) {
						bProperAllowedLevels = true;
					} else if ("classification".equals(currentTag)) {
						bProperClassification = true;
					} else if ("overrideLevel".equals(currentTag)) {
						bProperOverrideLevel = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("classification".equals(currentTag)) {
							String classification = xpp.getText();
							if (!TextUtils.isEmpty(classification)) {
								securityClassificationData.getAllowedLevels().add(classification);
							}
						} else if ("overrideLevel".equals(currentTag)) {
							String overrideLevel = xpp.getText();
							if (!TextUtils.isEmpty(overrideLevel)) {
								securityClassificationData.setOverrideLevel(overrideLevel);
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			// SecurityClassification, allowedLevels, classification and overrideLevel must all
			// appear as start tags; otherwise the result is NetworkProblemException, even if some
			// levels were collected.
			if (!bProperXml || !bProperAllowedLevels || !bProperClassification || !bProperOverrideLevel) {
				securityClassificationData = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot parse security classification", e);
			securityClassificationData = null;
		}
		if (securityClassificationData == null) {
			throw new NetworkProblemException();
		}
		Log.d(TAG, "parseSecurityClassificationServicesXmlResponse#finished");
		return securityClassificationData;
	}

	/**
	 * Parses CallRecording response
	 */
	public String parseCallRecordingServicesXmlResponse(Reader response) throws XsiException {
		// Returns the recordingMode text. It fails unless both the CallRecording root and a
		// recordingMode element with text are present.
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		String recordingMode = null, currentTag = null;
		boolean bProperXml = false, bProperRecordingMode = false;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("CallRecording".equals(currentTag)) {
						bProperXml = true;
					} else if ("recordingMode".equals(currentTag)) {
						bProperRecordingMode = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("recordingMode".equals(currentTag)) {
							recordingMode = xpp.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			if (!bProperXml || !bProperRecordingMode) {
				recordingMode = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot parse call recording", e);
			recordingMode = null;
		}
		if (recordingMode == null) {
			throw new NetworkProblemException();
		}
		Log.d(TAG, "parseCallRecordingServicesXmlResponse#finished");
		return recordingMode;
	}

	/**
	 * Parses FAC response
	 */
	public FeatureAccessCodes parseFACXmlResponse(Reader response) throws XsiException {
		// Pairs each codeName with the code that follows it inside a featureAccessCode element,
		// building a FeatureAccessCodes from the pairs.
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		FeatureAccessCode fac;
		ArrayList<FeatureAccessCode> facList = new ArrayList<FeatureAccessCode>();
		String currentTag = null;
		boolean bProperXml = false, bProperAccessCode = false, bProperCodeName = false, bProperCode = false;

		String codeName = "";
		String code = "";
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("FAC".equals(currentTag)) {
						bProperXml = true;
						bProperAccessCode = false;
					} else if ("featureAccessCode".equals(currentTag)) {
						bProperAccessCode = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if (bProperAccessCode) {
							if ("codeName".equals(currentTag)) {
								bProperCodeName = true;
								codeName = xpp.getText();
							} else if ("code".equals(currentTag) && bProperCodeName) {
								bProperCode = true;
								code = xpp.getText();
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				// This check runs after every event, so a FeatureAccessCode is created as soon as
				// both texts are read. Resetting the three flags then requires a new
				// featureAccessCode start before the next pair.
				if (bProperXml && bProperAccessCode && bProperCodeName && bProperCode) {
					fac = new FeatureAccessCode(codeName, code);
					facList.add(fac);
					bProperAccessCode = false;
					bProperCodeName = false;
					bProperCode = false;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot parse FACs", e);
			facList.clear();
		}
		// An empty list is reported as NetworkProblemException, whether no codes were present or a
		// parse error cleared the list.
		if (facList.isEmpty()) {
			throw new NetworkProblemException();
		}
		Log.d(TAG, "parseFACXmlResponse#finished");
		return new FeatureAccessCodes(facList);
	}

	/**
	 * Parses a SequentialRing response
	 */
	public SequentialRingData parseSequentialRingServicesXmlResponse(Reader response) throws XsiException {
		// Reads SequentialRing without checking the root. Global settings take whichever matching
		// text appears last. Locations and criteria are assembled from buffered values when their
		// elements close.
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		SequentialRingData seqRingData = new SequentialRingData();
		seqRingData.setSeqRingLocations(new ArrayList<SequentialRingLocationData>());
		seqRingData.setSeqRingCriterias(new ArrayList<SequentialRingCriteriaData>());
		String currentTag = null;
		boolean bRingBaseLocationFirst = false, bContinueIfBaseLocationIsBusy = false, bCallerMayStopSearch = false;
		String sAddress = null;
		int nNumberOfRings = 0, nBaseLocationNumberOfRings = 0;
		boolean bAnswerConfirmationRequired = false, bActive = false;
		String sCriteriaName = null;

		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
				} else if (eventType == XmlPullParser.TEXT) {
					if ("active".equals(currentTag)) {
						bActive = "true".equalsIgnoreCase(xpp.getText());
					}
					if ("criteriaName".equals(currentTag)) {
						sCriteriaName = xpp.getText();
					}
					if ("ringBaseLocationFirst".equals(currentTag)) {
						bRingBaseLocationFirst = "true".equalsIgnoreCase(xpp.getText());
					}
					if ("baseLocationNumberOfRings".equals(currentTag)) {
						// Integer.parseInt here and for numberOfRings throws on non-numeric text,
						// which fails the whole parse.
						nBaseLocationNumberOfRings = Integer.parseInt(xpp.getText());
					}
					if ("continueIfBaseLocationIsBusy".equals(currentTag)) {
						bContinueIfBaseLocationIsBusy = "true".equalsIgnoreCase(xpp.getText());
					}
					if ("callerMayStopSearch".equals(currentTag)) {
						bCallerMayStopSearch = "true".equalsIgnoreCase(xpp.getText());
					}
					if ("address".equals(currentTag)) {
						sAddress = new String(xpp.getText());
					}
					if ("numberOfRings".equals(currentTag)) {
						nNumberOfRings = Integer.parseInt(xpp.getText());
					}
					if ("answerConfirmationRequired".equals(currentTag)) {
						bAnswerConfirmationRequired = "true".equalsIgnoreCase(xpp.getText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = xpp.getName();
					// Any end tag whose name starts with location closes a location. A location is
					// stored only if an address was read since the last one was stored.
					if (currentTag.startsWith("location")) {
						if (sAddress != null) {
							SequentialRingLocationData temp = new SequentialRingLocationData();
							temp.setAddress(new String(sAddress));
							temp.setNumberOfRings(nNumberOfRings);
							temp.setAnswerConfirmationRequired(bAnswerConfirmationRequired);
							seqRingData.getSeqRingLocations().add(temp);
							sAddress = null;
						}
					}
					// Every criteriaActivation end stores an entry. active and the name are reset
					// afterwards so one criterion's values do not carry into the next.
					if ("criteriaActivation".equals(currentTag)) {
						SequentialRingCriteriaData temp = new SequentialRingCriteriaData();
						if (bActive)
							temp.setActive(bActive);
						if (sCriteriaName != null)
							temp.setCriteriaName(new String(sCriteriaName));
						seqRingData.getSeqRingCriterias().add(temp);
						sCriteriaName = null;
						bActive = false;
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}

			// The four global settings are applied after the loop, so each holds the last value
			// seen for its element.
			seqRingData.setToRingBaseLocationFirst(bRingBaseLocationFirst);
			seqRingData.setBaseLocationNumberOfRings(nBaseLocationNumberOfRings);
			seqRingData.setToContinueIfBaseLocationIsBusy(bContinueIfBaseLocationIsBusy);
			seqRingData.setMayCallerStopSearch(bCallerMayStopSearch);
		} catch (Exception e) {
			Log.e(TAG, "Cannot parse SequentialRingServices", e);
			seqRingData = null;
		}
		if (seqRingData == null) {
			throw new NetworkProblemException();
		}
		return seqRingData;
	}

	/**
	 * Parses the response for a user's profile
	 */
	public UserProfileData parseProfileXmlResponse(Reader response) throws XsiException {
		// Builds UserProfileData from a Profile response. Every text field may be null when its
		// element is absent, and only a missing Profile root or a parse error raises
		// NetworkProblemException.
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		UserProfileData result = null;
		String firstName = null, lastName = null, currentTag = null, ownNumber = null, groupId = null, serviceProvider = null, passwordExpiresDays = null,
				extension = null, nationalPrefix = null, impId = null, emailAddress = null, countryCode = null;

		boolean bProperXml = false, bIsEnterprise = false;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("Profile".equals(currentTag)) {
						bProperXml = true;
					}
					if ("serviceProvider".equals(currentTag)) {
						// isEnterprise is an attribute of the serviceProvider start tag. When it
						// is absent, bIsEnterprise stays false; otherwise it is true only for a
						// case-insensitive true.
						String enterpriseAttribute = xpp.getAttributeValue(null, "isEnterprise");
						if (enterpriseAttribute != null) {
							bIsEnterprise = "true".equalsIgnoreCase(enterpriseAttribute);
						}
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("firstName".equals(currentTag)) {
							firstName = xpp.getText();
						} else if ("lastName".equals(currentTag)) {
							lastName = xpp.getText();
						} else if ("number".equals(currentTag)) {
							ownNumber = new String(xpp.getText());
						} else if ("groupId".equals(currentTag)) {
							groupId = new String(xpp.getText());
						} else if ("serviceProvider".equals(currentTag)) {
							serviceProvider = new String(xpp.getText());
						} else if ("passwordExpiresDays".equals(currentTag)) {
							passwordExpiresDays = new String(xpp.getText());
						} else if ("impId".equals(currentTag)) {
							impId = new String(xpp.getText());
						} else if ("emailAddress".equals(currentTag)) {
							emailAddress = new String(xpp.getText());
						} else if ("countryCode".equals(currentTag)) {
							countryCode = new String(xpp.getText());
						} else if ("nationalPrefix".equals(currentTag)) {
							nationalPrefix = new String(xpp.getText());
						} else if ("extension".equals(currentTag)) {
							extension = new String(xpp.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			if (bProperXml) {
				result = new UserProfileData();
				result.setFirstName(firstName);
				result.setLastName(lastName);
				result.setOwnPhoneNumber(ownNumber);
				result.setGroupId(groupId);
				result.setServiceProvider(serviceProvider);
				result.setEnterprise(bIsEnterprise);
				result.setPasswordExpiresDays(passwordExpiresDays);
				result.setCountryCode(countryCode);
				result.setExtension(extension);
				result.setEmailAddress(emailAddress);
				result.setImpId(impId);
				result.setNationalPrefix(nationalPrefix);
			} else {
				result = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot parse Profile", e);
			result = null;
		}
		if (result == null) {
			throw new NetworkProblemException();
		}
		return result;
	}

	/**
	 * Parses a CallCenterServices response
	 */
	public CallCenterData parseCallCenterServicesXmlResponse(Reader response) throws XsiException {
		// Reads call center state without checking the root. agentACDState and
		// agentUnavailableCode describe the agent. Each callCenterDetails element becomes a
		// CallCenterQueueData when it closes, built from the values read since the previous one.
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		CallCenterData callCenterData = new CallCenterData();
		String currentTag = null;
		String sAgentACDState = null;
		String sAgentUnavailableCode = null;
		String sServiceUserId = null;
		String sPhoneNumber = null;
		String sExtension = null;
		boolean bAvailable = false;
		boolean bIsLogOffAllowed = false;

		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
				} else if (eventType == XmlPullParser.TEXT) {
					if ("agentACDState".equals(currentTag)) {
						sAgentACDState = xpp.getText();
					} else if ("agentUnavailableCode".equals(currentTag)) {
						sAgentUnavailableCode = xpp.getText();
					}

					if ("serviceUserId".equals(currentTag)) {
						sServiceUserId = xpp.getText();
					} else if ("phoneNumber".equals(currentTag)) {
						sPhoneNumber = xpp.getText();
					} else if ("extension".equals(currentTag)) {
						sExtension = xpp.getText();
					} else if ("available".equals(currentTag)) {
						bAvailable = "true".equalsIgnoreCase(xpp.getText());
					} else if ("isLogOffAllowed".equals(currentTag)) {
						bIsLogOffAllowed = "true".equalsIgnoreCase(xpp.getText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = xpp.getName();
					if ("callCenterDetails".equals(currentTag)) {
						CallCenterQueueData temp = new CallCenterQueueData();
						if (sServiceUserId != null)
							temp.setServiceUserId(sServiceUserId);
						// phoneNumber is preferred, and the extension is stored in its place only
						// when no number was read. For example, extension 1234 with no phoneNumber
						// gives a queue number of 1234.
						if (sPhoneNumber != null)
							temp.setPhoneNumber(sPhoneNumber);
						else if (sExtension != null)
							temp.setPhoneNumber(sExtension);
						if (bAvailable)
							temp.setAvailable(bAvailable);
						if (bIsLogOffAllowed)
							temp.setLogOffAllowed(bIsLogOffAllowed);
						// The queue list is created when the first queue is stored.
						if (callCenterData.getCallCenterQueues() == null) {
							callCenterData.setCallCenterQueues(new ArrayList<CallCenterQueueData>());
						}
						callCenterData.getCallCenterQueues().add(temp);

						sServiceUserId = null;
						sPhoneNumber = null;
						sExtension = null;
						bAvailable = false;
						bIsLogOffAllowed = false;
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
			callCenterData.setAgentACDState(sAgentACDState);
			callCenterData.setAgentUnavailableCode(sAgentUnavailableCode);
		} catch (Exception e) {
			Log.e(TAG, "parseCallCenterServicesXmlResponse", e);
			callCenterData = null;
		}
		if (callCenterData == null) {
			throw new NetworkProblemException();
		}
		return callCenterData;
	}

	/**
	 * Returns the name inside serviceInstanceProfile, ignoring names elsewhere. When several are
	 * present the last one wins, and when none is found the result is NetworkProblemException.
	 */
	public String parseCallCenterProfile(Reader response) throws XsiException {
		XmlPullParser xpp = createXmlPullParser(response);
		String result = null;

		try {
			String currentTag = null;
			String name = null;
			boolean insideServiceInstanceProfile = false;
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("serviceInstanceProfile".equals(currentTag)) {
						insideServiceInstanceProfile = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (insideServiceInstanceProfile) {
						if ("name".equals(currentTag)) {
							name = xpp.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = xpp.getName();
					if ("serviceInstanceProfile".equals(currentTag)) {
						insideServiceInstanceProfile = false;
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
			result = name;

		} catch (Exception e) {
			Log.e(TAG, "Cannot parse Profile", e);
			result = null;
		}

		if (result == null) {
			throw new NetworkProblemException();
		}

		return result;
	}

	/**
	 * Parses a call center unavailable codes response
	 */
	public CallCenterUnavailableCodesData parseCallCenterUnavailableCodeXmlResponse(Reader response) throws XsiException {
		// Collects the active unavailable codes and their descriptions. A detail that is inactive
		// or has no code is dropped, and all values for a detail are reset when
		// unavailableCodeDetail closes.
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		CallCenterUnavailableCodesData callCenterData = new CallCenterUnavailableCodesData();
		String currentTag = null;
		boolean bActive = false;
		String code = null;
		String description = null;

		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
				} else if (eventType == XmlPullParser.TEXT) {
					if ("enableAgentUnavailableCodes".equals(currentTag)) {
						callCenterData.setEnableAgentUnavailableCodes("true".equalsIgnoreCase(xpp.getText()));
					}
					if ("forceUseOfAgentUnavailableCodes".equals(currentTag)) {
						callCenterData.setForceUseOfAgentUnavailableCodes("true".equalsIgnoreCase(xpp.getText()));
					}
					if ("active".equals(currentTag)) {
						bActive = "true".equalsIgnoreCase(xpp.getText());
					}
					if ("code".equals(currentTag)) {
						code = xpp.getText();
					}
					if ("description".equals(currentTag)) {
						description = xpp.getText();
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = xpp.getName();
					if ("unavailableCodeDetail".equals(currentTag)) {
						if (bActive) {
							if (code != null) {
								if (callCenterData.getUnavailableCodes() == null) {
									callCenterData.setUnavailableCodes(new ArrayList<String>());
								}
								// A missing description falls back to the code, so code 10 without
								// a description is paired with 10.
								if (description == null) {
									description = code;
								}
								callCenterData.getUnavailableCodes().add(code);
								callCenterData.addUnavailableCodesToDescriptionPair(code, description);
							}
						}
						code = null;
						description = null;
						bActive = false;
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.e(TAG, "parseCallCenterUnavailableCodeXmlResponse", e);
			callCenterData = null;
		}
		if (callCenterData == null) {
			throw new NetworkProblemException();
		}
		return callCenterData;
	}

	/**
	 * Parses the response for a RetrieveAllCalls command.
	 */
	public CallsCallData parseRetreiveAllCallsXmlResponse(Reader response) throws XsiException {
		// Collects the callId of each call element under a Calls root. A call without a callId
		// adds nothing.
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		CallsCallData callsCallData = new CallsCallData();
		callsCallData.setUriList(new ArrayList<String>());

		String currentTag = null, callId = null;
		boolean bProperXml = false, bProperXmlCall = false;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("Calls".equals(currentTag)) {
						bProperXml = true;
					} else if ("call".equals(currentTag)) {
						if (bProperXml)
							bProperXmlCall = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXmlCall) {
						if ("callId".equals(currentTag)) {
							callId = xpp.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// The id is stored when its call closes and then cleared, so each call
					// contributes at most one id.
					if ("call".equals(xpp.getName())) {
						if (callId != null)
							callsCallData.getCallIdList().add(callId);
						callId = null;
						bProperXmlCall = false;
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
			if (bProperXml) {
				if (callId != null)
					callsCallData.getCallIdList().add(callId);
			} else {
				callsCallData = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "parseRetreiveAllCallsXmlResponse", e);
			callsCallData = null;
		}
		if (callsCallData == null) {
			throw new NetworkProblemException();
		}
		Log.d(TAG, "parseRetreiveAllCallsXmlResponse#finished");
		return callsCallData;
	}

	/**
	 * Parses the response for a call details request.
	 */
	public CallsCallDetailsData parseRetreiveCallDetailsXmlResponse(Reader response) throws XsiException {
		// Reads the name and number of the remote party from a Call response.
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		CallsCallDetailsData callsCallDetailsData = new CallsCallDetailsData();

		String currentTag = null, name = null, address = null, userDN = null;
		boolean bProperXml = false, bProperXmlRemoteParty = false;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("Call".equals(currentTag)) {
						bProperXml = true;
					} else if ("remoteParty".equals(currentTag)) {
						if (bProperXml)
							bProperXmlRemoteParty = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXmlRemoteParty) {
						if ("name".equals(currentTag)) {
							name = xpp.getText();
						}
						if ("address".equals(currentTag)) {
							address = xpp.getText();
						}
						if ("userDN".equals(currentTag)) {
							userDN = xpp.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if ("remoteParty".equals(currentTag))
						bProperXmlRemoteParty = false;
					currentTag = null;
				}
				eventType = xpp.next();
			}
			// Success needs both the Call root and the remoteParty flag to still be set at the
			// end; otherwise the result is NetworkProblemException.
			if (bProperXml && bProperXmlRemoteParty) {
				callsCallDetailsData.setName(name);
				if (!TextUtils.isEmpty(userDN)) {
					// userDN is split at semicolons: the first part is the number and the second
					// part, if any, is the extension. For example, 2001;ext=5 gives number 2001
					// and extension ext=5. Without userDN, the address text is used as the number.
					String[] tempNumber = userDN.split(";");
					callsCallDetailsData.setNumber(tempNumber[0]);
					if (tempNumber.length > 1)
						callsCallDetailsData.setExtension(tempNumber[1]);
				} else {
					callsCallDetailsData.setNumber(address);
				}
			} else {
				callsCallDetailsData = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "parseRetreiveCallDetailsXmlResponse", e);
			callsCallDetailsData = null;
		}
		if (callsCallDetailsData == null) {
			throw new NetworkProblemException();
		}
		Log.d(TAG, "parseRetreiveCallDetailsXmlResponse#finished");
		return callsCallDetailsData;
	}

	/**
	 * Parses server version
	 */
	public BroadWorksVersion parseVersion(Reader response) throws XsiException {
		// Reads the baseline version and the patched commands of a Versions response. Each
		// patchedCommand collects its uri and a list of version entries, and each version collects
		// its value and feature texts.
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		String currentTag = null, version = null, uri = null, patchedVersion = null;
		ArrayList<PatchedCommand> patchedCommands = new ArrayList<PatchedCommand>();
		ArrayList<PatchedCommandVersion> commandVersions = null;
		ArrayList<String> patchedFeatures = null;
		boolean isProperMainTag = false, isProperSecondaryTag = false, isProperBaselineTag = false;
		boolean isInPatchedCommand = false, isInVersion = false;

		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("Versions".equals(currentTag)) {
						isProperMainTag = true;
					} else if ("commands".equals(currentTag)) {
						if (isProperMainTag) {
							// The flags enforce nesting: commands counts only inside Versions,
							// baseline only inside commands, and a version only inside a
							// patchedCommand.
							isProperSecondaryTag = true;
						}
					} else if ("baseline".equals(currentTag)) {
						if (isProperSecondaryTag) {
							isProperBaselineTag = true;
						}
					} else if ("patchedCommand".equals(currentTag)) {
						if (isProperSecondaryTag) {
							isInPatchedCommand = true;
							commandVersions = new ArrayList<PatchedCommandVersion>();
						}
					} else if ("version".equals(currentTag)) {
						if (isInPatchedCommand) {
							isInVersion = true;
							patchedFeatures = new ArrayList<String>();
						}
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if ("baseline".equals(currentTag)) {
						if (isProperBaselineTag) {
							version = xpp.getText();
						}
					} else if ("uri".equals(currentTag)) {
						if (isInPatchedCommand) {
							uri = xpp.getText();
						}
					} else if ("value".equals(currentTag)) {
						if (isInVersion) {
							patchedVersion = xpp.getText();
						}
					} else if ("feature".equals(currentTag)) {
						if (isInVersion) {
							patchedFeatures.add(xpp.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = xpp.getName();
					if ("patchedCommand".equals(currentTag)) {
						if (uri != null && commandVersions != null) {
							// A command is stored only if it has a uri. For example, uri U holding
							// one version with value V and features F1 and F2 gives a
							// PatchedCommand for U with one PatchedCommandVersion for V listing F1
							// and F2.
							patchedCommands.add(new PatchedCommand(uri, commandVersions));
						}
						uri = null;
						commandVersions = null;
						isInPatchedCommand = false;
					} else if ("version".equals(currentTag)) {
						// A version without a value is dropped, along with its features.
						if (patchedVersion != null) {
							commandVersions.add(new PatchedCommandVersion(patchedVersion, patchedFeatures));
						}
						patchedVersion = null;
						patchedFeatures = null;
						isInVersion = false;
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
			// The baseline text counts only when Versions, commands and baseline occurred in that
			// nesting. Otherwise the result is NetworkProblemException, even if patched commands
			// were read.
			if (!isProperMainTag || !isProperSecondaryTag || !isProperBaselineTag) {
				version = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot parse server version", e);
			version = null;
		}
		if (version == null) {
			throw new NetworkProblemException();
		}
		return new BroadWorksVersion(version, patchedCommands);
	}

	public UVSData parseUVSDataXmlResponse(Reader response) throws XsiException {
		// Reads a Collaborate response: the bridge fields inside bridgeInfo and one UVSRoom for
		// each room inside rooms. It returns null on a parse error instead of throwing, and
		// without the root it returns an empty UVSData.
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		UVSData data = new UVSData();
		String currentTag = null;
		boolean isProperMainTag = false, isProperLastTag = false;
		ArrayList<UVSRoom> rooms = null;

		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("Collaborate".equals(currentTag)) {
						isProperMainTag = true;
					} else if ("bridgeInfo".equals(currentTag)) {
						if (isProperMainTag)
							isProperLastTag = true;
					} else if ("rooms".equals(currentTag)) {
						if (isProperMainTag) {
							isProperLastTag = true;
							rooms = new ArrayList<UVSRoom>();
						}
					} else if ("room".equals(currentTag)) {
						if (isProperLastTag) {
							// parseUVSRoom moves the shared parser through the room's end tag, so
							// the main loop resumes after the room.
							UVSRoom room = parseUVSRoom(currentTag, xpp);
							rooms.add(room);
						}
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isProperLastTag) {
						if ("bridgeID".equals(currentTag)) {
							data.setBridgeId(xpp.getText());
						} else if ("phonenumber".equals(currentTag)) {
							data.setBridgeAddress(xpp.getText());
						} else if ("extension".equals(currentTag)) {
							data.setBridgeExtension(xpp.getText());
						} else if ("maxParticipants".equals(currentTag)) {
							// A non-numeric maxParticipants throws, and the method then returns
							// null.
							data.setMaxParticipants(Integer.parseInt(xpp.getText()));
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
					if ("bridgeInfo".equals(xpp.getName())) {
						isProperLastTag = false;
					} else if ("rooms".equals(xpp.getName())) {
						// The rooms list is given to data only when rooms closes, so a truncated
						// rooms section leaves the user rooms unset.
						data.setUserRooms(rooms);
						isProperLastTag = false;
					}
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot parse UVS data", e);
			data = null;
		}
		return data;
	}

	/**
	 * Reads one room from its start tag up to the end tag of the same name, taking the roomId,
	 * roomType and name texts. It returns with the parser on that end tag.
	 */
	private UVSRoom parseUVSRoom(String mainTag, XmlPullParser xpp) throws Exception {
		int eventType = XmlPullParser.START_TAG;
		String currentTag = mainTag;
		UVSRoom room = new UVSRoom();

		do {
			if (eventType == XmlPullParser.TEXT) {
				if ("roomId".equals(currentTag)) {
					room.setRoomId(xpp.getText());
				} else if ("roomType".equals(currentTag)) {
					room.setRoomType(xpp.getText());
				} else if ("name".equals(currentTag)) {
					room.setName(xpp.getText());
				}
			}
			eventType = xpp.next();
			if (eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_TAG) {
				currentTag = xpp.getName();
			}
		} while (eventType != XmlPullParser.END_TAG || !currentTag.equals(mainTag));

		return room;
	}

	/**
	 * Rejects a null Reader, then builds a namespace-aware parser from it. Any failure while
	 * creating or advancing the parser becomes NetworkProblemException, and checkIfError then
	 * inspects the root.
	 */
	private XmlPullParser createXmlPullParser(Reader response) throws XsiException {
		if (response == null) {
			throw new NetworkProblemException();
		}
		XmlPullParser xpp = null;
		boolean isParserCreated = false;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();
			xpp.setInput(response);
			// One next() moves the parser from the document start to the root start tag.
			// checkIfError reads the root name there, and every parse loop above sees the root in
			// its first iteration because of it.
			xpp.next();
			isParserCreated = true;
		} catch (Exception e) {
			Log.e(TAG, "Cannot createXmlPullParser", e);
		}
		if (!isParserCreated) {
			throw new NetworkProblemException();
		}
		checkIfError(xpp);
		return xpp;
	}

	/**
	 * An html root, in any case, gives a plain XsiException. An ErrorInfo root gives the exception
	 * built from its body, and any other root passes.
	 */
	private void checkIfError(XmlPullParser xpp) throws XsiException {
		String mainTag = xpp.getName();
		if ("html".equalsIgnoreCase(mainTag)) {
			throw new XsiException();
		} else if ("ErrorInfo".equals(mainTag)) {
			throw generateXsiException(xpp);
		}
	}

	/**
	 * Reads summary and errorCode from an ErrorInfo body. With the root seen and a non-empty
	 * summary, it returns XsiRequestException wrapping an XsiError. Otherwise it returns
	 * NetworkProblemException if parsing failed, and plain XsiException if it did not.
	 */
	private XsiException generateXsiException(XmlPullParser xpp) {
		String currentTag = null, errorMsg = null;
		boolean bProperXml = false, hasParserException = false;
		// errorCode stays 0 when absent or unparsable. For example, a summary followed by a
		// non-numeric errorCode still yields XsiRequestException, with code 0.
		int eventType, errorCode = 0;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("ErrorInfo".equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if ("summary".equals(currentTag)) {
						errorMsg = xpp.getText();
					} else if ("errorCode".equals(currentTag)) {
						errorCode = Integer.parseInt(xpp.getText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot parse error response!", e);
			hasParserException = true;
		}
		if (bProperXml && !TextUtils.isEmpty(errorMsg)) {
			return new XsiRequestException(new XsiError(errorCode, errorMsg));
		} else {
			if (hasParserException) {
				return new NetworkProblemException();
			} else {
				return new XsiException();
			}
		}
	}

	/**
	 * Reads personal assistant settings without a root check. The three flags compare with true
	 * case-sensitively, unlike the ignore-case checks elsewhere in this class, so TRUE gives
	 * false.
	 */
	public PersonalAssistantData parsePersonalAssistantXmlResponse(Reader response) throws XsiException {
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		PersonalAssistantData personalAssistantData = new PersonalAssistantData();
		String currentTag = null;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
				} else if (eventType == XmlPullParser.TEXT) {
					if ("presence".equals(currentTag)) {
						personalAssistantData.setPresence(xpp.getText());
					}
					if ("enableExpirationTime".equals(currentTag)) {
						personalAssistantData.setExpirationTimeEnabled("true".equals(xpp.getText()));
					}
					if ("expirationTime".equals(currentTag)) {
						personalAssistantData.setExpirationTime(xpp.getText());
					}
					if ("enableTransferToAttendant".equals(currentTag)) {
						personalAssistantData.setTransferToAttendantEnabled("true".equals(xpp.getText()));
					}
					if ("attendantNumber".equals(currentTag)) {
						personalAssistantData.setAttendantNumber(xpp.getText());
					}
					if ("ringSplash".equals(currentTag)) {
						personalAssistantData.setRingSplashEnabled("true".equals(xpp.getText()));
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}

		} catch (Exception e) {
			Log.e(TAG, "parsePersonalAssistanceServicesXmlResponse", e);
			personalAssistantData = null;
		}
		if (personalAssistantData == null) {
			throw new NetworkProblemException();
		}
		return personalAssistantData;
	}

	/**
	 * Parses the pending voice message counts into a Bundle.
	 */
	public Bundle parsePendingVoiceMessagesRequest(Reader response) throws XsiException {
		// Copies the four message counts as strings under newVM, oldVM, newUrgentVM and
		// oldUrgentVM. An absent element leaves its key out of the Bundle.
		XmlPullParser xpp = createXmlPullParser(response);
		int eventType;
		// bulk holder
		Bundle bundle = new Bundle();
		String currentTag = null;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
				} else if (eventType == XmlPullParser.TEXT) {
					if ("newMessages".equals(currentTag)) {
						bundle.putString("newVM", xpp.getText());
					} else if ("oldMessages".equals(currentTag)) {
						bundle.putString("oldVM", xpp.getText());
					} else if ("newUrgentMessages".equals(currentTag)) {
						bundle.putString("newUrgentVM", xpp.getText());
					} else if ("oldUrgentMessages".equals(currentTag)) {
						bundle.putString("oldUrgentVM", xpp.getText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}

		} catch (Exception e) {
			Log.e(TAG, "parsePendingVoiceMessagesResponse", e);
			bundle = null;
		}
		if (bundle == null) {
			throw new NetworkProblemException();
		}
		return bundle;
	}

	/**
	 * Collects mobile identities. Once the parser exists nothing is thrown: a parse error is only
	 * logged, and the identities gathered so far are returned.
	 */
	public ArrayList<BroadWorksMobileIdentity> parseBroadWorksMobileIdentities(Reader httpResult) throws XsiException {
		XmlPullParser xpp = createXmlPullParser(httpResult);
		int eventType;
		ArrayList<BroadWorksMobileIdentity> mobileIdentities = new ArrayList<BroadWorksMobileIdentity>();

		try {
			eventType = xpp.getEventType();
			String nodeName = null;
			boolean isInMobileIdentity = false;
			String mobileNumber = "";
			String identityUrl = "";
			boolean enableAlerting = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					nodeName = xpp.getName();
					if ("mobileIdentity".equals(nodeName)) {
						isInMobileIdentity = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// Text outside a mobileIdentity is skipped. This branch advances the parser
					// itself before continue, because continue bypasses the next() at the bottom
					// of the loop.
					if (!isInMobileIdentity) {
						eventType = xpp.next();
						continue;
					}
					if ("mobileNumber".equals(nodeName)) {
						mobileNumber = xpp.getText();
					} else if ("identityUri".equals(nodeName)) {
						identityUrl = xpp.getText();
					} else if ("enableAlerting".equals(nodeName)) {
						enableAlerting = Boolean.parseBoolean(xpp.getText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					nodeName = xpp.getName();
					if ("mobileIdentity".equals(nodeName)) { // end of identity entry
						isInMobileIdentity = false;
						if (!TextUtils.isEmpty(mobileNumber) && !TextUtils.isEmpty(identityUrl)) { // all entry details pulled
							mobileIdentities.add(new BroadWorksMobileIdentity(mobileNumber, identityUrl, enableAlerting));
							mobileNumber = "";
							identityUrl = "";
						}
					}
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot parse BroadWorks mobile identities", e);
		}
		return mobileIdentities;
	}
}
