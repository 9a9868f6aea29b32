/*
 * Holds the built-in default values for the client's configurable features: on/off flags for
 * calling, chat, directory and settings screens, string mode values, and numeric limits. Every
 * field in an interface is implicitly public, static and final, so the mixed modifiers below all
 * declare the same kind of constant. Each field is initialized with a constant expression, so the
 * compiler inlines its value into the classes that read it, and changing a value needs those
 * classes recompiled. Several groups pair a set of allowed values with one default, so each
 * default must stay equal to one of its group's values.
 */
package com.belrito.android.common.configuration;

public interface UCConfigurationDefaults {

	boolean DNS_ENABLED = false;
	
	String CHAT_TYPE = "xmpp";

	public static final String REJECT_WITH_XSI_MODE = "decline_false";

	boolean BW_ANYWHERE_MANDATORY = false;

	/**
	 * Written as 1000 * 60 * 2, which is 120000; read as milliseconds this is two minutes.
	 */
	public static final int GPS_LOCATION_UPDATE_INTERVAL = 1000 * 60 * 2;

	/**
	 * The three reject reason codes 0, 1 and 2 are distinct so that one int can select among them;
	 * any new code must stay distinct from these.
	 */
	public static final int REJECT_REASON_IGNORE_CODE = 0;

	public static final int REJECT_REASON_BUSY_CODE = 1;

	public static final int REJECT_REASON_NOT_AVAILABLE_CODE = 2;

	public static final String REJECT_REASON_BUSY = "busy";

	/**
	 * CONTACT_ORDER_LAST and CONTACT_ORDER_FIRST are the two order values. DISPLAY_ORDER and
	 * SORT_ORDER below repeat the literal "first" instead of referencing CONTACT_ORDER_FIRST, so
	 * if that value's text changed, the defaults would keep the old spelling.
	 */
	public static final String CONTACT_ORDER_LAST = "last";

	public static final String CONTACT_ORDER_FIRST = "first";

	public static final String DISPLAY_ORDER = "first";

	/**
	 * Default is the literal "fullname", the same text as CONTACT_NAME_FORMAT_FULLNAME below. It
	 * is not a reference, so the two must be edited together.
	 */
	public static final String SHORT_NAMES = "fullname";

	public static final String SORT_ORDER = "first";

	public static final boolean SHOW_SHORT_NAMES = false;

	public static final boolean SHOW_SORT_ORDER = false;

	public static final boolean SHOW_DISPLAY_ORDER = false;

	/**
	 * The five name-format values are distinct strings; any name-format default should be one of
	 * them.
	 */
	public static final String CONTACT_NAME_FORMAT_FULLNAME = "fullname";

	public static final String CONTACT_NAME_FORMAT_FIRSTONLY = "firstonly";

	public static final String CONTACT_NAME_FORMAT_LASTONLY = "lastonly";

	public static final String CONTACT_NAME_FORMAT_FIRSTINIT = "firstinit";

	public static final String CONTACT_NAME_FORMAT_LASTINIT = "lastinit";

	public static final String IGNORE_REJECT = "ignore";

	public static final boolean XMPP_SASL_ENABLED = true;

	public static final boolean USE_DOMAIN_FOR_SSL_VALIDATION = false;

	public static final boolean XSI_CONFERENCE_CALL_ENABLED = false;
	
	public static final boolean XSI_TRANSFER_CALL_ENABLED = false;

	public static final boolean MMTEL_ENABLED = false;

	/**
	 * Four allowed cellular-data VoIP states. The default below selects one by reference, so it
	 * follows any change to the chosen string.
	 */
	public static final String CELLULAR_DATA_VOIP_CALLS_STATE_ALLWAYS_OFF = "always-off";

	public static final String CELLULAR_DATA_VOIP_CALLS_STATE_ALLWAYS_ON = "always-on";

	public static final String CELLULAR_DATA_VOIP_CALLS_STATE_USER_CONTROL = "user-control";
	
	public static final String CELLULAR_DATA_VOIP_CALLS_STATE_ALLWAYS_ON_WARN = "always-on-warn";

	/**
	 * Aliases the always-on value. To change the default, point this at another of the four state
	 * constants rather than writing a new literal.
	 */
	public static final String CELLULAR_DATA_VOIP_CALLS_STATE = CELLULAR_DATA_VOIP_CALLS_STATE_ALLWAYS_ON;

	public static final boolean ENABLE_UPDATE_EMERGENCY_LOCATION_AT_LOGIN = false;

	public static final boolean ENABLE_UPDATE_LOCATION_AT_WILL = false;

	public static final boolean ARE_HIRAGANA_NAMES_ENABLED = false;

	public static final String MY_ROOM_MEDIA_TYPE = "audio";

	public static final String MY_ROOM_BRIDGE = "";

	public final static String MY_ROOM_CONFERENCE_TITLE = "MyRoom";

	public final static String MY_ROOM_TYPE = "meetme";

	public final static boolean AUTODETECT_MY_ROOM_CONFERENCE = false;

	public final static boolean BW_ANYWHERE_SHOWN = true;

    public final static boolean BW_MOBILITY_SHOWN = true;

    public final static boolean BW_ANYWHERE_CALL_CONTROL_SHOWN = true;
    
    public final static boolean BW_MOBILITY_ANSWER_CONFIRMATION_SHOWN = true;
    
    public final static boolean BW_ANYWHERE_ANSWER_CONFIRMATION_SHOWN = true;

    public final static boolean BW_MOBILITY_CALL_CONTROL_SHOWN = true;

    public final static boolean BW_MOBILITY_PHONES_TO_RING_SHOWN = true;
    
    public final static boolean BW_MOBILITY_PERSONA_MANAGEMENT_MOBILE_SHOWN = false;

    public final static boolean BW_MOBILITY_DIVERSION_INHIBITOR_SHOWN = true;

    public final static boolean BW_MOBILITY_CLICK_TO_DIAL_CALLS_SHOWN = true;
    
    public final static boolean BW_MOBILITY_GROUP_PAGING_CALLS_SHOWN = true;

    public final static boolean BW_ANYWHERE_DESCRIPTION_SHOWN = true;

    public final static boolean BW_ANYWHERE_DIVERSION_INHIBITOR_SHOWN = true;
    
    public final static boolean CALLING_LINE_ID_DELIVERY_BLOCKING_SHOWN = true;
    
    public final static boolean CONNECTED_LINE_IDENTIFICATION_RESTRICITION_SHOWN = true;
    
    public final static boolean CONNECTED_LINE_IDENTIFICATION_PRESENTATION_SHOWN = true;

	public static final boolean BW_ANYWHERE_DIVERSION_INHIBITOR_ENABLED = false;

	public static final boolean BW_ANYWHERE_CONFIRMATION_ENABLED = false;

	public static final boolean BW_ANYWHERE_CALL_CONTROL_ENABLED = false;

	public static final boolean EXTENDED_CALL_CONTROL_ENABLED = true;

	public static final boolean EXTENDED_CALL_CONTROL_WINDOW_ENABLED = false;

	public static final String EXTENDED_CALL_DEPLOYMENT_TYPE = "ott";

	public static final boolean ENHANCED_CALL_LOGS_ENABLED = false;

	public static final boolean IS_CONTACT_TITLE_ENABLED = false;

	public static final boolean IS_CONTACT_DEPARTMENT_ENABLED = false;

	/**
	 * Three distinct restriction values, 1, 2 and 3. NETWORK_RESTRICTIONS_SIP and
	 * NETWORK_RESTRICTIONS_XMPP both default to 1, the same value as NETWORK_RESTRICTION_NONE.
	 */
	public static final int NETWORK_RESTRICTION_NONE = 1;

	public static final int NETWORK_RESTRICTION_WIFI = 2;

	public static final int NETWORK_RESTRICTION_3G = 3;

	public static final boolean NETWROK_RESTRICTIONS_ENABLED = false;

	public static final int NETWORK_RESTRICTIONS_SIP = 1;

	public static final int NETWORK_RESTRICTIONS_XMPP = 1;

	public static final boolean NETWROK_RESTRICTIONS_EDITABLE = false;

	public static final boolean UPDATE_EMERGENCY_LOCATION_REQUIRED = false;
	
	public static final boolean IS_UPDATE_EMERGENCY_LOCATION_ENABLED = false;
		
	/**
	 * Written as 15*60, which is 900; read as seconds this is fifteen minutes.
	 */
	public static final int UPDATE_EMERGENCY_LOCATION_VERIFICATION_TIMEOUT = 15*60;

	public static final String UPDATE_EMERGENCY_LOCATION_RECURRING = "always";

	public static final boolean CONFIRMATION_DIALOG_ENABLED = false;

	public static final boolean CONFIRMATION_DIALOG_RECURRING = false;
	
	public static final boolean IS_BASIC_AUTH_ENABLED = false;
	
	public static final String CONTACT_CARD_SYNC_FROM = "automatic";
	
	public static final String EXTERNAL_LINK = "";

	public static final boolean SELF_SIGNED_CERTIFICATE_ENABLED = false;
	public static final boolean UMS_HTTP_HOST_USE_SSL = true;
	public static final boolean XSI_SOURCE_PERSONAL_ENABLED = false;
	public static final boolean XSI_SOURCE_ENTERPRISE_ENABLED = true;
	public static final boolean XSI_SOURCE_GROUP_COMMON_ENABLED = false;
	public static final boolean XSI_SOURCE_ENTERPRISE_COMMON_ENABLED = false;
	/**
	 * XSI_CHANNEL_HEARTBEAT and XSI_SEARCH_DELAY are plain ints that carry no unit here, so check
	 * the code that reads them before rescaling either value.
	 */
	public static final int XSI_CHANNEL_HEARTBEAT = 10000;
	public static final int XSI_MIN_SEARCH_STRING_LENGTH = 3;
	public static final int XSI_SEARCH_DELAY = 1500;
	public static final boolean REMOTE_OFFICE_SHOWN = true;
	public static final boolean PERSONAL_ASSISTANT_SHOWN = false;
	public static final boolean CALL_FORWARDING_ALWAYS_SHOWN = true;
	public static final boolean CALL_FORWARDING_BUSY_SHOWN = true;
	public static final boolean CALL_FORWARDING_NO_ANSWER_SHOWN = true;
	public static final boolean CALL_FORWARDING_NOT_REACHABLE_SHOWN = true;
	public static final boolean DND_SHOWN = true;
	public static final boolean CALL_WAITING_SHOWN = false;
	public static final boolean CALL_BACK_SHOWN = true;
	public static final boolean CALL_THROUGH_SHOWN = true;
	public static final boolean SIM_RING_PERSONAL_SHOWN = true;
	public static final boolean MY_ROOM_ENABLED = true;
	public static final boolean CALLS_CS_ENABLED = true;

	public static final boolean ALWAYS_ASK_SHOWN = true;
	public static final boolean MY_TELEPHONE_NUMBER_SHOWN = true;
	public static final boolean MOBILE_SHOWN = true;
	public static final boolean VOIP_SHOWN = true;
	public static final boolean DEFAULT_CALL_TYPE_SHOWN = true;
	public static final boolean CONFERENCE_ENABLED = true;
	public static final boolean VIDEO_ENABLED = true;
	public static final boolean DIRECTORY_INTEGRATION_ENABLED = true;
	public static final boolean TRANSFER_ENABLED = true;
	public static final boolean DIRECTORY_SEARCH_ENABLED = true;
	public static final boolean TRANSFER_TO_CS_ENABLED = false;
	public static final boolean CALL_LOGS_ENABLED = true;
	public static final boolean CALL_PULL_ENABLED = true;
	public static final boolean CALL_RECORDING_ENABLED = false;
	public static final boolean CALL_PARK_ENABLED = false;
	public static final boolean XMPP_SRV_ENABLED = true;
	public static final boolean XMPP_AUTO_SUBSCRIBE_ENABLED = false;
	public static final boolean ROOMS_ENABLED = true;
	public static final boolean MWI_ENABLED = true;
	public static final boolean CHAT_ENABLED = true;
	public static final int ROOM_HISTORY_SIZE = 10;
	public static final boolean XMPP_SSL_ENABLED = true;
	/**
	 * 5222 is the standard XMPP client-to-server port.
	 */
	public static final int XMPP_REGISTER_PORT = 5222;
	public static final boolean XMPP_SECURITY_LEVEL_ENABLED = false;
	public static final boolean XSI_CACHE_ENABLED = false;
	public static final boolean PRESENCE_AGGREGATION_ENABLED = false;
	public static final boolean CHAT_TYPING_NOTIFCATIONS_ENABLED = false;
	public static final boolean PANI_ENABLED = false;
	public static final boolean SECURITY_CLASSIFICATION_ENABLED = false;
	public static final boolean VOIP_MODE_ENABLED = false;
	public static final boolean TEST_CALLS_ENABLED = false;
	public static final boolean TEST_CALLS_ADD_REMOVE_VIDEO_ENABLED = false;
	public static final boolean PN_ENABLED = false;
	public static final boolean PN_FOR_CHAT_ENABLED = false;
	public static final boolean AUDIO_ENABLED = true;
	public static final boolean PRESENCE_RULES_ENABLED = false;
	public static final boolean GUEST_CLIENT_ENABLED = false;
	public static final boolean GUEST_CLIENT_AUTOACCEPT_ENABLED = false;
	public static final boolean XMPP_CHAT_RECORDING_ENABLED = false;
    public static final boolean PROJECT_ROOMS_ENABLED = false;
	/**
	 * Defaults to true even though PROJECT_ROOMS_ENABLED is false; the two are separate constants
	 * and nothing here ties one to the other.
	 */
	public static final boolean CREATE_PROJECT_ROOMS = true;
	public static final boolean PREVENT_DUPLICATION_ENABLED = false;
	public static final long VCARD_UPDATE_INTERVAL = 0;
	public static final boolean IS_SCREEN_SHARING_ENABLED = false;
	public static final boolean IS_GROUP_ID_ENABLED = false;
	public static final boolean RCS_TEL_URI_ENABLED = false;
	public static final boolean WELCOME_DIALOG_ENABLED = false;
	public static final boolean ADD_CALL_LOG_TO_BUDDIES_ENABLED = false;
}
