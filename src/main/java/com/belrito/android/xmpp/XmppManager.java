/*
 * Connects the app to the shared XMPP connector, which it gets from XMPPConnector.getInstance, and
 * receives that connector's callbacks. loginXmpp builds the connector's configuration from the app
 * settings and the user profile, then starts the connection. Most other public methods forward to
 * the connector, adding an owner string that is the local part of the configured XMPP user name.
 * Connector callbacks are passed on to the connection listener, the contact manager, the
 * background event manager and the registered group chat listeners. Several pieces of work are
 * held while offline and run again on the next successful login: a pending room join, and guest
 * accept or reject decisions. Each guest request stays pending until it is answered, joins, or its
 * timer task expires.
 */
package com.belrito.android.xmpp;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.XMPPConnectionListener;
import com.belrito.android.common.listener.GroupChatManagementListener;
import com.belrito.android.common.module.BackgroundEventManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridge;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridgeChangeListener;
import com.belrito.xmpp.android.core.CoreEventsListener;
import com.belrito.xmpp.android.core.CustomPresenceRule;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.RosterListenerEx;
import com.belrito.xmpp.android.core.SubscribtionListener;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.core.util.UserConfiguration;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.belrito.xmpp.android.logger.Logger;
import com.welmelin.android.common.util.CommonFunction;
import com.welmelin.android.common.util.ContactUtils;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;

public class XmppManager implements SubscribtionListener, CoreEventsListener, RosterListenerEx {

	/**
	 * Set on every loginXmpp call and null before the first one, so every callback checks it for
	 * null before using it.
	 */
	private XMPPConnectionListener connectionListener;
	private ClientCommonApplication app = ClientCommonApplication.getInstance();
	private XMPPConnector xmppConnector;
	/**
	 * Holds one room id that handleJoinGroupChat could not join while disconnected. A later id
	 * replaces an earlier one. onLoginSuccsessfull joins it and then clears it.
	 */
	private String waitingRoomJoinId;
	private ArrayList<GroupChatManagementListener> groupChatManagementListeners;
	private INotificationListener typingNotificationListener;
	/**
	 * Guest requests that still need an answer. The newest is on top, and peek() gives the request
	 * shown in the pending-guest notification.
	 */
	private Stack<GuestIQ> pendingGuestsStack = new Stack<GuestIQ>();
	/**
	 * Accept decisions made while offline. onLoginSuccsessfull sends them through acceptGuest,
	 * which also removes them from this list.
	 */
	private ArrayList<GuestIQ> waitingAcceptedGuests = new ArrayList<GuestIQ>();
	/**
	 * Reject decisions made while offline. onLoginSuccsessfull sends them through rejectGuest.
	 */
	private ArrayList<GuestIQ> waitingRejectedGuests = new ArrayList<GuestIQ>();
	/**
	 * Room JID to MultiUserChat. Filled by onGroupChatRoomCreated and emptied on connection loss
	 * and on disconnect, so getRoom returns null for every room until it is created or joined
	 * again.
	 */
	private HashMap<String, MultiUserChat> roomMap = new HashMap<String, MultiUserChat>();

	/**
	 * A single timer thread runs the timeout tasks for all guest requests.
	 */
	private Timer guestTimeoutTimer = new Timer();
	/**
	 * Lets stopGuestIQTimeout find the timeout task for a request so it can cancel it when the
	 * request is answered first.
	 */
	private HashMap<GuestIQ, GuestIQTimerTask> guestTimeoutTimerTaskMap = new HashMap<GuestIQ, GuestIQTimerTask>(); 
	private CustomPresenceRulesListener customPresenceRulesListener;
	public static final String GUEST_IQ_SUB_TAG = "GUEST_IQ";
	
	/**
	 * The connector is a shared instance, so this object registers itself as subscription,
	 * core-event and roster listener on that shared holder. The callbacks below depend on this
	 * registration.
	 */
	public XmppManager() {
		xmppConnector = XMPPConnector.getInstance(app);
		xmppConnector.getHolder().addSubscribtionListener(this);
		xmppConnector.getHolder().addCoreEventsListener(this);
		xmppConnector.getHolder().addRosterListener(this);
		groupChatManagementListeners = new ArrayList<GroupChatManagementListener>();
	}
	
	/**
	 * Synchronized so that two logins cannot fill the shared connector configuration at the same
	 * time.
	 */
	public synchronized void loginXmpp(XMPPConnectionListener listener, int xmppTimeout, boolean isReconnect, boolean isAgregationSupported) {
		connectionListener = listener;
		Log.d(Log.getTagClient(XmppManager.class), "starting xmpp"); //NOI18N
		UCConfiguration config =  ClientCommonApplication.getInstance().getUCConfiguration();
		UserProfileData userProfileData = app.getUserProfileData();

		String username = null;
		String password = null;
		String host = null;
		String service = null;
		int port = 0;
	    String user = null;
	    String resource = null;
	    boolean useSaslEnabled = false;
	    boolean useSsl = false;
	    boolean useSRV = false;

		username =config.getXmppUserName();
		password = config.getXmppPassword();
		host = config.getXmppDomain();
		port = config.getXmppRegisterPort();
		resource = config.getResource();
		useSaslEnabled = config.isXmppSASLEnabled();
		useSsl = config.isXmppSSLEnabled();
		useSRV = config.isXmppSrvEnabled();
		user = StringUtils.parseName(username);
		service = StringUtils.parseServer(username);
		
		// With no '@', parseName returns "" and parseServer returns the whole string. For example,
		// "alice" gives user "" and service "alice". This branch moves it to user "alice" and
		// service "".
		if(TextUtils.isEmpty(user)) {
			user = service;
			service = "";
		}
		
		// Host and service fill each other in. An empty domain setting makes the host the service
		// from the user name. An empty service (see the case above) takes the configured domain.
		// For example, "alice" with domain "example.com" gives host and service "example.com".
		if(TextUtils.isEmpty(host)) {
			host = service;
		} else if(TextUtils.isEmpty(service)) {
			service = host;
		}

		UserConfiguration xmppConfig = xmppConnector.getConfig();
		xmppConfig.setHost(host);
		xmppConfig.setPassword(password);
		xmppConfig.setPort(port);
		xmppConfig.setService(service);
		xmppConfig.setResource(resource);
		xmppConfig.setUser(user);
		xmppConfig.setSaslEnabled(useSaslEnabled);
		xmppConfig.setSslEnabled(useSsl);
		xmppConfig.setSrvEnabled(useSRV);
		xmppConfig.setTimeout(xmppTimeout);
		xmppConfig.setMyRoomEnabled(config.isMyRoomEnabled());
		xmppConfig.setRoomHistorySize(config.getRoomHistorySize());
		xmppConfig.setGroupChatEnabled(config.areRoomsEnabled());
		xmppConfig.setSelfSignedCertificateEnabled(config.isSelfSignedCertificateEnabled());
		xmppConfig.setUseDomainForSSLValidation(config.isUseDomainForSSLValidation());
		xmppConfig.setTablet(ClientCommonApplication.getInstance().isTablet());
		xmppConfig.setUVSEnabled("UVS".equals(config.getMyRoomType()));
		xmppConfig.setCPREnabled(config.isAreCustomPresenceRulesEnabled());
		xmppConfig.setProdID(CommonFunction.generateProdID(ClientCommonApplication.getInstance()));
		xmppConfig.setvCardInterval(config.getvCardInterval());
		xmppConfig.setAggregationSupported(isAgregationSupported);
		xmppConfig.setShouldLogPackets(UCSharedPreference.isPacketLoggingEnabled());
		
		xmppConfig.setFirstName(userProfileData.getFirstName());
		xmppConfig.setLastName(userProfileData.getLastName());
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The free-text status always comes from preferences, defaulting to "", under a key that
		// includes the user name.
		String status = prefs.getString(getCurrentUserMessageKey(), ""); //NOI18N
		// The status code defaults to 0 on tablets and -10 on other devices. On a reconnect the
		// saved code is used. On a fresh login the default is written back, replacing any saved
		// code.
		int statusCode = ClientCommonApplication.getInstance().isTablet() ? 0 : -10;
		if(isReconnect){
			statusCode = prefs.getInt(getCurrentUserStatusKey(), statusCode); 
		} else{
			prefs.edit().putInt(getCurrentUserStatusKey(), statusCode).commit();
		}
		
		// The UI chat listener is registered on the holder before the start request, so chats
		// created while connecting can reach it.
		addChatListener(XMPPChatManagerUIListener.getInstance(app));
		// The result comes back through onLoginSuccsessfull, onLoginFailed or
		// onConnectionUnauthorised. These use the connectionListener stored at the top of this
		// method.
		xmppConnector.sendXmppStart(statusCode, status, isReconnect);
	}
	
	public boolean hasConfirmedParams(){
		return  xmppConnector.getConfig().isComplete(); 
	}
	
	public boolean isConnected() {
		return xmppConnector.getAppState().isConnected();
	}
	
	
	/**
	 * Replaces the connector config with a new empty UserConfiguration. hasConfirmedParams then
	 * reports that object's isComplete() until loginXmpp fills it again.
	 */
	public void clearCredentials(){
		UserConfiguration config = new UserConfiguration();
		xmppConnector.setConfig(config);
	}
	
	public void closeXmpp() {
		Log.d(Log.getTagClient(XmppManager.class), "closing xmpp"); //NOI18N
		xmppConnector.sendXmppStop();
	}
	
	public boolean hasMessageByID(String msgId) {
		// Messages are stored per owner, which is the local part of the configured XMPP user name,
		// for example "alice".
		String owner = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
		return xmppConnector.hasMessageByID(owner, msgId);
	}
	
	public DBMessage getMessageByID(String msgId) {
		String owner = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
		return xmppConnector.getMessageByID(owner, msgId);
	}
	
	public void publishPresence(int xmppPresence, String presenceMessage) {
		// -1000 requests a logout from XMPP only
		if (xmppPresence == -1000) {
		    ClientCommonApplication.getInstance().getConnectionManager().logoutXMPPOnly();
		} else {
		    // Other codes are saved to preferences first, then sent. They are sent only if a
		    // connection exists.
		    saveNewPresence(xmppPresence, presenceMessage);
		}
	}
	
    /**
     * Sends the presence without saving it and with newStatus false, so a later reconnect still
     * restores the saved status.
     */
    public void publishTempPresence(int xmppPresence, String presenceMessage) {
        setPresence(xmppPresence, presenceMessage, false);
    }
	
	/**
	 * Writes the message and code under the per-user keys with a blocking commit, so loginXmpp on
	 * a reconnect reads the new values.
	 */
	private void saveNewPresence(int xmppPresence, String message) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(getCurrentUserMessageKey(), message); //NOI18N
		edit.putInt(getCurrentUserStatusKey(), xmppPresence);
		edit.commit();
		setPresence(xmppPresence, message, true);
	}
	
	/**
	 * When offline, nothing is sent and an XMPP-only login is started instead.
	 */
	private void setPresence(int xmppPresence, String message, boolean newStatus) {
	    if (isConnected()) {
	        String oldFreeText = xmppConnector.getConfig().getLatestFreeText();
	        if (oldFreeText == null) {
	            oldFreeText = "";
	        }
	        if (message == null) {
	            message = "";
	        }
	        // Null texts on either side count as "". The free text counts as changed only when the
	        // texts differ. For example, old null and new "" gives false, and old "away" and new
	        // "busy" gives true.
	        boolean freeTextOnline = !oldFreeText.equals(message);
	        xmppConnector.sendPresence(xmppPresence, message, newStatus, freeTextOnline);
	    } else {
	        ClientCommonApplication.getInstance().getConnectionManager().loginXMPPOnly();
	    }
	}

	public int getNewChatSize() {
		return xmppConnector.getAppState().getNewChatsSize();
	}
	
	/**
	 * Compares the bare address of each active chat with item. For example, the participant
	 * "bob@x/phone" becomes "bob@x". On a match, the listener is added to the existing chat.
	 * Otherwise the ChatManager creates a new chat with the listener.
	 */
	public Chat getChat(String item, MessageListener messageListener){
	    ArrayList<Chat> activeChats = xmppConnector.getAppState().getActiveChats();

		for(Chat c: activeChats) {
		    String participant = StringUtils.parseBareAddress(c.getParticipant());
		    if(participant.equals(item)) {
			    Chat chat = c;
		        chat.addMessageListener(messageListener);
		        return chat;
			}
		}
		ChatManager chatManager = xmppConnector.getAppState().getChatManager();
		Chat chat = chatManager.createChat(item, messageListener);
		return chat;
	}
	
	/**
	 * Duplicates are ignored. Listeners are called in the order they were added.
	 */
	public void setChatManagementListener(GroupChatManagementListener listener) {
		if(!groupChatManagementListeners.contains(listener)) {
			groupChatManagementListeners.add(listener);
		}
	}
	
	public void removeChatManagementListener(GroupChatManagementListener listener) {
		if(groupChatManagementListeners.contains(listener)) {
			groupChatManagementListeners.remove(listener);
		}
	}
	
	/**
	 * Removes every existing message listener first, so the given listener is the only one left on
	 * the chat.
	 */
	public void addListener(org.jivesoftware.smack.Chat chat, MessageListener xmppChatManagerUIListener) {
		removeOldListeners(chat);
		chat.addMessageListener(xmppChatManagerUIListener);
	}
	
	public void addListener(MultiUserChat chat, PacketListener msrpMUCPacketListener) {
		chat.addMessageListener(msrpMUCPacketListener);
	}
	
	/**
	 * Listeners are copied first so that the collection returned by getListeners is not changed
	 * while it is being iterated.
	 */
	private void removeOldListeners(org.jivesoftware.smack.Chat chat){
		ArrayList<MessageListener> copy = new ArrayList<MessageListener>();
		for(MessageListener listener : chat.getListeners()){
			copy.add(listener);
		}
		
		for(MessageListener listener : copy){
			chat.removeMessageListener(listener);
		}
	}


	public void renameContact(String xmppUserName, String newName){
		String owner = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
		xmppConnector.renameContact(owner, xmppUserName, newName);							
	}
	
	public void addEntryFromAddressbook(XMPPContact xmppContact) {
		// Adds the contact using the XMPPContact's URI and name.
		xmppConnector.addContact(xmppContact.getUri(), xmppContact.getName());
	}

    public void removeContact(String jid) {
        xmppConnector.removeContact(jid);
    }
	
	public ArrayList<DBContact> getAllContacts(){
		String owner = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
		return xmppConnector.loadDbContacts(owner);
	}
	
	public DBContact getContact(String xmppUri) {
		String owner = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
		return xmppConnector.getDbUser(owner,xmppUri);
	}
	

	public byte[] getAvatar(String user) {
		return xmppConnector.getAvatar(user);
	}

	public ChatManager getChatManager() {
		return xmppConnector.getAppState().getChatManager();
	}

	public Chat createChat(String xmppUri, MessageListener listener) {
		return getChatManager().createChat(xmppUri, listener);
	}
	
	/************************************************
	 *   XMPP connector interaction
	 */

		public void sendSubscribe(String string) {
			xmppConnector.sendSubscribe(string);
		}

		public void sendSubscribeAccepted(String stringExtra) {
			xmppConnector.sendSubscribeAccepted(stringExtra);
		}

		public void sendSubscribeRejected(String stringExtra) {
			xmppConnector.sendSubscribeRejected(stringExtra);
		}

		public void sendUnSubscribe(String stringExtra) {
			xmppConnector.sendUnsubscribe(stringExtra);
		}

		public XMPPVCard getEntryCard(String xmppUser) {
			return xmppConnector.getAppState().getVCard(xmppUser);
		}
		
		public XMPPVCard loadLastEntryCard(String xmppUser) {
			return xmppConnector.getVCard(xmppUser);
		}

		public void updateOwnSipUri(String sipUri) {
			xmppConnector.updateOwnSipUri(sipUri);
		}
		
		public void updateOwnAvatar(String avatarBase64String) {
			xmppConnector.updateOwnAvatar(avatarBase64String);
		}
		
		/**
		 * Sends an update only when the room data has changed. A null old value is compared as a
		 * new default RoomBridgeData.
		 */
		public void updateOwnMyRoomNumber(RoomBridgeData oldRoomData, RoomBridgeData newRoomData) {
			if(shouldUpdateOwnMyRoomNumber(oldRoomData, newRoomData)) {
				xmppConnector.updateOwnMyRoomNumber(newRoomData);
			}
		}
		
		/**
		 * A null or empty old id counts as "". For example, old null and new "" sends nothing,
		 * while old "" and new "r1" sends "r1".
		 */
		public void updateOwnMyRoomId(String oldRoomId, String newRoomId) {
			if(shouldUpdateOwnMyRoomId(oldRoomId, newRoomId)) {
				xmppConnector.updateOwnMyRoomId(newRoomId);
			}
		}

		public void addRosterListener(RosterListener listener) {
			xmppConnector.getHolder().addRosterListener(listener);
		}

		public void removeRosterListener(RosterListener listener) {
			xmppConnector.getHolder().removeRosterListener(listener);
		}
		
		/**
		 * The arguments are reordered for the connector, which takes the packet id first.
		 */
		public DBMessage createMessage(String msgText, String jid,
				boolean incoming, Date dateObj, String pakcketId,
				boolean systemMessage, int deliveryStatus,
				boolean messageReaded) {			
			return xmppConnector.createDBMessage(pakcketId, msgText, jid, incoming, dateObj, systemMessage, deliveryStatus, messageReaded);			
		}

		public void archiveMessage(DBMessage message) {
			String owner =  StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
			xmppConnector.archiveMessage(owner, message);
		}

		public List<DBMessage> loadMessages(String chatId) {
			String owner = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
			return xmppConnector.loadMessagesForChat(owner, chatId);
		}
		
		public List<DBMessage> loadAllMessages() {
			String owner = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
			return xmppConnector.loadAllMessages(owner);
		}
		
		public ArrayList<String> markMessagesAsRead(String jid, List<DBMessage> readedMessages) {
			String owner = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
			return xmppConnector.markMessagesAsRead(owner, jid, readedMessages);
		}
		
		public void markMessageAsRead(String packetId) {
			String owner = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
			xmppConnector.markMessageAsRead(owner, packetId);
		}
		
		public ArrayList<String> markRoomMessagesAsRead(String room, List<DBMessage> readedMessages) {
			String owner = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
			return xmppConnector.markRoomMessagesAsRead(owner, room, readedMessages);
		}

		public void clearHistory(String xmppId) {
			String owner = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
			xmppConnector.clearHistory(owner, xmppId);
		}

		public void addChatListener(ChatManagerListener chatListener) {
			xmppConnector.getHolder().addChatManagerListener(chatListener);
		}

		public void unregisterChatListener(ChatManagerListener chatListener) {
			xmppConnector.getHolder().removeChatManagerListener(chatListener);
		}

		/**
		 * Compares full participant strings, including any resource, with each active chat.
		 * Returns true on the first exact match and false if there is none.
		 */
		public boolean isClosedChat(org.jivesoftware.smack.Chat chat) {
			List<Chat> activeChats = xmppConnector.getAppState().getActiveChats();
			for(Chat ac :activeChats){
				if(chat.getParticipant().equals(ac.getParticipant())){
					return true;
				}
			}
			return false;
		}

		/**
		 * Holds the lock on the holder's listener list while notifying, so the list is not changed
		 * during the loop.
		 */
		public void notifyNewChat(org.jivesoftware.smack.Chat chat, boolean locallyCreated) {
	        ArrayList<ChatManagerListener> listeners = xmppConnector.getHolder().getChatManagerListeners();
	        synchronized (listeners) {
	            for (ChatManagerListener cml : listeners) {
	                cml.chatCreated(chat, locallyCreated);
	            }
	        }
	    }
		
		/**
		 * Wraps the single participant in a one-element list and uses the list overload.
		 */
		public void createGroupChat(String name, String partisipant){
		    ArrayList<String> partisipants = new ArrayList<String>();
		    partisipants.add(partisipant);
		    createGroupChat(name, partisipants);
		}

		/**
		 * Shows the progress dialog, if the app has focus, before the create request is sent.
		 */
		public void createGroupChat(String name, ArrayList<String> partisipants) {
			showJoinGroupChatProgressDialog();
			xmppConnector.createGroupChat(name, partisipants);
		}
		
		/**
		 * Three cases. When connected, the own room is joined. While connecting, the manager is
		 * asked to join once connected. Otherwise a network-settings toast is shown.
		 */
		public void joinOwnRoom() {
			if(app.isXmppConnected()) {
				showJoinGroupChatProgressDialog();
				// The own room id may not be known yet. This thread checks every 200 ms until it
				// is set, without blocking the caller. An interrupt only ends the current sleep.
				new Thread() {
					@Override
					public void run() {
						// wait until the own room id is known
						while (TextUtils.isEmpty(MockMSRPChatManager.getInstance().getOwnRoomId())) {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
							}
						}
						handleJoinGroupChat(MockMSRPChatManager.getInstance().getOwnRoomId());
					};
				}.start();
			} else if (app.isXmppConnecting()) {
				MockMSRPChatManager.getInstance().setJoinOwnRoomOnConnected();
			} else {
				BackgroundToast.show(app, app.getString(R.string.check_network_settings));
			}
		}
		
		public void joinGroupChat(String roomId) {
			showJoinGroupChatProgressDialog();
			handleJoinGroupChat(roomId);
		}
		
		private void handleJoinGroupChat(String roomId) {
			// If the bean for this room is already joined, its existing room goes through
			// onGroupChatRoomCreated again. This refreshes roomMap and room info and notifies
			// listeners, without a second join request.
			ChatBean bean = MockMSRPChatManager.getInstance().findChatByXmppUri(roomId);
			if(MockMSRPChatManager.getInstance().isJoinedGroupChat(bean)) {
				onGroupChatRoomCreated(((GroupChatBean)bean).getXmppRoom());
				return;
			}
			
			if(isConnected()) {
				xmppConnector.joinGroupChat(roomId);
			} else {
				// Offline joins are saved and run by onLoginSuccsessfull.
				waitingRoomJoinId = roomId;
			}
		}
		
		public void declineGroupChat(String roomId, String reason) {
			// A decline made while disconnected is not queued.
			if(isConnected()) {
				xmppConnector.declineGroupChat(roomId, reason);
			}
		}

		
	/****************************************************************
	 * XMPP callbacks
	 */

		@Override
		public void onSubscribeRequested(String jid) {
		  
		    // The display name is looked up in this order: the XSI directory, then the first
		    // address book contact with this JID, then a known XMPP contact. It may stay empty or
		    // null.
		    String xsiName = ContactUtils.getNameByEmailFromXsiDirectory(jid);
		    if (TextUtils.isEmpty(xsiName)) {
		        ArrayList<ExtendedContact> extendedContacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactsByJid(jid);
		        if (extendedContacts != null && !extendedContacts.isEmpty()) {
		            xsiName = ContactUtils.getDisplayName(extendedContacts.get(0));
		        } else {
		            XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jid);
		            if (contact != null) {
		                xsiName = contact.getDisplayName();
		            }
		        }
		    }
		    
			BackgroundEventManager bgEventManager = ClientCommonApplication.getInstance().getBackgroundEventManager();
            // The request is created even if no name was found.
            bgEventManager.createSubscribtionRequest(jid, xsiName);

		}
		
		@Override
        public void onSubscribeHandledElsewhere(String jid) {
            BackgroundEventManager bgEventManager = ClientCommonApplication.getInstance().getBackgroundEventManager();
            bgEventManager.createSubscribtionHandledRequest(jid);
        }
		
		private void showJoinGroupChatProgressDialog() {
			// The dialog is shown only while the app has focus. Otherwise the join continues
			// without it.
			if (ClientCommonApplication.getInstance().hasFocus()) {
				ProgressActivity.showProgressChatDialog(app);
			}
		}
		
		@Override
		public void onSubscribeFailed(String reason) {

		}
		
		@Override
		public void onUnSubscribeFailed(String reason) {

		}

		@Override
		public void onUnSubscribeRequested(String jid) {

		}
		@Override				
		public void onLoginSuccsessfull(boolean isReconect) {
			// Only a first connection loads the cached contact list. Reconnects notify the
			// listener and nothing more.
			if(isReconect){
				if(connectionListener!=null){
					connectionListener.onXMPPReconnected();
				}
			}else{
				if(connectionListener!=null){
					connectionListener.onXMPPConnected();
				}
				
				app.getXmppContactManager().loadCachedContactList(app);
			}
			
			// Runs the room join that was saved while offline, then clears it so it runs only
			// once.
			if(!TextUtils.isEmpty(waitingRoomJoinId)) {
				xmppConnector.joinGroupChat(waitingRoomJoinId);
				waitingRoomJoinId = null;
			}

			if(!waitingAcceptedGuests.isEmpty()) {
				// Iterates over copies because acceptGuest and rejectGuest remove the request from
				// these same lists through removeRoomGuestClientRequest.
				for(GuestIQ iq : new ArrayList<GuestIQ>(waitingAcceptedGuests)) {
					acceptGuest(iq);
				}
			}
			
			if(!waitingRejectedGuests.isEmpty()) {
				for(GuestIQ iq : new ArrayList<GuestIQ>(waitingRejectedGuests)) {
					rejectGuest(iq);
				}
			}
		}
		

		@Override
		public void onNewChat() {

		}
		
		@Override
		public void onLoginFailed(String reason, Throwable ex, boolean reconect) {
			// Every login failure, on a first login or a reconnect, is reported as a connection
			// failure.
			if(connectionListener!=null){
				connectionListener.onXMPPConnectionFailed();
			}
		}
		
		@Override
		public void onConnectionUnauthorised(Exception ex) {
			if(connectionListener!=null){				
				// Only a CertificateException is reported as unauthorised. A null or any other
				// exception is reported as a plain failure.
				if (ex != null && ex instanceof CertificateException) {
					connectionListener.onXMPPConnectionUnauthorised();
				} else {
					connectionListener.onXMPPConnectionFailed();
				}
			}				
		}
		
		@Override
		public void onConnectionLost() {
		    // Group chat listeners are told to leave all rooms only when group chat is licensed.
		    // The room map is cleared either way.
		    if (LicenseManager.getInstance().isGroupChatLicensed()) {
                for (GroupChatManagementListener listener : groupChatManagementListeners) {
                    listener.onLeaveAllGroupChatRooms();
                }
		    }
			if(connectionListener!=null){
				connectionListener.onXMPPConnectionLost();
			}
			roomMap.clear();
		}

		@Override
		public void onDisconnect() {
			if(connectionListener!=null){
				connectionListener.onXMPPDisconnected();
			}
			roomMap.clear();
		}

		@Override
		public void entriesAdded(Collection<String> paramCollection) {
			// Added and updated roster entries both go through the same contact-list update.
			app.getXmppContactManager().updateContactsList(paramCollection);
		}
		
		@Override
		public void entriesDeleted(Collection<String> paramCollection) {
			app.getXmppContactManager().deleteContacts(paramCollection);
		}
		
		@Override
		public void entriesUpdated(Collection<String> paramCollection) {
			app.getXmppContactManager().updateContactsList(paramCollection);
		}
		
		@Override
		public void presenceChanged(Presence paramPresence) {
			// Roster presence is passed on with isMUCSuported false.
			presenceChanged(paramPresence, false);
		}

		@Override
		public void onRosterRetrieved(ArrayList<DBContact> dbContacts) {
			app.getXmppContactManager().updateAllContacts(dbContacts);
		}

		@Override
		public void presenceChanged(Presence presence, boolean isMUCSuported) {
			// Removes the resource from the sender. For example, "bob@x/phone" becomes "bob@x".
			// Because the check is pos > 0, a string that starts with "/" is left as it is.
			String userId = presence.getFrom();
			if(!TextUtils.isEmpty(userId)){
				int pos = userId.indexOf("/"); //NOI18N
				if(pos>0){
					userId = userId.substring(0,pos);
				}
			}
			// Case-insensitive comparison with the configured user name, so presence from any of
			// the user's own resources goes to the own-presence manager instead of the contact
			// list.
			if(userId.equalsIgnoreCase(ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName())) {
				ClientCommonApplication.getInstance().getOwnPresenceManager().onOwnPresenceChanged(presence);
			} else {
				app.getXmppContactManager().presenceChanged(userId, presence, isMUCSuported);
			}
		}
		
		@Override
		public void onVCardRetrieved(String uri) {
			Logger.logTrace("com.belrito.xmpp.android.core", "onVCardsRetrieved " +uri); //NOI18N
			// The cached avatar for this URI is removed so it is loaded again from the new vCard
			// before contacts are notified.
			app.getXmppAvatarManager().removeAvatar(uri);
			app.getXmppContactManager().notifyVCardsUpdated(uri);
		}
		
		@Override
		public void onOwnVCardRetrieved(String ownSipUri, byte[] avatar, String ownRoomId, RoomBridgeData roomData) {
			// A null avatar leaves the current own avatar in place. Room data is applied every
			// time.
			if(avatar != null) {
				app.getOwnAvatarManager().setOwnAvatar(avatar);
			}
			app.getMyRoomDataManager().populateMyRoomData(ownRoomId, roomData);
			// The expected SIP URI is built only when a phone number and SIP credentials exist. It
			// is formatted from the sipuri string resource with the phone number and the domain.
			if(ClientCommonApplication.getInstance().getUCConfiguration().getPhoneNumber() != null && ClientCommonApplication.getInstance().getUCConfiguration().hasSipCredentials()) {
				String sipUri = app.getString(R.string.sipuri, app.getUCConfiguration().getPhoneNumber(), app.getUCConfiguration().getDomain());		
				if(shouldUpdateOwnVCard(ownSipUri, sipUri)) {
					updateOwnSipUri(sipUri);
				}
			}
		}
		
		@Override
		public void onGroupChatRoomCreated(XmppRoom room) {
			// The room goes into roomMap before room info is requested and before listeners hear
			// about it, so getRoom already finds it during those calls.
			roomMap.put(room.getRoomJid(), room.getChat());
			updateRoomInfo(room.getRoomJid());
			for(GroupChatManagementListener listner : groupChatManagementListeners) {
				listner.onGroupChatCreated(room);
			}
		}
		
		@Override
		public void onGroupChatInvitationReceived(String from, String inviter, String reason) {
            // This version has no inviter name, so it passes "". The overload below passes the
            // name on.
            ClientCommonApplication.getInstance().getBackgroundEventManager().createRoomInviteRequest(inviter, "", from, reason);
		}
		
        public void onGroupChatInvitationReceived(String from, String inviter, String inviterName, String reason){
            ClientCommonApplication.getInstance().getBackgroundEventManager().createRoomInviteRequest(inviter, inviterName, from, reason);

        }
		
		@Override
		public void onAddressbookLoaded(Addressbook addressbook) {
			app.getXmppContactManager().loadAddressbook(addressbook);
		}
		
		@Override
		public void onRoomsRetrieved(Collection<HostedRoom> rooms) {
			MockMSRPChatManager.getInstance().setLatestRooms(rooms);
		}
		
		public void archiveMessageForRoom(DBMessage message, String roomJID) {
			String jid = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
			xmppConnector.archiveMessageForRoom(jid, message, roomJID);
		}
		
		public void archiveMessageForRoom(DBMessage message, String roomJID, DelayInformation delay) {
			if(delay != null) {
				// When delay information is present, its timestamp in epoch milliseconds replaces
				// the archived time before the message is stored.
				message.setArchivedTime(delay.getStamp().getTime());
			}
			archiveMessageForRoom(message, roomJID);
		}
		
		public void deleteMessagesForRoom(String roomJID) {
			String jid = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
			xmppConnector.deleteMessagesForRoom(jid, roomJID);
		}
		
		public void deleteRoom(String roomId) {
			String baseJid = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
			xmppConnector.deleteRoom(baseJid, roomId);
		}
		
		public ArrayList<DBMessage> getLocalRoomHistory(String roomJID) {
			String jid = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
			return xmppConnector.getLocalRoomHistory(jid, roomJID);
		}
		
		public ArrayList<XmppRoom> getArchivedRooms() {
			String jid = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
			return xmppConnector.getArchivedRooms(jid);
		}
		
	/****************************************************************
	 * Private methods
	 */
		
		private boolean shouldUpdateOwnVCard(String ownSipUri,
				String sipUri) {
			// True when both URIs are empty, or when the new URI is non-empty and differs. For
			// example: ("", "") gives true; ("sip:a", "sip:b") gives true; ("sip:a", "sip:a")
			// gives false; ("sip:a", "") gives false.
			return (TextUtils.isEmpty(sipUri) && TextUtils.isEmpty(ownSipUri)) || (!TextUtils.isEmpty(sipUri) && !sipUri.equals(ownSipUri));
		}
		
		private boolean shouldUpdateOwnMyRoomNumber(RoomBridgeData oldRoomData, RoomBridgeData newRoomData) {
			// A null old value becomes a new default RoomBridgeData. The update is then decided
			// only by RoomBridgeData.equals.
			oldRoomData = oldRoomData == null ? new RoomBridgeData() : oldRoomData;
			return !oldRoomData.equals(newRoomData);
		}
		
		private boolean shouldUpdateOwnMyRoomId(String oldRoomId, String newRoomId) {
			oldRoomId = TextUtils.isEmpty(oldRoomId) ? "" : oldRoomId;
			return !oldRoomId.equals(newRoomId);
		}

		public void setTypingNotificationListener(INotificationListener typingNotificationListener) {
			this.typingNotificationListener = typingNotificationListener; 
		}

		public INotificationListener getTypingNotificationListener() {
			return typingNotificationListener;
		}

		public Chat getActiveChat(String jid) {
			return xmppConnector.getActiveChat(jid);
		}


		public MultiUserChat getRoom(String jid) {
			// Returns null for rooms that were never created or joined, or that were dropped by
			// the last connection loss or disconnect.
			return roomMap.get(jid);
		}


        public void removeExtendedContact(ExtendedContact contact, Addressbook addressbook) {
            xmppConnector.removeExtendedContact(contact, addressbook);
        }


        public void removeGroup(Group group, Addressbook addressbook) {
            xmppConnector.removeGroup(group, addressbook);
        }


        public void editExtendedContact(ExtendedContact contact, Addressbook addressbook) {
            xmppConnector.editExtendedContact(contact, addressbook);
        }


        public void editGroup(Group group, Addressbook addressbook) {
            xmppConnector.editGroup(group, addressbook);
        }
        
        public int getCurrentUserStatus() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            // Uses the same device-based default as loginXmpp, so a status that was never saved
            // reads as 0 on tablets and -10 on other devices.
            int defaultState = ClientCommonApplication.getInstance().isTablet() ? 0 : -10;
            int persistedState = prefs.getInt(getCurrentUserStatusKey(), defaultState); 
            return persistedState;
        }
        
        public String getCurrentUserMessage() {
            UserConfiguration config = xmppConnector.getConfig();
            // Returns "" only when there is no config. A config whose latest free text was never
            // set returns that value unchanged.
            return config != null ? config.getLatestFreeText() : "";
        }
        
        public void ping() {
        	xmppConnector.ping();
        }
        
        public void retrieveRoomsList() {
        	xmppConnector.retrieveRoomsList();
        }

		public void updateRoomInfo(String roomId) {
			xmppConnector.updateRoomInfo(roomId);
		}

		@Override
		public void onRoomInfoUpdated(XmppRoom room) {
			// Looks up the chat bean by room JID and casts it to GroupChatBean before updating it
			// and notifying chat watchers.
			GroupChatBean chatbean = (GroupChatBean)MockMSRPChatManager.getInstance().findChatByXmppUri(room.getRoomJid());
			chatbean.updateRoomInfo(room);
			MockMSRPChatManager.getInstance().notifyChatChanged();
		}

		@Override
		public void onGroupChatRoomJoinFailed(String uri, boolean isRestrictedRoom) {
			// If a group chat bean exists for the failed room, its room is left. Listeners are
			// told whether the room was restricted.
			ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(uri);
			if (chatBean != null) {
				if (chatBean instanceof GroupChatBean) {
					((GroupChatBean) chatBean).leaveRoom();
				}
			}
			for (GroupChatManagementListener listener : groupChatManagementListeners) {
				listener.onGroupChatJoinFailed(isRestrictedRoom);
			}
		}


		public void getCallBridgePrivateStorageData(MyRoomCallBridgeChangeListener listener) {
			xmppConnector.getCallBridgePrivateStorageData(listener);
		}

		public void setCallBridgePrivateStorageData(MyRoomCallBridge data) {
			xmppConnector.setCallBridgePrivateStorageData(data);
		}

        @Override
        public void onRoomsGuestLinkDataRetrieved(String roomGuestClientLinkData, String roomJid, int roomGuestLimit) {
            // Null link data stops here and notifies no one.
            if (roomGuestClientLinkData == null) { return; }

            XsiRequestManager xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
            try {
                UserProfileData userProfileData = xsiRequestManager.getProfileRequest();
                // Builds "First Last,lastLoggedInUser,linkData", encodes it as Base64 on one line
                // (NO_WRAP) using the platform default charset, and appends it as
                // "<guestClientUri>?join=<encoded>".
                StringBuilder nameBuilder = new StringBuilder()
                        .append(userProfileData.getFirstName()).append(" ").append(userProfileData.getLastName());
                StringBuilder dataBuilder = new StringBuilder()
                        .append(nameBuilder.toString()).append(",")
                        .append(UCSharedPreference.getLastLoggedInUser()).append(",")
                        .append(roomGuestClientLinkData);
                String base64EncodedString = Base64.encodeToString(dataBuilder.toString().getBytes(), Base64.NO_WRAP);
                StringBuilder guestClientLinkBuilder = new StringBuilder();
                String guestClientUri = ClientCommonApplication.getInstance().getUCConfiguration().getGuestClientUri();
                guestClientLinkBuilder.append(guestClientUri).append("?join=").append(base64EncodedString);
                for (GroupChatManagementListener listener : groupChatManagementListeners) {
                    listener.onRoomsGuestLinkDataRetrieved(guestClientLinkBuilder.toString(), nameBuilder.toString(), roomJid, roomGuestLimit);
                }
            } catch (XsiException e) {

            }
        }

        @Override
        public void onGuestClientRequestReceived(GuestIQ iq) {
            // Ignored entirely unless guest client support is enabled.
            if (ClientCommonApplication.getInstance().getUCConfiguration().isGuestClientSupportEnabled()) {
                pendingGuestsStack.push(iq);
                GuestIQTimerTask guestTimerTask = new GuestIQTimerTask(iq);
                guestTimeoutTimerTaskMap.put(iq, guestTimerTask);
                // The timeout is given in seconds and scheduled in milliseconds. For example, 60
                // becomes 60000 ms, after which GuestIQTimerTask removes the request.
                guestTimeoutTimer.schedule(guestTimerTask, iq.getTimeout() * 1000);
                for (GroupChatManagementListener listener : groupChatManagementListeners) {
                    listener.onGuestClientRequestReceived(iq);
                }
                // Audible, but shown only when updatePendingGuestNotification's conditions hold.
                updatePendingGuestNotification(true);
            }
        }
        
        public void onGuestClientRequestPNReceived(GuestIQ iq) {
            if (ClientCommonApplication.getInstance().getUCConfiguration().isGuestClientSupportEnabled()) {
                pendingGuestsStack.push(iq);
                GuestIQTimerTask guestTimerTask = new GuestIQTimerTask(iq);
                guestTimeoutTimerTaskMap.put(iq, guestTimerTask);
                guestTimeoutTimer.schedule(guestTimerTask, iq.getTimeout() * 1000);
                for (GroupChatManagementListener listener : groupChatManagementListeners) {
                    listener.onGuestClientRequestReceived(iq);
                }
                // Unlike updatePendingGuestNotification, this path does not require the own room
                // to be joined or push to be connected. It shows an audible notification based on
                // the stack size alone.
                int pendingGuestsSize = pendingGuestsStack.size();
                boolean shouldShowNotification = pendingGuestsSize > 0;
                if(shouldShowNotification) {
                    app.getAppNotificationManager().showPendingGuestNotification(pendingGuestsStack.peek(), pendingGuestsSize, true);
                } else {
                    app.getAppNotificationManager().cancelPendingGuestNotification();
                }
            }
        }

        public void getRoomGuestClientLinkData(String roomJid, int roomGuestLimit) {
            xmppConnector.getRoomGuestClientLinkData(roomJid, roomGuestLimit);
        }

        public void resetRoomGuestClientLinkData(String roomJid) {
            xmppConnector.resetRoomGuestClientLinkData(roomJid);
        }

        public void acceptRoomGuestClientRequest(GuestIQ iq) {
            // When offline, the decision is queued and the request leaves the pending stack right
            // away. Listeners and a silent notification update follow, then a foreground login
            // starts. The accept itself is sent by onLoginSuccsessfull.
            if(isConnected()) {
                acceptGuest(iq);
            } else {
                waitingAcceptedGuests.add(iq);
                pendingGuestsStack.remove(iq);
                for (GroupChatManagementListener listener : groupChatManagementListeners) {
                    listener.onGuestClientRequestReceived(iq);
                }
                updatePendingGuestNotification(false);
                app.getConnectionManager().loginXMPPOnForeground();
            }
        }
        
        private void acceptGuest(GuestIQ iq) {
            // The null check only protects the log line. Removal, timer cancellation and the
            // connector call happen for any value.
            if (iq != null) {
                Log.d(Log.getTagClient(XmppManager.class) + " " + GUEST_IQ_SUB_TAG,
                    "Accepting iq from " + iq.getFrom() +
                    "; firstname: " + iq.getFirstName() +
                    "; lastname: " + iq.getLastName() +
                    "; displayname" + iq.getDisplayName());
            }
            // Removal from all lists and timer cancellation happen before the connector call, so
            // the timeout cannot remove the request again later.
            removeRoomGuestClientRequest(iq);
            stopGuestIQTimeout(iq);
            xmppConnector.acceptRoomGuestClientRequest(iq);
        }

        public void rejectRoomGuestClientRequest(GuestIQ iq) {
            // Same offline handling as acceptRoomGuestClientRequest, but the decision goes to the
            // reject list.
            if(isConnected()) {
                rejectGuest(iq);
            } else {
                waitingRejectedGuests.add(iq);
                pendingGuestsStack.remove(iq);
                for (GroupChatManagementListener listener : groupChatManagementListeners) {
                    listener.onGuestClientRequestReceived(iq);
                }
                updatePendingGuestNotification(false);
                app.getConnectionManager().loginXMPPOnForeground();
            }
        }
        
        private void rejectGuest(GuestIQ iq) {
            if (iq != null) {
                Log.d(Log.getTagClient(XmppManager.class) + " " + GUEST_IQ_SUB_TAG,
                    "Rejecting iq from " + iq.getFrom() +
                    "; firstname: " + iq.getFirstName() +
                    "; lastname: " + iq.getLastName() +
                    "; displayname" + iq.getDisplayName());
            }
            // Same order as acceptGuest: remove from all lists, cancel the timer, then send the
            // rejection.
            removeRoomGuestClientRequest(iq);
            stopGuestIQTimeout(iq);
            xmppConnector.rejectRoomGuestClientRequest(iq);
        }

        public void onGuestClientJoined(String from) {
            // Matches by prefix. For example, from "guest1" matches a request from
            // "guest1@host/res". Only the first match is removed. The break is needed because
            // removing from the Stack during this loop would make the next step throw
            // ConcurrentModificationException.
            for (GuestIQ guestIQ : pendingGuestsStack) {
                if (guestIQ.getFrom().startsWith(from)) {
                    removeRoomGuestClientRequest(guestIQ);
                    break;
                }
            }
        }

        /**
         * Clears the request from all three lists. Listeners then get the same
         * onGuestClientRequestReceived callback used for new requests, which tells them the
         * pending set has changed.
         */
        private void removeRoomGuestClientRequest(GuestIQ iq) {
            pendingGuestsStack.remove(iq);
            waitingAcceptedGuests.remove(iq);
            waitingRejectedGuests.remove(iq);
            for (GroupChatManagementListener listener : groupChatManagementListeners) {
                listener.onGuestClientRequestReceived(iq);
            }
            updatePendingGuestNotification(false);
        }
        
        private void stopGuestIQTimeout(GuestIQ iq) {
            GuestIQTimerTask timerTask = guestTimeoutTimerTaskMap.get(iq);
            if (timerTask != null) {
                // purge() removes the cancelled task from the timer's queue instead of leaving it
                // there until its time comes.
                timerTask.cancel();
                guestTimeoutTimer.purge();
            }
        }

        public Stack<GuestIQ> getRoomPendingGuestClients() {
            // Returns the live stack, not a copy. Callers see later changes, and any change they
            // make affects notification counts.
            return pendingGuestsStack;
        }
        
        private void updatePendingGuestNotification(boolean isAudible) {
            int pendingGuestsSize = pendingGuestsStack.size();
            // Shown when guests are pending and either the own room is joined, or chat push
            // notifications are connected while XMPP is not. The notification shows the newest
            // request and the total count.
            boolean shouldShowNotification = pendingGuestsSize > 0
                    && (MockMSRPChatManager.getInstance().isOwnRoomJoined() || (app.arePNForChatConnected() && !app.isXmppConnected()));
            if(shouldShowNotification) {
                app.getAppNotificationManager().showPendingGuestNotification(pendingGuestsStack.peek(), pendingGuestsSize, isAudible);
            } else {
                app.getAppNotificationManager().cancelPendingGuestNotification();
            }
        }
        
        public HashMap<String, ArrayList<String>> getGuestsForRoom(String roomJID) {
            String jid = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
            // Guests are stored per owner and room.
            return xmppConnector.getGuestsForRoom(jid, roomJID);
        }
        
        public void addGuestForRoom(String roomJID, String guesJid, String name, String lastName) {
            String jid = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
            xmppConnector.addGuestForRoom(jid, roomJID, guesJid, name, lastName);
        }
        
        /***********************************************************************************
         * Custom Presence Rules
         */
        
        public void setCustomPresenceRulesListener(CustomPresenceRulesListener customPresenceRulesListener) {
            this.customPresenceRulesListener = customPresenceRulesListener;
        }
        
        public void removeCustomPresenceRulesListener(CustomPresenceRulesListener customPresenceRulesListener) {
            this.customPresenceRulesListener = null;
        }

        @Override
        public void onCustomPresenceRulesDataReceived(ArrayList<CustomPresenceRule> customPresenceRules) {
            // Copied to a local so a listener cleared by another thread between the null check and
            // the call causes no problem.
            CustomPresenceRulesListener listener = customPresenceRulesListener;
            if (listener != null) {
                listener.onCustomPresenceRulesDataReceived(customPresenceRules);
            }
        }

        @Override
        public void onCustomPresenceRulesDataUploadFailed() {
            // Same local-copy pattern as above.
            CustomPresenceRulesListener listener = customPresenceRulesListener;
            if (listener != null) {
                listener.onCustomPresenceRulesDataUploadFailed();
            }
        }
        
        public void getCustomPresenceRules() {
            xmppConnector.getCustomPresenceRulesRequest();
        }
        
        public void setCustomPresenceRules(ArrayList<CustomPresenceRule> customPresenceRules) {
            xmppConnector.setCustomPresenceRulesRequest(customPresenceRules);
        }

        /**
         * Runs on the Timer thread, so a timeout updates the lists, listeners and notification
         * from that thread, not from the caller's.
         */
        private class GuestIQTimerTask extends TimerTask {
            
            private GuestIQ iq;
            
            public GuestIQTimerTask(GuestIQ iq) {
                this.iq = iq;
            }

            @Override
            public void run() {
                removeRoomGuestClientRequest(iq);
            }
            
        }

        public String getCurrentUserStatusKey() {
            return ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName() + "_key_status";
        }
        
        public String getCurrentUserMessageKey() {
            return ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName() + "_key_message";
        }

        public boolean isCPREnabled() {
            return xmppConnector.getConfig().isCPREnabled();
        }
        
        public String getOwnFullJid() {
            return xmppConnector.getConfig().getOwnJid();
        }

		public void clearSystemMessages() {
			String owner = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
			xmppConnector.clearSystemMessages(owner);
		}

        public void clearSystemRoomMessages(String roomJid) {
        	String owner = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        	xmppConnector.clearRoomSystemMessages(owner, roomJid);
        }

		public void startBGMode() {
			// The request is sent only when background mode is enabled in the connector config.
			// Otherwise the call does nothing.
			if (xmppConnector.getConfig().isBGModeEnabled()) {
				xmppConnector.startBGModeRequest();
			}
		}

		public void stopBGMode() {
			if (xmppConnector.getConfig().isBGModeEnabled()) {
				xmppConnector.stopBGModeRequest();
			}
		}

		public void updatePacketLogging(boolean shouldLogPackets) {
			// Changes the live connector config, so it applies without a new login. loginXmpp sets
			// it again from shared preferences.
			xmppConnector.getConfig().setShouldLogPackets(shouldLogPackets);
		}

		public boolean isAggregationEnabled() {
			return xmppConnector.getConfig().isAggregationSupported();
		}

		public void initDatabaseEncryption(String deviceId) {
			xmppConnector.initDatabaseEncryption(deviceId);
		}

        @Override
        public void onAvatarUpdated() {
            // Shows a toast through BackgroundToast, so the user sees the confirmation even when
            // this callback does not come from an activity.
            BackgroundToast.show(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance().getString(R.string.avatar_updated));
        }
}
