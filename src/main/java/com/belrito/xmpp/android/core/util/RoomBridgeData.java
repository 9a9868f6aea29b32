/*
 * Holds one conference bridge's dial-in details and builds the dial strings sent for it: a vCard
 * value, a callback number, and a conference number whose form depends on the conference type. The
 * setters for the number, room, bridge, PIN and vCard fields store their input after passing it
 * through XMLHelper.unescapeForXML, while the conference type is stored exactly as given. Every
 * builder reads the current fields, so set the fields first and call the builders afterwards. A
 * UVS conference type leaves the PIN out and switches getConferenceNumber to a SIP URI.
 */
package com.belrito.xmpp.android.core.util;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.Serializable;

public class RoomBridgeData implements Serializable
{
  /**
   * Fixed so that serialized instances stay compatible with this class layout.
   */
  private static final long serialVersionUID = -3195579974795664073L;

  public static final String MEET_ME_CONFERENCE_TYPE = "Meet-me";

  public static final String OTHER_CONFERENCE_TYPE = "Other";

  /**
   * When confType equals this exactly, the PIN is left out of the vCard and callback strings and
   * getConferenceNumber returns the SIP form.
   */
  public static final String UVS_CONFERENCE_TYPE = "UVS";

  /**
   * Every string field starts as "" so that equals and hashCode can call methods on a field that
   * was never set.
   */
  private String number = "";

  private String confType = "";

  private String roomId = "";

  private String bridgeId = "";

  private String pin = "";

  private String vCardNumber = "";

  public String getNumber()
  {
    return number;
  }

  public void setNumber(String number)
  {
    this.number = XMLHelper.unescapeForXML(number);
  }

  public String getConfType()
  {
    return confType;
  }

  public void setConfType(String confType)
  {
    this.confType = confType;
  }

  public String getRoomId()
  {
    return roomId;
  }

  public void setRoomId(String roomId)
  {
    this.roomId = XMLHelper.unescapeForXML(roomId);
  }

  public String getBridgeId()
  {
    return bridgeId;
  }

  public void setBridgeId(String bridgeId)
  {
    this.bridgeId = XMLHelper.unescapeForXML(bridgeId);
  }

  public String getPin()
  {
    return pin;
  }

  public void setPin(String pin)
  {
    this.pin = XMLHelper.unescapeForXML(pin);
  }

  public String getVCardNumber()
  {
    return vCardNumber;
  }

  public void setVCardNumber(String vCardNumber)
  {
    this.vCardNumber = XMLHelper.unescapeForXML(vCardNumber);
  }

  @Override
  public boolean equals(Object o)
  {
    boolean result = false;
    if (o != null) {
      if (o instanceof RoomBridgeData) {
        RoomBridgeData another = (RoomBridgeData)o;
        if (number.equals(another.number) && confType.equals(another.confType)
            && roomId.equals(another.roomId) && bridgeId.equals(another.bridgeId)
            && pin.equals(another.pin) && vCardNumber.equals(another.vCardNumber)) {
          result = true;
        }
      }
    }
    return result;
  }

  @Override
  public int hashCode()
  {
    // Starts at 13 and adds each field's hash, so objects with equal fields, as compared by
    // equals, always get equal hashes.
    int hashcode = 0xd;
    hashcode += number.hashCode();
    hashcode += confType.hashCode();
    hashcode += roomId.hashCode();
    hashcode += bridgeId.hashCode();
    hashcode += pin.hashCode();
    hashcode += vCardNumber.hashCode();
    return hashcode;
  }

  /**
   * Writes the field directly, skipping the unescaping done by setVCardNumber. Example: number
   * "5551234", room "77", PIN "9", type "Other" gives "5551234;77;9". With type "UVS" it gives
   * "5551234;77".
   */
  public void generateVCardNumber()
  {
    StringBuilder vCardNumber = new StringBuilder();
    vCardNumber.append(getNumber());
    vCardNumber.append(";");
    vCardNumber.append(getRoomId());
    if (!TextUtils.isEmpty(getPin()) && !UVS_CONFERENCE_TYPE.equals(getConfType())) {
      vCardNumber.append(";");
      vCardNumber.append(getPin());
    }
    this.vCardNumber = vCardNumber.toString();
  }

  /**
   * Uses the number with its separators removed, and falls back to bridgeId when the number is
   * empty. If both are empty the result starts with ";". Example: "555-1234", room "77", PIN "9"
   * gives "5551234;77;9".
   */
  public String getCallBackNumber()
  {
    StringBuilder callBackNumber = new StringBuilder();
    if (!TextUtils.isEmpty(number)) {
      callBackNumber.append(PhoneNumberUtils.stripSeparators(number));
    }
    else if (!TextUtils.isEmpty(bridgeId)) {
      callBackNumber.append(bridgeId);
    }

    callBackNumber.append(";");
    callBackNumber.append(getRoomId());
    if (!TextUtils.isEmpty(getPin()) && !UVS_CONFERENCE_TYPE.equals(getConfType())) {
      callBackNumber.append(";");
      callBackNumber.append(getPin());
    }
    return callBackNumber.toString();
  }

  public String getUVSSIPNumber()
  {
    StringBuffer uvsConferenceNumber = new StringBuffer();
    uvsConferenceNumber.append("sip:");
    if (!TextUtils.isEmpty(number)) {
      uvsConferenceNumber.append(PhoneNumberUtils.stripSeparators(number));
    }
    else if (!TextUtils.isEmpty(bridgeId)) {
      if (bridgeId.contains("@")) {
        uvsConferenceNumber.append(bridgeId.substring(0, bridgeId.indexOf("@")));
      }
      else {
        uvsConferenceNumber.append(bridgeId);
      }
    }

    uvsConferenceNumber.append(";roomid=");
    uvsConferenceNumber.append(roomId);
    if (!TextUtils.isEmpty(bridgeId) && bridgeId.contains("@")) {
      uvsConferenceNumber.append(bridgeId.substring(bridgeId.indexOf("@")));
    }

    return uvsConferenceNumber.toString();
  }

  private String getFullConferenceNumber()
  {
    StringBuffer privateConferenceNumber = new StringBuffer();
    privateConferenceNumber.append(PhoneNumberUtils.stripSeparators(number));
    if (!TextUtils.isEmpty(roomId)) {
      privateConferenceNumber.append(";");
      privateConferenceNumber.append(roomId);
      // A "#" is added only when the appended value ends in a digit. Example: "555-1234", room
      // "77", PIN "9" gives "5551234;77#;9#", while room "ab" stays "ab" with no "#". The PIN is
      // added whatever the conference type, but this method is only reached for types other than
      // UVS.
      if (Character.isDigit(privateConferenceNumber.charAt(privateConferenceNumber.length() - 1))) {
        privateConferenceNumber.append("#");
      }
    }
    if (!TextUtils.isEmpty(pin)) {
      privateConferenceNumber.append(";");
      privateConferenceNumber.append(pin);
      if (Character.isDigit(privateConferenceNumber.charAt(privateConferenceNumber.length() - 1))) {
        privateConferenceNumber.append("#");
      }
    }
    return privateConferenceNumber.toString();
  }

  public String getConferenceNumber()
  {
    return (UVS_CONFERENCE_TYPE.equals(confType)) ? getUVSSIPNumber() : getFullConferenceNumber();
  }
}
