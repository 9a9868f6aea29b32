/*
 * Runs the app's XMPP session as an Android Service: start intents carry an integer command plus
 * extras, which onStart or onStartCommand post to XMPPHandler, and the handler runs login,
 * presence, roster, vCard, group chat, pubsub and guest-room actions, mostly on short-lived worker
 * threads. Login walks the candidate connection configurations from XMPPConnector, follows
 * see-other-host redirects, then registers this service as connection, roster, chat,
 * subscription-packet and screen-off listener, along with several anonymous packet listeners.
 * Results leave only through the listener lists held by XMPPConnector's holder, and session state
 * lives in its AppState. The shared XMPPConnection in con, vCardLock around own-vCard
 * read-modify-write, and a reference-counted wake lock gated by shouldHoldLock tie these paths
 * together.
 */
package com.belrito.xmpp.android.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.xmpp.android.callbridge.MyRoomCallBridgeDownloadThread;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridgeUploadThread;
import com.belrito.xmpp.android.core.BackgroundModeIQ;
import com.belrito.xmpp.android.core.CoreEventsListener;
import com.belrito.xmpp.android.core.CustomPresenceRule;
import com.belrito.xmpp.android.core.CustomPresenceRulesIQ;
import com.belrito.xmpp.android.core.ExtendedVCard;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.SubscribtionListener;
import com.belrito.xmpp.android.core.UniqueIQ;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.util.AppState;
import com.belrito.xmpp.android.core.util.ImageScaleUtils;
import com.belrito.xmpp.android.core.util.PubSubUtils;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.core.util.UserConfiguration;
import com.belrito.xmpp.android.core.util.XMLHelper;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ContactStoreDownloadThread;
import com.belrito.xmpp.android.extended.ContactStoreTimestampUtils;
import com.belrito.xmpp.android.extended.ContactStoreUploadThread;
import com.belrito.xmpp.android.freetext.FreeTextDownloadThread;
import com.belrito.xmpp.android.freetext.FreeTextUploadThread;
import com.belrito.xmpp.android.logger.Logger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.Roster.SubscriptionMode;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.ScreenOffPacketListener;
import org.jivesoftware.smack.SeeOtherHostException;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smack.packet.RosterPacket.ItemStatus;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.NodeInformationProvider;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * Service that owns one XMPPConnection at a time and acts as its connection, roster,
 * chat-creation, subscription-presence and MUC-invitation listener, and as the screen-off packet
 * hook that brackets each packet with the wake lock. It returns no binder, so callers talk to it
 * only through start intents and hear back only through listeners registered with XMPPConnector.
 */
@SuppressWarnings("deprecation")
public class XMPPCommunicationService extends Service implements ConnectionListener, RosterListener,
		ChatManagerListener, PacketListener, InvitationListener, ScreenOffPacketListener {

	/**
	 * Command codes passed as the int extra under XMPP_COMMAND_EXTRA. Each must be positive,
	 * because onStart and onStartCommand drop values of zero or less (a missing extra reads as
	 * -1), and each must be distinct because XMPPHandler switches on them; apart from START, which
	 * needs no session, the handler runs a code only while con is connected and authenticated.
	 */
	public static final int XMPP_COMMAND_START = 101;
	public static final int XMPP_COMMAND_START_BG_MODE = 137;
	public static final int XMPP_COMMAND_STOP_BG_MODE = 138;
	public static final int XMPP_COMMAND_SEND_PRESENCE = 103;
	public static final int XMPP_COMMAND_SEND_INVISIBLE_PRESENCE = 114;
	public static final int XMPP_COMMAND_REMOVE_BUDDY = 104;
	public static final int XMPP_COMMAND_ADD_BUDDY = 105;
	public static final int XMPP_COMMAND_SUBSCRIBE_TO_BUDDY = 106;
	public static final int XMPP_COMMAND_UNSUBSCRIBE_TO_BUDDY = 107;
	public static final int XMPP_COMMAND_REPLY_SUBSCRIBED_TO_BUDDY = 108;
	public static final int XMPP_COMMAND_REPLY_UNSUBSCRIBED_TO_BUDDY = 109;
	public static final int XMPP_COMMAND_STOP = 110;
	public static final int XMPP_COMMAND_RENAME_BUDDY = 111;
	public static final int XMPP_COMMAND_UPDATE_AVATAR = 112;
	public static final int XMPP_COMMAND_UPDATE_SIP_URI = 113;
	public static final int XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER = 126;
	public static final int XMPP_COMMAND_UPDATE_MY_ROOM_ID = 127;
	public static final int XMPP_COMMAND_UPDATE_ROOM_INFO = 128;
	public static final int XMPP_COMMAND_CREATE_GROUP_CHAT = 117;
	public static final int XMPP_COMMAND_DECLINE_GROUP_CHAT = 118;
	public static final int XMPP_COMMAND_JOIN_GROUP_CHAT = 119;
	public static final int XMPP_COMMAND_RETRIEVE_ROOM_LIST = 125;
	public static final int XMPP_COMMAND_ACCEPT_ROOM_GUEST_CLIENT_JOIN = 133;
	public static final int XMPP_COMMAND_REJECT_ROOM_GUEST_CLIENT_JOIN = 134;
	
	/**
	 * Contact-store codes: UPDATE_ADDRESSBOOK uploads a pending addressbook found by timestamp,
	 * CHECK_ADDRESSBOOK starts a download, and GET_EXTENDED_STORAGE_TIMESTAMP reaches a case that
	 * does nothing.
	 */
	public static final int XMPP_COMMAND_CHECK_ADDRESSBOOK = 122;
	public static final int XMPP_COMMAND_GET_EXTENDED_STORAGE_TIMESTAMP = 120;
	public static final int XMPP_COMMAND_UPDATE_ADDRESSBOOK = 121;
	public static final int XMPP_COMMAND_PING = 124;
	public static final int XMPP_COMMAND_GET_MY_ROOM_CALL_BRIDGE_DATA = 129;
	public static final int XMPP_COMMAND_SET_MY_ROOM_CALL_BRIDGE_DATA = 130;
	public static final int XMPP_COMMAND_GET_ROOM_GUEST_LINK_DATA = 131;
	public static final int XMPP_COMMAND_RESET_ROOM_GUEST_LINK_DATA = 132;
	
	/**
	 * Get and set for the custom presence rules; replies and error IQs reach listeners through the
	 * rules packet listener set up in registerListeners, not through the command itself.
	 */
	public static final int XMPP_COMMAND_GET_CUSTOM_PRESENCE_RULES = 135;
	public static final int XMPP_COMMAND_SET_CUSTOM_PRESENCE_RULES = 136;
	
	/**
	 * Bundle keys read by XMPPHandler; the whole intent extras bundle is copied into the Message,
	 * so any key here may be present or absent, and absent ones read as null, 0 or false.
	 */
	public static final String XMPP_COMMAND_EXTRA = "xmpp_command_extra";
	public static final String XMPP_COMMAND_USER_EXTRA = "xmpp_command_user_extra";
	public static final String XMPP_COMMAND_USER_NAME_EXTRA = "xmpp_command_name_extra";
	public static final String XMPP_COMMAND_NEW_STATUS_EXTRA = "xmpp_command_new_status_extra";
	public static final String XMPP_COMMAND_AVATAR_URI_EXTRA = "xmpp_command_avatar_uri_extra";
	public static final String XMPP_COMMAND_SIP_URI_EXTRA = "xmpp_command_sip_uri_extra";
	public static final String XMPP_COMMAND_MY_ROOM_DATA_EXTRA = "xmpp_command_my_room_data_extra";
	public static final String XMPP_COMMAND_MY_ROOM_CALL_BRIDGE_EXTRA = "xmpp_command_my_room_call_bridge_extra";
	public static final String XMPP_COMMAND_MY_ROOM_ID_EXTRA = "xmpp_command_my_room_id_extra";
	public static final String XMPP_COMMAND_PRIORITY_EXTRA = "xmpp_command_priority_extra";
	public static final String XMPP_COMMAND_MODE_EXTRA = "xmpp_command_mode_extra";
	public static final String XMPP_COMMAND_MANUAL_EXTRA = "xmpp_command_manual_extra";
	public static final String XMPP_COMMAND_STATUS_EXTRA = "xmpp_command_status_extra";
	public static final String XMPP_COMMAND_RECONNECT_EXTRA = "xmpp_command_reconnect_extra";
	public static final String XMPP_COMMAND_ROOM_ID_EXTRA = "xmpp_command_room_name_extra";
	public static final String XMPP_COMMAND_ROOM_PARTICIPANT_EXTRA = "xmpp_command_room_participant_extra";
	public static final String XMPP_COMMAND_USER_LIST_EXTRA = "xmpp_command_user_list_extra";
	public static final String XMPP_COMMAND_MSG_ID_EXTRA = "xmpp_command_package_id_extra";
	public static final String XMPP_COMMAND_TIMESTAMP_EXTRA = "xmpp_command_timestamp_extra";
	public static final String XMPP_COMMAND_GUEST_IQ_EXTRA = "xmpp_command_guest_iq_extra";
	public static final String XMPP_COMMAND_GUEST_LINK_ACTION_EXTRA = "xmpp_command_guest_link_action_extra";
	
	public static final String XMPP_COMMAND_CUSTOM_PRESENCE_RULES_EXTRA =  "xmpp_command_custom_presence_rules_extra";
	
	
	/**
	 * Used both as a marker entry in a participant list, which tells the UniqueIQ reply handler to
	 * build a personal room instead of a group chat, and as the infix of that room's address.
	 */
	private static final String OLD_MY_ROOM_ID = "-myroom-";
	private static final String MY_ROOM_ID = "_myroom";
	/**
	 * Subscription-type string stored for a contact whose roster item is none or from with a
	 * pending outgoing subscription; every other case stores the roster ItemType name instead.
	 */
	public static final String EXTENDED_CONTACT_XMPPSUBSCRIPTIONTYPE_REQUESTED = "requested";
	/**
	 * Reply timeout in milliseconds (30 seconds), applied to Smack globally once login succeeds.
	 */
	private static final int LOGGED_IN_PACKET_REPLY_TIMEOUT = 30000;

	/**
	 * Current connection; tryToLogin replaces it with a freshly prepared one whenever the state is
	 * OFFLINE or the old one is gone or disconnected, and most other methods assume it is
	 * non-null.
	 */
	private XMPPConnection con;
	/**
	 * Lowercased bare JIDs whose incoming subscribe request is answered automatically with
	 * subscribed, because this side asked first or the roster shows an outgoing subscription.
	 */
	private ArrayList<String> subscribtionAwaiter = new ArrayList<String>();
	/**
	 * Participant lists waiting for a UniqueIQ reply, keyed by the request's packet ID; the reply
	 * handler removes the entry, so each list is used once.
	 */
	private HashMap<String, ArrayList<String>> initialParrticipants = new HashMap<String, ArrayList<String>>();
	/**
	 * First MUC service found by initGroupChatRoom; it is filled lazily before room work and set
	 * back to null in stopService.
	 */
	private String service;
	/**
	 * Pubsub service address found by initPubSubService, looked up again on each getPubSubService
	 * call while it is still empty.
	 */
	private String pubSubService;
	private ConnectionCreationListener connectionCreationListener;
	/**
	 * Created in onCreate, which runs on the main thread, so every command is handled on the main
	 * looper and slow work is pushed to new threads there.
	 */
	private XMPPHandler handler;

	/**
	 * Serializes load-modify-save of vCards so concurrent avatar, SIP URI and room updates do not
	 * overwrite each other's fields.
	 */
	private Object vCardLock = new Object();

	/**
	 * True between START and STOP; while false the screen-off callbacks neither acquire nor
	 * release the wake lock.
	 */
	private boolean shouldHoldLock;

	/**
	 * Partial wake lock taken around each packet sent or received while shouldHoldLock is set.
	 */
	private WakeLock partialLock;

	/**
	 * Creates the command handler and the wake lock once per service instance; neither is
	 * recreated later, so later paths rely on onCreate having run.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "onCreate");
		handler = new XMPPHandler();
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		// Reference counting is turned on below, so each acquire in onSendingPacket or
		// onReceivingPacket must be matched by a release, and stopService drains any remaining
		// count.
		partialLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, XMPPCommunicationService.class.getName());
		partialLock.setReferenceCounted(true);
	}

	/**
	 * The default onStartCommand calls onStart; this override only receives commands when
	 * onStartCommand falls through to super, where it repeats the same positive-code check, so a
	 * command is never posted twice.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		if(intent != null){
			Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "onStart");
			int xmppExtra = intent.getIntExtra(XMPP_COMMAND_EXTRA, -1);
			if(xmppExtra > 0){
				Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "sending command");
				Message msg = new Message();
				msg.setData(intent.getExtras());
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Posts a positive command to the handler and asks to be restarted if killed; a null intent,
	 * which arrives on a sticky restart, or an intent without a command falls through to the
	 * default behaviour.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent == null){
			return super.onStartCommand(intent, flags, startId);
		}
		Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "onStartCommand");
		
		int xmppExtra = intent.getIntExtra(XMPP_COMMAND_EXTRA, -1);
		if(xmppExtra > 0){
			Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "sending command");
			Message msg = new Message();
			msg.setData(intent.getExtras());
			handler.sendMessage(msg);
			return START_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Advertises this client's disco features on the new connection and, when group chat is
	 * enabled, also the MUC room features, a node "#" whose feature list mirrors the current
	 * feature set, and the invitation listener.
	 */
	private void initFeatures(XMPPConnection xmppConnection) {
		ServiceDiscoveryManager serviceDiscoveryManager = ServiceDiscoveryManager.getInstanceFor(xmppConnection);
		/** Disco features*/
		serviceDiscoveryManager.addFeature("http://jabber.org/protocol/cap");
		serviceDiscoveryManager.addFeature("urn:xmpp:ping");
		serviceDiscoveryManager.addFeature("vcard-temp");
		serviceDiscoveryManager.addFeature("jabber:iq:version");
		serviceDiscoveryManager.addFeature("urn:xmpp:time");
		serviceDiscoveryManager.addFeature("http://jabber.org/protocol/disco#info");
		
		if(XMPPConnector.getInstance(this).getConfig().isGroupChatEnabled()){
			serviceDiscoveryManager.addFeature("http://jabber.org/protocol/muc");
			serviceDiscoveryManager.addFeature("muc_passwordprotected");
			serviceDiscoveryManager.addFeature("muc_hidden");
			serviceDiscoveryManager.addFeature("muc_temporary");
			serviceDiscoveryManager.addFeature("muc_open");
			serviceDiscoveryManager.addFeature("muc_unmoderated");
			serviceDiscoveryManager.addFeature("muc_nonanonymous");
			
			// Only the feature list is served for this node; items and identities return null.
			serviceDiscoveryManager.setNodeInformationProvider("#", new NodeInformationProvider() {
				
				@Override
				public List<DiscoverItems.Item> getNodeItems() {
					return null;
				}
				
				@Override
				public List<DiscoverInfo.Identity> getNodeIdentities() {
					return null;
				}

				@Override
				public List<String> getNodeFeatures() {
					List<String> features = new ArrayList<String>();
					// Reads features from the connection in con at query time rather than from the
					// argument, so the node reflects features added after this provider was set.
					Iterator<String> iterator = ServiceDiscoveryManager.getInstanceFor(con).getFeatures();
					while (iterator.hasNext()) {
						String string = iterator.next();
						features.add(string);
					}
					return features;
				}
			});
			MultiUserChat.addInvitationListener(con, this);
		}
	}

	/**
	 * Entry point for START; synchronized with the other login methods so two START commands
	 * cannot build connections at once. When a session is already authenticated it only resends
	 * presence, marks LOGGED_IN and reports success with false, skipping a second login.
	 */
	public synchronized void handleXmppStart(final int mode, final String status, final boolean isReconnect) {
		if(con != null && con.isConnected() && con.isAuthenticated()){
			Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "already connected!");
			final ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(this).getHolder().getCoreEventsListeners();
			XMPPConnector.getInstance(this).sendPresence();
			XMPPConnector.getInstance(this).getAppState().setState(AppState.LOGGED_IN);
			for (CoreEventsListener coreEventsListener : listeners) {
				coreEventsListener.onLoginSuccsessfull(false);
			}
			return;
		}
		// Identity values reported to disco queries; they must be set before connections are
		// created because the creation listener reads them when initialising features.
		ServiceDiscoveryManager.setIdentityName("Business Communicator");
		ServiceDiscoveryManager.setIdentityType("pc");
		
		// The creation listener is built once and then removed and added again on each start,
		// which keeps a single registration instead of one more per START.
		if(connectionCreationListener == null){
			connectionCreationListener = new ConnectionCreationListener() {
				
				@Override
				public void connectionCreated(final Connection connection) {
					new Thread(){
						public void run() {
							try {
								// Waits on a separate thread until Smack has attached a
								// ServiceDiscoveryManager to the new connection, then adds
								// features; any exception is swallowed so a failed setup never
								// reaches the connection thread.
								while(ServiceDiscoveryManager.getInstanceFor(connection) == null){
									
								}
								initFeatures((XMPPConnection) connection);
							} catch (Exception e) {
								
							}
						};
					}.start();
				}
			};
		} else {
			Connection.removeConnectionCreationListener(connectionCreationListener);
		}
		Connection.addConnectionCreationListener(connectionCreationListener);
		
		// An incomplete configuration fails at once with "wrong config" and never touches the
		// network.
		final UserConfiguration config = XMPPConnector.getInstance(this).getConfig();
		if(config.isComplete()){
			final ArrayList<ConnectionConfiguration> connections = XMPPConnector.getInstance(this).getAllConnections();
			loginWithBestConnection(connections, mode, status, isReconnect);
		} else {
			Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "wrong config");
			notifyLoginFailed("wrong config", null);
		}
	}

	/**
	 * Tries each candidate configuration in list order, removing it first so the list shrinks on
	 * every attempt; the first tryToLogin that returns ends the loop. Failure is reported only
	 * after the last candidate throws; for example with three configs where all fail, listeners
	 * hear once, after the third error.
	 */
	private synchronized void loginWithBestConnection(final ArrayList<ConnectionConfiguration> connections,
			final int mode, final String status, final boolean isReconnect) {
		while(!connections.isEmpty()){
			try {
				final ConnectionConfiguration bestConnection = connections.remove(0);
				tryToLogin(bestConnection, mode, status, isReconnect);
				break;
			} catch (Exception e) {
				Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "failed to connect "+e.getMessage(), e);
				if(connections.isEmpty()){
					notifyLoginFailed("failed to connect", e);
				}
			}
		}
	}

	/**
	 * Connects if needed, then logs in, registers listeners and starts the post-login loads. It
	 * throws to make loginWithBestConnection try the next config, except when a redirect is
	 * followed here or the state is REDIRECTING, where it returns quietly.
	 */
	private synchronized void tryToLogin(final ConnectionConfiguration connectionConfiguration,
			final int mode, final String status, final boolean isReconnect) throws Exception {
		final AppState state = XMPPConnector.getInstance(this).getAppState();
		final UserConfiguration config = XMPPConnector.getInstance(this).getConfig();
		// A new connection is prepared only when there is nothing usable; an existing connected
		// but unauthenticated connection goes straight to login below.
		if(state.getState() == AppState.OFFLINE ||  con == null || !con.isConnected()){
			con = XMPPConnector.getInstance(this).prepareConnection(connectionConfiguration);
			con.addConnectionListener(this);
			state.setState(AppState.CONNECTING);
			try {
				con.connect();
				state.setState(AppState.CONNECTED);
			} catch (Exception e) {
				Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "failed to connect "+e.getMessage(), e);
				// On a see-other-host error the host string is split on ":"; "h:5223" gives host h
				// and port 5223, while "h" alone or a non-numeric port leaves port 0 for
				// createConnectionForHost to interpret.
				if(e instanceof SeeOtherHostException){
					String[] hostinfo = ((SeeOtherHostException)e).getOtherHost().split(":");
					String host = hostinfo[0];
					int port = 0;
					if(hostinfo.length > 1){
						try {
							port = Integer.parseInt(hostinfo[1]);
						} catch (Exception e2) {
						}
					}
					final ConnectionConfiguration bestConnection = XMPPConnector.getInstance(this).createConnectionForHost(host, port);
					if(XMPPConnector.getInstance(this).getConfig().isUseDomainForSSLValidation()){
						bestConnection.setDomainForSSLValidation(host);
					}
					// Retries recursively with the redirect target; that call decides success or
					// failure, so its exception propagates past the return that follows.
					tryToLogin(bestConnection, mode, status, isReconnect);
					return;
				} else {
					throw new Exception(e);
				}
			}
		}
		// Skipped when the connection is already authenticated, which makes the method return
		// normally with nothing else done.
		if(con.isConnected() && !con.isAuthenticated()){
			try {
				con.login(config.getUser(), config.getPassword(), config.getResource());
				
				if(con.isAuthenticated()){
					// Listeners are registered only after authentication because registerListeners
					// uses the roster, chat manager and server disco, all of which need a
					// logged-in session.
					SmackConfiguration.setPacketReplyTimeout(LOGGED_IN_PACKET_REPLY_TIMEOUT);
					registerListeners();
				} else {
					Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "failed to login");
					throw new Exception("failed to login");
				}
				final ArrayList<CoreEventsListener> coreListeners = XMPPConnector.getInstance(this).getHolder().getCoreEventsListeners();
				// Roster, contact store, free text, vCards and the MUC service lookup run off the
				// calling thread so login success can be reported without waiting for them; the
				// roster is saved before vCards so loadVcards iterates the stored entries.
				new Thread(){
					public void run() {
						final Roster roster = loadRoster(coreListeners);
						try {
							new ContactStoreDownloadThread(getApplication(), con, config, true, getPubSubService()).start();
							new FreeTextDownloadThread(getApplication(), con, config, true, getPubSubService()).start();
						} catch (Exception e) {
						}
						loadVcards(state, roster, coreListeners, isReconnect);
						initGroupChatRoom();
					}
				}.start();
				// State and chat manager are set before presence and listener callbacks so
				// listeners reacting to onLoginSuccsessfull see LOGGED_IN.
				state.setChatManager(con.getChatManager());
				state.setState(AppState.LOGGED_IN);
				XMPPConnector.getInstance(this).sendPresence(mode, status, false, false);
				for (CoreEventsListener coreEventsListener : coreListeners) {
					coreEventsListener.onLoginSuccsessfull(false);
				}
			} catch (Exception e) {
				Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "failed to login", e);
				// When connectionClosedOnError has switched to REDIRECTING, that path owns the
				// retry, so this failure is swallowed instead of moving to the next config.
				if(XMPPConnector.getInstance(this).getAppState().getState() == AppState.REDIRECTING){
					return;
				}
				throw new Exception(e);
			}
		}
	}

	/**
	 * Switches the roster to manual subscription handling so subscribe requests reach
	 * processPacket, stores the roster through XMPPConnector, and passes the removed contacts it
	 * reports to each core listener.
	 */
	private Roster loadRoster(final ArrayList<CoreEventsListener> coreListeners) {
		final Roster roster = con.getRoster();
		roster.setSubscriptionMode(SubscriptionMode.manual);//TODO get setting

		ArrayList<DBContact> removedEntries = XMPPConnector.getInstance(this).saveRooster(roster);

		for (CoreEventsListener coreEventsListener : coreListeners) {
			coreEventsListener.onRosterRetrieved(removedEntries);
		}
		return roster;
	}
	
	/**
	 * On reconnect, vCards come from the local database if the last full fetch is younger than the
	 * configured interval; for example with an interval of 3600000 and a fetch 1000 ms ago the DB
	 * path runs. A missing timestamp reads as -1, which makes the age huge and forces a network
	 * fetch.
	 */
	private void loadVcards(AppState state, final Roster roster, final ArrayList<CoreEventsListener> coreListeners, final boolean isReconnect) {
		if(isReconnect){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			long lastUpdateTime = prefs.getLong(XMPPConnector.getInstance(this).getCurrentUserVCardKey(), -1);
			if((System.currentTimeMillis() - lastUpdateTime) < XMPPConnector.getInstance(this).getConfig().getvCardInterval()){
				loadVCardsFromDB(state, roster, coreListeners);
				return;
			}
		}
		// A full fetch starts from an empty contact-card map so cards of contacts no longer in the
		// roster do not survive.
		saveOwnVCard(coreListeners);
		HashMap<String, XMPPVCard> contactCards = new HashMap<String, XMPPVCard>();
		state.setContactVCards(contactCards);
		for (RosterEntry rosterEntry : roster.getEntries()) {
			try {
				saveVCardInfo(state, rosterEntry, coreListeners);
			} catch (Exception e) {
			}
		}
		// The fetch time is recorded only after the loop, so a fetch interrupted by an exception
		// before this point leaves the old timestamp in place.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Editor editor = prefs.edit();
		editor.putLong(XMPPConnector.getInstance(this).getCurrentUserVCardKey(), System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Fills AppState from cards already in the database and notifies per contact; a failing
	 * contact is logged and skipped without stopping the rest.
	 */
	private void loadVCardsFromDB(AppState state,
			final Roster roster,
			final ArrayList<CoreEventsListener> coreListeners) {
		for (RosterEntry rosterEntry : roster.getEntries()) {
			try {
				XMPPVCard xmppCard = XMPPConnector.getInstance(getApplicationContext()).getVCard(rosterEntry.getUser());
				state.addContactVCard(rosterEntry.getUser(), xmppCard);
				for (CoreEventsListener coreEventsListener : coreListeners) {
					coreEventsListener.onVCardRetrieved(rosterEntry.getUser());
				}
			} catch (Exception e) {
				Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
			}
		}
	}
	
	/**
	 * Loads one contact's vCard from the server under vCardLock, downsizes its avatar, stores card
	 * and avatar through XMPPConnector, caches it in AppState and notifies listeners; errors
	 * propagate to the caller, which ignores them per contact.
	 */
	private void saveVCardInfo(AppState state, final RosterEntry rosterEntry, final ArrayList<CoreEventsListener> coreListeners) throws Exception {
		final ExtendedVCard vCard = new ExtendedVCard();
		byte[] avatar;
		synchronized (vCardLock) {
			vCard.load(con, rosterEntry.getUser());
			avatar = ImageScaleUtils.getDownscaledAvatarByteArray(vCard.getAvatar());
		}
		final XMPPVCard xmppCard = new XMPPVCard(vCard);
		XMPPConnector.getInstance(getApplicationContext()).updateVCard(rosterEntry.getUser(), xmppCard, avatar);
		state.addContactVCard(rosterEntry.getUser(), xmppCard);
		for (CoreEventsListener coreEventsListener : coreListeners) {
			coreEventsListener.onVCardRetrieved(rosterEntry.getUser());
		}
	}
	
	/**
	 * Loads the own vCard, decodes its Base64 chat room ID, asks for a new personal room when the
	 * feature is on and none exists, and reports SIP URI, avatar, room ID and bridge data to
	 * listeners. A failed load leaves all values null but listeners are still called.
	 */
	private void saveOwnVCard(final ArrayList<CoreEventsListener> coreListeners){
		String ownSipUri = null;
		String ownRoomId = null;		
		String ownCallId = null;
        byte[] ownAvatar = null;
		try {
			final ExtendedVCard ownVCard = new ExtendedVCard();
			synchronized (vCardLock) {
				ownVCard.load(con);
				ownAvatar = ImageScaleUtils.getDownscaledAvatarByteArray(ownVCard.getAvatar());
				ownSipUri = ownVCard.getSipUri();
				ownCallId = ownVCard.getCallRoomId();
				ownRoomId = ownVCard.getChatRoomId();
			}
		} catch (Exception e) {
		}
		
		// The room ID is stored Base64-encoded in the vCard; a missing or undecodable value is
		// logged and left as it was.
		try {
			ownRoomId = new String(Base64.decode(ownRoomId, Base64.NO_WRAP));
		} catch (Exception e) {
			Logger.logError(getClass().getPackage().getName(), "Cannot decode ownRoomId", e);
		}

		// A new personal room is requested through the UniqueIQ exchange; the reply handler sees
		// the OLD_MY_ROOM_ID marker and calls createMyRoom.
		if(XMPPConnector.getInstance(this).getConfig().isMyRoomEnabled()){
			if(TextUtils.isEmpty(ownRoomId)){
				retrieveUniqueUri(OLD_MY_ROOM_ID);
			}
		}
		
		// Empty bridge data is sent when there is no room, so listeners always receive a non-null
		// object.
		RoomBridgeData data = new RoomBridgeData();
		if(!TextUtils.isEmpty(ownRoomId)) {
			data = getMyRoomInfoData(ownRoomId);
			if(!TextUtils.isEmpty(ownCallId)){
				ownCallId = parseOwnCallId(ownCallId);
				data.setVCardNumber(ownCallId);
			}
			
		}
		
		for (CoreEventsListener coreEventsListener : coreListeners) {
			coreEventsListener.onOwnVCardRetrieved(ownSipUri, ownAvatar, ownRoomId, data);
		}
		
	}
	
	/**
	 * Queries the room's disco info and copies its conference fields; on an XMPP error the
	 * returned data stays empty instead of failing.
	 */
	private RoomBridgeData getMyRoomInfoData(String ownRoomId) {
		RoomBridgeData data = new RoomBridgeData();
		try {
			RoomInfo ownRoomInfo = MultiUserChat.getRoomInfo(con, ownRoomId);			
			populateRoomConferenceData(data, ownRoomInfo);
		} catch (XMPPException e) {
			Logger.logError(getClass().getPackage().getName(), "", e);
		}
		return data;
	}
	
	
	/**
	 * Maps the room info's conference type, dial-in number, conference ID, bridge ID and PIN onto
	 * the bridge data one field each.
	 */
	private void populateRoomConferenceData(RoomBridgeData data, RoomInfo ownRoomInfo) {
		data.setConfType(ownRoomInfo.getRoomConfType());
		data.setNumber(ownRoomInfo.getDialInNumber());
		data.setRoomId(ownRoomInfo.getConferenceId());
		data.setBridgeId(ownRoomInfo.getBridgeId());
		data.setPin(ownRoomInfo.getSecurityPin());
	}
	
	/**
	 * Returns the Base64-decoded call ID, or the input unchanged when it is empty or cannot be
	 * decoded.
	 */
	private String parseOwnCallId(String ownCallId) {
		if(!TextUtils.isEmpty(ownCallId)){
			try {
				ownCallId = new String(Base64.decode(ownCallId, Base64.NO_WRAP));
			} catch (Exception e) {
				Logger.logError(getClass().getPackage().getName(), "Cannot decode ownCallId", e);
			}
		}
		return ownCallId;
	}

	/**
	 * Read-modify-write of the own vCard under vCardLock so only the SIP URI changes; failures are
	 * logged and nobody is notified.
	 */
	private void updateSipUri(String sipUri){
		try {
			final ExtendedVCard vCard = new ExtendedVCard();
			synchronized (vCardLock) {
				vCard.load(con);
				vCard.setSipUri(sipUri);
				saveVcardAndNotifyUpdate(vCard);
			}
		} catch (Exception e) {
			Logger.logError(getClass().getPackage().getName(), "", e);
		}
	}

	/**
	 * Stamps the vCard with a fresh timestamp from ContactStoreTimestampUtils, saves it, waits
	 * until the server returns an equal card, and then sends a presence carrying the property
	 * event=vcard_update so other clients and this one refetch. Callers hold vCardLock, so the
	 * polling below holds it too.
	 */
	private void saveVcardAndNotifyUpdate(final ExtendedVCard vCard) throws XMPPException {
		String prodID = ContactStoreTimestampUtils.generateTimestamp(this);
		vCard.setProdID(prodID);
		vCard.save(con);
		boolean success = false;
		ExtendedVCard currentVCard = new ExtendedVCard();
		// Polls up to 10 times with one-second sleeps, about 10 seconds in all, and stops at the
		// first load equal to what was saved.
		for (int i = 0; i < 10; i++) {
			currentVCard.load(con);
			if(vCard.equals(currentVCard)){
				success = true;
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		// If the saved card never showed up and the server still has a different room ID, the room
		// named in the card just written is destroyed.
		if(!success && !vCard.getChatRoomId().equals(currentVCard.getChatRoomId())){
			String ownRoomId = new String(Base64.decode(vCard.getChatRoomId(), Base64.NO_WRAP));
			final MultiUserChat multiUserChat = new MultiUserChat(con, ownRoomId);
			multiUserChat.destroy("", "");
		}


		// The notification presence keeps the current visibility: while invisible it goes out
		// unavailable with status "Invisible", otherwise it uses the stored priority and mode and
		// the latest free text.
		Presence presence;
		if(XMPPConnector.getInstance(this).isInInvisibleState()){
			presence = new Presence(Type.unavailable);
			presence.setStatus("Invisible");
		} else {
			presence = getCurrentInternalPresence();
			presence.setStatus(XMPPConnector.getInstance(this).getConfig().getLatestFreeText());
		}
		presence.setProperty("event", "vcard_update");
		try {
			con.sendPacket(presence);
		} catch (Exception e) {
			Logger.logError(getClass().getPackage().getName(), "", e);
		}
	}
	/**
	 * Builds an available presence from the priority stored under the current user's status key,
	 * defaulting to 0, and picks the mode from that priority.
	 */
	private Presence getCurrentInternalPresence() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int mode = prefs.getInt(XMPPConnector.getInstance(this).getCurrentUserStatusKey(), 0);//TODO Default value

		Presence presence = new Presence(Type.available);
		presence.setPriority(mode);
		// Listed priorities map to dnd, -100 and -30 to away, and any other value, including the
		// default 0, to available.
		switch (mode) {
			case -75:
			case 58:
			case 60:
			case 78:
			case 80:
			case 98:
			case 100:
			case 108:
			case 110:
				presence.setMode(Mode.dnd);
				break;
			case -100:
			case -30:
				presence.setMode(Mode.away);
				break;
			default:
				presence.setMode(Mode.available);
				break;
		}
		
		return presence;
	}

	/**
	 * Replaces the avatar in the own vCard under vCardLock and, once save and notification return,
	 * calls onAvatarUpdated on each listener; any exception skips the listener calls.
	 */
	private void updateAvatar(String avatar){
		try {
			final ExtendedVCard vCard = new ExtendedVCard();
			synchronized (vCardLock) {
				vCard.load(con);
				vCard.setAvatar(avatar, "image/png");
				saveVcardAndNotifyUpdate(vCard);
				final ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(this).getHolder().getCoreEventsListeners();
				for (CoreEventsListener coreEventsListener : listeners) {
					coreEventsListener.onAvatarUpdated();
				}
			}
		} catch (Exception e) {
			Logger.logError(getClass().getPackage().getName(), "", e);
		}
	}
	
	/**
	 * Writes the room's conference settings through the room configuration form and stores the
	 * Base64-encoded number in the own vCard, all under vCardLock; a failure in the form step
	 * aborts before the vCard is touched.
	 */
	private void updateMyRoomNumber(RoomBridgeData data) {
		try {
			final ExtendedVCard ownVCard = new ExtendedVCard();
			synchronized (vCardLock) {
				ownVCard.load(con);
				String ownRoomId = ownVCard.getChatRoomId();
				ownRoomId = new String(Base64.decode(ownRoomId, Base64.NO_WRAP));
				updateOwnRoomDetails(ownRoomId, data);				
				// The number is Base64 encoded from its default-charset bytes, so "12" is stored
				// as "MTI=".
				ownVCard.setMyRoomConferencNumber(Base64.encodeToString(data.getVCardNumber().getBytes(), Base64.NO_WRAP));
				saveVcardAndNotifyUpdate(ownVCard);
			}
		} catch (Exception e) {
			Logger.logError(getClass().getPackage().getName(), "", e);
		}
	}
	
	/**
	 * Fetches the room's configuration form, fills the five conference fields with XML-escaped
	 * values and submits it; this needs owner rights on the room and throws otherwise.
	 */
	private void updateOwnRoomDetails(String ownRoomId, RoomBridgeData data) throws Exception{
		MultiUserChat myRoom = new MultiUserChat(con, ownRoomId);
		Form form = myRoom.getConfigurationForm();
		Form submitForm = form.createAnswerForm();
		submitForm.setAnswer("muc#roomconfig_conferencetype", XMLHelper.escapeForXML(data.getConfType()));
		submitForm.setAnswer("muc#roomconfig_conferencedialinnumber", XMLHelper.escapeForXML(data.getNumber()));
		submitForm.setAnswer("muc#roomconfig_conferenceid", XMLHelper.escapeForXML(data.getRoomId()));
		submitForm.setAnswer("muc#roomconfig_conferencebridgeid", XMLHelper.escapeForXML(data.getBridgeId()));
		submitForm.setAnswer("muc#roomconfig_conferencesecuritypin", XMLHelper.escapeForXML(data.getPin()));
		//TODO replace with new form method
		myRoom.sendConfigurationForm(submitForm);
	}
	
	/**
	 * Stores a new personal room ID in the own vCard, Base64 encoded without line wraps, then
	 * saves and notifies through saveVcardAndNotifyUpdate.
	 */
	private void updateMyRoomId(String id) {
		try {
			final ExtendedVCard ownVCard = new ExtendedVCard();
			synchronized (vCardLock) {
				ownVCard.load(con);
				// set the new room id
				ownVCard.setMyRoomId(Base64.encodeToString(id.getBytes(), Base64.NO_WRAP));
				saveVcardAndNotifyUpdate(ownVCard);
			}
		} catch (Exception e) {
			Logger.logError(getClass().getPackage().getName(), "", e);
		}
	}
	
	/**
	 * Listeners are not told again when the state is already UNAUTHORISED, because
	 * connectionClosedOnError reported that case; the state always ends OFFLINE.
	 */
	private void notifyLoginFailed(String msg, Exception exception) {
		if(XMPPConnector.getInstance(this).getAppState().getState() != AppState.UNAUTHORISED){
			ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(this).getHolder().getCoreEventsListeners();
			for (CoreEventsListener coreEventsListener : listeners) {
				coreEventsListener.onLoginFailed(msg, exception, false);
			}
		}
		XMPPConnector.getInstance(this).getAppState().setState(AppState.OFFLINE);
	}

	/**
	 * Called once per successful login from tryToLogin; it adds listeners to the new connection,
	 * discovers server features and starts or stops background mode to match the screen.
	 */
	private void registerListeners() {
		Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "[trace] registerListeners");
		con.getRoster().addRosterListener(this);
		con.getChatManager().addChatListener(this);
		// Only subscription-related presence types reach processPacket, which casts to Presence
		// without a check.
		con.addPacketListener(this, new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				if(packet instanceof Presence){
					Presence presence = (Presence) packet;
					if(Type.subscribe.equals(presence.getType()) || Type.unsubscribe.equals(presence.getType()) ||
							Type.subscribed.equals(presence.getType()) || Type.unsubscribed.equals(presence.getType())){
						return true;
					}
				}
				return false;
			}
		});
		
		// A failed server ping stops the whole session through XMPPConnector instead of trying to
		// reconnect here.
		PingManager.getInstanceFor(con).registerPingFailedListener(new PingFailedListener() {
			
			@Override
			public void pingFailed() {
				Logger.logError(getClass().getPackage().getName(), "PING FAILED");
				XMPPConnector.getInstance(XMPPCommunicationService.this).sendXmppStop();
			}
		});
		
		// Logs every incoming packet when packet logging is on; outgoing packets are logged in
		// onSendingPacket.
		con.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				if(XMPPConnector.getInstance(XMPPCommunicationService.this).getConfig().isShouldLogPackets()){
					Logger.logPacket(packet, false);
				}
			}
		}, new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				return true;
			}
		});
		
		// Makes the connection call the four screen-off callbacks around each send and receive,
		// which is how the wake lock follows traffic.
		con.registerScreenOffPacketListener(this);
		// All listeners inside this block exist only with group chat enabled, so UniqueIQ replies,
		// guest requests and presence-rule answers are ignored otherwise.
		if(XMPPConnector.getInstance(this).getConfig().isGroupChatEnabled()){
			PacketListener packetListener = new PacketListener() {
				public void processPacket(Packet packet) {
					// Handles the older jabber:x:conference invitation form by routing it into
					// invitationReceived, with the resource of the sender later stripped there;
					// error stanzas are dropped.
					GroupChatInvitation invitation = (GroupChatInvitation) packet.getExtension("x", "jabber:x:conference");
					if(invitation != null && packet.getError() == null){
						invitationReceived(con, invitation.getRoomAddress(), packet.getFrom(), null, null, null);
					}
				}
			};
			PacketFilter packetFilter = new PacketExtensionFilter("x", "jabber:x:conference");
			con.addPacketListener(packetListener, packetFilter);
			MultiUserChat.addInvitationListener(con, this);
			PacketFilter iqFilter = new PacketFilter() {

				@Override
				public boolean accept(Packet packet) {
					return packet instanceof UniqueIQ;
				}
			};

			// Reply to retrieveUniqueUri: the participant list is found by packet ID, which relies
			// on the reply reusing the request ID as XMPP IQ results do.
			PacketListener iqListener = new PacketListener() {
				 @Override
				public void processPacket(Packet packet) {
					 UniqueIQ iq = (UniqueIQ) packet;
					 try {
						 ArrayList<String> participants = initialParrticipants.remove(packet.getPacketID());
						 if(participants != null && participants.contains(OLD_MY_ROOM_ID)){
							 // Personal room address: unique ID, the marker, the own JID's bytes
							 // in hex, then the MUC service; for unique ID "u1" and JID "ab"
							 // (bytes 0x61 0x62) this gives "u1-myroom-6162@" plus the service.
							 String uri = iq.getUniqueId() + OLD_MY_ROOM_ID + String.format("%x", new BigInteger(XMPPConnector.getInstance(XMPPCommunicationService.this).getConfig().getOwnJid().getBytes())) + "@" + service;
							 createMyRoom(uri, null);
						 } else {
							 // Group chats use "-unique-" in place of the marker; a reply whose
							 // list is missing still creates a room, just with no one to invite.
							 String uri = iq.getUniqueId() + "-unique-" + String.format("%x", new BigInteger(XMPPConnector.getInstance(XMPPCommunicationService.this).getConfig().getOwnJid().getBytes())) + "@" + service;
							 createGroupChat(uri, participants);
						 }
					 } catch (Exception e) {
						 e.printStackTrace();
					 }

				 }
			};
			con.addPacketListener(iqListener, iqFilter);
			
			PacketFilter guestClientFilter = new PacketFilter() {
				
				@Override
				public boolean accept(Packet packet) {
					return packet instanceof GuestIQ;
				}
			};
			 
			 // Guest join requests are passed on to listeners, which answer later with the ACCEPT
			 // or REJECT command carrying this IQ.
			 PacketListener guestClientListener = new PacketListener() {
				 @Override
				public void processPacket(Packet packet) {
					 GuestIQ iq = (GuestIQ) packet;
					 ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getCoreEventsListeners();
					 for (CoreEventsListener coreListener : listeners) {
						 coreListener.onGuestClientRequestReceived(iq);
					}
				 }
			};
			con.addPacketListener(guestClientListener, guestClientFilter);
			// Accepts rule results and also error IQs whose error carries the cprErrorCode
			// extension, so a rejected upload reaches listeners as a failure.
			PacketFilter presenceRulesFilter = new PacketFilter() {
				
				@Override
				public boolean accept(Packet packet) {
					return packet instanceof CustomPresenceRulesIQ ? true :
						packet instanceof IQ &&
							( (IQ)packet).getType() == IQ.Type.ERROR &&
							( (IQ)packet).getError().getExtension("cprErrorCode", "urn:xmpp:belrito:cpr") != null;
				}
			};
			 
			 // Error IQs become onCustomPresenceRulesDataUploadFailed; anything else passed the
			 // filter as CustomPresenceRulesIQ and its rules are delivered.
			 PacketListener presenceRulesListener = new PacketListener() {
				 
				 @Override
				public void processPacket(Packet packet) {
					 IQ iq = (IQ) packet;
					 ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getCoreEventsListeners();
					 for (CoreEventsListener coreListener : listeners) {
						 if(iq.getType() == IQ.Type.ERROR){
						 	coreListener.onCustomPresenceRulesDataUploadFailed();
						 } else {
							 coreListener.onCustomPresenceRulesDataReceived(((CustomPresenceRulesIQ) iq).getRules());
						 }
					 }
				 }
			 };
			 con.addPacketListener(presenceRulesListener, presenceRulesFilter);
			 
		}
		
		// Reacts to pubsub event notifications: a free-text change starts a free-text download
		// unless the server aggregates presence, a call-bridge change starts a bridge download,
		// and a last-update value newer than the local contact store starts a contact-store
		// download.
		PacketListener pubsubListener = new PacketListener() {
			
			@Override
			public void processPacket(Packet packet) {
				String pubSubResult = parsePubSub(packet);
				final UserConfiguration config = XMPPConnector.getInstance(getApplicationContext()).getConfig();
				if("presence_storage".equals(pubSubResult) && !config.isAggregationSupported()){
					try {
						new FreeTextDownloadThread(getApplicationContext(), con, config, false, getPubSubService()).start();
					} catch (Exception e) {
					}
				} else if("my-room-call-bridge".equals(pubSubResult)){
					try {
						new MyRoomCallBridgeDownloadThread(getApplicationContext(), con, config, false, getPubSubService()).start();
					} catch (Exception e) {
					}
				} else if(ContactStoreTimestampUtils.isNewerUpload(getApplicationContext(), pubSubResult, config.getOwnJid())){
					try {
						new ContactStoreDownloadThread(getApplicationContext(), con, config, false, getPubSubService()).start();
					} catch (Exception e) {
					}
				}
			}

			// Classifies the event by searching its XML text: "<last-update>123</last-update>"
			// yields "123", a "<status>" element yields "presence_storage", the node name yields
			// "my-room-call-bridge", and anything else yields null.
			private String parsePubSub(Packet packet) {
				String packetXml = packet.toXML();
				String s = null;
				if(packetXml.contains("<last-update>")){
					int tagStart = packetXml.indexOf("<last-update>");
					tagStart += "<last-update>".length();
					int tagEnd = packetXml.indexOf("</last-update>");
					
					s = packetXml.substring(tagStart , tagEnd);
				} else if (packetXml.contains("<status>")) {
					s = "presence_storage";
				} else if (packetXml.contains("my-room-call-bridge")) {
					s = "my-room-call-bridge";
				}
				return s;
			}
		};
		// Only pubsub#event extensions reach the pubsub listener, which excludes ordinary messages
		// and presences.
		PacketFilter pubsubFilter = new PacketExtensionFilter("event", "http://jabber.org/protocol/pubsub#event");
		con.addPacketListener(pubsubListener, pubsubFilter);
		
		// Server disco decides two flags: background mode follows whether the server lists the
		// mobile v2 feature, and custom presence rules stay on only if configured and the server
		// lists the cpr feature.
		ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(con);
		final UserConfiguration config = XMPPConnector.getInstance(this).getConfig();
		try {
			DiscoverInfo info = sdm.discoverInfo(con.getServiceName());
			config.setBGModeEnabled(info.containsFeature("http://tigase.org/protocol/mobile#v2"));
			if(config.isCPREnabled()){
				config.setCPREnabled(info.containsFeature("urn:xmpp:belrito:cpr"));
			}
		} catch (XMPPException e) {
			// On a discovery error presence rules are switched off, while the background-mode flag
			// keeps its earlier value.
			config.setCPREnabled(false);
			Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e); 
		}
		
		// The first background-mode request matches the current screen state; later changes come
		// from screen events outside this service.
		if(config.isBGModeEnabled()){
			final PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
	        if(pm.isScreenOn()){
	        	XMPPConnector.getInstance(this).stopBGModeRequest();
	        } else {
	        	XMPPConnector.getInstance(this).startBGModeRequest();
	        }
		}
		
		Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "[trace] registerListeners end");
	}

	/**
	 * A normal close always ends OFFLINE and reports onConnectionLost, whatever the previous state
	 * was.
	 */
	@Override
	public void connectionClosed() {
		XMPPConnector.getInstance(this).getAppState().setState(AppState.OFFLINE);
		ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(this).getHolder().getCoreEventsListeners();
		for (CoreEventsListener coreEventsListener : listeners) {
			coreEventsListener.onConnectionLost();
		}
	}

	/**
	 * Reacts by the state at the moment of the error: UNAUTHORISED has already been reported,
	 * CONNECTING or CONNECTED means the login failed or was redirected, and LOGGED_IN means an
	 * established session dropped; other states are ignored.
	 */
	@Override
	public void connectionClosedOnError(Exception exception) {
		Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "connectionClosedOnError()", exception);
		final int oldState = XMPPConnector.getInstance(this).getAppState().getState();
		final ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(this).getHolder().getCoreEventsListeners();
		switch (oldState) {
		case AppState.UNAUTHORISED:
			//we already notifyed anything
			break;
		case AppState.CONNECTING:
		case AppState.CONNECTED:
			// Redirect during login: state becomes REDIRECTING before the retry so a failing
			// tryToLogin in the original login path returns quietly, and the retry reuses the
			// latest free text and mode as a reconnect.
			if(exception instanceof SeeOtherHostException){
				XMPPConnector.getInstance(this).getAppState().setState(AppState.REDIRECTING);
				String[] hostinfo = ((SeeOtherHostException)exception).getOtherHost().split(":");
				final String host = hostinfo[0];
				int port = 0;
				if(hostinfo.length > 1){
					try {
						port = Integer.parseInt(hostinfo[1]);	
					} catch (Exception e) {
					}
				}
				final ConnectionConfiguration bestConnection = XMPPConnector.getInstance(this).createConnectionForHost(host, port);
				if(XMPPConnector.getInstance(this).getConfig().isUseDomainForSSLValidation()){
					bestConnection.setDomainForSSLValidation(host);
				}
				try {
					final String status = XMPPConnector.getInstance(this).getConfig().getLatestFreeText();
					final int mode = XMPPConnector.getInstance(this).getMode();
					tryToLogin(bestConnection, mode, status, true);
				} catch (Exception e) {
					notifyLoginFailed("could not connect to other host: " + host, e);
				}
			} else {
				// Any other error before login is treated as rejected credentials; state turns
				// UNAUTHORISED so notifyLoginFailed later stays silent.
				XMPPConnector.getInstance(this).getAppState().setState(AppState.UNAUTHORISED);
				for (CoreEventsListener coreEventsListener : listeners) {
					coreEventsListener.onConnectionUnauthorised(exception);
				}
			}
			break;
		case AppState.LOGGED_IN:
			XMPPConnector.getInstance(this).getAppState().setState(AppState.OFFLINE);
			for (CoreEventsListener coreEventsListener : listeners) {
				coreEventsListener.onConnectionLost();
			}
			break;
		}
	}

	@Override
	public void reconnectingIn(int seconds) {
	}

	@Override
	public void reconnectionFailed(Exception exception) {
	}

	/**
	 * Smack's own reconnection restores the session; state and listeners are updated on a new
	 * thread so the callback returns promptly, and listeners get true to tell it apart from a
	 * fresh login.
	 */
	@Override
	public void reconnectionSuccessful() {
		new Thread(){
			@Override
			public void run() {
				XMPPConnector.getInstance(getApplicationContext()).getAppState().setState(AppState.LOGGED_IN);
				ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getCoreEventsListeners();
				for (CoreEventsListener coreEventsListener : listeners) {
					coreEventsListener.onLoginSuccsessfull(true);
				}
			}
		}.start();
	}

	/**
	 * Runs on a new thread because vCard loads for each new entry block on the network; addresses
	 * without a roster entry are skipped for storage but are still forwarded to roster listeners.
	 */
	@Override
	public void entriesAdded(final Collection<String> addresses) {
		new Thread(){
			public void run() {
				Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "entriesAdded()" + addresses);
				final ArrayList<RosterEntry> newEntries = new ArrayList<RosterEntry>();
				final Roster roster = con.getRoster();
				XMPPConnector xmppConnector = XMPPConnector.getInstance(getApplicationContext());
				ArrayList<CoreEventsListener> coreEventsListeners = xmppConnector.getHolder().getCoreEventsListeners();
				for (String address : addresses){
					final RosterEntry rosterEntry = roster.getEntry(address);
					if(rosterEntry != null){
						newEntries.add(rosterEntry);
						handleRosterSubscriptionState(rosterEntry);
					}
				}
				
				// Entries are stored before vCards are fetched so saveVCardInfo can update rows
				// that already exist.
				xmppConnector.addRosterEntries(newEntries, roster);
				for (RosterEntry rosterEntry : newEntries) {
					try {
						saveVCardInfo(xmppConnector.getAppState(), rosterEntry, coreEventsListeners);
					} catch (Exception e) {
					}
				}
				
				// Roster listeners are told last, after subscription state, storage and vCards are
				// updated.
				final ArrayList<RosterListener> listeners = xmppConnector.getHolder().getRosterListeners();
				for (RosterListener rosterListener : listeners) {
					rosterListener.entriesAdded(addresses);
				}
			}
		}.start();
	}

	/**
	 * Runs on the calling thread; it is also called directly from REMOVE_BUDDY when the contact
	 * has no roster entry, to clear local data.
	 */
	@Override
	public void entriesDeleted(Collection<String> addresses) {
		XMPPConnector.getInstance(this).deleteEntries(addresses);
		final ArrayList<RosterListener> listeners = XMPPConnector.getInstance(this).getHolder().getRosterListeners();
		for (RosterListener rosterListener : listeners) {
			rosterListener.entriesDeleted(addresses);
		}
	}

	/**
	 * Same as entriesAdded but without refetching vCards, since an update changes only roster
	 * data.
	 */
	@Override
	public void entriesUpdated(final Collection<String> addresses) {
		Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "entriesUpdated()" + addresses);
		new Thread(){
			public void run() {
				final ArrayList<RosterEntry> newEntries = new ArrayList<RosterEntry>();
				final Roster roster = con.getRoster();
				for (String address : addresses){
					final RosterEntry rosterEntry = roster.getEntry(address);
					if(rosterEntry != null){
						newEntries.add(rosterEntry);
						handleRosterSubscriptionState(rosterEntry);
					}
				}
				XMPPConnector.getInstance(XMPPCommunicationService.this).addRosterEntries(newEntries, roster);
				final ArrayList<RosterListener> listeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getRosterListeners();
				for (RosterListener rosterListener : listeners) {
					rosterListener.entriesUpdated(addresses);
				}
			}
		}.start();
	}

	/**
	 * Derives the stored subscription type for one roster entry, updates the awaiting set and
	 * tells listeners when the subscribe question has been settled elsewhere.
	 */
	private void handleRosterSubscriptionState(RosterEntry rosterEntry) {
		final ItemType type = rosterEntry.getType();
		final ItemStatus status = rosterEntry.getStatus();
		String userId = rosterEntry.getUser().toLowerCase();
		Logger.logTrace(getClass().getPackage().getName(), "handleRosterSubscriptionState() " + userId +" status: "+status+" type: "+type);
		String subscribtionType;
		// Pending outgoing subscription on none or from is stored as "requested"; for example type
		// none with SUBSCRIPTION_PENDING stores "requested", while type both stores "both".
		if((ItemType.none.equals(type) || ItemType.from.equals(type)) && ItemStatus.SUBSCRIPTION_PENDING.equals(status)){
			subscribtionType = EXTENDED_CONTACT_XMPPSUBSCRIPTIONTYPE_REQUESTED;
		} else {
			subscribtionType = type.name();
		}

		XMPPConnector.getInstance(this).updateSubscribtionType(userId, subscribtionType);
		
		// Type from means the contact already receives this user's presence, so any open subscribe
		// prompt is closed.
		if(ItemType.from.equals(type)){
			final ArrayList<SubscribtionListener> listeners = XMPPConnector.getInstance(this).getHolder().getSubscriptionListeners();
			for (SubscribtionListener subscribtionListener : listeners) {
				subscribtionListener.onSubscribeHandledElsewhere(userId);
			}
		} else if((ItemType.none.equals(type) && ItemStatus.SUBSCRIPTION_PENDING.equals(status)) || (ItemType.to.equals(type) && status == null)){
			if(!subscribtionAwaiter.contains(userId)){
				subscribtionAwaiter.add(userId);
			}
		} else if(ItemType.both.equals(type) || (ItemType.none.equals(type) && status == null)){
			subscribtionAwaiter.remove(userId);
			final ArrayList<SubscribtionListener> listeners = XMPPConnector.getInstance(this).getHolder().getSubscriptionListeners();
			for (SubscribtionListener subscribtionListener : listeners) {
				subscribtionListener.onSubscribeHandledElsewhere(userId);
			}
		}
	}

	
	
	/**
	 * Filters roster presences, refreshes vCards on vcard_update events, handles this account's
	 * manual-priority changes from other resources, rewrites aggregated presences and forwards the
	 * result to roster listeners.
	 */
	@Override
	public void presenceChanged(Presence presence) {
		// Subscription types are handled in processPacket, so only available and unavailable
		// presences with a sender are processed here.
		if(presence == null || presence.getFrom() == null || (presence.getType() != Type.available && presence.getType() != Type.unavailable)){
			return;
		}
		
		
		
		// A vcard_update event from this account's own JID refreshes the own vCard; from a roster
		// contact it refreshes that contact's card; other senders are ignored.
		Object event = presence.getProperty("event");
		if(event != null && event instanceof String){
			event = (String) event;
			if(((String) event).equals("vcard_update")){
				final ArrayList<CoreEventsListener> coreEventsListeners = XMPPConnector.getInstance(this).getHolder().getCoreEventsListeners();
				if(presence.getFrom().contains(XMPPConnector.getInstance(this).getConfig().getOwnJid())){
					saveOwnVCard(coreEventsListeners);
				} else {
					RosterEntry rosterEntry = con.getRoster().getEntry(StringUtils.parseBareAddress(presence.getFrom()));
					if(rosterEntry != null){
						try {
							saveVCardInfo(XMPPConnector.getInstance(this).getAppState(), rosterEntry, coreEventsListeners);
						} catch (Exception e) {
						}
					}
						
				}
			}
		}
		
		// While invisible, own presences are not forwarded, so other resources of the account
		// cannot change what the UI shows.
		if(presence.getFrom().contains(XMPPConnector.getInstance(this).getConfig().getOwnJid()) && 
				XMPPConnector.getInstance(this).isInInvisibleState()){
			return;
		}
		
		boolean isUpdatedManualTabletPresence = false;
		if(presence.getFrom().contains(XMPPConnector.getInstance(this).getConfig().getOwnJid())){
			Object manual = presence.getProperty("manual");
			// The manual flag arrives either as a Smack property or, when absent there, as the
			// value of a "properties" extension.
			if(manual == null){
				for (PacketExtension extension : presence.getExtensions()) {
					if(extension.getElementName().equals("properties")){
						DefaultPacketExtension defaultPacketExtension = (DefaultPacketExtension)extension;
						manual = defaultPacketExtension.getValue("value");
						break;
					}
				}
			}
			
			// A manual change on another resource is copied and passed to
			// Roster.updateSupportedManualPriority before being compared with the stored priority.
			if(manual != null && manual instanceof String && ((String) manual).equals("true")){
				Presence newPresence = new Presence(presence.getType(), presence.getStatus(), presence.getPriority(), presence.getMode());
				Roster.updateSupportedManualPriority(newPresence);
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				int currentPriority = prefs.getInt(XMPPConnector.getInstance(this).getCurrentUserStatusKey(), -10);
				// Tablets store 0 in place of -10 and remember the change, so
				// handleAggregatedPresence can keep 0 after the roster merge.
				if(XMPPConnector.getInstance(this).getConfig().isTablet() && newPresence.getPriority() == -10){
					newPresence.setPriority(0);
					isUpdatedManualTabletPresence = true;
				}
				// Stores and resends only when the stored priority is higher than the new one or
				// the priority was altered; for example stored 20 and incoming 10 stores 10 and
				// sends presence again.
				if(currentPriority > newPresence.getPriority() || newPresence.getPriority() != presence.getPriority()){
					final Editor edit = prefs.edit();
					edit.putInt(XMPPConnector.getInstance(this).getCurrentUserStatusKey(), newPresence.getPriority());
					edit.commit();
					XMPPConnector.getInstance(this).sendPresence();
				}
			}
		}
		
		// If the rewrite throws, for example on a non-numeric priority, the original presence is
		// forwarded unchanged.
		try {
			presence = handleAggregatedPresence(presence, isUpdatedManualTabletPresence);
		} catch (Exception e) {
			Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e); 
		}
		
		final ArrayList<RosterListener> listeners = XMPPConnector.getInstance(this).getHolder().getRosterListeners();
		for (RosterListener rosterListener : listeners) {
			rosterListener.presenceChanged(presence);
		}
	}

	/**
	 * With aggregation on, the first "presence" extension holding both show and priority defines
	 * type, priority, mode, status and optional geolocation; otherwise the roster's merged
	 * presence for the sender is returned, with the own free text restored for this account.
	 */
	private Presence handleAggregatedPresence(Presence presence, boolean isUpdatedManualTabletPresence) {
		if(XMPPConnector.getInstance(this).getConfig().isAggregationSupported()){
			for (final PacketExtension extension : presence.getExtensions()) {
				if(extension.getElementName().equals("presence")){
					final DefaultPacketExtension presenceExtension = (DefaultPacketExtension)extension;
					
					String show = presenceExtension.getValue("show");
					String phonePriority = presenceExtension.getValue("priority");
					String freeTextDate = presenceExtension.getValue("freeText");
					
					String region = presenceExtension.getValue("region");
					String locality = presenceExtension.getValue("locality");
					String timezone = presenceExtension.getValue("timezone");
					String country = presenceExtension.getValue("country");
					String customText = presenceExtension.getValue("locationtext");
					// An extension without show or priority is skipped and the next one is tried;
					// if none qualifies, the roster fallback below runs.
					if(TextUtils.isEmpty(show) || TextUtils.isEmpty(phonePriority)){
						continue;
					}
					
					String availability = presenceExtension.getValue("type");
					if("unavailable".equals(availability)){
						presence.setType(Type.unavailable);
					} else {
						presence.setType(Type.available);
					}
					// Integer.parseInt throws on a non-numeric value, which presenceChanged
					// catches.
					presence.setPriority(Integer.parseInt(phonePriority));
					presence.setMode(XMPPConnector.getInstance(this).getMode(show));
					presence.setStatus(freeTextDate);
					// A geoloc extension is added only if at least one location field is present;
					// absent fields are still set, as null.
					if(!TextUtils.isEmpty(region) || !TextUtils.isEmpty(locality) || !TextUtils.isEmpty(timezone) || !TextUtils.isEmpty(country) || !TextUtils.isEmpty(customText)){
						DefaultPacketExtension geoLoc = new DefaultPacketExtension("geoloc", "jabber:client");
						geoLoc.setValue("locality", locality);
						geoLoc.setValue("region", region);
						geoLoc.setValue("timezone", timezone);
						geoLoc.setValue("country", country);
						geoLoc.setValue("locationtext", customText);
						presence.addExtension(geoLoc);
					}
					Roster.updateSupportedAutomaticPriority(presence);
					return presence;
				}
			}
		}
		
		// The incoming presence is replaced with the roster's view for the sender, so the status
		// and priority shown come from the roster, not from this packet.
		presence = con.getRoster().getPresence(presence.getFrom());
		if(presence.getFrom().contains(XMPPConnector.getInstance(this).getConfig().getOwnJid())){
			presence.setStatus(XMPPConnector.getInstance(this).getConfig().getLatestFreeText());
			if(isUpdatedManualTabletPresence && presence.getPriority() == -10){
				//HACK for manual and automatic distinction. automatic data coming after manual will collapse client presence - we revert it back.
				presence.setPriority(0);
			}
		}
		return presence;
	}

	/**
	 * Forwards each new chat to the chat listeners registered with XMPPConnector.
	 */
	@Override
	public void chatCreated(final Chat chat, final boolean createdLocally) {
				final ArrayList<ChatManagerListener> listeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getChatManagerListeners();
				Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "chatCreated listeners:"+listeners.size());
				for (ChatManagerListener chatManagerListener : listeners) {
					chatManagerListener.chatCreated(chat, createdLocally);
				}
	}

	/**
	 * Strips the resource from the inviter, so "bob@host/phone" becomes "bob@host"; an inviter
	 * starting with "/" or having none is passed on unchanged.
	 */
	@Override
	public void invitationReceived(Connection conn, String room, String inviter,
			String reason, String password, org.jivesoftware.smack.packet.Message message) {
		Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "multichat invitation received");
		final ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(this).getHolder().getCoreEventsListeners();
		
	    if(!TextUtils.isEmpty(inviter)) {
	        int index = inviter.indexOf("/");
	        if(index > 0) {
	            inviter = inviter.substring(0, index);
	        }
	    }
		for (CoreEventsListener coreListener : listeners) {
			coreListener.onGroupChatInvitationReceived(room, inviter, password);
		}
	}

	/**
	 * Receives only subscription presences, because of the filter in registerListeners; for a
	 * known contact it stores the subscription type and answers according to the awaiting set,
	 * while an unknown sender's subscribe request goes to the subscription listeners.
	 */
	@Override
	public void processPacket(Packet packet) {
		Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "processPacket()#started   packet=" + packet);
		Presence presence = (Presence) packet;
		String user = StringUtils.parseBareAddress(presence.getFrom());
		if(TextUtils.isEmpty(user)){
			return;
		}
		user = user.toLowerCase();
		RosterEntry rosterEntry = con.getRoster().getEntry(user);
		if(rosterEntry != null){
			final ItemType type = rosterEntry.getType();
			final ItemStatus status = rosterEntry.getStatus();
			String subscribtionType;
			if((ItemType.none.equals(type) || ItemType.from.equals(type)) && ItemStatus.SUBSCRIPTION_PENDING.equals(status)){
				subscribtionType = EXTENDED_CONTACT_XMPPSUBSCRIPTIONTYPE_REQUESTED;
			} else {
				subscribtionType = type.name();
			}
			XMPPConnector.getInstance(this).updateSubscribtionType(user, subscribtionType);
			
			// A subscribe request is granted automatically if this user asked first or the
			// subscription is already mutual; otherwise listeners ask the user.
			if(presence.getType() == Type.subscribe){
				boolean handled = false;
				
				if(subscribtionAwaiter.contains(user)){
					subscribtionAwaiter.remove(user);//we are waiting
					replySubscribed(user);
					handled = true;
				}
				
				if(!handled && type == ItemType.both){
					replySubscribed(user);
					handled = true;
				}
				
				if(!handled){
					final ArrayList<SubscribtionListener> listeners = XMPPConnector.getInstance(this).getHolder().getSubscriptionListeners();
					for (SubscribtionListener subscribtionListener : listeners) {
						subscribtionListener.onSubscribeRequested(user);
					}
				}
			} else if(presence.getType() == Type.unsubscribe) {
				replyUnSubscribed(user);
				sendUnSubscribe(user);
			} else if(presence.getType() == Type.subscribed && type == ItemType.both){
				// Once the contact confirms and the roster shows both, nothing more is expected
				// from them.
				subscribtionAwaiter.remove(user);//we can remove him
			} else if(presence.getType() == Type.unsubscribed && type != ItemType.none){
				// If the contact withdraws while some relation is still left, this side withdraws
				// too.
				sendUnSubscribe(user);
			}
				
		} else {
			if(presence.getType() == Type.subscribe){
				final ArrayList<SubscribtionListener> listeners = XMPPConnector.getInstance(this).getHolder().getSubscriptionListeners();
				for (SubscribtionListener subscribtionListener : listeners) {
					subscribtionListener.onSubscribeRequested(user);
				}
			}
		}
		Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "processPacket()#finished");
	}

	/**
	 * Sends unsubscribed to the user; a send failure is only logged.
	 */
	private void replyUnSubscribed(String user) {
		Presence replyPresence = new Presence(Type.unsubscribed);
		replyPresence.setTo(user);
		try {
			con.sendPacket(replyPresence);
		} catch (Exception e) {
			Logger.logError(getClass().getPackage().getName(), "", e);
		}
	}

	/**
	 * Adds the user to the roster first when absent, using the JID as display name and no groups,
	 * then grants the subscription.
	 */
	private void replySubscribed(String user) {
		RosterEntry rosteEntry = con.getRoster().getEntry(user);
		if(rosteEntry == null){
			try {
				con.getRoster().createEntry(user, user, new String[0]);//TODO fix me - proper grouping
			} catch (Exception e) {
				Logger.logError(getClass().getPackage().getName(), "", e);
			}
		}
		
		Presence replyPresence = new Presence(Type.subscribed);
		replyPresence.setTo(user);
		try {
			con.sendPacket(replyPresence);
		} catch (Exception e) {
			Logger.logError(getClass().getPackage().getName(), "", e);
		}
	}

	/**
	 * Sends a subscribe request and, unless the contact already has type from, remembers the user
	 * so their matching request is granted without a prompt. A roster error reaches listeners as
	 * onUnSubscribeFailed.
	 */
	private void sendSubscribe(String userId) {
		try {
			RosterEntry rosterEntry = con.getRoster().getEntry(userId);
			if(rosterEntry != null && rosterEntry.getType() != ItemType.from){
				subscribtionAwaiter.add(userId.toLowerCase());
			}
			
			Presence presence = new Presence(Type.subscribe);
			presence.setTo(userId);
			try {
				con.sendPacket(presence);
			} catch (Exception e) {
				Logger.logError(getClass().getPackage().getName(), "", e);
			}
		} catch (Exception e) {
			Logger.logError(getClass().getPackage().getName(), "", e);
			final ArrayList<SubscribtionListener> listeners = XMPPConnector.getInstance(this).getHolder().getSubscriptionListeners();
			for (SubscribtionListener subscribtionListener : listeners) {
				subscribtionListener.onUnSubscribeFailed(userId);
			}
		}
	}
	
	/**
	 * Sends unsubscribe to the user; a send failure is only logged, while the outer handler
	 * reports onUnSubscribeFailed.
	 */
	private void sendUnSubscribe(String userId) {
		try {
			Presence presence = new Presence(Type.unsubscribe);
			presence.setTo(userId);
			try {
				con.sendPacket(presence);
			} catch (Exception e) {
				Logger.logError(getClass().getPackage().getName(), "", e);
			}
		} catch (Exception e) {
			Logger.logError(getClass().getPackage().getName(), "", e);
			final ArrayList<SubscribtionListener> listeners = XMPPConnector.getInstance(this).getHolder().getSubscriptionListeners();
			for (SubscribtionListener subscribtionListener : listeners) {
				subscribtionListener.onUnSubscribeFailed(userId);
			}
		}
	}

	/**
	 * Joins the room or, if joining fails, creates it; only when creation also fails are listeners
	 * told, with registration required detected by the "registration-required(407)" text in the
	 * error message.
	 */
	private void createOrJoinGroupChat(final String uri, final List<String> roomParticipants) {
		new Thread(){
			public void run() {
				Looper.prepare();
				final UserConfiguration config = XMPPConnector.getInstance(XMPPCommunicationService.this).getConfig();
				final MultiUserChat newChat = new MultiUserChat(con, uri);
				try {
					newChat.join(config.getOwnJid(), config.getFirstName(), config.getLastName());
				} catch (Exception e) {
					try {
						Logger.logError(getClass().getPackage().getName(), e.getMessage());
						createRoom(config, newChat);
					} catch (Exception exp) {
						Logger.logError(getClass().getPackage().getName(), exp.getMessage());
						boolean isRegistrationRequired = exp != null && exp.getMessage() != null ? exp.getMessage().contains("registration-required(407)") : false;
						final ArrayList<CoreEventsListener> coreListeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getCoreEventsListeners();
						for (CoreEventsListener coreEventsListener : coreListeners) {
							coreEventsListener.onGroupChatRoomJoinFailed(uri, isRegistrationRequired);
						}
						return;
					}
				}

				// Invitations use the jabber:x:conference extension sent through the room; failed
				// or empty participants are skipped without notice.
				if(roomParticipants != null){
					for (String participant : roomParticipants) {
						if(TextUtils.isEmpty(participant)){
							continue;
						}
						final GroupChatInvitation groupChatInvitation = new GroupChatInvitation(newChat.getRoom());
						final org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(participant);
						m.addExtension(groupChatInvitation);
						try {
							newChat.sendMessage(m);
						} catch (Exception e) {
							continue;
						}
					}
				}
				
				RoomInfo info = null;
				try {
					info = MultiUserChat.getRoomInfo(con, uri);
				} catch (Exception e1) {
					Logger.logError(getClass().getPackage().getName(), "Failed to retrieve room info! ", e1);
				}
				
				XmppRoom room = new XmppRoom();
				room.setChat(newChat);
				room.setRoomJid(uri);
				// Room type is picked in order members-only, then persistent, then ad hoc; missing
				// info also gives ad hoc.
				if(info != null && info.isMembersOnly()){
					room.setRoomType("members_only_room_type");
				} else if(info != null && info.isPersistent()){
					room.setRoomType("persistent_room_type");
				} else {
					room.setRoomType("add_hoc_room_type");
				}

				if(info != null && !TextUtils.isEmpty(info.getName())){
					room.setRoomName(info.getName());
				}
				// The room is reported even when its info could not be fetched; the name then
				// stays unset.
				onGroupChatCreated(room, config);
			}
		}.start();
	}

	/**
	 * Always creates a new room at the given address, called after a UniqueIQ reply; any failure
	 * in creation or invites reports join failure, the same way createOrJoinGroupChat does.
	 */
	private void createGroupChat(final String uri, final List<String> roomParticipants) {
		new Thread(){
			public void run() {
				Looper.prepare();
				final UserConfiguration config = XMPPConnector.getInstance(XMPPCommunicationService.this).getConfig();
				final MultiUserChat newChat = new MultiUserChat(con, uri);
				try {
					// a) create a new, empty room
					createRoom(config, newChat);
					// b) invite the participants
					if(roomParticipants != null){
						for (String participant : roomParticipants) {
							if(TextUtils.isEmpty(participant)){
								// skip empty participant - data issue
								continue;
							}
							final GroupChatInvitation groupChatInvitation = new GroupChatInvitation(newChat.getRoom());
							final org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(participant);
							m.addExtension(groupChatInvitation);
							try {
								newChat.sendMessage(m);
							} catch (Exception e) {
								continue;
							}
						}
					}
				} catch (Exception exp) {
					Logger.logError(getClass().getPackage().getName(), exp.getMessage());
					boolean isRegistrationRequired = exp != null && exp.getMessage() != null ? exp.getMessage().contains("registration-required(407)") : false;
					final ArrayList<CoreEventsListener> coreListeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getCoreEventsListeners();
					for (CoreEventsListener coreEventsListener : coreListeners) {
						coreEventsListener.onGroupChatRoomJoinFailed(uri, isRegistrationRequired);
					}
					return;
				}

				XmppRoom room = new XmppRoom();
				room.setChat(newChat);
				room.setRoomJid(uri);
				room.setRoomType("add_hoc_room_type");
				onGroupChatCreated(room, config);
			}
		}.start();
	}
	
	/**
	 * Creates the personal room as persistent, non-public and non-anonymous with no history fetch,
	 * records it in the own vCard, then leaves it. A newer room already in the vCard causes this
	 * one to be destroyed; otherwise a given old room is destroyed.
	 */
	private void createMyRoom(final String uri, final String oldRoomId) {
		new Thread(){
			public void run() {
				Looper.prepare();
				UserConfiguration config = XMPPConnector.getInstance(XMPPCommunicationService.this).getConfig();
				MultiUserChat newChat = new MultiUserChat(con, uri);
				try {
					newChat.create(config.getOwnJid(), config.getFirstName(), config.getLastName());
					final ArrayList<String> values = new ArrayList<String>();
					values.add("nonanonymous");
					final Form form = newChat.getConfigurationForm();
					final Form submitForm = form.createAnswerForm();
					submitForm.setAnswer("muc#maxhistoryfetch", "0");
					submitForm.setAnswer("muc#roomconfig_publicroom", false);
					submitForm.setAnswer("muc#roomconfig_persistentroom", true);
					submitForm.setAnswer("muc#roomconfig_anonymity", values);
					newChat.sendConfigurationForm(submitForm);
					
					// The vCard is checked and written before leaving so that a concurrent creator
					// sees the stored ID and discards its duplicate.
					boolean isUsedRoom = saveOwnRoomID(uri, oldRoomId);
					newChat.leave();
					if(!isUsedRoom){
						// another room is already stored in the vCard, so the new one is not needed
						newChat.destroy("", "");
					} else if (!TextUtils.isEmpty(oldRoomId)){
						// the old room was replaced, so it can be destroyed
						MultiUserChat multiUserChat = new MultiUserChat(con, oldRoomId);
						multiUserChat.destroy("", "");
					}
				} catch (Exception e) {
					Logger.logError(getClass().getPackage().getName(), e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Returns false without writing when the vCard already names a room other than oldRoomId.
	 * Otherwise it stores the Base64 room ID, keeping call ID and webcollab URL, saves and
	 * notifies, then reports the new room to listeners; an exception while loading or saving is
	 * logged and the result is still true.
	 */
	private boolean saveOwnRoomID(String uri, String oldRoomId) {
		boolean isOldRoomUsed = false;
		String ownSipUri = null;
		String ownRoomId = uri;		
		String ownCallId = null;
		byte[] ownAvatar = null;
		try {
			final ExtendedVCard ownVCard = new ExtendedVCard();
			synchronized (vCardLock) {
				ownVCard.load(con);
				String chatRoomId = ownVCard.getChatRoomId();
				try {
					chatRoomId = new String(Base64.decode(chatRoomId, Base64.NO_WRAP));
				} catch (Exception e) {
					Logger.logError(getClass().getPackage().getName(), "Cannot decode ownRoomId", e);
				}
				// An empty stored ID, or one equal to the room being replaced, lets the write go
				// ahead.
				if(!TextUtils.isEmpty(chatRoomId) && !chatRoomId.equals(oldRoomId)){
					isOldRoomUsed = true;
					return false;
				}
				
				ownAvatar = ImageScaleUtils.getDownscaledAvatarByteArray(ownVCard.getAvatar());
				ownSipUri = ownVCard.getSipUri();
				ownCallId = ownVCard.getCallRoomId();
				String ownWebcollabUrl = ownVCard.getWebcollabUrl();
				String newId = Base64.encodeToString(ownRoomId.getBytes(), Base64.NO_WRAP);
				ownVCard.saveConfValues(newId, ownCallId, ownWebcollabUrl);
				saveVcardAndNotifyUpdate(ownVCard);
			}
		} catch (Exception e) {
			Logger.logError(getClass().getPackage().getName(), "", e);
		}
		// Listeners get bridge data read from the room itself, with the call ID from the vCard, if
		// any, as the number.
		ownCallId = parseOwnCallId(ownCallId);
		RoomBridgeData data = getMyRoomInfoData(ownRoomId);
		if(!TextUtils.isEmpty(ownCallId)){
			data.setVCardNumber(ownCallId);
		}
		final ArrayList<CoreEventsListener> coreListeners = XMPPConnector.getInstance(this).getHolder().getCoreEventsListeners();
		for (CoreEventsListener coreEventsListener : coreListeners) {
			coreEventsListener.onOwnVCardRetrieved(ownSipUri, ownAvatar, ownRoomId, data);
		}
		
		// Evaluates to true here, since the only path that sets the flag returns before this
		// point.
		return !isOldRoomUsed;
	}


	/**
	 * Tells listeners about the room, stores it through XMPPConnector, then sends each current
	 * occupant a presence with an extra userinfo extension holding the XML-escaped first and last
	 * names.
	 */
	private void onGroupChatCreated(XmppRoom newChat, UserConfiguration config) {
		final ArrayList<CoreEventsListener> coreListeners = XMPPConnector.getInstance(this).getHolder().getCoreEventsListeners();
		for (CoreEventsListener coreEventsListener : coreListeners) {
			coreEventsListener.onGroupChatRoomCreated(newChat);
		}
		XMPPConnector.getInstance(getApplicationContext()).updateRoom(newChat.getRoomJid(), newChat.getRoomName(), newChat.getRoomType());
		Iterator<String> occupants = newChat.getChat().getOccupants();
		while (occupants.hasNext()) {
			String occupant = occupants.next();
			final Presence presence = new Presence(Type.available);
			// The presence appears to come from the room JID with the user name as resource, the
			// same form a MUC occupant address takes.
			presence.setFrom(newChat.getRoomJid() + "/" + config.getUser());
			presence.setTo(occupant);
			presence.addExtension(new MUCUser());
			presence.addExtension(new PacketExtension() {
				public String toXML() {
					return "<x xmlns=\"urn:xmpp:belrito:userinfo\"><firstname>" + StringUtils.escapeForXML(config.getFirstName()) + "</firstname><lastname>" + StringUtils.escapeForXML(config.getLastName()) + "</lastname></x>";
				}

				public String getNamespace() {
					return "urn:xmpp:belrito:userinfo";
				}

				public String getElementName() {
					return "x";
				}
			});
			try {
				con.sendPacket(presence);
			} catch (Exception e) {
				Logger.logError(getClass().getPackage().getName(), "", e);
			}
		}
	}


	/**
	 * Creates a room owned by this user, turns off public listing and sets the history size from
	 * configuration; a creation failure propagates to the caller.
	 */
	private void createRoom(UserConfiguration config, MultiUserChat newChat)
			throws Exception {
		newChat.create(config.getOwnJid(), config.getFirstName(), config.getLastName());
		final Form form = newChat.getConfigurationForm();
		final Form submitForm = form.createAnswerForm();
		submitForm.setAnswer("muc#roomconfig_publicroom", false);
		submitForm.setAnswer("muc#maxhistoryfetch", config.getRoomHistorySize());
		newChat.sendConfigurationForm(submitForm);
	}

	/**
	 * Wraps a single participant or marker in a list for the main overload.
	 */
	protected void retrieveUniqueUri(String roomParticipant) {
		final ArrayList<String> roomParticipants = new ArrayList<String>();
		roomParticipants.add(roomParticipant);
		retrieveUniqueUri(roomParticipants);
	}
	/**
	 * Asks the MUC service for a unique room ID; the reply arrives asynchronously at the UniqueIQ
	 * listener, which finds the participants by this packet's ID. A send failure is ignored and
	 * the stored list then stays in the map.
	 */
	protected void retrieveUniqueUri(ArrayList<String> roomParticipants) {
		UserConfiguration config = XMPPConnector.getInstance(this).getConfig();
		if(TextUtils.isEmpty(service)){
			initGroupChatRoom();
		}
		UniqueIQ iq = new UniqueIQ();
        iq.setFrom(config.getOwnJid() + "/" + config.getResource());
        iq.setTo(service);
        iq.setType(IQ.Type.GET);
        // Stored before sending so a fast reply cannot arrive before its participants are
        // recorded.
        initialParrticipants.put(iq.getPacketID(), roomParticipants);
		try {
			con.sendPacket(iq);
		} catch (Exception e) {
		}
	}

	/**
	 * Takes the first MUC service the server lists; with none or on error the field keeps its
	 * previous value.
	 */
	private void initGroupChatRoom() {
		Collection<String> adresses;
		try {
			adresses = MultiUserChat.getServiceNames(con);
		
			if(adresses != null && adresses.size() != 0){
				service = adresses.iterator().next();
			}
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Returns the discovered pubsub service, or a fixed fallback address when discovery finds
	 * nothing.
	 */
	private String getPubSubService(){
		if(TextUtils.isEmpty(pubSubService)){
			initPubSubService();
		}
		return TextUtils.isEmpty(pubSubService) ? "pubsub.chatserver.example" : pubSubService;
	}
	 
	/**
	 * Takes the first pubsub service from PubSubUtils; errors leave the field empty so the next
	 * call tries again.
	 */
	private void initPubSubService() {
		Collection<String> adresses;
		try {
			adresses = PubSubUtils.getServiceNames(con);
		
			if(adresses != null && adresses.size() != 0){
				pubSubService = adresses.iterator().next();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Disconnects with an unavailable presence, resets AppState and the MUC service, tells
	 * listeners, drains the wake lock and stops the service; it runs on a worker thread started by
	 * STOP.
	 */
	private void stopService() {
		final Presence presence = new Presence(Type.unavailable);
		con.disconnect(presence);
		XMPPConnector.getInstance(this).getAppState().setState(AppState.OFFLINE);
		XMPPConnector.getInstance(this).getAppState().clearAppState();
		service = null;
		ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(this).getHolder().getCoreEventsListeners();
		for (CoreEventsListener coreEventsListener : listeners) {
			coreEventsListener.onDisconnect();
		}
		// Clearing the flag first stops the packet callbacks from taking the lock again, then
		// every outstanding reference count is released.
		synchronized (partialLock) {
			shouldHoldLock = false;
			while(partialLock.isHeld()){
				partialLock.release();
			}
		}
		stopSelf();
	}

	/**
	 * Called by the connection before each send; with shouldHoldLock set it takes one count on the
	 * wake lock, which onPacketSent gives back.
	 */
	@Override
	public void onSendingPacket(Packet packet) {
		if(XMPPConnector.getInstance(this).getConfig().isShouldLogPackets()){
			Logger.logPacket(packet, true);
		}
		synchronized (partialLock) {
			if(shouldHoldLock){
				partialLock.acquire();
			}
		}
	}

	/**
	 * Releases one count after a send; the isHeld check avoids releasing a lock with no count
	 * left.
	 */
	@Override
	public void onPacketSent() {
		synchronized (partialLock) {
			if(shouldHoldLock){
				if(partialLock.isHeld()){
					partialLock.release();
				}
			}
		}
	}

	/**
	 * Takes one count when a packet starts arriving, matched by onPacketReceived.
	 */
	@Override
	public void onReceivingPacket() {
		synchronized (partialLock) {
			if(shouldHoldLock){
				partialLock.acquire();
			}
		}
	}

	/**
	 * Releases the count taken in onReceivingPacket once the packet is processed.
	 */
	@Override
	public void onPacketReceived() {
		synchronized (partialLock) {
			if(shouldHoldLock){
				if(partialLock.isHeld()){
					partialLock.release();
				}
			}
		}
	}

	/**
	 * Dispatches service commands on the main looper; slow work starts new threads, while the
	 * background-mode and presence-rule IQs and listener removal run here directly.
	 */
	private class XMPPHandler extends Handler {
		/**
		 * Set by STOP and never cleared for this service instance, so after it every later command
		 * is ignored except STOP, which still reports onDisconnect.
		 */
		private boolean hasFinished = false;

		@Override
		public void handleMessage(Message msg) {
			final Bundle data = msg.getData();
			int xmppExtra = data.getInt(XMPP_COMMAND_EXTRA);
			Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "received command");
			// After stop there is no live connection, so STOP only confirms disconnection to
			// listeners.
			if(hasFinished){
				if(xmppExtra == XMPP_COMMAND_STOP){
					//forcing disconnected state - no connection in this state
					ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getCoreEventsListeners();
					for (CoreEventsListener coreEventsListener : listeners) {
						coreEventsListener.onDisconnect();
					}
				}
			} else if(xmppExtra == XMPP_COMMAND_START){
				// START runs regardless of connection state and turns wake-lock tracking on before
				// logging in on its own thread.
				Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_START");
				new Thread(){
					@Override
					public void run() {
						shouldHoldLock = true;
						int mode = data.getInt(XMPP_COMMAND_PRIORITY_EXTRA);
						String status = data.getString(XMPP_COMMAND_STATUS_EXTRA);
						boolean isReconnect = data.getBoolean(XMPP_COMMAND_RECONNECT_EXTRA);
						handleXmppStart(mode, status, isReconnect);
					}
				}.start();
			} else if(con == null || !con.isConnected() || !con.isAuthenticated()){
				// Without an authenticated connection any command other than START is dropped;
				// STOP still reports onDisconnect so callers are not left waiting.
				if(xmppExtra == XMPP_COMMAND_STOP){
					final ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getCoreEventsListeners();
					for (CoreEventsListener coreEventsListener : listeners) {
						coreEventsListener.onDisconnect();
					}
				}
			} else {
				// Common extras read once for all cases; each may be null when the command does
				// not use it.
				final String userId = data.getString(XMPP_COMMAND_USER_EXTRA);
				final String userName = data.getString(XMPP_COMMAND_USER_NAME_EXTRA);
				final Roster roster = con.getRoster();
				final String roomId = data.getString(XMPP_COMMAND_ROOM_ID_EXTRA);
				final ArrayList<String> userIdList = data.getStringArrayList(XMPP_COMMAND_USER_LIST_EXTRA);
				// The guest IQ is the one delivered by onGuestClientRequestReceived, sent back
				// through the intent to answer the request.
				final GuestIQ iq = (GuestIQ) data.getSerializable(XMPP_COMMAND_GUEST_IQ_EXTRA);
				
				final UserConfiguration config = XMPPConnector.getInstance(XMPPCommunicationService.this).getConfig();
				switch (xmppExtra) {
				
				case XMPP_COMMAND_RETRIEVE_ROOM_LIST://TODO check impact
					// Looks up the MUC service if needed and lists its rooms; on error listeners
					// receive an empty collection.
					new Thread(){
						public void run() {
							if(TextUtils.isEmpty(service)){
								initGroupChatRoom();
							}
							Collection<HostedRoom> rooms = new ArrayList<HostedRoom>();
							try {
								rooms = MultiUserChat.getHostedRooms(con, service);
							} catch (Exception e) {
								Logger.logError(getClass().getPackage().getName(), "", e);
							}

							Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "already connected!");
							final ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getCoreEventsListeners();
							for (CoreEventsListener coreEventsListener : listeners) {
								coreEventsListener.onRoomsRetrieved(rooms);
							}
						};
					}.start();
					
					break;
				case XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER:
					Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER");
					final RoomBridgeData myRoomData = (RoomBridgeData) data.getSerializable(XMPP_COMMAND_MY_ROOM_DATA_EXTRA);
					// Room number update touches both the room configuration and the vCard, so it
					// runs off the main thread.
					new Thread(){
						@Override
						public void run() {
							updateMyRoomNumber(myRoomData);
						}
					}.start();
					break;
				case XMPP_COMMAND_UPDATE_MY_ROOM_ID:
					Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER");
					final String id = data.getString(XMPP_COMMAND_MY_ROOM_ID_EXTRA);
					new Thread(){
						@Override
						public void run() {
							updateMyRoomId(id);
						}
					}.start();
					break;
				case XMPP_COMMAND_UPDATE_ROOM_INFO:
					// Refreshes one stored room from server disco: type becomes persistent or ad
					// hoc, name and bridge data are updated and listeners get the room; unknown
					// rooms or missing info end quietly.
					new Thread(){
						@Override
						public void run() {
							if(!TextUtils.isEmpty(roomId)){
								try {
									RoomInfo roomInfo = MultiUserChat.getRoomInfo(con, roomId);
									XmppRoom room = XMPPConnector.getInstance(getApplicationContext()).getRoom(roomId);
									if(roomInfo == null || room == null){
										return;
									}
									if(roomInfo.isPersistent()){
										room.setRoomType("persistent_room_type");
									} else {
										room.setRoomType("add_hoc_room_type");
									}
									if(!TextUtils.isEmpty(roomInfo.getName())){
										room.setRoomName(roomInfo.getName());
									}
									RoomBridgeData data = new RoomBridgeData();
									populateRoomConferenceData(data, roomInfo);
									room.setData(data);
									XMPPConnector.getInstance(getApplicationContext()).updateRoom(room.getRoomJid(), room.getRoomName(), room.getRoomType());
									final ArrayList<CoreEventsListener> coreListeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getCoreEventsListeners();
									for (CoreEventsListener coreEventsListener : coreListeners) {
										coreEventsListener.onRoomInfoUpdated(room);
									}
								} catch (Exception e1) {
									Logger.logError(getClass().getPackage().getName(), "Failed to retrieve room info! ", e1);
								}
								
							}
						}
					}.start();
					break;
				case XMPP_COMMAND_START_BG_MODE:
					// Asks the server to start background mode; the reply is not tracked.
					BackgroundModeIQ bgModeIqStart = new BackgroundModeIQ();
					bgModeIqStart.setType(IQ.Type.SET);
					bgModeIqStart.setEnabled(true);
					
					try {
						con.sendPacket(bgModeIqStart);
					} catch (Exception e) {
						Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
					}
					break;
					
				case XMPP_COMMAND_STOP_BG_MODE:
					BackgroundModeIQ bgModeIqStop = new BackgroundModeIQ();
					bgModeIqStop.setType(IQ.Type.SET);
					bgModeIqStop.setEnabled(false);
					
					try {
						con.sendPacket(bgModeIqStop);
					} catch (Exception e) {
						Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
					}
					break;
				case XMPP_COMMAND_GET_MY_ROOM_CALL_BRIDGE_DATA:
					Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_GET_MY_ROOM_CALL_BRIDGE_DATA");
					
					// The download thread is itself started from a new thread, so constructor work
					// stays off the main looper.
					new Thread(){
						public void run() {
							try {
								new MyRoomCallBridgeDownloadThread(XMPPCommunicationService.this, con, config, true, getPubSubService()).start();
							} catch (Exception e) {
							}
						}
					}.start();
					break;
				case XMPP_COMMAND_SET_MY_ROOM_CALL_BRIDGE_DATA:
					Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_SET_MY_ROOM_CALL_BRIDGE_DATA");
					final String bridgeXml = data.getString(XMPP_COMMAND_MY_ROOM_CALL_BRIDGE_EXTRA);
					new Thread(){
						@Override
						public void run() {
							new MyRoomCallBridgeUploadThread(con, config, bridgeXml, getPubSubService()).start();
						}
					}.start();
					break;
				case XMPP_COMMAND_GET_CUSTOM_PRESENCE_RULES:
					// The reply reaches listeners through the rules packet listener set up in
					// registerListeners.
					CustomPresenceRulesIQ cprIqGet = new CustomPresenceRulesIQ();
					
					cprIqGet.setType(IQ.Type.GET);
					try {
						con.sendPacket(cprIqGet);
					} catch (Exception e) {
						Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
					}
					break;
				case XMPP_COMMAND_SET_CUSTOM_PRESENCE_RULES:
					// Uploads the full rule list from the extras; a server rejection comes back as
					// an error IQ handled by the rules listener.
					CustomPresenceRulesIQ cprIqSet = new CustomPresenceRulesIQ();
					ArrayList<CustomPresenceRule> rules = (ArrayList<CustomPresenceRule>) data.getSerializable(XMPP_COMMAND_CUSTOM_PRESENCE_RULES_EXTRA);
					cprIqSet.setRules(rules);
					cprIqSet.setType(IQ.Type.SET);
					try {
						con.sendPacket(cprIqSet);
					} catch (Exception e) {
						Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
					}
					break;
				case XMPP_COMMAND_GET_ROOM_GUEST_LINK_DATA:
					// Guest link data is "seed,name", for example "s1,Team"; it stays null if
					// either part is empty or the lookup fails, and listeners get the action value
					// from the extras back unchanged.
					new Thread(){
						public void run() {
							String guestLinkData = null;
							try {
								RoomInfo info = MultiUserChat.getRoomInfo(con, roomId);
								if(!TextUtils.isEmpty(info.getSeed()) && !TextUtils.isEmpty(info.getRoomName())){
									guestLinkData = info.getSeed() + "," + info.getRoomName();
								}
							} catch (Exception e) {
							}
							
							final ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getCoreEventsListeners();
							final int action = data.getInt(XMPP_COMMAND_GUEST_LINK_ACTION_EXTRA);
							for (CoreEventsListener coreEventsListener : listeners) {
									coreEventsListener.onRoomsGuestLinkDataRetrieved(guestLinkData, roomId, action);
							}
						};
					}.start();
					break;
				case XMPP_COMMAND_RESET_ROOM_GUEST_LINK_DATA:
					new Thread(){
						public void run() {
							// Owner query to the room with a reset element, asking the server to
							// renew the room's guest link data.
							IQ iq = new IQ() {
								
								@Override
								public String getChildElementXML() {
									return "<query xmlns=\"http://jabber.org/protocol/muc#owner\"><x xmlns=\"urn:xmpp:belrito:guestclient:reset\"/></query>";
								}
							};
							iq.setTo(roomId);
							iq.setType(IQ.Type.SET);
							try {
								con.sendPacket(iq);
							} catch (Exception e) {
								Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
							}
						};
					}.start();
					break;
				case XMPP_COMMAND_ACCEPT_ROOM_GUEST_CLIENT_JOIN:
					new Thread(){
						public void run() {
							// Accepting answers the stored request with status 1 and its room ID;
							// rejecting, below, sends status 2 and also echoes the guest's names.
							GuestIQ newIq = new GuestIQ();
							newIq.setType(IQ.Type.RESULT);
							newIq.setTo(iq.getFrom());
							newIq.setStatus(1);
							newIq.setRoomID(iq.getRoomID());
							
							try {
								con.sendPacket(newIq);
							} catch (Exception e) {
								Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
							}
						}
					}.start();
					break;
				case XMPP_COMMAND_REJECT_ROOM_GUEST_CLIENT_JOIN:
					new Thread(){
						public void run() {
							GuestIQ newIq = new GuestIQ();
							newIq.setType(IQ.Type.RESULT);
							newIq.setTo(iq.getFrom());
							newIq.setStatus(2);
							newIq.setRoomID(iq.getRoomID());
							newIq.setFirstName(iq.getFirstName());
							newIq.setLastName(iq.getLastName());
							
							try {
								con.sendPacket(newIq);
							} catch (Exception e) {
								Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
							}
						}
					}.start();
					break;
				case XMPP_COMMAND_UPDATE_ADDRESSBOOK:
					final String timestamp = data.getString(XMPP_COMMAND_TIMESTAMP_EXTRA);
					// Only an addressbook still pending for that timestamp is uploaded; otherwise
					// the command does nothing.
					Addressbook addressbook = XMPPConnector.getInstance(XMPPCommunicationService.this).getAddressbookManager().retrievePendingAddressbook(timestamp);
					if(addressbook != null){
						final String addressbookXml = addressbook.toXML();
						
						new Thread(){
							public void run() {
								new ContactStoreUploadThread(XMPPCommunicationService.this, con, config, timestamp, addressbookXml, getPubSubService()).start();
							};
						}.start();
					}
					
					break;
				case XMPP_COMMAND_GET_EXTENDED_STORAGE_TIMESTAMP:
					break;
				case XMPP_COMMAND_CHECK_ADDRESSBOOK:
					new Thread(){
						public void run() {
							try {
								new ContactStoreDownloadThread(XMPPCommunicationService.this, con, config, false, getPubSubService()).start();
							} catch (Exception e) {
							}
						}
					}.start();
					
					break;
				case XMPP_COMMAND_PING:
					new Thread(){
						@Override
						public void run() {
							// Manual XMPP ping to the configured host; the reply is not waited
							// for.
							IQ pingIq = new IQ() {
								
								@Override
								public String getChildElementXML() {
									return "<ping xmlns=\"urn:xmpp:ping\"/>";
								}
							};
							pingIq.setFrom(config.getOwnJid());
							pingIq.setTo(config.getHost());
							pingIq.setType(IQ.Type.GET);
							try {
								con.sendPacket(pingIq);
							} catch (Exception e) {
								Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
							}
						}
					}.start();
					break;
				case XMPP_COMMAND_UPDATE_SIP_URI:
					Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_UPDATE_VCARD");
					final String sipUri = data.getString(XMPP_COMMAND_SIP_URI_EXTRA);
					new Thread(){
						@Override
						public void run() {
							updateSipUri(sipUri);
						}
					}.start();
					
					break;
				case XMPP_COMMAND_UPDATE_AVATAR:
					Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_UPDATE_VCARD");
					final String avatar = data.getString(XMPP_COMMAND_AVATAR_URI_EXTRA);
					new Thread(){
						@Override
						public void run() {
							updateAvatar(avatar);
						}
					}.start();
					break;
				case XMPP_COMMAND_SEND_PRESENCE:
					Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_SEND_PRESENCE");
					// Builds presence from the extras: mode, priority, an optional manual property
					// and the status; when the new-status flag is set the free text is also
					// uploaded to pubsub and stored as the latest one.
					new Thread(){
						@Override
						public void run() {
							Presence presence = new Presence(Type.available);
							presence.setMode((Mode) data.getSerializable(XMPP_COMMAND_MODE_EXTRA));
							presence.setPriority(data.getInt(XMPP_COMMAND_PRIORITY_EXTRA));
							if(data.getBoolean(XMPP_COMMAND_MANUAL_EXTRA)){
								presence.setProperty("manual", "true");
							}
							String status = data.getString(XMPP_COMMAND_STATUS_EXTRA);
							presence.setStatus(status);
							if(data.getBoolean(XMPP_COMMAND_NEW_STATUS_EXTRA)){
								new FreeTextUploadThread(con, config, status, getPubSubService()).start();
								config.setLatestFreeText(status);
							}
							try {
								con.sendPacket(presence);
							} catch (Exception e) {
								Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
							}
						}
					}.start();
					break;
				case XMPP_COMMAND_SEND_INVISIBLE_PRESENCE:
					Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_SEND_INVISIBLE_PRESENCE");
					new Thread(){
						@Override
						public void run() {
							// Invisibility is sent as unavailable with status "Invisible", the
							// same form saveVcardAndNotifyUpdate uses while invisible.
							Presence presence = new Presence(Type.unavailable);
							presence.setStatus("Invisible");
							try {
								con.sendPacket(presence);
							} catch (Exception e) {
								Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
							}
						}
					}.start();
					break;
				case XMPP_COMMAND_REMOVE_BUDDY: {
					Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_REMOVE_BUDDY");
					final RosterEntry re = roster.getEntry(userId);
					// With no roster entry the contact is removed from local storage directly,
					// since no roster push would arrive to trigger entriesDeleted.
					if(re != null){
						new Thread(){
							@Override
							public void run() {
								try {
									roster.removeEntry(re);
								} catch (Exception e) {
									Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
								}
							}
						}.start();
					} else {
						ArrayList<String> entries = new ArrayList<String>();
						entries.add(userId);
						entriesDeleted(entries);
					}
					break;
				}
				case XMPP_COMMAND_ADD_BUDDY:
					Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_ADD_BUDDY");
					new Thread(){
						@Override
						public void run() {
							try {
								// Adds the contact with the given name and no groups; the server's
								// roster push then reaches entriesAdded.
								roster.createEntry(userId, userName, new String[0]);//TODO fix me - proper grouping
							} catch (Exception e) {
								Logger.logError(XMPPCommunicationService.class.getPackage().getName(), "", e);
							}
						}
					}.start();
					break;
				case XMPP_COMMAND_SUBSCRIBE_TO_BUDDY:
					Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_SUBSCRIBE_TO_BUDDY");
					new Thread(){
						@Override
						public void run() {
							sendSubscribe(userId);
						}
					}.start();
					
					break;
				case XMPP_COMMAND_UNSUBSCRIBE_TO_BUDDY:
					Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_UNSUBSCRIBE_TO_BUDDY");
					new Thread(){
						@Override
						public void run() {
							// Withdraws this side's subscription and cancels the contact's, in
							// that order.
							sendUnSubscribe(userId);
							replyUnSubscribed(userId);
						}
					}.start();
					
					break;
				case XMPP_COMMAND_REPLY_SUBSCRIBED_TO_BUDDY:
					Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_REPLY_SUBSCRIBED_TO_BUDDY");
					new Thread(){
						@Override
						public void run() {
							// Approving a request also asks for the contact's presence in return,
							// which puts them in the awaiting set.
							replySubscribed(userId);
							sendSubscribe(userId);
						}
					}.start();
					break;
				case XMPP_COMMAND_REPLY_UNSUBSCRIBED_TO_BUDDY:
					Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_REPLY_UNSUBSCRIBED_TO_BUDDY");
					new Thread(){
						@Override
						public void run() {
							replyUnSubscribed(userId);
						}
					}.start();
					break;
				case XMPP_COMMAND_STOP:
					// Listeners are removed here, before the disconnect, so the close does not
					// trigger connectionClosed, roster or subscription callbacks.
					hasFinished = true;
					Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_STOP");
					con.removeConnectionListener(XMPPCommunicationService.this);
					con.removePacketListener(XMPPCommunicationService.this);
					con.getChatManager().removeChatListener(XMPPCommunicationService.this);
					roster.removeRosterListener(XMPPCommunicationService.this);
					new Thread(){
						@Override
						public void run() {
							stopService();
						}
					}.start();
					break;
				case XMPP_COMMAND_RENAME_BUDDY:
					Logger.logTrace(XMPPCommunicationService.class.getPackage().getName(), "XMPP_COMMAND_RENAME_BUDDY");
					new Thread(){
						@Override
						public void run() {
							final RosterEntry entry = roster.getEntry(userId);
							try {
								// Renaming reuses createEntry with the existing JID and the new
								// name; a missing entry or a failure is ignored.
								roster.createEntry(entry.getUser(), userName, new String[0]);//TODO fix me - proper grouping
								// renamed
							} catch (Exception e) {
							}
						}
					}.start();
					break;
				case XMPP_COMMAND_CREATE_GROUP_CHAT:
					new Thread(){
						@Override
						public void run() {
							// Without a room ID a unique address is requested first and the room
							// is created when the reply arrives; with one the room is joined or
							// created directly.
							if(TextUtils.isEmpty(roomId)){
								retrieveUniqueUri(userIdList);
							} else {
								createOrJoinGroupChat(roomId, userIdList);
							}
						}
					}.start();
					break;
				case XMPP_COMMAND_DECLINE_GROUP_CHAT:
					new Thread(){
						@Override
						public void run() {
							// Declines the invitation to roomId, sending the decline to userId
							// with reason "Decline".
							MultiUserChat.decline(con, roomId, userId, "Decline");
						}
					}.start();
					break;
				case XMPP_COMMAND_JOIN_GROUP_CHAT:
					new Thread(){
						@Override
						public void run() {
							// An empty room ID is reported straight away as a join failure without
							// registration required.
							if(TextUtils.isEmpty(roomId)){
								final ArrayList<CoreEventsListener> coreListeners = XMPPConnector.getInstance(XMPPCommunicationService.this).getHolder().getCoreEventsListeners();
								for (CoreEventsListener coreEventsListener : coreListeners) {
									coreEventsListener.onGroupChatRoomJoinFailed(roomId, false);
								}
							} else {
								createOrJoinGroupChat(roomId, null);
							}
						}
					}.start();
					break;

				default:
					break;
				}
			}
		}
	}
}
