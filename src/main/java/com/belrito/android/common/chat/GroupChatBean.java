package com.belrito.android.common.chat;

import android.text.TextUtils;

import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.RoomPacketListener;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.xmpp.android.core.IGroupChatListener;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContactUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * This is the chat class that represents group chat instances. It also
 * implements the methods that handle XMPP events.
 */
public class GroupChatBean extends ChatBean implements IGroupChatListener {

  
  /** The Constant ID for the contact card */
  public static final int CONTACT_CARD = 1;
  
  /** The Constant ID for when a participant is kicked from a group chat */
  public static final int GROUPCHAT_PARTICIPANT_KICK = 0;

  /**
   * The time of the most recent message sent/received in this chat
   */
  protected Date lastChatMessageTime;

  /** This object stores the info for the chat. */
  protected XmppRoom xmppRoom = new XmppRoom();

  /** The occupant roles. */
  private HashMap<String, String> occupantRoles = new HashMap<String, String>();

  /**
   * Keyed by stripped occupant id. The value holds the first name (or the last name as fallback)
   * and then the last name, which may be null.
   */
  private HashMap<String, ArrayList<String>> guestOccupantNames = new HashMap<String, ArrayList<String>>();
  /**
   * This the list of occupants jids associated to this chat. We need to keep a
   * reference to the occupants so we can keep track of joins and leaves.
   */
  private ArrayList<String> occupants = new ArrayList<String>();

  /**
   * This is the list of messages that failed to be sent. They can be sent later
   * after the session is resumed
   */
  private ArrayList<String> pendingMessages = new ArrayList<String>();

  private RoomPacketListener messageListener;

  /**
   * Gates the join notices and is reset on leave and on clearRoomInfo().
   */
  private boolean hasShownInChatMessage = false;

  /** List of occupants used for backup */
  private String lastKnownParticipants;

  /**
   * Instantiates a new group chat bean with a known last message date.
   * 
   * @param xmppRoom the xmpp room
   */
  public GroupChatBean(XmppRoom xmppRoom, Date lastMessageDate, HashMap<String, ArrayList<String>> guests) {
    this.type = 2;
    this.xmppRoom = xmppRoom;
    sessionId = xmppRoom.getRoomJid();
    // The map is stored as given, not copied, so guest entries added here are visible to the
    // caller.
    this.guestOccupantNames = guests;
    if (lastMessageDate != null) {
      // A null date leaves the inherited last message time untouched.
      this.lastMessageTime = lastMessageDate;
    }
  }

  /**
   * Instantiates a new group chat bean.
   * 
   * @param xmppRoom the xmpp room
   */
  public GroupChatBean(XmppRoom xmppRoom, HashMap<String, ArrayList<String>> guests) {
    this.type = 2;
    this.xmppRoom = xmppRoom;
    sessionId = xmppRoom.getRoomJid();
    this.guestOccupantNames = guests;

    if (xmppRoom.getChat() != null) {
      if (messageListener == null) {
        messageListener = new RoomPacketListener(xmppRoom.getChat());
      }
      // let's make sure we avoid duplicating the listener
      xmppRoom.getChat().removeMessageListener(messageListener);
      xmppRoom.getChat().addMessageListener(messageListener);
    }
  }

  /**
   * Attaches the listeners to the room chat and processes the presence of the
   * current occupants.
   */
  public void initListeners() {
    // Removing before adding keeps a single registration of the message listener. The other
    // listeners are added without removal, so callers detach them first, as updateRoom() does. The
    // room chat must be set.
    xmppRoom.getChat().removeMessageListener(messageListener);
    xmppRoom.getChat().addMessageListener(messageListener);
    xmppRoom.getChat().addInvitationRejectionListener(this);
    xmppRoom.getChat().addParticipantStatusListener(this);
    xmppRoom.getChat().addSubjectUpdatedListener(this);
    xmppRoom.getChat().addParticipantListener(this);
    // Replays the presence of occupants already in the room, so occupants and roles include people
    // who were present before the listeners were attached.
    Iterator<String> iterator = xmppRoom.getChat().getOccupants();
    while (iterator.hasNext()) {
      String occupant = iterator.next();
      Presence occupantPresence = xmppRoom.getChat().getOccupantPresence(occupant);
      onNewPresence(occupantPresence);
    }

  }

  @Override
  public String toString() {
    return "GroupChatBean{" + "parent=" + super.toString() + '}';
  }

  public RoomPacketListener getMessageListener() {
    return messageListener;
  }

  /**
   * Update room.
   * 
   * @param room the room
   * @param messageListener the message listener
   */
  public void updateRoom(XmppRoom room, RoomPacketListener messageListener) {
    // Detaches from the old chat before the swap so it no longer calls into this bean. Occupants
    // are cleared because initListeners() rebuilds them from the new chat's presences.
    occupants.clear();
    if ((xmppRoom.getChat() != null) && (this.messageListener != null)) {
      xmppRoom.getChat().removeMessageListener(this.messageListener);
      xmppRoom.getChat().removeInvitationRejectionListener(this);
      xmppRoom.getChat().removeParticipantStatusListener(this);
      xmppRoom.getChat().removeSubjectUpdatedListener(this);
      xmppRoom.getChat().removeParticipantListener(this);
    }
    this.xmppRoom = room;
    // This runs after xmppRoom is replaced, so a newly created listener is bound to the new chat.
    this.messageListener = messageListener == null ? 
        new RoomPacketListener(xmppRoom.getChat()) : messageListener;
    initListeners();
  }

  /**
   * Retrieves more information about the conference. If licensed, we try to
   * get the conference info from the directory service and if that fails we
   * default to the VCard.
   * 
   * @param xmppRoom - information container for the conference
   */
  public void updateRoomInfo(XmppRoom xmppRoom) {
    // Carries the live chat over into the new data object, which would otherwise replace it
    // without one.
    xmppRoom.setChat(this.xmppRoom.getChat());
    this.xmppRoom = xmppRoom;
    // Get the appropriate info from the directory details and update our
    // MyRoomData
    if (TextUtils.isEmpty(xmppRoom.getData().getConfType())
        && CallSettings.getInstance().isBroadWorksVersionAbove20()) {
      XMPPContact contact =
          ClientCommonApplication.getInstance().getXmppContactManager().getContactForRoom(sessionId);
      if (LicenseManager.getInstance().isUvsAudioLicensed()) {
        extractDataFromDirectoryDetails(contact);
      }
      if (TextUtils.isEmpty(xmppRoom.getData().getConfType())) {
        extractDataFromVCard(contact);
      }
    }
  }

  private void extractDataFromDirectoryDetails(XMPPContact contact) {
    XsiRequestManager manager = ClientCommonApplication.getInstance().getXsiRequestManager();
    try {
      // Only the first match is used. A null contact throws here, and the exception is caught
      // below and only logged.
      ArrayList<ContactInfo> contactData = manager.getContactInfoByEmail(contact.getUri());
      if ((contactData != null) && (!contactData.isEmpty())) {
        ContactInfo info = contactData.get(0);
        String roomId = info.getRoomId();
        String bridgeId = info.getBridgeId();
        if (!TextUtils.isEmpty(bridgeId)) {
          ArrayList<ContactInfo> bridgeData = manager.getContactInfoByEmail(bridgeId);
          if ((bridgeData != null) && (!bridgeData.isEmpty())) {
            ContactInfo bridgeInfo = bridgeData.get(0);
            // Conference data comes from the bridge's number, the room id of the first lookup and
            // the bridge id, with no PIN.
            xmppRoom.setData(ClientCommonApplication.getInstance().getMyRoomDataManager()
                .getConferenceData(bridgeInfo.getNumber(), roomId, null, bridgeId));
          }
        }
      }
    } catch (Exception ee) {
      Log.e(Log.getTagClient(GroupChatBean.class), "", ee);
    }
  }

  private void extractDataFromVCard(XMPPContact contact) {
    String roomId = null;
    String securityPin = null;
    if ((contact != null) && (!TextUtils.isEmpty(contact.getMyRoomCallId()))) {
      // The call id is read as "number;roomId;pin". "100;22;333" gives number "100", room "22" and
      // PIN "333". Missing trailing parts stay null.
      String[] number = contact.getMyRoomCallId().split(";");
      if (number.length > 0) {
        String cleanNumber = number[0];
        if (number.length > 1) {
          roomId = number[1];
        }
        if (number.length > 2) {
          securityPin = number[2];
        }
        xmppRoom.setData(ClientCommonApplication.getInstance().getMyRoomDataManager()
            .getConferenceData(cleanNumber, roomId, securityPin, null));
      }
    }
  }

  /**
   * Clean the room data after it was left.
   */
  public void clearRoomInfo() {
    hasShownInChatMessage = false;
    ClientCommonApplication.getInstance().getXmppManager().clearSystemRoomMessages(sessionId);
    occupants.clear();
    clearListeners();
    // Listeners are removed before the chat is dropped, because clearListeners() can only detach
    // them while the chat is still set.
    xmppRoom.setChat(null);
  }

  /**
   * Clear all the listeners attached to the old chat object so the old
   * MultiUserChat gets garbage collected
   */
  public void clearListeners() {
    if ((xmppRoom.getChat() != null) && (messageListener != null)) {
      xmppRoom.getChat().removeMessageListener(messageListener);
      xmppRoom.getChat().removeInvitationRejectionListener(this);
      xmppRoom.getChat().removeParticipantStatusListener(this);
      xmppRoom.getChat().removeSubjectUpdatedListener(this);
      xmppRoom.getChat().removeParticipantListener(this);
    }
    // This is nulled even when no chat was set. updateRoom() then creates a fresh listener.
    messageListener = null;
  }

  /**
   * Checks if is room members only.
   * 
   * @return true, if is room members only
   */
  public boolean isRoomMembersOnly() {
    return "members_only_room_type".equalsIgnoreCase(xmppRoom.getRoomType());
  }

  /**
   * Checks if is room persistant.
   * 
   * @return true, if is room persistant
   */
  public boolean isRoomPersistant() {
    return "persistent_room_type".equalsIgnoreCase(xmppRoom.getRoomType());
  }

  /**
   * Checks if is room ad hoc.
   * 
   * @return true, if is room ad hoc
   */
  public boolean isRoomAdHoc() {
    return "add_hoc_room_type".equalsIgnoreCase(xmppRoom.getRoomType());
  }

  /**
   * Is this room is either the user own myRoom, or the buddy myRoom.
   */
  public boolean isRoomUser() {
    return this.isOwnMyRoom() || this.isBuddyMyRoom();
  }

  /**
   * Is this room is the user own myRoom? A room in this case is defined as XMPP
   * MUC address. We can easily compare it with the one name for the own user.
   */
  public boolean isOwnMyRoom() {
    String chatId = getSessionId();
    String ownChatId = MockMSRPChatManager.getInstance().getOwnRoomId();
    // False when no own room id is set.
    return chatId.equals(ownChatId);
  }

  /**
   * Is this room is a buddy myRoom of anyone in my contacts?
   */
  public boolean isBuddyMyRoom() {
    String chatId = getSessionId();
    XMPPContact contact =
        ClientCommonApplication.getInstance().getXmppContactManager().getContactForRoom(chatId);
    return (contact != null);
  }

  /**
   * Return the XMPP contact this buddy myRoom belongs to.
   */
  public XMPPContact getBuddyMyRoomOwner() {
    String chatId = getSessionId();
    return ClientCommonApplication.getInstance().getXmppContactManager()
        .getContactForRoom(chatId);
  }

  public void leaveRoom() {
    hasShownInChatMessage = false;
    ClientCommonApplication.getInstance().getXmppManager().clearSystemRoomMessages(sessionId);
    occupants.clear();
    if (xmppRoom.getChat() != null) {
      xmppRoom.getChat().removeMessageListener(messageListener);
      xmppRoom.getChat().removeInvitationRejectionListener(this);
      xmppRoom.getChat().removeParticipantStatusListener(this);
      xmppRoom.getChat().removeSubjectUpdatedListener(this);
      xmppRoom.getChat().removeParticipantListener(this);
      try {
        // A failed leave is ignored, and screen sharing is still stopped afterwards.
        xmppRoom.getChat().leave();
      } catch (Exception e) {
        // we don't care
      }
    }
    handleSharingOnRoomExit();
  }

  private void handleSharingOnRoomExit() {
    // The sharing session is stopped with its room id before the sharing info is cleared.
    if (hasActiveSharing()) {
      ClientCommonApplication.getInstance().getUnifiedScreenSharing()
          .stop(getScreenSharingInfo().getRoomId());
      setActiveSharing(false);
      clearScreenSharingInfo();
      MockMSRPChatManager.getInstance().notifyChatChanged();
    }
  }

  /**
   * Add an occupants to this chat.
   * 
   * @param jid the jid of the occupant
   */
  public void addOccupant(String jid) {
    if (!isOccupant(jid)) {
      // Every change to the occupants rebuilds the participant snapshot used for the title.
      occupants.add(jid);
      // TODO: Rethink this logic
      // Sync up the occupant list with snapshot backup
      updateParticipantsInfo();
    }
  }

  /**
   * Removes the occupant with the specified jid.
   * 
   * @param jid the jid
   */
  public void removeOccupant(String jid) {
    occupants.remove(jid);
    occupantRoles.remove(jid);
    // TODO: Rethink this logic
    // Sync up the occupant list with snapshot backup
    updateParticipantsInfo();
  }

  /**
   * Checks if is occupant.
   * 
   * @param jid the occupant
   * @return true, if is occupant
   */
  public boolean isOccupant(String jid) {
    return occupants.contains(jid);
  }
  
  /**
   * Get occupant names.
   * 
   * @return the list of xmpp entity names
   */
  public ArrayList<String> getOccupants() {
    // This is the live list this bean updates, not a copy.
    return occupants;
  }

  /**
   * Gets the occupant role.
   * 
   * @param jid - occupant jid
   * @return the occupant role
   */
  public String getOccupantRole(String jid) {
    return occupantRoles.get(jid);
  }

  /**
   * Checks if is owner.
   * 
   * @param jid - occupant jid
   * @return true if the occupant has the owner role
   */
  public boolean isOwner(String jid) {
    // An unknown jid has no role and therefore gives false.
    return isRoleOwner(occupantRoles.get(jid));
  }

  /**
   * Checks if is role owner.
   * 
   * @param role the role
   * @return true, if is role owner
   */
  public static boolean isRoleOwner(String role) {
    return "owner".equalsIgnoreCase(role);
  }

  /**
   * Checks if is moderator.
   * 
   * @param jid - occupant jid
   * @return true, if is moderator
   */
  public boolean isModerator(String jid) {
    return isRoleModerator(occupantRoles.get(jid));
  }

  /**
   * Checks if is role moderator.
   * 
   * @param role the role
   * @return true, if is role moderator
   */
  public static boolean isRoleModerator(String role) {
    return "moderator".equalsIgnoreCase(role);
  }

  /**
   * Gets the room info.
   * 
   * @return the room info
   */
  public XmppRoom getXmppRoom() {
    return xmppRoom;
  }

  /**
   * Retrieve the room title. For the myRoom rooms, it gets the username/contact
   * name. Otherwise, it would be the room name if it has a name.
   */
  @Override
  public String getTitle() {
    ClientCommonApplication app = ClientCommonApplication.getInstance();
    XMPPContactManager xmppContactManager = app.getXmppContactManager();
    XMPPContact roomOwner = xmppContactManager.getContactForRoom(xmppRoom.getRoomJid());
    String ownChatId = MockMSRPChatManager.getInstance().getOwnRoomId();

    String title;
    if (roomOwner != null) {
      try {
        ArrayList<ExtendedContact> exContacts =
            ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
                .getContactsByJid(roomOwner.getUri());
        if ((exContacts != null) && (!exContacts.isEmpty())) {
          title = app.getString(R.string.users_room, ContactUtils.getDisplayName(exContacts.get(0)));
        } else {
          title = app.getString(R.string.users_room, roomOwner.getDisplayName());
        }
      } catch (Exception e) {
        // Any failure during the lookup still gives the owner-room title, just without the name
        // argument.
        title = app.getString(R.string.users_room);
      }
      // this is my room
    } else if (xmppRoom.getRoomJid().equals(ownChatId)) {
      title = app.getString(R.string.my_room);
    } else {
      title = xmppRoom.getRoomName();
      // in case room name is empty, build the name from participants info
      if (TextUtils.isEmpty(title) || title.equals(sessionId)) {
        // The participant snapshot is used unless it is only the own user name. Otherwise the
        // fallback depends on the room type.
        if ((!TextUtils.isEmpty(lastKnownParticipants))
            && (!lastKnownParticipants.contentEquals(app.getUCConfiguration().getXmppUserName()))) {
          title = lastKnownParticipants;
        } else if ("add_hoc_room_type".equals(xmppRoom.getRoomType())) {
          title = app.getString(R.string.group_chat_string);
        } else {
          title = app.getString(R.string.room_value);
        }
      }
    }

    return title;
  }

  /**
   * Update participants info. It backs up the list of participants as a
   * display string.
   */
  void updateParticipantsInfo() {
    if (!occupants.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < occupants.size(); i++) {
        String jid = occupants.get(i);
        if (!jid.equals(ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName())) {
          String displayName;
          XMPPContact contact =
              ClientCommonApplication.getInstance().getXmppContactManager()
                  .findContactByXmppUri(jid);
          if (contact != null) {
            ArrayList<ExtendedContact> exContacts =
                ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
                    .getContactsByJid(contact.getUri());
            if ((exContacts != null) && (!exContacts.isEmpty())) {
              displayName = ContactUtils.getShortName(exContacts.get(0), false);
            } else {
              displayName = contact.getDisplayName();
            }
          } else {
            displayName = jid;
          }
          sb.append(displayName);
          if (i + 1 < occupants.size()) {
            sb.append(", ");
          }
        }
      }
      String str = sb.toString().trim();
      // When the last occupant is the own user, the previous name has already been followed by ",
      // ". Occupants [alice, me] give "alice, ", which trims to "alice," and then becomes "alice".
      // [alice, me, bob] gives "alice, bob" directly.
      if (str.endsWith(",")) {
        str = str.substring(0, str.length() - 1);
      }
      lastKnownParticipants = str;
    } else {
      lastKnownParticipants = null;
    }
  }

  /**
   * The XMPP invitation was declined. TODO: Implement this
   * 
   * @see org.jivesoftware.smackx.muc.InvitationRejectionListener#invitationDeclined(java.lang.String,
   *      java.lang.String)
   */
  @Override
  public void invitationDeclined(String invitee, String reason) {

  }

  @Override
  public void processPacket(Packet packet) {
    if (packet instanceof Presence) {
      Presence presence = (Presence) packet;
      onNewPresence(presence);
    }
  }

  private void onNewPresence(Presence presence) {
    String from = presence.getFrom();
    // Presence from the room address itself is never treated as an occupant leaving or joining.
    // Only occupant addresses reach left() and joined().
    if (!presence.isAvailable()
        && !from.equals(xmppRoom.getChat().getRoom())) {
      left(from);
      if (sessionId.equals(MockMSRPChatManager.getInstance().getOwnRoomId())) {
        MockMSRPChatManager.getInstance().notifyOwnRoomLeft(extractFrom(from));
      }
    } else if (presence.isAvailable()) {
      if (isGuestOccupant(from)) {
        String fromContact = extractFrom(from);
        DefaultPacketExtension nameExtension = (DefaultPacketExtension) presence
            .getExtension("urn:xmpp:belrito:userinfo");
        if (nameExtension != null) {
          String name = nameExtension.getValue("firstname");
          // If firstname is empty, the last name moves into the first slot and lastName stays
          // null. First "" with last "Doe" gives ["Doe", null].
          String lastName = null;
          if (!TextUtils.isEmpty(name)) {
            lastName = nameExtension.getValue("lastname");
          } else {
            name = nameExtension.getValue("lastname");
          }
          Log.d(Log.getTagClient(GroupChatBean.class) + " GUEST_IQ", "adding GuestOccupant jid " + fromContact
              + ";");
          ArrayList<String> names = new ArrayList<String>();
          names.add(name);
          names.add(lastName);
          // The guest's names are stored before joined() runs further down. joined() admits a
          // guest only when hasGuestData is true, so this order decides whether the guest is
          // listed at all.
          guestOccupantNames.put(fromContact, names);
          ClientCommonApplication.getInstance().getXmppManager().addGuestForRoom(
              xmppRoom.getChat().getRoom(), fromContact, name, lastName);
        }
        ClientCommonApplication.getInstance().getXmppManager().onGuestClientJoined(fromContact);
      }
      for (PacketExtension extension : presence.getExtensions()) {
        if (extension instanceof MUCUser) {
          MUCUser user = (MUCUser) extension;
          if (user != null && user.getItem() != null) {
            // Owner affiliation takes precedence over the MUC role. An empty role is stored as
            // "unknown". The key is the stripped occupant id, the same key occupants and
            // removeOccupant use.
            String role = "unknown";
            if ("owner".equals(user.getItem().getAffiliation())) {
              role = "owner";
            } else if (!TextUtils.isEmpty(user.getItem().getRole())) {
              role = user.getItem().getRole();
            }
            occupantRoles.put(extractFrom(from), role);
          }

        }
      }
      if (!from.equals(xmppRoom.getChat().getRoom())) {
        joined(from);
        if (sessionId.equals(MockMSRPChatManager.getInstance().getOwnRoomId())) {
          MockMSRPChatManager.getInstance().notifyOwnRoomJoined(this, extractFrom(from));
        }
      }
    }

  }

  /**
   * A new user was promoted to being an administrator.
   * 
   * @see org.jivesoftware.smackx.muc.ParticipantStatusListener#adminGranted(java.lang.String)
   */
  @Override
  public void adminGranted(String participant) {

  }

  /**
   * An administrator was demoted now being a regular user.
   * 
   * @see org.jivesoftware.smackx.muc.ParticipantStatusListener#adminRevoked(java.lang.String)
   */
  @Override
  public void adminRevoked(String participant) {

  }

  /**
   * An admin banned a participant. The participant's JID maybe of the form
   * "room@service/nick" or the actual JID for the user.
   * 
   * @see org.jivesoftware.smackx.muc.ParticipantStatusListener#banned(java.lang.String)
   */
  @Override
  public void banned(String participant, String actor, String reason) {

  }

  /**
   * A new occupant has joined the room.
   * 
   * @see org.jivesoftware.smackx.muc.ParticipantStatusListener#joined(java.lang.String)
   */
  @Override
  public void joined(String participant) {
    ClientCommonApplication app = ClientCommonApplication.getInstance();
    String from = extractFrom(participant);

    // A participant is added only once, never when the address contains the own user name, and,
    // for guests, only after their name data has arrived.
    if (!isOccupant(from) && 
        !from.contains(app.getUCConfiguration().getXmppUserName()) && 
        (!isGuestOccupant(from) || hasGuestData(from))) {
      addOccupant(from);
      // The join notice is archived only after this flag is set. Occupants replayed by
      // initListeners() while the flag is still false are added silently.
      if (hasShownInChatMessage) {
        Message m = new Message();

        // look up the display name in the contacts first
        XMPPContact xmppContact =
            app.getXmppContactManager().findContactByXmppUri(from);
        String displayName = from;
        ArrayList<ExtendedContact> contacts =
            app.getXmppContactManager().getAddressbook()
                .getContactsByJid(from);
        if ((contacts != null) && (!contacts.isEmpty())) {
          displayName = ContactUtils.getDisplayName(contacts.get(0));
        } else {
          if (xmppContact != null) {
            displayName = xmppContact.getDisplayName();
          } else {
            if (isGuestOccupant(from)) {
              displayName = ContactUtils.getGuestOccupantDisplayName(getGuestOccupant(from));
            }
          }
        }
        StringBuilder body = new StringBuilder();
        // The display name is HTML-encoded because the body carries markup. The literal "%s" stays
        // in the stored body, followed by the short local time, e.g. "<b>Ann</b> %s 10:30".
        body.append("<b>").append(TextUtils.htmlEncode(displayName)).append("</b> %s ")
            .append(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date()));
        m.setFrom(sessionId);

        DBMessage dbMessage = app.getXmppManager().createMessage(
            body.toString(), sessionId,
            true, null, m.getMsgId(), true, 1, false);

        app.getXmppManager().archiveMessageForRoom(
            dbMessage,
            sessionId);
        MockMSRPChatManager.getInstance().notifyChatChanged();
        MockMSRPChatManager.getInstance().notifyChatHistoryChanged(this, dbMessage);
      }
    }

  }

  /**
   * Strips the room jid prefix from the participant address, if present.
   */
  private String extractFrom(String participant) {
    String from;
    if (participant.contains(xmppRoom.getChat().getRoom())
        && !participant.equals(xmppRoom.getChat().getRoom())) {
      from = participant.substring(participant.indexOf(xmppRoom.getChat().getRoom())
          + xmppRoom.getChat().getRoom().length() + 1);
    } else {
      from = participant;
    }
    return from;
  }

  /**
   * Someone has left the room.
   * 
   * @see org.jivesoftware.smackx.muc.ParticipantStatusListener#left(java.lang.String)
   */
  @Override
  public void left(String participant) {
    ClientCommonApplication app = ClientCommonApplication.getInstance();
    // m only supplies the message id for the archived notice.
    Message m = new Message();

    String from = extractFrom(participant);

    // joined() never adds the own user, so for our own departure this removal changes nothing
    // except the participants snapshot.
    removeOccupant(from);

    // in case this is us, kill the listener
    if (from.contains(app.getUCConfiguration().getXmppUserName())) {
      occupants.clear();
      if (xmppRoom.getChat() != null) {
        xmppRoom.getChat().removeMessageListener(messageListener);
        xmppRoom.getChat().removeInvitationRejectionListener(this);
        xmppRoom.getChat().removeParticipantStatusListener(this);
        xmppRoom.getChat().removeSubjectUpdatedListener(this);
        xmppRoom.getChat().removeParticipantListener(this);
      }
    }
    String displayName;

    // look up the display name in the contacts first
    XMPPContact xmppContact =
        app.getXmppContactManager().findContactByXmppUri(from);
    displayName = from;
    ArrayList<ExtendedContact> contacts =
        app.getXmppContactManager().getAddressbook().getContactsByJid(from);
    if ((contacts != null) && (!contacts.isEmpty())) {
      displayName = ContactUtils.getDisplayName(contacts.get(0));
    } else {
      if (xmppContact != null) {
        displayName = xmppContact.getDisplayName();
      } else if (isGuestOccupant(from) && hasGuestData(from)) {
        displayName = ContactUtils.getGuestOccupantDisplayName(getGuestOccupant(from));
      }
    }
    // Unlike joined(), a leave notice is archived and broadcast regardless of
    // hasShownInChatMessage.
    StringBuilder body = new StringBuilder();
    body.append("<b>").append(TextUtils.htmlEncode(displayName)).append("</b> %s ")
        .append(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date()));
    m.setFrom(sessionId);
    DBMessage dbMessage = app.getXmppManager().createMessage(
        body.toString(), sessionId,
        true, null, m.getMsgId(), true, 2, false);
    app.getXmppManager().archiveMessageForRoom(
        dbMessage,
        sessionId);

    // If the own user left a chat that is not on screen, the room is left fully and the kicked
    // toast is shown. If that chat is on screen, only screen sharing is stopped.
    if (from.contains(ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName())) {
      if (isDifferentChat()) {
        this.setLastMessage(null);
        this.leaveRoom();
        BackgroundToast.show(ClientCommonApplication.getInstance(), ClientCommonApplication
            .getInstance().getString(R.string.group_chat_participant_kicked_message));
      } else {
        handleSharingOnRoomExit();
      }
    }

    MockMSRPChatManager.getInstance().notifyChatChanged();
    MockMSRPChatManager.getInstance().notifyChatHistoryChanged(this, dbMessage);
  }

  /**
   * An admin kicked a participant out of the group. The participant's JID maybe
   * of the form "room@service/nick" or the actual JID for the user.
   * 
   * @see org.jivesoftware.smackx.muc.ParticipantStatusListener#kicked(java.lang.String)
   */
  @Override
  public void kicked(String participant, String actor, String reason) {

  }

  /**
   * An admin granted membership to a participant to a members-only room. The
   * participant's JID maybe of the form "room@service/nick" or the actual JID
   * for the user.
   * 
   * @see org.jivesoftware.smackx.muc.ParticipantStatusListener#membershipGranted(java.lang.String)
   */
  @Override
  public void membershipGranted(String participant) {

  }

  /**
   * An admin revoked a user's membership from a members-only group. The
   * participant's JID maybe of the form "room@service/nick" or the actual JID
   * for the user.
   * 
   * @see org.jivesoftware.smackx.muc.ParticipantStatusListener#membershipRevoked(java.lang.String)
   */
  @Override
  public void membershipRevoked(String participant) {

  }

  /**
   * A new participant was granted moderator privileges.
   * 
   * @see org.jivesoftware.smackx.muc.ParticipantStatusListener#moderatorGranted(java.lang.String)
   */
  @Override
  public void moderatorGranted(String participant) {

  }

  /**
   * A participant's moderator role was revoked.
   * 
   * @see org.jivesoftware.smackx.muc.ParticipantStatusListener#moderatorRevoked(String)
   */
  @Override
  public void moderatorRevoked(String participant) {

  }

  /**
   * A participant changed their nickname in the room.
   * 
   * @see org.jivesoftware.smackx.muc.ParticipantStatusListener#nicknameChanged(String,
   *      String)
   */
  @Override
  public void nicknameChanged(String participant, String nickname) {

  }

  /**
   * A new participant was granted ownership on the room.
   * 
   * @see org.jivesoftware.smackx.muc.ParticipantStatusListener#ownershipGranted(String)
   */
  @Override
  public void ownershipGranted(String participant) {

  }

  /**
   * An owner ownership privileges in the room were revoked.
   * 
   * @see org.jivesoftware.smackx.muc.ParticipantStatusListener#ownershipRevoked(String)
   */
  @Override
  public void ownershipRevoked(String participant) {

  }

  /**
   * A new participant was granted voice (the role of participant).
   * 
   * @see org.jivesoftware.smackx.muc.ParticipantStatusListener#voiceGranted(String)
   */
  @Override
  public void voiceGranted(String participant) {

  }

  /**
   * A participant's voice (role of participant) was revoked.
   * 
   * @see org.jivesoftware.smackx.muc.ParticipantStatusListener#voiceRevoked(String)
   */
  @Override
  public void voiceRevoked(String participant) {

  }

  /**
   * The room subject has been changed.
   * 
   * @see org.jivesoftware.smackx.muc.SubjectUpdatedListener#subjectUpdated(String,
   *      String)
   */
  @Override
  public void subjectUpdated(String subject, String from) {

  }

  /**
   * Checks if is different chat.
   * 
   * @return true, if is different chat
   */
  @Override
  public boolean isDifferentChat() {
    ChatBean currentChat = MockMSRPChatManager.getInstance().getCurrentChat();
    return (currentChat == null)
        || !(currentChat instanceof GroupChatBean)
        || !xmppRoom.getChat().equals(((GroupChatBean) currentChat).getXmppRoom().getChat());
  }

  /**
   * Adds the pending message.
   * 
   * @param message the message
   */
  public void addPendingMessage(String message) {
    pendingMessages.add(message);
  }

  /**
   * Removes the pending message.
   * 
   * @param message the message
   */
  public void removePendingMessage(String message) {
    pendingMessages.remove(message);
  }

  /**
   * Tries to resume the current session by resending the pending messages
   */
  public synchronized void resumeSession() {
    if (xmppRoom != null) {
      // Each message is sent on its own, so one failure does not stop the rest. Sent messages stay
      // in the list until removePendingMessage() is called.
      for (String message : pendingMessages) {
        try {
          Message m = new Message(xmppRoom.getChat().getRoom(), Message.Type.groupchat);
          m.setBody(message);
          String user =
              XMPPConnector.getInstance(ClientCommonApplication.getInstance()).getConfig().getUser();
          m.setFrom(user);
          xmppRoom.getChat().sendMessage(m);
        } catch (Exception e) {
          // we don't care for now
        }
      }
    }
  }

  /**
   * Returns the time of the most recent message sent/received in this chat
   */
  public Date getLastChatMessageTime() {
    return lastChatMessageTime;
  }

  /**
   * Sets the time of the last message sent/received in this chat
   */
  public void setLastChatMessageTime(Date lastChatMessageTime) {
    this.lastChatMessageTime = lastChatMessageTime;
  }

  public boolean isGuestOccupant(String from) {
    // A guest is recognised only by the server part of the address matching the configured guest
    // domain.
    String parseServer = StringUtils.parseServer(from);
    String guestClientDomain = ClientCommonApplication.getInstance().getUCConfiguration().getGuestClientDomain();
    Log.d(Log.getTagClient(GroupChatBean.class) + " GUEST_IQ", "isGuestOccupant from " + from +
        "; parseServer: " + parseServer + "; guestClientDomain: " + guestClientDomain);
    return parseServer.equals(guestClientDomain);
  }

  public ArrayList<String> getGuestOccupant(String from) {
    Log.d(Log.getTagClient(GroupChatBean.class) + " GUEST_IQ", "getGuestOccupant jid " + from);
    return guestOccupantNames.get(from);
  }

  public boolean hasGuestData(String from) {
    return guestOccupantNames.containsKey(from);
  }
  public boolean hasShownInChatMessage() {
    return hasShownInChatMessage;
  }

  public void setHasShownInChatMessage(boolean hasShownInChatMessage) {
    this.hasShownInChatMessage = hasShownInChatMessage;
  }

  @Override
  public void addSystemMessage(String message) {
    // The message object only supplies a generated message id.
    Message m = new Message();
    XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();
    DBMessage dbMessage = xmppManager.createMessage(
        message, sessionId,
        true, null, m.getMsgId(), true, 6, false);
    xmppManager.archiveMessageForRoom(dbMessage, sessionId);

    MockMSRPChatManager.getInstance().notifyChatChanged();
    MockMSRPChatManager.getInstance().notifyChatHistoryChanged(this, dbMessage);
  }
}
