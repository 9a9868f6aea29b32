/*
 * Maps the call-configuration codes from Constants to XSI service names, and feature display names
 * back to codes. getNameForType translates a code through a switch and falls back to "Unknown".
 * getServiceCode looks a display name up in featureNames and returns null when it is absent. The
 * string constants hold service names, path segments and field names; several of them equal
 * strings that getNameForType returns.
 */
package com.belrito.android.xsilibrary;

import java.util.HashMap;

/**
 * This class keeps XSI service names
 * 
 */
@SuppressWarnings("serial")
public class XsiServiceName {

  /**
   * Twelve codes have a name; any other code, such as 207, yields "Unknown". For example, 203
   * gives "CallForwardingBusy".
   */
  public static String getNameForType(final int _type) {
    // Same text as the UNKNOWN constant, so callers can compare the result against it.
    String _result = "Unknown";

    switch (_type) {
    case Constants.CALLCONFIG_MSG_DONOTDISTURB:
      _result = "DoNotDisturb";
      break;
    case Constants.CALLCONFIG_MSG_CALLFWDALWAYS:
      _result = "CallForwardingAlways";
      break;
    case Constants.CALLCONFIG_MSG_CALLFWDNOANSWER:
      _result = "CallForwardingNoAnswer";
      break;
    case Constants.CALLCONFIG_MSG_CALLFWDBUSY:
      _result = "CallForwardingBusy";
      break;
    case Constants.CALLCONFIG_MSG_CALLFWDNOTREACHABLE:
      _result = "CallForwardingNotReachable";
      break;
    case Constants.CALLCONFIG_MSG_REMOTEOFFICE:
      _result = "RemoteOffice";
      break;
    case Constants.CALLCONFIG_MSG_CALLINGIDBLOCKING:
      _result = "CallingLineIDDeliveryBlocking";
      break;
    case Constants.CALLCONFIG_MSG_VOICE_MESSAGING:
      _result = "VoiceMessaging";
      break;
    case Constants.CALLCONFIG_MSG_VOICE_GREETINGS:
      _result = "Greetings";
      break;
      case Constants.CALLCONFIG_MSG_VOICE_MESSAGES:
        _result = "VoiceMessagingMessages";
        break;
    case Constants.THIRD_PARTY_VOICE_MESSAGE_SUPPORT:
      _result = "ThirdpartyVoiceMailSupport";
      break;
    case Constants.CALLCONFIG_MSG_PERSONAL_ASSISTANT:
      // Lower case, equal to the PERSONAL_ASSISTANT constant, unlike the capitalized names above.
      _result = "personalassistant";
      break;
    default:
      break;
    }

    return _result;
  }

  public static final String DO_NOT_DISTURB = "DoNotDisturb";
  public static final String CALL_FORWARDING_ALWAYS = "CallForwardingAlways";
  public static final String CALL_FORWARDING_NO_ANSWER = "CallForwardingNoAnswer";
  public static final String CALL_FORWARDING_BUSY = "CallForwardingBusy";
  public static final String CALL_FORWARDING_NOT_REACHABLE = "CallForwardingNotReachable";
  public static final String REMOTE_OFFICE = "RemoteOffice";
  public static final String CALLING_LINE_ID_DELIVERY_BLOCKING = "CallingLineIDDeliveryBlocking";
  public static final String BROAD_WORKS_ANYWHERE = "BroadWorksAnywhere";
  public static final String BROAD_WORKS_MOBILITY = "BroadWorksMobility";
  public static final String BROAD_WORKS_MOBILITY_MOBILE_IDENTITY = "BroadWorksMobilityMobileIdentity";
  public static final String SIM_RING_PERSONAL = "SimultaneousRingPersonal";
  public static final String SEQUENTIAL_RING = "SequentialRing";
  public static final String CALL_WAITING = "CallWaiting";
  public static final String THIRD_PARTY_VOICE_MAIL_SUPPORT = "ThirdpartyVoiceMailSupport";
  public static final String SECURITY_CLASSIFICATION = "SecurityClassification";
  public static final String VOICE_MESSAGING = "VoiceMessaging";
  public static final String VOICE_MESSAGES = "VoiceMessagingMessages";
  public static final String CALL_RECORDING = "CallRecording";
  public static final String CALL_DETAILS = "Call";
  public static final String RETRIEVE_ALL_CALLS = "Calls";
  /**
   * Holds a slash, so it is a two-segment path under calls rather than a single service name.
   */
  public static final String PENDING_VOICE_MESSAGES = "calls/MessageSummary";
  public static final String VERSIONS = "Versions";
  public static final String PORTAL = "Portal";
  public static final String FAC = "FAC";

  public static final String J_LOGOUT = "j_logout";

  public static final String UNKNOWN = "Unknown";

  public static final String MEET_ME_CONFERENCE = "meetmeconference";

  public static final String BROAD_WORKS_MOBILE_IDENTITY = "mobileIdentity";

  public static final String CALL_CENTER = "callcenter";

  public static final String BRIDGE_ID = "bridgeID";
  public static final String BRIDGE_ADDRESS = "phonenumber";
  public static final String BRIDGE_INFO = "bridgeInfo";
  public static final String BRIDGE_EXTENSION = "extension";
  public static final String PERSONAL_ASSISTANT = "personalassistant";
  public static final String BROAD_WORKS_COLLABORATE = "collaborate";
  /**
   * A path segment under collaborate, unlike the bare COLLABORATE name below.
   */
  public static final String BROAD_WORKS_COLLABORATE_ROOM = "collaborate/room";
  public static final String COLLABORATE_ROOM_INFO = "CollaborateRoomInfo";

  public static final String ROOMS = "rooms";
  public static final String ROOM = "room";
  public static final String ROOM_NAME = "name";
  public static final String ROOM_TYPE = "roomType";
  public static final String ROOM_ID = "roomId";
  public static final String MAX_PARTICIPANTS = "maxParticipants";
  public static final String COLLABORATE = "Collaborate";
  
  public static final String GREETINGS = "Greetings";

  /**
   * Keys must match display names exactly, spaces and case included; any other spelling finds
   * nothing. The three Call Center tiers all map to 216, and no key maps to 209, 220, 221 or the
   * 400 range.
   */
  static final HashMap<String, Integer> featureNames = new HashMap<String, Integer>() {
    // The double-brace initializer makes an anonymous HashMap subclass, which is Serializable and
    // so declares its own serial id.
    private static final long serialVersionUID = 2759054726481952459L;

    {
      put("Do Not Disturb", 200);
      put("Call Forwarding Always", 201);
      put("Call Forwarding No Answer", 202);
      put("Call Forwarding Busy", 203);
      put("Call Forwarding Not Reachable", 204);
      put("Remote Office", 205);
      put("Calling Line ID Delivery Blocking", 206);
      put("BroadWorks Anywhere", 207);
      put("BroadWorks Mobility", 208);
      // 209 - "BroadWorks imrn"
      put("Simultaneous Ring Personal", 211);
      put("Call Waiting", 212);
      put("Third-Party Voice Mail Support", 215);
      put("Voice Messaging User", 214);
      put("Call Recording", 219);
      put("Client License 19", 210);
      put("Sequential Ring", 213);
      put("Call Center - Basic", 216);
      put("Call Center - Standard", 216);
      put("Call Center - Premium", 216);
      put("Basic Call Logs", 217);
      put("Enhanced Call Logs", 218);
      put("Personal Assistant", 222);
    }
  };

  /**
   * Returns the boxed code, e.g. "Call Center - Premium" gives 216, or null for a name not in the
   * map, null included, since HashMap accepts null keys.
   */
  public static Integer getServiceCode(String name) {
    return featureNames.get(name);
  }

}
