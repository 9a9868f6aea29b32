/*
 * Receives XMPP messages, drops any whose id the XMPP manager already has, and routes each one to
 * error handling, typing notifications, or chat storage and user notification. processMessage
 * hands each message to a new thread that calls onNewMessage. onNewMessage is synchronized, so one
 * shared listener handles messages one at a time. handleMessage picks a path by message type and
 * by whether a contact and a single chat already exist. showXMPPChatInvitationReceived finds or
 * creates the chat bean on the main looper, then goes back to a worker thread for
 * handleMessageDetails. One shared instance holds the Context most recently passed to getInstance.
 */
package com.belrito.android.xmpp;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.Date;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DelayInfo;

/**
 * XMPP message listener
 * 
 */
public class XMPPMessageUIListener implements MessageListener {
  /**
   * Constant used to specify that message was received.
   */
  private static final int MESSAGE_RECEIVED = 2;

  /**
   * TAG used in order to log information into the Android log.
   */
  private final String TAG = Log.getTagClient(XMPPMessageUIListener.class);
  /**
   * Google android content.
   */
  private Context context;

  /**
   * XMPP listener instance.
   */
  private static XMPPMessageUIListener instance;

  /**
   * Object mutex used in order to be sure that no data is shared between multiple
   * threads.
   */
  private static Object objectMutex = new Object();

  /**
   * Constructor for the XMPPMessageListener.
   * 
   * @param context
   *          the google android context
   */
  private XMPPMessageUIListener(Context context) {
    this.context = context;
  }

  /**
   * Getting an instance for the current class.
   * 
   * @param context
   *          the google android context
   * @return the instance for the current class
   */
  public static XMPPMessageUIListener getInstance(Context context) {
    // Fast path without locking: an existing instance gets the caller's context before it is
    // returned, so the listener keeps the latest context supplied.
    if (instance != null) {
      instance.setContext(context);
      return instance;
    }

    // Creation happens under objectMutex, and the instance is checked again inside the lock, so a
    // thread that waited there reuses the instance another thread just built.
    synchronized (objectMutex) {
      if (instance != null) {
        instance.setContext(context);
        return instance;
      }

      if (instance == null) {
        instance = new XMPPMessageUIListener(context);
      }
    }
    return instance;
  }

  /**
   * Setting the google android context.
   * 
   * @param context
   *          the google android context
   */
  private void setContext(Context context) {
    this.context = context;
  }

  /**
   * (non-Javadoc).
   * 
   * @see org.jivesoftware.smack.MessageListener#processMessage(org.jivesoftware.smack
   *      .Chat, org.jivesoftware.smack.packet.Message)
   */
  @Override
  public void processMessage(final Chat xmppChat, final Message message) {
    // Handling runs off the caller's thread, so processMessage returns at once; live messages
    // always pass delivered as false.
    new Thread() {
      public void run() {
        onNewMessage(xmppChat, xmppChat.getParticipant(), message, false);
      }
    }.start();
  }

  /**
   * Synchronized on the shared instance, so the threads started by processMessage run one after
   * another. The delivered flag is passed down as syncFlag, which turns off new-message counting
   * and notifications.
   */
  public synchronized void onNewMessage(Chat xmppChat, String participant, Message message,
          boolean delivered) {
    // When disconnected and a chat object is present, waits 2000 ms once; a null chat skips the
    // wait, and the message is processed afterwards even if the connection is still down.
    if (!ClientCommonApplication.getInstance().isXmppConnected() && xmppChat != null) {
      try {
        Thread.sleep(2000L);
      } catch (InterruptedException ie) {
        // ignore exception
      }
    }
    
    // An id already known to the XMPP manager means the message is not stored or notified a second
    // time.
    if (!ClientCommonApplication.getInstance().getXmppManager().hasMessageByID(message.getMsgId())) {
      Log.started(TAG, "processMessage()#started");
      handleMessage(xmppChat, participant, message, delivered);
      Log.finished(TAG, "processMessage()#finished");
    }
  }

  /**
   * Handling an incoming XMPP message.
   * 
   * @param message
   *          the XMPP message
   */
  private void handleMessage(Chat xmppChat, String participant, Message message, boolean delivered) {
    // Error messages go to the group rejoin logic. Chat and the three group types get typing
    // handling and, if they have a body, storage. Every other type is ignored.
    Message.Type messageType = message.getType();

    if (messageType == Message.Type.error) {
      handleErrorMesage(message);
    } else if (messageType == Message.Type.chat || messageType == Message.Type.groupalias
            || messageType == Message.Type.groupbroadcast || messageType == Message.Type.groupalert) {
      final ClientCommonApplication app = ClientCommonApplication.getInstance();
      final XmppManager xmppManager = app.getXmppManager();
      // Strips the resource from a full address, e.g. "user@host/phone" becomes "user@host", so
      // contact and chat lookups use the bare address.
      if (participant != null && participant.contains("/")) {
        participant = participant.split("/")[0];
      }

      // XMPP typing notification
      final String contactURI = participant;
      // Runs before the body check, so messages without a body still reach the typing listener.
      handleTypingNotification(message, xmppManager.getTypingNotificationListener(), contactURI);

      if (!TextUtils.isEmpty(message.getBody())) { // Text message received
        AbstractContact contact = app.getXmppContactManager().findContactByXmppUri(participant);
        boolean isUnknownContact = false;

        // An unknown sender gets a contact built from the participant address; if that also fails,
        // the message is dropped without being stored.
        if (contact == null) {
          Log.d(TAG, String.format("processMessage# there is no "
                  + "contact in a contacts list with uri = %s, "
                  + "try to create contact from chat participant ...", participant));

          contact = app.getXmppContactManager().createContactFromParticipant(participant);
          isUnknownContact = true;
          if (contact == null) {
            Log.d(TAG, String.format(
                    "processMessage# create contact from participant with uri = %s failed ...",
                    participant));
            return;
          }
        }

        // The contact's chat is used here only when it is a single chat; any other bean found for
        // that URI is set to null and takes the invitation route below.
        ChatBean chatBean = MockMSRPChatManager.getInstance()
                .findChatByXmppUri(((XMPPContact) contact).getUri());

        if (!(chatBean instanceof SingleChatBean)) {
          chatBean = null;
        }

        // No chat for the bare participant, plus a closed chat or a new contact, means the chat is
        // announced as new. A new contact's invitation gets the incoming chat object; a known
        // contact's gets the manager's active chat for its URI.
        if (MockMSRPChatManager.getInstance().findChatByXmppUri(participant) == null
                && (xmppManager.isClosedChat(xmppChat) || isUnknownContact)) {

          xmppManager.notifyNewChat(xmppChat, false);
          if (isUnknownContact) {
            showXMPPChatInvitationReceived(message, xmppChat, (XMPPContact) contact, delivered);
          } else {
            showXMPPChatInvitationReceived(message, xmppManager.getActiveChat(((XMPPContact) contact)
                    .getUri()), (XMPPContact) contact, delivered);
          }
        } else if (chatBean != null && chatBean.getChat() != null) {
          // An existing single chat with a live chat object is stored and notified directly.
          handleMessageDetails(message, app, contact, chatBean, delivered);
        } else {
          // Everything else goes through the invitation path, which finds or creates the bean
          // before the details are handled.
          showXMPPChatInvitationReceived(message,
                  xmppManager.getActiveChat(((XMPPContact) contact).getUri()),
                  (XMPPContact) contact, delivered);
        }
      }
    }
  }

  /**
   * Handling an incoming text message.
   * 
   * @param message
   *          the XMPP message
   * @param app
   *          the application instance
   * @param contact
   *          the contact from which the message was transmitted
   * @param chatBean
   *          the chat that can be related to this message
   * @param syncFlag
   *          the sync flag
   */
  private void handleMessageDetails(Message message, final  ClientCommonApplication app, AbstractContact contact,
          ChatBean chatBean, boolean syncFlag) {
    // Defaults describe an ordinary user message: not a system message, type 0, notification
    // allowed.
    boolean isSystem = false;
    int systemMessageType = 0;
    boolean showNotification = true;
    boolean hasFocus = ClientCommonApplication.getInstance().hasFocus();
    String body = message.getBody();
    String id = message.getMsgId();

    // On a phone, or without a screen-sharing license, an empty room-ip is dropped. Any other
    // room-ip becomes the share_error text as system type 7, with no notification.
    if (body.startsWith("<uss-share><room-ip>")) {
      if (!ClientCommonApplication.getInstance().isTablet()
              || !LicenseManager.getInstance().isScreenSharingLicensed()) {
        if (body.contains("<room-ip></room-ip>")) {
          // if license not exist and empty room-ip.
          return;
        }
        isSystem = true;
        systemMessageType = 7;
        showNotification = false;
        body = ClientCommonApplication.getInstance().getString(R.string.share_error);
      } else {
        // On a licensed tablet the payload needs a chat bean to hold it; without one the message
        // is dropped.
        if (chatBean == null) {
          return;
        }
        chatBean.setScreenSharingInfo(body);

        // setScreenSharingInfo can leave the bean without sharing info, and then nothing is
        // stored.
        if (!chatBean.hasScreenSharingInfo()) {
          Log.d(TAG, "[screen-sharing] groupChat processPacket tablet skipped");

          return;
        } else {
          Log.d(TAG, "[screen-sharing] groupChat processPacket tablet started");

          body = ClientCommonApplication.getInstance().getString(R.string.share_started);

          MockMSRPChatManager.getInstance().notifyScreenSharingInfoReceived(chatBean);

          isSystem = true;
          systemMessageType = 4;
          // Notifies only when the app lacks focus or the sharing chat is not the current one.
          showNotification = !hasFocus || !chatBean.equals(MockMSRPChatManager.getInstance()
                  .getCurrentChat());
        }
      }
    } else if (body.startsWith("<share>")) {
      // NOT SUPPORTED: <share>
      return;
    }

    Date timestamp = null;

    // The delayed-delivery extension carries the original send time. Any failure here, including a
    // failed cast, leaves the timestamp null, and null is what addChatRecord receives.
    try { // to retrieve timestamp from delay section
      DelayInfo delay = (DelayInfo) message.getExtension("urn:xmpp:delay");
      if (delay != null) {
        timestamp = delay.getStamp();
      }
    } catch (Exception e) {
      // ignore, the timestamp stays unset
    }

    // A known chat bean gets the record plus unread state and notifications. Without one, the text
    // is only stored, and only while connected.
    if (chatBean != null) {
      SingleChatBean currentChat = null;

      if (MockMSRPChatManager.getInstance().getCurrentChat() instanceof SingleChatBean) {
        currentChat = (SingleChatBean) MockMSRPChatManager.getInstance().getCurrentChat();
      }

      // True only when the single chat now current has an active call.
      boolean currentHasCall = (currentChat != null && ClientCommonApplication
              .getInstance().getCallControllerBusinessLogic().hasActiveCallForChat(currentChat));
      boolean differentChat = chatBean.isDifferentChat();
      boolean shouldCountMessage = showNotification && !syncFlag;
      boolean shouldShowNotification = true;

      // When isDifferentChat is false and the app has focus, the message is treated as seen and
      // needs no notification.
      if (!differentChat && hasFocus) {
        shouldShowNotification = false;
      }

      DBMessage dbMessage = MockMSRPChatManager.getInstance().addChatRecord(((XMPPContact) contact).getUri(),
              true, body, id, isSystem, timestamp, systemMessageType, syncFlag);

      // System records are never set as the chat's last message.
      if (!isSystem) {
        chatBean.setLastMessage(dbMessage);
      }

      // The new-message flag needs a counted message and one more reason: a pending notification,
      // a call in the current chat, or active sharing. A synced message (syncFlag true) never sets
      // it.
      if (shouldCountMessage && (shouldShowNotification
              || currentHasCall || chatBean.hasActiveSharing())) {
        chatBean.setHaveNewMessage();
      }

      // Chat listeners are told of every stored record, counted or not.
      MockMSRPChatManager.getInstance().notifyChatChanged();

      // If the current chat is a single chat and no notification is due, a phone with a call there
      // gets a notification URI and an arrival signal. A tablet gets the tablet notification, and
      // a phone without a call gets nothing. Otherwise system records use the sharing notification
      // and text uses the message notification.
      if (shouldCountMessage) {
        if (currentChat != null && !shouldShowNotification) {
          if (currentHasCall && !ClientCommonApplication.getInstance().isTablet()) {
            // Registers the current chat's session id, not one taken from this message.
            MockMSRPChatManager.getInstance().addNotificationUri(currentChat.getSessionId());
            ClientCommonApplication.getInstance().getAppNotificationManager()
                    .notifyMessageArrived();
          } else if (ClientCommonApplication.getInstance().isTablet()) {
            ClientCommonApplication.getInstance().getAppNotificationManager()
                    .showTabletXMPPMessageNotification(chatBean);
          }
        } else if (isSystem) {
          ClientCommonApplication.getInstance().getAppNotificationManager()
                  .showSharingNotification(chatBean);
        } else {
          ClientCommonApplication.getInstance().getAppNotificationManager()
                  .showXMPPMessageNotification(chatBean);
        }
      }
    } else {
      if (app.isXmppConnected()) {
        MockMSRPChatManager.getInstance().addChatRecordNoNotify(((XMPPContact) contact).getUri(),
                true, body, id, isSystem, timestamp, systemMessageType, syncFlag);
      }
    }
  }

  /**
   * Handling the incoming error message.
   * 
   * @param message
   *          the XMPP incoming message.
   */
  private void handleErrorMesage(Message message) {
    // Only error codes 403 and 404 are acted on; all others are ignored.
    int code = message.getError().getCode();

    if (code == 403 || code == 404) {
      final String jid = message.getFrom();
      ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(jid);

      // A joined group chat at the sender address is queued as pending and left. A rejoin of the
      // same address is then tried on a background thread.
      if (MockMSRPChatManager.getInstance().isJoinedGroupChat(chatBean)) {
        MockMSRPChatManager.getInstance().addPendingChatBean((GroupChatBean) chatBean);

        ((GroupChatBean) chatBean).leaveRoom();

        // The one-second wait runs on its own thread, so the listener's lock is not held while it
        // sleeps.
        new Thread() {
          @Override
          public void run() {
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
              // ignore exception
            }
            ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(jid);
          }
        }.start();
      }
    }
  }

  /**
   * Showing that the chat invitation was received.
   * 
   * @param message
   *          the XMPP message
   * @param xmppChat
   *          the XMPP chat instance
   * @param contact
   *          the XMPP contact
   */
  private void showXMPPChatInvitationReceived(final Message message, final Chat xmppChat, final XMPPContact contact,
          final boolean syncFlag) {

    final ClientCommonApplication app = ClientCommonApplication.getInstance();
    // The posted runnable runs after onNewMessage has released its lock, so handleMessageDetails
    // called from here runs outside the synchronized section.
    new Handler(ClientCommonApplication.getInstance().getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(contact.getUri());

        // A missing chat is created only while connected; when disconnected, the message is
        // dropped unstored.
        if (chatBean == null) {
          if (!app.isXmppConnected()) {
            return;
          }

          chatBean = MockMSRPChatManager.getInstance().createChatBean(contact, xmppChat);
        }

        // Shown here only for live messages while the app is in the background; syncFlag
        // suppresses it.
        if (chatBean != null && app.isAppRunAtBackground() && !syncFlag) {
          app.getAppNotificationManager().showXMPPMessageNotification(chatBean);
        }

        // chatBean is reassigned above, so it is not effectively final; the anonymous thread needs
        // this copy.
        ChatBean chatBeanFinal = chatBean;
        new Thread() {
          @Override
          public void run() {
            handleMessageDetails(message, app, contact, chatBeanFinal, syncFlag);
          }
        }.start();
      }
    });
  }

  /**
   * Notifying the XMPP typing notification listener.
   * 
   * @param message
   *          the XMPP message which contains information about typing notification
   * @param notificationListener
   *          the typing notification listener
   * @param contactURI
   *          the contact URI from which the typing notification was transmitted.
   */
  private void handleTypingNotification(Message message, INotificationListener notificationListener,
          String contactURI) {
    // Acts only with a listener present and typing notifications enabled. The serialized message
    // is checked for the composing element first, so a message holding both elements reports
    // typing.
    if (notificationListener != null
            && ClientCommonApplication.getInstance().getUCConfiguration()
                    .isChatTypingNotificationsEnabled()) {
      if (message.toXML().contains((new ComposingPacketExtension().getElementName()))) {
        notificationListener.onTypingNotification(contactURI);
      } else if (message.toXML().contains(new ActivePacketExtension().getElementName())) {
        notificationListener.onTypingNotificationCanceled(contactURI);
      }
    }
  }
}
