/*
 * Wraps a messaging gateway's REST API: each public method checks its arguments, builds a URL path
 * (URL-encoding identifiers) and usually a JSON body, and hands both to the inherited sendRequest
 * together with the shared UMS_HEADERS map. When sendRequest reports back, an anonymous
 * IResultCallback turns the returned Variant tree into one of the nested holder classes and passes
 * it, along with the rc and a Status from parseStatus, to the caller's IGenericResult. Every
 * public call except getVersion catches any exception, logs it and returns false, so a false
 * return can mean a rejected argument or a failed send. The private static getters at the end
 * swallow lookup errors and return null, 0 or false, which lets the parsers fill fields without
 * checking each key. The class keeps no state of its own beyond static constants, so calls do not
 * depend on one another's order.
 */
package com.belrito.ums;

import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.utils.Log;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UmsManager extends Manager {
    /**
     * The UMS/XMPP-specific headers to use for all client requests to the UMS
     * server.
     */
    private static final Map<String, String> UMS_HEADERS;
    static {
        // Built once in the static initializer. Every request below passes this same map, so
        // adding an entry here changes the headers of every call at once.
        Map<String, String> map = new HashMap<String, String>();
        map.put("content-type", "application/json; charset=utf-8");
        UMS_HEADERS = map;
    }

    /**
     * The order must match the MESSAGE_TYPE_* constants, because both sendMessage overloads use
     * the int type directly as an index. For example, MESSAGE_TYPE_GROUP_BROADCAST (3) selects
     * "groupbroadcast", and both the range check and the thread-id digest depend on this order.
     */
    public final static String[] MESSAGE_TYPES = { "chat", "groupchat", "groupalias", "groupbroadcast", "groupalert" };

    public final static int MESSAGE_TYPE_CHAT = 0;
    public final static int MESSAGE_TYPE_GROUP_CHAT = 1;
    public final static int MESSAGE_TYPE_GROUP_ALIAS = 2;
    public final static int MESSAGE_TYPE_GROUP_BROADCAST = 3;
    public final static int MESSAGE_TYPE_GROUP_ALERT = 4;

    /**
     * These values index the local array in setShow, where 0 gives "away", 1 gives "dnd" and 2
     * gives "available". setShow rejects anything outside 0..2, so a new state needs both a
     * constant here and an entry in that array.
     */
    public final static int AWAY = 0;
    public final static int DND = 1;
    public final static int AVAILABLE = 2;

    /**
     * Charset name used for URLEncoder.encode and for the byte form of the strings fed into the
     * thread-id digest. Giving it explicitly keeps the digest independent of the platform default
     * charset.
     */
    private static final String UTF8 = "UTF-8";

    private static final String TAG = UmsManager.class.getSimpleName();

    /**
     * Holder filled by parseMessage from each entry of a history or change-log response. Its
     * natural order is by the later of its created and updated timestamps, so a sorted list runs
     * from the oldest to the most recently changed message.
     */
    public static class Message implements Comparable<Message>
    {
        public long getCreatedTimestamp() {
            return m_createdTs;
        }
        /**
         * Picks whichever is larger. A message with created 100 and updated -1 (NOT_VALID) reports
         * 100, and one with created 100 and updated 250 reports 250, so missing update stamps fall
         * back to the creation time.
         */
        public long getLatestTimestamp() {
            return m_updatedTs > m_createdTs ? m_updatedTs : m_createdTs;
        }

        /**
         * Stored by getTimestampValue when a stamp is neither a non-zero number nor numeric text.
         * A timestamp field holding -1 therefore means the response had no usable value for it.
         */
        public static long NOT_VALID = -1;

        public String m_msgid;
        public String m_to;
        public String m_from;
        public String m_type; // From MESSAGE_TYPES array
        public String m_lang;
        public String m_body;
        public long   m_stamp;
        public boolean m_isSender;
        public String m_participant;
        public String m_guestFirst;
        public String m_guestLast;
        public boolean m_read;
        public String m_thread_id;
        public long m_updatedTs;
        public long m_createdTs;
        /**
         * Stays null when the response has no member entries or an empty list. Otherwise it holds
         * only the non-null strings found under "members/jid".
         */
        public List<String> m_members;
        @Override
        public int compareTo(Message another) {
            return getLatestTimestamp() > another.getLatestTimestamp() ? 1 :
                (getLatestTimestamp() < another.getLatestTimestamp() ? -1 : 0);

        }
    }

    /**
     * Built by parseStatus from the "type", "code" and "message" keys. parseStatus returns null
     * instead of an instance whose three fields would all be null.
     */
    public static class Status
    {
        public String m_type;
        public String m_code;
        public String m_message;
    }

    /**
     * Built by parseVersion. m_features is keyed by each property name found under the response's
     * "features" object, and each key holds that property's list of Feature entries.
     */
    public static class Version {
        public static class Feature {
            public String m_name;
            public boolean m_enabled;
        }

        /**
         * Looks up the list stored under uri, then returns the first Feature whose name equals
         * name. It returns null when m_features is null, when uri has no list, or when nothing
         * matches. Example: with {"x": [a, b]}, getFeature("x", "b") returns b.
         */
        public Feature getFeature(String uri, String name) {
            Feature result = null;
            List<Feature> list = m_features != null ? m_features.get(uri) : null;
            if (list != null) {
                for (Feature feat : list) {
                    if (feat.m_name.equals(name)) {
                        result = feat;
                        break;
                    }
                }
            }
            return result;
        }

        public String m_version;
        public HashMap<String, List<Feature>> m_features;
    }

    public static class Location {
        public String m_country;
        public String m_city;
        public String m_region;
        public String m_timeZone;
        public String m_text;
    }

    /**
     * Used both as input to setPresence and as the element type that getPresence delivers. Both
     * paths use the location keys "cntry", "city", "reg", "tz" and "loctext".
     */
    public static class Presence {
        public String m_jid;
        public String m_show;
        public int   m_priority;
        public String m_text;
        public Location m_location;
    }

    /**
     * Filled only by getSuperPresence. Its location comes from separate "location" and
     * "locationText" objects, whose keys differ from those Presence uses elsewhere.
     */
    public static class SuperPresence extends Presence {
        public long   m_timestamp;
        public boolean m_isEmpty;
        public String m_locationSource;
    }

    public static class VCard {
        public String m_jid;
        public String m_vcard;
    }

    /**
     * One entry of a getVCardSinceTime request: the jid, whose vCard is wanted, is sent as "jid"
     * and the timestamp as numeric "ts".
     */
    public static class VCardRequest {

        public VCardRequest(String jid, long timestamp) {
            this.m_jid = jid;
            this.m_timestamp = timestamp;
        }
        public String m_jid;
        public long m_timestamp;
    }

    /**
     * Result of getContactStorage. m_data holds the Base64-decoded text, or null when the field is
     * missing or will not decode. m_timestamp is 0 when "contactstorage-ts" is absent.
     */
    public static class ContactStorage {
        public long m_timestamp;
        public String m_data;
    }

    /**
     * One entry of the list that getRoomParticipants delivers. Any field missing from the response
     * stays null.
     */
    public static class Participant {
        public String m_nickname;
        public String m_jid;
        public String m_phoneId;
        public String m_firstName;
        public String m_lastName;
        public String m_role;
        public String m_affiliation;
    }

    /**
     * One entry of the "mucInfo" list from getMucQueue. m_createdTs and m_errorCode default to 0
     * when their keys are absent, because getLong returns 0 on a failed lookup.
     */
    public static class MUCInfo {
        public String m_roomJid;
        public String m_participantNick;
        public String m_firstName;
        public String m_lastName;
        public String m_role;
        public String m_phoneId;
        public String m_action;
        public String m_pnId;
        public long   m_createdTs;
        public String m_status;
        public int   m_errorCode;
        public String m_errorType;
    }

    /**
     * One entry of the "mucGCInfo" list from getMucQueue. m_iqId is the value that acceptGuestUser
     * and rejectGuestUser expect as their iqId argument.
     */
    public static class MUCGuestClientInfo {
        public String m_roomJid;
        public String m_gcJid;
        public String m_gcFirstName;
        public String m_gcLastName;
        public String m_iqId;
        public String m_timeout;
        public String m_pnId;
        public long   m_createdTs;
    }

    /**
     * One entry of the "mucInviteInfo" list from getMucQueue. m_createdTs is 0 when the response
     * omits it.
     */
    public static class MUCInviteInfo {
        public String m_roomJid;
        public String m_inviterJid;
        public String m_pnId;
        public long   m_createdTs;
    }

    /**
     * Each list is null when its section is missing from the response. getMucQueue builds this
     * object only when at least one of the three lists exists.
     */
    public static class MUCQueue {
        public List<MUCInfo> m_mucInfo;
        public List<MUCGuestClientInfo> m_mucGCInfo;
        public List<MUCInviteInfo> m_mucInviteInfo;
    }

    /**
     * Built by getRoomConfig from the "config" object. m_features is null unless the response
     * carries a non-empty "features" list.
     */
    public static class RoomConfig {
        public String m_conferenceAltDialInNumbers;
        public String m_conferenceID;
        public String m_conferenceBridgeID;
        public String m_conferenceDialinNumber;
        public String m_conferenceSecurityPin;
        public String m_conferenceType;
        public String m_hashedRoomName;
        public List<String> m_features;
    }

    /**
     * The type of data depends on the call: a message id String, a List of Message,
     * ContactStorage, a List of VCard, a List of Presence, Version, SuperPresence, a List of
     * Participant, Boolean, a List of String, MUCQueue, RoomConfig, or null for calls that only
     * report status. rc is passed through unchanged from sendRequest.
     */
    public interface IGenericResult
    {
        public void onRequestFinished(int rc, Status res, Object data);
    }

    /**
     * Only forwards settings to Manager, so any setup failure surfaces as the Exception declared
     * here.
     */
    public UmsManager(Settings settings) throws Exception {
        super(settings);

    }

    /**
     * Send peer-to-peer message
     *
     * @param toJid
     *            JID of recipient
     * @param from
     *            Sender
     * @param type
     *            Message type (one of MESSAGE_TYPE_*)
     * @param body
     *            Message body
     * @param callback
     *            callback to notify about status
     * @return true if request is accepted
     */
    public boolean sendMessage(final String toJid, final String from, int type, String lang, final String body,
            final IGenericResult callback) {
        // Stays false when validation or JSON building throws, because the catch below only logs.
        // In that case the callback is never invoked.
        boolean result = false;
        try {
            verifyStringArgument(toJid, "to");
            verifyStringArgument(from, "from");
            verifyStringArgument(body, "body");
            // A type outside 0..4 is rejected before any JSON is built. For example, passing 5
            // ends in the catch below and the method returns false.
            if (type < 0 || type >= MESSAGE_TYPES.length) {
                throw new IllegalArgumentException(
                        "Allowed values for 'type' are: MESSAGE_TYPE_CHAT/MESSAGE_TYPE_GROUP_CHAT/MESSAGE_TYPE_GROUP_ALIAS/MESSAGE_TYPE_GROUP_BROADCAST/MESSAGE_TYPE_GROUP_ALERT");
            }
            JSONObject msg = new JSONObject();
            msg.put("to", toJid);
            msg.put("from", from);
            msg.put("type", MESSAGE_TYPES[type]);
            // A null or empty lang is sent as "en", so the field is always present in the body.
            lang = TextUtils.isEmpty(lang) ? "en" : lang;
            msg.put("lang", lang);
            msg.put("body", body);
            // The server expects the message fields nested under a single "message" key rather
            // than at the top level.
            JSONObject wrapped = new JSONObject();
            wrapped.put("message", msg);
            // Posts the body to the unversioned endpoint, pretty-printed with two-space indents,
            // using the request kind 3 that the other JSON-sending calls also pass.
            result = sendRequest("/gateway/msg/send", UMS_HEADERS, wrapped.toString(2), null,
                    3,  new IResultCallback() {
                        @Override
                        public void onRequestFinished(int rc, Variant data,
                                int httpResponceCode,
                                Map<String, String> httpResponceHeaders) {
                            if (callback != null) {
                                // This unversioned response is read at key "msgId", while the v2
                                // overload reads "msgid". A missing key gives a null id, but the
                                // status is still delivered.
                                String msgId = getString(data, "msgId");
                                callback.onRequestFinished(rc, parseStatus(data),
                                        msgId);
                            }
                        }
                    });

        } catch (Exception ex) {
            Log.e(TAG, "sendMessage", ex);
        }
        return result;
    }


    /**
     * Shared completion for calls whose response carries only status. It discards the rest of data
     * and does nothing when the caller passed no callback.
     */
    private static void sendResponse(IGenericResult callback, int rc, Variant data) {
        if (callback != null) {
            callback.onRequestFinished(rc, parseStatus(data), null);
        }
    }

    /**
     * Send a chat message.
     *
     * @return true if request is accepted
     */
    public boolean sendMessage(final String udid, String toJid, final String from, final int type, String lang,
            final String body, final String[] members, final String domainName, final IGenericResult callback) {
        // The v2 variant puts the device udid in the path, and it can add a thread id, a domain
        // and a member list depending on the type.
        boolean result = false;
        try {
            verifyStringArgument(udid, "udid");
            // Alias, broadcast and alert messages are addressed through members rather than a
            // single recipient, so toJid is discarded even if the caller supplied one. For the
            // other types, "to" is required.
            if (type == MESSAGE_TYPE_GROUP_ALIAS || type == MESSAGE_TYPE_GROUP_BROADCAST
                    || type == MESSAGE_TYPE_GROUP_ALERT) {
                toJid = null;
            } else {
                verifyStringArgument(toJid, "to");
            }
            verifyStringArgument(from, "from");
            verifyStringArgument(body, "body");
            // This check runs after the toJid check. For an out-of-range type such as 9 with a
            // null toJid, the error reported is therefore the one about 'to'.
            if (type < 0 || type >= MESSAGE_TYPES.length) {
                throw new IllegalArgumentException(
                        "Allowed values for 'type' are: MESSAGE_TYPE_CHAT/MESSAGE_TYPE_GROUP_CHAT/MESSAGE_TYPE_GROUP_ALIAS/MESSAGE_TYPE_GROUP_BROADCAST/MESSAGE_TYPE_GROUP_ALERT");
            }
            String threadId = null;
            // Alias and broadcast messages get a thread id derived only from the type name and the
            // sorted non-empty member jids. The same group yields the same id regardless of the
            // order in which the caller lists the members. Alert messages get no thread id.
            if (type == MESSAGE_TYPE_GROUP_ALIAS || type == MESSAGE_TYPE_GROUP_BROADCAST) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(MESSAGE_TYPES[type].getBytes(UTF8));
                if (members != null) {
                    // Arrays.sort reorders the caller's array in place. The members JSON built
                    // further down therefore also follows the sorted order, not the order the
                    // caller passed.
                    Arrays.sort(members);
                    for (String member : members) {
                        if (!TextUtils.isEmpty(member)) {
                            md.update(member.getBytes(UTF8));
                        }
                    }
                }
                byte[] dgst = md.digest();
                // Converts the MD5 digest to a positive BigInteger before formatting it in hex.
                // Leading zero nibbles are dropped, so the id can be shorter than 32 characters,
                // for example when the first digest byte is 0x0a.
                threadId = String.format("%x", new BigInteger(1, dgst));
            }
            JSONObject msg = new JSONObject();
            // Null here means one of the group types cleared it above, so the "to" key is left out
            // entirely rather than sent empty.
            if (toJid != null) {
                msg.put("to", toJid);
            }
            msg.put("from", from);
            msg.put("type", MESSAGE_TYPES[type]);
            lang = TextUtils.isEmpty(lang) ? "en" : lang;
            msg.put("lang", lang);

            msg.put("body", body);
            if (threadId != null) {
                msg.put("thread_id", threadId);
            }
            // The domain is sent only for broadcast and alert messages. For other types it is
            // silently ignored even when non-null.
            if (domainName != null && (type == MESSAGE_TYPE_GROUP_BROADCAST || type == MESSAGE_TYPE_GROUP_ALERT)) {
                msg.put("domain", domainName);
            }
            // Each non-empty jid becomes an object {"jid": ...}. If every entry is null or empty,
            // an empty "members" array is still sent.
            if (members != null && members.length > 0) {
                JSONArray arr = new JSONArray();
                for (String member : members) {
                    if (!TextUtils.isEmpty(member)) {
                        JSONObject item = new JSONObject();
                        item.put("jid", member);
                        arr.put(item);
                    }
                }
                msg.put("members", arr);
            }
            JSONObject wrapped = new JSONObject();
            wrapped.put("message", msg);
            String requestData = wrapped.toString(2);

            StringBuilder sb = new StringBuilder();
            // URLEncoder applies form encoding, so a udid containing "/" or a space becomes "%2F"
            // or "+" and stays a single path segment.
            sb.append("/gateway/v2/msg/send/").append(URLEncoder.encode(udid, UTF8));

            result = sendRequest(sb.toString(), UMS_HEADERS, requestData, null,
                    3, new IResultCallback() {
                        @Override
                        public void onRequestFinished(int rc, Variant data,
                                int httpResponceCode,
                                Map<String, String> httpResponceHeaders) {
                            if (callback != null) {
                                // The v2 endpoint's id is read at lowercase "msgid". It is null
                                // when the response lacks the key.
                                String msgId = getString(data, "msgid");
                                callback.onRequestFinished(rc, parseStatus(data),
                                        msgId);
                            }
                        }
                    });

        } catch (Exception ex) {
            Log.e(TAG, "sendMessage", ex);
        }
        return result;
    }

    /**
     * Unversioned history call: the timestamp is appended as a decimal number, and the response is
     * parsed by sendMessageRequest into a list of Message.
     */
    public boolean getMessages(long timestamp, IGenericResult callback) {
        boolean result = false;
        try {
            result = sendMessageRequest("/gateway/msg/history/" + timestamp, callback);
        } catch (Exception ex) {
            Log.e(TAG, "getMessages", ex);
        }
        return result;
    }

    /**
     * The v2 history path adds the encoded udid before the timestamp. For example, udid "dev 1"
     * and timestamp 1500 give "/gateway/v2/msg/history/dev+1/1500".
     */
    public boolean getMessages(String udid, long timestamp, IGenericResult callback) {
        boolean result = false;
        try {
            verifyStringArgument(udid, "udid");
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/v2/msg/history/").append(URLEncoder.encode(udid, UTF8));
            sb.append("/").append(timestamp);
            result = sendMessageRequest(sb.toString(), callback);
        } catch (Exception ex) {
            Log.e(TAG, "getMessages", ex);
        }
        return result;
    }

    /**
     * Same path shape and parsing as the v2 history call, but sent to the changelog endpoint, so
     * it also delivers a List of Message.
     */
    public boolean getMessageChangeLog(String udid, long timestamp, IGenericResult callback) {
        boolean result = false;
        try {
            verifyStringArgument(udid, "udid");
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/v2/msg/changelog/").append(URLEncoder.encode(udid, UTF8));
            sb.append("/").append(timestamp);
            result = sendMessageRequest(sb.toString(), callback);
        } catch (Exception ex) {
            Log.e(TAG, "getMessageChangeLog", ex);
        }
        return result;
    }

    /**
     * With no id list, the body falls back to the placeholder id "0" plus this from value.
     */
    public boolean markMessagesAsRead(String udid, String from, IGenericResult callback) {
        return markMessagesAsRead(udid, from, null, callback);
    }

    /**
     * Sends "all" as from. That value reaches the body only when msgIds is null or yields no
     * non-empty ids.
     */
    public boolean markMessagesAsRead(String udid, List<String> msgIds, IGenericResult callback) {
        return markMessagesAsRead(udid, "all", msgIds, callback);
    }

    /**
     * Builds a "readMessages" array from the ids and posts it to the udid's read endpoint. The
     * callback receives only the status.
     */
    public boolean markMessagesAsRead(String udid, String from, List<String> msgIds, IGenericResult callback) {
        boolean result = false;
        try {
            verifyStringArgument(udid, "udid");
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/v2/msg/read/").append(URLEncoder.encode(udid, UTF8));
            JSONObject msg = new JSONObject();
            JSONArray arr = new JSONArray();
            // Null and empty ids are skipped. For example, ["a", "", "b"] produces two items.
            if (msgIds != null) {
                for (String msgId : msgIds) {
                    if (!TextUtils.isEmpty(msgId)) {
                        JSONObject item = new JSONObject();
                        item.put("msgid", msgId);
                        arr.put(item);
                    }
                }
            }
            // When no usable id remains, a single item with msgid "0" is sent, and "from" is added
            // only in this branch. A call with ids ["a"] therefore sends no "from" key at all.
            if (arr.length() == 0) {
                JSONObject item = new JSONObject();
                item.put("msgid", "0");
                arr.put(item);
                // If from is null here, Android's JSONObject.put drops the key, so the body
                // carries only the placeholder item.
                msg.put("from", from);
            }
            msg.put("readMessages", arr);
            result = sendRequest(sb.toString(), UMS_HEADERS, msg.toString(2), null,
                    3, new IResultCallback() {
                        @Override
                        public void onRequestFinished(int rc, Variant data,
                                int httpResponceCode,
                                Map<String, String> httpResponceHeaders) {
                            sendResponse(callback, rc, data);
                        }
                    });
        } catch (Exception ex) {
            Log.e(TAG, "markMessagesAsRead", ex);
        }
        return result;
    }

    /**
     * Register a device with the UMS server.
     *
     * @param jid
     *            The jid to register
     * @param token
     *            --Device token
     * @param resource
     *            --JID resource passed by client
     * @param appId
     *            --Application ID
     * @param deviceType
     *            --Device Type
     * @param deviceVersion
     *            --Device Version
     * @param clientVersion
     *            --Client Version
     * @return true if request is accepted
     */
    public boolean registerDeviceV1(String jid, String token, String resource, String appId, String deviceType,
            String deviceVersion, String clientVersion, final IGenericResult callback) {
        // The v1 registration puts jid and token in the path and the remaining five values in a
        // "registration" object. Each of the seven arguments must be non-empty.
        boolean result = false;
        try {
            verifyStringArgument(jid, "jid");
            verifyStringArgument(token, "token");
            verifyStringArgument(resource, "resource");
            verifyStringArgument(appId, "appId");
            verifyStringArgument(deviceType, "deviceType");
            verifyStringArgument(deviceVersion, "deviceVersion");
            verifyStringArgument(clientVersion, "clientVersion");
            // Encoding happens after validation, so the emptiness checks apply to the raw values.
            // Only the path segments are encoded; the body keeps the raw strings.
            jid = URLEncoder.encode(jid, UTF8);
            token = URLEncoder.encode(token, UTF8);
            JSONObject registration = new JSONObject();
            JSONObject wrapped = new JSONObject();
            registration.put("resource", resource);
            registration.put("app-id", appId);
            registration.put("device-type", deviceType);
            registration.put("device-version", deviceVersion);
            registration.put("client-version", clientVersion);
            wrapped.put("registration", registration);

            StringBuilder sb= new StringBuilder();
            // Example: jid "a@b" and token "t1" give "/gateway/registration/a%40b/t1".
            sb.append("/gateway/registration/").append(jid).append("/").append(token);
            // Uses request kind 4. unregisterDeviceV1 targets the same path with kind 5 and no
            // body.
            result = sendRequest(sb.toString(), UMS_HEADERS, wrapped.toString(2), null, 4,  new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode, Map<String, String> httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "registerDeviceV1", ex);
        }
        return result;

    }

    /**
     * Register a device with the UMS server.
     *
     * @param jid
     *            The jid to register
     * @param udid
     *            --Device UDID
     * @param appId
     *            --Application ID
     * @param deviceType
     *            --Device Type
     * @param deviceVersion
     *            --Device Version
     * @param clientVersion
     *            --Client Version
     * @param token
     *            --Device token
     * @return true if request is accepted
     */
    public boolean registerDevice(String jid, String udid, String appId, String deviceType,
            String deviceVersion, String clientVersion, String token, final IGenericResult callback) {
        // Only jid and udid are required here. token and the other fields may be null, in which
        // case Android's JSONObject.put omits those keys from "registration".
        boolean result = false;
        try {
            verifyStringArgument(jid, "jid");
            verifyStringArgument(udid, "udid");
            jid = URLEncoder.encode(jid, UTF8);
            udid = URLEncoder.encode(udid, UTF8);
            JSONObject registration = new JSONObject();
            JSONObject wrapped = new JSONObject();
            registration.put("token", token);
            registration.put("app-id", appId);
            registration.put("device-type", deviceType);
            registration.put("device-version", deviceVersion);
            registration.put("client-version", clientVersion);
            wrapped.put("registration", registration);

            StringBuilder sb= new StringBuilder();
            // Path shape: "/gateway/v2/registration/{jid}/{udid}", with both segments
            // form-encoded.
            sb.append("/gateway/v2/registration/").append(jid).append("/").append(udid);
            result = sendRequest(sb.toString(), UMS_HEADERS, wrapped.toString(2), null, 4,  new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode, Map<String, String> httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "registerDevice", ex);
        }
        return result;

    }

    /**
     * Removes a v1 registration by addressing the same jid/token path that registerDeviceV1
     * builds, with no body and request kind 5.
     */
    public boolean unregisterDeviceV1(String jid, String token, final IGenericResult callback) {
        boolean result = false;
        try {
            verifyStringArgument(jid, "jid");
            verifyStringArgument(token, "token");
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/registration/").append(URLEncoder.encode(jid, UTF8))
                    .append("/").append(URLEncoder.encode(token, UTF8));
            result = sendRequest(sb.toString(), UMS_HEADERS, null, null, 5, new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode, Map<String, String> httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "unregisterDeviceV1", ex);
        }
        return result;
    }

    /**
     * The v2 counterpart: the same path as registerDevice, identified by udid instead of token,
     * with no body.
     */
    public boolean unregisterDevice(String jid, String udid, final IGenericResult callback) {
        boolean result = false;
        try {
            verifyStringArgument(jid, "jid");
            verifyStringArgument(udid, "udid");
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/v2/registration/").append(URLEncoder.encode(jid, UTF8))
                    .append("/").append(URLEncoder.encode(udid, UTF8));
            result = sendRequest(sb.toString(), UMS_HEADERS, null, null, 5, new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode, Map<String, String> httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "unregisterDevice", ex);
        }
        return result;
    }

    /**
     * The timestamp goes into the path as a plain decimal, so no encoding is needed. The response
     * is turned into a ContactStorage.
     */
    public boolean getContactStorage(long timestamp, final IGenericResult callback) {
        boolean result = false;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/userinfo/contactstorage/").append(timestamp);
            result = sendRequest(sb.toString(), UMS_HEADERS, null, null, 1, new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode,
                        Map<String, String> httpResponceHeaders) {
                    if (callback != null) {
                        ContactStorage vc = new ContactStorage();
                        String tmp = getString(data, "contactstorage");
                        // This is 0 when "contactstorage-ts" is absent, because getLong returns
                        // its default.
                        vc.m_timestamp = getLong(data, "contactstorage-ts");
                        if (tmp != null) {
                            try {
                                // The decoded bytes are turned into text with the platform default
                                // charset. If Base64 decoding throws, m_data stays null and the
                                // rest of the result is still delivered.
                                vc.m_data = new String(Base64.decode(tmp, Base64.DEFAULT));
                            } catch (Exception ex) {
                            }
                        }
                        // The callback receives a ContactStorage object even when the response
                        // held neither field, so callers must check m_data for null.
                        callback.onRequestFinished(rc, parseStatus(data), vc);
                    }
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "getContactStorage", ex);
        }
        return result;
    }

    /**
     * Uploads opaque bytes: both the timestamp string and the data travel Base64-encoded, and jid
     * selects the v2 path. A null data array is rejected before anything is built.
     */
    public boolean setContactStorage(String jid, String timestamp, byte[] data, final IGenericResult callback) {
        boolean result = false;
        try {
            verifyStringArgument(jid, "jid");
            verifyStringArgument(timestamp, "timestamp");
            if (data == null) {
                throw new IllegalArgumentException("The argument 'contactStorage' should not be null!");
            }
            JSONObject request = new JSONObject();
            // The timestamp is sent as the Base64 of the string's own bytes under "cs-ts-blob",
            // not as a number. It uses getBytes() with the platform default charset.
            request.put("cs-ts-blob", Base64.encodeToString(timestamp.getBytes(), Base64.DEFAULT));
            request.put("contactstorage", Base64.encodeToString(data, Base64.DEFAULT));
            String content = request.toString(2);
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/v2/userinfo/contactstorage/").append(URLEncoder.encode(jid, UTF8));
            result = sendRequest(sb.toString(), UMS_HEADERS, content, null, 4, new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode, Map<String, String> httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "setContactStorage", ex);
        }
        return result;
    }

    /**
     * Sends the jids as a plain string array and delivers a List of VCard in which each card's
     * text has been Base64-decoded where possible.
     */
    public boolean getVCard(String[] jids, final IGenericResult callback)
    {
        boolean result = false;
        try {
            if (jids == null || jids.length == 0) {
                throw new IllegalArgumentException("The argument 'jids' should not be empty!");
            }
            JSONArray arr = new JSONArray();
            for (String jid : jids) {
                // Entries are copied as given; unlike getVCardSinceTime, individual jids are not
                // checked for emptiness.
                arr.put(jid);
            }
            JSONObject requestData = new JSONObject();
            requestData.put("jids", arr);
            result = sendRequest("/gateway/userinfo/vcard", UMS_HEADERS, requestData.toString(2), null, 3,  new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode, Map<String, String> httpResponceHeaders) {
                    if (callback != null) {
                        ArrayList<VCard> cards= new ArrayList<VCard>();
                        // When the "vcards" list is absent, the callback still receives an empty
                        // list, not null.
                        List<Variant> list = getList(data, "vcards*");
                        if (list != null) {
                            for (Variant var : list) {
                                VCard vcard = new VCard();
                                vcard.m_jid = getString(var, "jid");
                                vcard.m_vcard = getString(var, "vcard");
                                if (vcard.m_vcard != null) {
                                    try {
                                        // If decoding throws, m_vcard keeps the raw Base64 text it
                                        // was read with, so callers can receive undecoded data.
                                        vcard.m_vcard = new String(Base64.decode(vcard.m_vcard.getBytes(), Base64.DEFAULT));
                                    }
                                    catch (Exception ex) {}
                                }
                                cards.add(vcard);
                            }
                        }
                        callback.onRequestFinished(rc, parseStatus(data), cards);
                    }
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "getVCard", ex);
        }
        return result;
    }

    /**
     * Like getVCard, but each jid carries its own timestamp. The response is parsed identically
     * into a List of VCard.
     */
    public boolean getVCardSinceTime(VCardRequest[] requestVCards, final IGenericResult callback)
    {
        boolean result = false;
        try {
            if (requestVCards == null || requestVCards.length == 0) {
                throw new IllegalArgumentException("The argument 'vcards' should not be empty!");
            }
            JSONArray arr = new JSONArray();
            for (VCardRequest vcard : requestVCards) {
                // An empty jid in any entry throws here, which aborts the whole request, and the
                // method returns false without sending.
                verifyStringArgument(vcard.m_jid, "vcards[].m_jid");
                JSONObject requestVCard = new JSONObject();
                requestVCard.put("jid", vcard.m_jid);
                requestVCard.put("ts", vcard.m_timestamp);
                arr.put(requestVCard);
            }
            JSONObject requestData = new JSONObject();
            requestData.put("vcards", arr);
            result = sendRequest("/gateway/v2/userinfo/vcard", UMS_HEADERS, requestData.toString(2), null, 3,  new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode, Map<String, String> httpResponceHeaders) {
                    if (callback != null) {
                        ArrayList<VCard> cards= new ArrayList<VCard>();
                        List<Variant> list = getList(data, "vcards*");
                        if (list != null) {
                            for (Variant var : list) {
                                VCard vcard = new VCard();
                                vcard.m_jid = getString(var, "jid");
                                vcard.m_vcard = getString(var, "vcard");
                                if (vcard.m_vcard != null) {
                                    try {
                                        vcard.m_vcard = new String(Base64.decode(vcard.m_vcard.getBytes(), Base64.DEFAULT));
                                    }
                                    catch (Exception ex) {}
                                }
                                cards.add(vcard);
                            }
                        }
                        callback.onRequestFinished(rc, parseStatus(data), cards);
                    }
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "getVCardSinceTime", ex);
        }
        return result;
    }

    /**
     * The vCard text is Base64-encoded before sending, which matches the decoding that getVCard
     * applies to responses.
     */
    public boolean setVCard(String jid, String vcard, String udid, final IGenericResult callback)
    {
        boolean result = false;
        try {
            verifyStringArgument(jid, "jid");
            verifyStringArgument(vcard, "vcard");
            verifyStringArgument(udid, "udid");
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/v2/userinfo/vcard/").append(URLEncoder.encode(udid, UTF8));

            JSONObject requestData = new JSONObject();
            requestData.put("vcard", Base64.encodeToString(vcard.getBytes(), Base64.DEFAULT));
            // udid appears twice: form-encoded in the path and raw in the body under "udid".
            requestData.put("udid", udid);
            result = sendRequest(sb.toString(), UMS_HEADERS, requestData.toString(2), null, 4,  new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode, Map<String, String> httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "setVCard", ex);
        }
        return result;
    }


    /**
     * The path is keyed by the presence's own jid, while udid travels in the body as "res". Both
     * must be non-empty, as must m_show.
     */
    public boolean setPresence(String udid, Presence status, final IGenericResult callback){
        boolean result = false;
        try {
            verifyStringArgument(udid, "udid");
            if (status == null) {
                throw new IllegalArgumentException("'presence' should not be null");
            }
            verifyStringArgument(status.m_jid, "presence.m_jid");
            verifyStringArgument(status.m_show, "presence.m_show");
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/presence/set/").append(URLEncoder.encode(status.m_jid, UTF8));

            JSONObject requestData = new JSONObject();
            requestData.put("res", udid);
            requestData.put("show", status.m_show);
            // Unlike setShow, the priority is not range-checked here and is sent as given.
            requestData.put("pri", status.m_priority);
            requestData.put("text", status.m_text);
            // The "loc" object is added only when a Location is attached. Its keys are the same
            // ones getPresence reads back.
            if (status.m_location != null) {
                JSONObject loc = new JSONObject();
                loc.put("cntry", status.m_location.m_country);
                loc.put("city", status.m_location.m_city);
                loc.put("reg", status.m_location.m_region);
                loc.put("tz", status.m_location.m_timeZone);
                loc.put("loctext", status.m_location.m_text);
                requestData.put("loc", loc);
            }

            result = sendRequest(sb.toString(), UMS_HEADERS, requestData.toString(2), null, 4,  new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode, Map<String, String> httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "setPresence", ex);
        }
        return result;
    }

    /**
     * Get chat presence info for the supplied jids.
     *
     * @param jids
     *            Jids to get presence info for.
     * @param callback
     *            Callback for the returned data.
     * @return true if request is accepted
     */
    public boolean getPresence(List<String> jids, final IGenericResult callback) {
        // Asks for presence of several jids and delivers a List of Presence, or null when the
        // response has no "users" list.
        boolean result = false;
        try {
            if (jids == null || jids.isEmpty()) {
                throw new IllegalArgumentException("'jids' should not be empty");
            }
            JSONArray requestData = new JSONArray(jids);
            // The body is assembled by string concatenation around the serialized array, giving
            // {"jids": [...]}.
            result = sendRequest("/gateway/presence/get", UMS_HEADERS, "{\"jids\":" + requestData.toString(2) + "}", null, 3,  new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode, Map<String, String> httpResponceHeaders) {
                    if (callback != null) {
                        List<Variant> listUsers = getList(data, "users*");
                        // Unlike the vCard and participant calls, a missing "users" list yields
                        // null rather than an empty list.
                        List<Presence> result = null;
                        if (listUsers != null) {
                            result = new ArrayList<Presence>();
                            for (Variant var : listUsers) {
                                Presence presence = new Presence();
                                presence.m_jid = getString(var, "jid");
                                presence.m_show = getString(var, "show");
                                // "pri" is read through getLong and narrowed to int. It is 0 when
                                // the key is absent.
                                presence.m_priority = (int)getLong(var, "pri");
                                presence.m_text = getString(var, "text");

                                // Only a "loc" sub-value of type 5 is accepted. Otherwise
                                // m_location stays null.
                                Variant loc = var.getSubValue("loc", 5);
                                if (loc != null) {
                                    presence.m_location = new Location();
                                    presence.m_location.m_country = getString(loc, "cntry");
                                    presence.m_location.m_city = getString(loc, "city");
                                    presence.m_location.m_region = getString(loc, "reg");
                                    presence.m_location.m_timeZone = getString(loc, "tz");
                                    presence.m_location.m_text = getString(loc, "loctext");
                                }
                                result.add(presence);
                            }
                        }
                        callback.onRequestFinished(rc, parseStatus(data), result);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "getPresence", ex);
        }
        return result;
    }

    /**
     * Has no try/catch of its own, so it returns sendRequest's result directly. The callback
     * receives a Version, or null when parseVersion finds no object of type 5.
     */
    public boolean getVersion(final IGenericResult callback) {
        return sendRequest("/gateway/version", UMS_HEADERS, null, null, 1,  new IResultCallback() {
            @Override
            public void onRequestFinished(int rc, Variant data, int httpResponceCode, Map<String, String> httpResponceHeaders) {
                if (callback != null) {
                    callback.onRequestFinished(rc, parseStatus(data), parseVersion(data));
                }
            }
        });

    }

    /**
     * Reads the super presence, optionally for one resource, and delivers a SuperPresence or null.
     */
    public boolean getSuperPresence(final String res, final IGenericResult callback){
        boolean result = false;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/superpresence");
            // An empty or null res omits the segment, so the request goes to
            // "/gateway/superpresence" itself.
            if (!TextUtils.isEmpty(res)) {
                sb.append("/").append(URLEncoder.encode(res, UTF8));
            }
            result = sendRequest(sb.toString(), UMS_HEADERS, null, null, 1,  new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode,
                        Map<String, String> httpResponceHeaders) {
                    if (callback != null) {
                        SuperPresence presence = null;
                        try {
                            // If data is null, this call throws; the catch below leaves presence
                            // null, and the callback still runs with a null status.
                            Variant var = data.getSubValue("superPresence", 5);
                            if (var != null) {
                                presence = new SuperPresence();
                                presence.m_show = getString(var, "show");
                                presence.m_priority = (int) getLong(var, "priority");
                                // This object uses the short keys "cnty" and "lclt", the same ones
                                // setLocation sends, not the "cntry"/"city" keys of plain
                                // presence.
                                Variant loc = var.getSubValue("location", 5);
                                if (loc != null) {
                                    presence.m_location = new Location();
                                    presence.m_location.m_country = getString(loc, "cnty");
                                    presence.m_location.m_city = getString(loc, "lclt");
                                    presence.m_location.m_region = getString(loc, "reg");
                                    presence.m_location.m_timeZone = getString(loc, "tz");
                                }
                                // A "locationText" object overrides the time zone read above. For
                                // example, "location" tz "A" followed by "locationText" tz "B"
                                // leaves m_timeZone "B". A Location is created if "location" was
                                // missing.
                                loc = var.getSubValue("locationText", 5);
                                if (loc != null) {
                                    if (presence.m_location == null) {
                                        presence.m_location = new Location();
                                    }
                                    presence.m_location.m_timeZone = getString(loc, "tz");
                                    presence.m_location.m_text = getString(loc, "text");
                                }
                                presence.m_text = getString(var, "freeText");
                                presence.m_timestamp = getLong(var, "timestamp");
                                presence.m_jid = getString(var, "fullJid");
                                presence.m_isEmpty = getBoolean(var, "isEmpty");
                                presence.m_locationSource= getString(var, "locationSource");
                            }
                        } catch (Exception ex) {
                        }
                        // If an exception occurs after the SuperPresence was created, the partly
                        // filled object is still delivered.
                        callback.onRequestFinished(rc, parseStatus(data), presence);
                    }
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "setShow", ex);
        }
        return result;

    }

    /**
     * Sets the show state and priority for a resource. show is translated to its string form
     * through the local array below.
     */
    public boolean setShow(String resource, final int show, int priority, final IGenericResult callback)
    {
        boolean result = false;
        try {
            verifyStringArgument(resource, "resource");
            if (show < 0 || show > 2) {
                throw new IllegalArgumentException("Allowed values for 'show' are: AWAY/DND/AVAILABLE");
            }
            // The priority must fit a signed byte: -128 and 127 are accepted, while 128 or -129
            // are rejected before sending.
            if (priority < -128 || priority > 127) {
                throw new IllegalArgumentException("Allowed values for 'priority' are between -128 and +127");
            }
            resource = URLEncoder.encode(resource, UTF8);
            JSONObject requestData = new JSONObject();
            // The array order must match AWAY, DND and AVAILABLE. For example, show 1 sends "dnd".
            String[] map = { "away", "dnd" , "available" };
            requestData.put("show", map[show]);
            requestData.put("priority", priority);
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/superpresence/show/").append(resource);
            result = sendRequest(sb.toString(), UMS_HEADERS, requestData.toString(2), null, 3,  new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode,
                        Map<String, String> httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "setShow", ex);
        }
        return result;
    }

    /**
     * Clears the show state by sending request kind 5 to the same path that setShow posts to, with
     * no body.
     */
    public boolean deleteShow(String resource, final IGenericResult callback)
    {
        boolean result = false;
        try {
            verifyStringArgument(resource, "resource");
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/superpresence/show/").append(URLEncoder.encode(resource, UTF8));
            result = sendRequest(sb.toString(), UMS_HEADERS, null, null, 5, new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode,
                        Map<String, String> httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "deleteShow", ex);
        }
        return result;
    }

    public boolean setFreeText(String resource, String text, final IGenericResult callback)
    {
        boolean result = false;
        try {
            verifyStringArgument(resource, "resource");
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/superpresence/freetext/").append(URLEncoder.encode(resource, UTF8));
            JSONObject requestData = new JSONObject();
            // A null text is sent as an empty string, so the "freeText" key is always present.
            // Removing the text is the job of deleteFreeText.
            requestData.put("freeText", text == null ? "" : text);
            result = sendRequest(sb.toString(), UMS_HEADERS, requestData.toString(2), null, 3,  new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode,
                        Map<String, String>httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "setFreeText", ex);
        }
        return result;
    }

    /**
     * Uses request kind 5 on the freetext path with no body, mirroring setFreeText.
     */
    public boolean deleteFreeText(String resource, final IGenericResult callback)
    {
        boolean result = false;
        try {
            verifyStringArgument(resource, "resource");
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/superpresence/freetext/").append(URLEncoder.encode(resource, UTF8));
            result = sendRequest(sb.toString(), UMS_HEADERS, null, null, 5,  new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode,
                        Map<String, String>httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "deleteFreeText", ex);
        }
        return result;
    }

    public boolean setLocation(String resource, String country, String city, String region, String timeZone, final IGenericResult callback)
    {
        boolean result = false;
        try {
            verifyStringArgument(resource, "resource");
            // All four values may not be empty together. For example, country "X" with the rest
            // null passes, and Android's JSONObject.put then drops the null keys from the body.
            if (TextUtils.isEmpty(country) && TextUtils.isEmpty(city) && TextUtils.isEmpty(region) && TextUtils.isEmpty(timeZone)) {
                throw new IllegalArgumentException("At least one of the 'country', 'city', 'region', 'timeZone' parameters should be non empty");
            }
            resource = URLEncoder.encode(resource, UTF8);
            JSONObject requestData = new JSONObject();
            // These short keys ("lclt", "cnty", "reg", "tz") are the same ones getSuperPresence
            // reads from the "location" object.
            requestData.put("lclt", city);
            requestData.put("cnty", country);
            requestData.put("reg", region);
            requestData.put("tz", timeZone);
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/superpresence/location/").append(resource);
            result = sendRequest(sb.toString(), UMS_HEADERS, requestData.toString(2), null, 3,  new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode,
                        Map<String, String>httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "setLocation", ex);
        }
        return result;
    }

    public boolean setLocationText(String resource, String loctext, String tz, final IGenericResult callback) {
        boolean result = false;
        try {
            verifyStringArgument(resource, "resource");
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/superpresence/locationtext/").append(URLEncoder.encode(resource, UTF8));
            JSONObject requestData = new JSONObject();
            // A null text becomes "". tz is sent as given, so a null tz is left out of the body.
            requestData.put("text", loctext == null ? "" : loctext);
            requestData.put("tz", tz);
            result = sendRequest(sb.toString(), UMS_HEADERS, requestData.toString(2), null, 3,  new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode,
                        Map<String, String>httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "setLocationText", ex);
        }
        return result;
    }

    /**
     * Targets only the location path. Text set by setLocationText lives at a separate path and is
     * not touched by this call.
     */
    public boolean deleteLocation(String resource, final IGenericResult callback) {
        boolean result = false;
        try {
            verifyStringArgument(resource, "resource");
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/superpresence/location/").append(URLEncoder.encode(resource, UTF8));
            result = sendRequest(sb.toString(), UMS_HEADERS, null, null, 5,  new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode,
                        Map<String, String>httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "deleteLocation", ex);
        }
        return result;
    }

    /**
     * Joins the udid's user to a room. The names are required, and they go into the body together
     * with phoneId.
     */
    public boolean joinRoom(String roomJid, String udid, String firstName, String lastName, String phoneId, final IGenericResult callback)
    {
        boolean result = false;
        try {
            verifyStringArgument(roomJid, "roomjid");
            verifyStringArgument(udid, "udid");
            verifyStringArgument(firstName, "firstName");
            verifyStringArgument(lastName, "lastName");
            roomJid = URLEncoder.encode(roomJid, UTF8);
            udid = URLEncoder.encode(udid, UTF8);
            JSONObject user = new JSONObject();
            user.put("firstName", firstName);
            user.put("lastName", lastName);
            // phoneId is not validated. A null value is simply absent from the body.
            user.put("phoneId", phoneId);

            StringBuilder sb = new StringBuilder();
            // Example: room "r@conf" and udid "d1" give "/gateway/room/join/r%40conf/user/d1".
            sb.append("/gateway/room/join/").append(roomJid).append("/user/").append(udid);
            result = sendRequest(sb.toString(), UMS_HEADERS, user.toString(2), null, 3,  new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode,
                        Map<String, String>httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "joinRoom", ex);
        }
        return result;
    }

    /**
     * Uses the same path shape as joinRoom under "leave" and sends no body.
     */
    public boolean leaveRoom(String roomJid, String udid, final IGenericResult callback)
    {
        boolean result = false;
        try {
            verifyStringArgument(roomJid, "roomjid");
            verifyStringArgument(udid, "udid");
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/room/leave/").append(URLEncoder.encode(roomJid, UTF8))
                    .append("/user/").append(URLEncoder.encode(udid, UTF8));

            result = sendRequest(sb.toString(), UMS_HEADERS, null, null, 3,  new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode, Map<String, String>httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "leaveRoom", ex);
        }
        return result;
    }

    /**
     * Sends the user jids under "users" for removal from the room. A null or empty array is
     * rejected.
     */
    public boolean kickUsers(String roomJid, String udid, String[] users, final IGenericResult callback)
    {
        boolean result = false;
        try {
            verifyStringArgument(roomJid, "roomjid");
            verifyStringArgument(udid, "udid");
            if (users == null || users.length == 0) {
                throw new IllegalArgumentException("The argument 'users' should not be empty!");
            }
            JSONArray arr = new JSONArray();
            // Entries are copied unchecked, so null or empty strings reach the server as they are.
            for (String user : users) {
                arr.put(user);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/room/kick/").append(URLEncoder.encode(roomJid, UTF8))
                    .append("/user/").append(URLEncoder.encode(udid, UTF8));
            JSONObject requestData = new JSONObject();
            requestData.put("users", arr);

            result = sendRequest(sb.toString(), UMS_HEADERS, requestData.toString(2), null, 3, new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode, Map<String, String>httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "kickUsers", ex);
        }
        return result;
    }

    /**
     * Has the same body and checks as kickUsers, but posts to the invite path.
     */
    public boolean inviteUsers(String roomJid, String udid, String[] users, final IGenericResult callback)
    {
        boolean result = false;
        try {
            verifyStringArgument(roomJid, "roomjid");
            verifyStringArgument(udid, "udid");
            if (users == null || users.length == 0) {
                throw new IllegalArgumentException("The argument 'users' should not be empty!");
            }
            JSONArray arr = new JSONArray();
            for (String user : users) {
                arr.put(user);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/room/invite/").append(URLEncoder.encode(roomJid, UTF8))
                    .append("/user/").append(URLEncoder.encode(udid, UTF8));
            JSONObject requestData = new JSONObject();
            requestData.put("users", arr);

            result = sendRequest(sb.toString(), UMS_HEADERS, requestData.toString(2), null, 3,  new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode, Map<String, String>httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "inviteUsers", ex);
        }
        return result;
    }

    /**
     * Answers a guest's join request. The guest jid is encoded into the path, while iqId is sent
     * raw in the body. All four strings must be non-empty.
     */
    public boolean acceptGuestUser(String roomJid, String udid, String gjid, String iqId, final IGenericResult callback)
    {
        boolean result = false;
        try {
            verifyStringArgument(roomJid, "roomjid");
            verifyStringArgument(udid, "udid");
            verifyStringArgument(gjid, "gjid");
            verifyStringArgument(iqId, "iqID");
            roomJid = URLEncoder.encode(roomJid, UTF8);
            udid = URLEncoder.encode(udid, UTF8);
            gjid = URLEncoder.encode(gjid, UTF8);
            JSONObject iqIdObj = new JSONObject();
            iqIdObj.put("iqId", iqId);

            StringBuilder sb = new StringBuilder();
            // Example: room "r@c", udid "d" and guest "g@h" give
            // "/gateway/room/accept/r%40c/user/d/guest/g%40h".
            sb.append("/gateway/room/accept/").append(roomJid).append("/user/").append(udid).append("/guest/").append(gjid);
            result = sendRequest(sb.toString(), UMS_HEADERS, iqIdObj.toString(2), null, 3, new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode, Map<String, String>httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "acceptGuestUser", ex);
        }
        return result;
    }

    /**
     * Identical to acceptGuestUser except for the reject segment in the path.
     */
    public boolean rejectGuestUser(String roomJid, String udid, String gjid, String iqId, final IGenericResult callback)
    {
        boolean result = false;
        try {
            verifyStringArgument(roomJid, "roomjid");
            verifyStringArgument(udid, "udid");
            verifyStringArgument(gjid, "gjid");
            verifyStringArgument(iqId, "iqID");
            roomJid = URLEncoder.encode(roomJid, UTF8);
            udid = URLEncoder.encode(udid, UTF8);
            gjid = URLEncoder.encode(gjid, UTF8);
            JSONObject iqIdObj = new JSONObject();
            iqIdObj.put("iqId", iqId);

            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/room/reject/").append(roomJid).append("/user/").append(udid).append("/guest/").append(gjid);
            result = sendRequest(sb.toString(), UMS_HEADERS, iqIdObj.toString(2), null, 3, new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode, Map<String, String>httpResponceHeaders) {
                    sendResponse(callback, rc, data);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "rejectGuestUser", ex);
        }
        return result;
    }

    /**
     * Delivers a List of Participant. The list is empty, not null, when the response has no
     * "participants".
     */
    public boolean getRoomParticipants(String roomJid, String udid, final IGenericResult callback)
    {
        boolean result = false;
        try {
            verifyStringArgument(roomJid, "roomjid");
            verifyStringArgument(udid, "udid");
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/room/participants/").append(URLEncoder.encode(roomJid, UTF8))
                    .append("/user/").append(URLEncoder.encode(udid, UTF8));

            result = sendRequest(sb.toString(), UMS_HEADERS, null, null, 1,  new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode,
                        Map<String, String>httpResponceHeaders) {
                    if (callback != null) {
                        ArrayList<Participant> result = new ArrayList<Participant>();
                        List<Variant> list = getList(data, "participants*");
                        if (list != null) {
                            for (Variant var : list) {
                                Participant p = new Participant();
                                p.m_nickname = getString(var, "nickname");
                                p.m_jid = getString(var, "jid");
                                p.m_firstName = getString(var, "firstName");
                                p.m_lastName = getString(var, "lastName");
                                p.m_role = getString(var, "role");
                                p.m_affiliation = getString(var, "affiliation");
                                p.m_phoneId = getString(var, "phoneId");
                                result.add(p);
                            }
                        }
                        callback.onRequestFinished(rc, parseStatus(data), result);
                    }
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "getVCard", ex);
        }
        return result;
    }

    /**
     * Asks whether the udid's user is in the room and delivers the "exists" flag.
     */
    public boolean isParticipantInRoom(String roomJid, String udid, final IGenericResult callback)
    {
        boolean result = false;
        try {
            verifyStringArgument(roomJid, "roomjid");
            verifyStringArgument(udid, "udid");
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/room/userstatus/").append(URLEncoder.encode(roomJid, UTF8))
                    .append("/user/").append(URLEncoder.encode(udid, UTF8));

            result = sendRequest(sb.toString(), UMS_HEADERS, null, null, 1,  new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode,
                        Map<String, String> httpResponceHeaders) {
                    if (callback != null) {
                        // getBoolean never returns null, so a missing key is reported as false
                        // rather than as unknown.
                        Boolean isParticipant = getBoolean(data, "exists");
                        callback.onRequestFinished(rc, parseStatus(data), isParticipant);
                    }
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "isParticipantInRoom", ex);
        }
        return result;
    }

    /**
     * Delivers a List of String with the room ids for the udid's user. The list is empty when none
     * are returned.
     */
    public boolean getRoomList(String udid, final IGenericResult callback) {
        boolean result = false;
        try {
            verifyStringArgument(udid, "udid");
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/room/roomlist/user/").append(URLEncoder.encode(udid, UTF8));
            result = sendRequest(sb.toString(), UMS_HEADERS, null, null, 1, new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode, Map<String, String> httpResponceHeaders) {
                    if (callback != null) {
                        ArrayList<String> roomIds = new ArrayList<String>();
                        List<Variant> roomlist = getList(data, "roomList*");
                        if (roomlist != null) {
                            for (Variant room : roomlist) {
                                // Only entries whose type code is 2, the same code getString asks
                                // for, are kept. Entries of any other type are skipped silently.
                                if (room.getType() == 2) {
                                    roomIds.add(room.asString());
                                }
                            }
                        }
                        callback.onRequestFinished(rc, parseStatus(data), roomIds);
                    }
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "getRoomList", ex);
        }
        return result;
    }

    /**
     * Fetches the queued room events for the udid's user and delivers a MUCQueue or null.
     */
    public boolean getMucQueue(String udid, final IGenericResult callback) {
        boolean result = false;
        try {
            verifyStringArgument(udid, "udid");
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/room/mucqueue/user/").append(URLEncoder.encode(udid, UTF8));
            result = sendRequest(sb.toString(), UMS_HEADERS, null, null, 1, new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode, Map<String, String> httpResponceHeaders) {
                    if (callback != null) {
                        MUCQueue res = null;
                        ArrayList<MUCInfo> mucInfo = null;
                        ArrayList<MUCGuestClientInfo> mucGCInfo = null;
                        ArrayList<MUCInviteInfo> mucInviteInfo = null;
                        // Any exception while parsing leaves res null, because the MUCQueue is
                        // only assembled at the end.
                        try {
                            List<Variant> list = getList(data, "mucInfo*");
                            if (list != null) {
                                mucInfo = new ArrayList<MUCInfo>();
                                for (Variant var : list) {
                                    MUCInfo tmp = new MUCInfo();
                                    tmp.m_roomJid = getString(var, "roomJid");
                                    tmp.m_participantNick = getString(var, "participantNick");
                                    tmp.m_firstName = getString(var, "firstName");
                                    tmp.m_lastName = getString(var, "lastName");
                                    tmp.m_role = getString(var, "role");
                                    tmp.m_phoneId = getString(var, "phoneId");
                                    tmp.m_action = getString(var, "action");
                                    tmp.m_pnId = getString(var, "pnId");
                                    tmp.m_createdTs = getLong(var, "createdTs");
                                    tmp.m_status = getString(var, "status");
                                    tmp.m_errorCode = (int)getLong(var, "errorCode");
                                    tmp.m_errorType = getString(var, "errorType");
                                    mucInfo.add(tmp);
                                }
                            }
                            list = getList(data, "mucGCInfo*");
                            if (list != null) {
                                mucGCInfo = new ArrayList<MUCGuestClientInfo>();
                                for (Variant var : list) {
                                    MUCGuestClientInfo tmp = new MUCGuestClientInfo();
                                    tmp.m_roomJid = getString(var, "roomJid");
                                    tmp.m_gcJid = getString(var, "gcJid");
                                    tmp.m_gcFirstName = getString(var, "gcFirstName");
                                    tmp.m_gcLastName = getString(var, "gcLastName");
                                    tmp.m_timeout = getString(var, "timeout");
                                    tmp.m_pnId = getString(var, "pnId");
                                    tmp.m_iqId = getString(var, "iqId");
                                    tmp.m_createdTs = getLong(var, "createdTs");
                                    mucGCInfo.add(tmp);
                                }
                            }
                            list = getList(data, "mucInviteInfo*");
                            if (list != null) {
                                mucInviteInfo = new ArrayList<MUCInviteInfo>();
                                for (Variant var : list) {
                                    MUCInviteInfo tmp = new MUCInviteInfo();
                                    tmp.m_roomJid = getString(var, "roomJid");
                                    tmp.m_inviterJid = getString(var, "inviterJid");
                                    tmp.m_pnId = getString(var, "pnId");
                                    tmp.m_createdTs = getLong(var, "createdTs");
                                    mucInviteInfo.add(tmp);
                                }
                            }
                            // If all three sections are absent, the callback receives null instead
                            // of an empty queue.
                            if (mucInfo != null || mucGCInfo != null || mucInviteInfo != null) {
                                res = new MUCQueue();
                                res.m_mucInfo = mucInfo;
                                res.m_mucGCInfo = mucGCInfo;
                                res.m_mucInviteInfo = mucInviteInfo;
                            }
                        } catch (Exception ex) {
                        }
                        callback.onRequestFinished(rc, parseStatus(data), res);
                    }
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "getMucQueue", ex);
        }
        return result;
    }

    /**
     * Delivers a RoomConfig built from the "config" object, or null when it is missing or parsing
     * throws.
     */
    public boolean getRoomConfig(String roomJid, String udid, final IGenericResult callback) {
        boolean result = false;
        try {
            verifyStringArgument(roomJid, "roomjid");
            verifyStringArgument(udid, "udid");
            StringBuilder sb = new StringBuilder();
            sb.append("/gateway/room/config/").append(URLEncoder.encode(roomJid, UTF8))
                    .append("/user/").append(URLEncoder.encode(udid, UTF8));
            result = sendRequest(sb.toString(), UMS_HEADERS, null, null, 1, new IResultCallback() {
                @Override
                public void onRequestFinished(int rc, Variant data, int httpResponceCode, Map<String, String> httpResponceHeaders) {
                    if (callback != null) {
                        RoomConfig res = null;
                        try {
                            Variant var = data.getSubValue("config", 5);
                            if (var != null) {
                                res = new RoomConfig();
                                // The response keys are read verbatim, including the "muc#" prefix
                                // and their mixed letter case.
                                res.m_conferenceAltDialInNumbers = getString(var, "muc#conferenceAltDialInNumbers");
                                res.m_conferenceID = getString(var, "muc#conferenceID");
                                res.m_conferenceBridgeID = getString(var, "muc#conferencebridgeID");
                                res.m_conferenceDialinNumber = getString(var, "muc#conferencedialinnumber");
                                res.m_conferenceSecurityPin = getString(var, "muc#conferencesecuritypin");
                                res.m_conferenceType = getString(var, "muc#conferencetype");
                                res.m_hashedRoomName = getString(var, "muc#hashed_room_name");
                                List<Variant> list = getList(var, "features*");
                                // Non-string entries, for which asString returns null, are
                                // skipped. An empty list leaves m_features null.
                                if (list != null && !list.isEmpty()) {
                                    res.m_features = new ArrayList<String>();
                                    for (Variant val : list) {
                                        String feature = val.asString();
                                        if (feature != null) {
                                            res.m_features.add(feature);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        }
                        callback.onRequestFinished(rc, parseStatus(data), res);
                    }
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "getRoomConfig", ex);
        }
        return result;
    }

    /**
     * Shared by the history and changelog calls. It sends no body with request kind 1 and delivers
     * a List of Message, which is empty rather than null when "messages" is missing.
     */
    private boolean sendMessageRequest(String uri, final IGenericResult callback) {
        return sendRequest(uri, UMS_HEADERS, null, null, 1,new IResultCallback() {
                    @Override
                    public void onRequestFinished(int rc, Variant data,
                            int httpResponceCode,
                            Map<String, String> httpResponceHeaders) {
                        if (callback != null) {
                            ArrayList<Message> result = new ArrayList<Message>();
                            List<Variant> list = getList(data, "messages*");
                            if (list != null) {
                                for (Variant var : list) {
                                    Message message = parseMessage(var);
                                    // parseMessage returns null for entries that are not of type
                                    // 5, so those entries are dropped from the list.
                                    if (message != null) {
                                        result.add(message);
                                    }
                                }
                            }
                            callback.onRequestFinished(rc, parseStatus(data), result);
                        }
                    }

                });
    }

    /**
     * Prefers a nested "status" object. When that is missing or is not of type 5, the response
     * root itself is searched for the same keys, which covers replies that carry the status at the
     * top level.
     */
    private static Status parseStatus(Variant data)
    {
        Status status = null;
        // A type code of -1 is passed here, unlike the fixed codes in the other lookups, and the
        // type is then checked explicitly on the next line.
        Variant var = data != null ? data.getSubValue("status", -1) : null;
        if (var == null || var.getType() != 5) {
            var = data;
        }
        if (var != null) {
            status = new Status();
            status.m_type = getString(var, "type");
            status.m_code = getString(var, "code");
            status.m_message = getString(var, "message");
            // A result with none of the three keys is treated as no status, so callbacks receive
            // null rather than an empty Status.
            if (status.m_type == null && status.m_code == null && status.m_message == null) {
                status = null;
            }
        }
        return status;
    }

    /**
     * Requests the path as type code 2 and reads it as a string. Any failure, including a missing
     * path, yields null.
     */
    private static String getString(Variant root, String path) {
        String result = null;
        if (root != null && path != null) {
            try {
                result = root.getSubValue(path, 2).getString();
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Requests the path as type code 1 and reads it with getInt. A missing or mismatched value
     * yields 0, which getTimestampValue relies on.
     */
    private static long getLong(Variant root, String path) {
        long result = 0;
        if (root != null && path != null) {
            try {
                result = root.getSubValue(path, 1).getInt();
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Only the exact text "true" counts as true. Any other text, a missing key or a failed lookup
     * gives false.
     */
    private static boolean getBoolean(Variant root, String path) {
        boolean result = false;
        if (root != null && path != null) {
            try {
                String tmp = root.getSubValue(path, 2).getString();
                result = tmp != null && tmp.equals("true");
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Requests type code 4 and returns its list. A missing or mismatched path yields null, which
     * every caller checks for.
     */
    private static List<Variant> getList(Variant root, String path) {
        List<Variant> result = null;
        if (root != null && path != null) {
            try {
                result = root.getSubValue(path, 4).getList();
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Returns null for anything other than a type-5 Variant. Otherwise every field is filled, with
     * null, false or NOT_VALID where keys are missing.
     */
    private static Message parseMessage(Variant var) {
        Message message = null;
        if (var != null && var.getType() == 5) {
            message = new Message();
            message.m_msgid = getString(var, "msgid");
            message.m_to = getString(var, "to");
            message.m_from = getString(var, "from");
            message.m_type = getString(var, "type");
            message.m_lang = getString(var, "lang");
            message.m_body = getString(var, "body");
            message.m_stamp = getTimestampValue(var, "stamp");
            message.m_isSender = getBoolean(var, "isSender");
            message.m_participant = getString(var, "participant");
            message.m_guestFirst = getString(var, "guestFirst");
            message.m_guestLast = getString(var, "guestLast");
            message.m_read = getBoolean(var, "read");
            message.m_thread_id = getString(var, "thread_id");
            message.m_createdTs = getTimestampValue(var, "createdTs");
            message.m_updatedTs = getTimestampValue(var, "updatedTs");
            // Collects the jid of each member entry. Null values are skipped, and the list stays
            // null when there are no entries.
            List<Variant> memebers = getList(var, "members/jid*");
            if (memebers != null && !memebers.isEmpty()) {
                message.m_members = new ArrayList<String>();
                for (Variant val : memebers) {
                    String jid = val.asString();
                    if (jid != null) {
                        message.m_members.add(jid);
                    }
                }
            }
        }
        return message;
    }

    private static Version parseVersion(Variant var) {
        Version version = null;
        if (var != null && var.getType() == 5) {
            version = new Version();
            version.m_version = getString(var, "version");
            try {
                Variant featuresVar = var.getSubValue("features", 5);
                // Each property under "features" is expected to map to a list. Every element of
                // that list becomes a Feature with its "feature" name and "enabled" flag.
                HashMap<String, List<Variant>> map = featuresVar != null ? featuresVar.getPropertyMap() : null;
                if (map != null && !map.isEmpty()) {
                    version.m_features = new HashMap<String, List<Version.Feature>>();
                    for (Map.Entry<String, List<Variant>> entry : map.entrySet()) {
                        String name = entry.getKey();
                        List<Variant> list = entry.getValue();
                        List<Version.Feature> features = new ArrayList<Version.Feature>();
                        // An exception anywhere in the loop is caught below, so m_features may be
                        // left partly filled while m_version is kept.
                        for (Variant val : list) {
                            Version.Feature feature = new Version.Feature();
                            feature.m_name = getString(val, "feature");
                            feature.m_enabled = getBoolean(val, "enabled");
                            features.add(feature);
                        }
                        version.m_features.put(name, features);
                    }
                }
            } catch (Exception ex) {
            }
        }
        return version;
    }

    /**
     * Tries the value as a number first. When that gives 0, it falls back to NOT_VALID (-1) and
     * then tries to parse the same path as text. Example: text "1500" gives 1500, text "abc" gives
     * -1, and a missing key gives -1.
     */
    private static long getTimestampValue(Variant var, String path) {
        long result = getLong(var, path);
        if (result == 0) {
            result = Message.NOT_VALID;
            String tmp = getString(var, path);
            if (!TextUtils.isEmpty(tmp)) {
                try {
                    result = Long.parseLong(tmp);
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

    /**
     * Treats null and "" alike, and names the argument in the exception message. Callers rely on
     * it throwing before any request is built.
     */
    private static void verifyStringArgument(String idArg, String name) {
        if (TextUtils.isEmpty(idArg)) {
            throw new IllegalArgumentException("The argument '"+name+"' should not be empty!");
        }
    }

}
