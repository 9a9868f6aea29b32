/*
 * Runs on its own thread to fetch the user's status free text from a pubsub service and, on a
 * first run, to subscribe to the user's node, creating that node when the server answers
 * item-not-found(404). run registers a pubsub IQ provider so the "items" reply is parsed into a
 * FreeTextPubSubIQ, and removes it once the fetch loop ends. Every request goes through
 * sendPresenceStoragePubSub, which blocks for the reply with the same packet id and throws on
 * silence or an error reply. Each loop retries up to ten times, sleeping the configured timeout
 * between attempts, and gives up as soon as the connection is gone.
 */
package com.belrito.xmpp.android.freetext;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import java.util.ArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Download free text thread. If 404 error will check if the user has already a
 * node for free text and if not it will be created.
 * 
 */
public class FreeTextDownloadThread extends Thread {

	private static final String TAG = Log.getTagClient(FreeTextDownloadThread.class);

	private boolean isFirstTime;

	private String username;
	private Connection con;
	private UserConfiguration config;
	private String pubSubService;
	private Context ctx;

	private long timeout;

	public FreeTextDownloadThread(Context ctx, Connection con, UserConfiguration config, boolean isFirstTime,
	        String pubSubService) {
		this.username = config.getOwnJid();
		this.ctx = ctx;
		this.isFirstTime = isFirstTime;
		this.timeout = config.getTimeout();
		this.con = con;
		this.config = config;
		this.pubSubService = pubSubService;
	}

	public void run() {
		ProviderManager.getInstance().addIQProvider("pubsub", "http://jabber.org/protocol/pubsub",
		        new FreeTextIQProvider());
		// A success breaks out early; if all ten attempts fail, run still goes on to the subscribe
		// step.
		for (int i = 0; i < 10; i++) {
			try {
				sendPresenceStoragePubSub("items", IQ.Type.GET);
				break;
			} catch (Exception e1) {
				Log.e(TAG, e1.getMessage(), e1);
				if (con.isConnected()) {
					try {
						Thread.sleep(timeout);
					} catch (InterruptedException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				} else {
					return;
				}
			}
		}
		ProviderManager.getInstance().removeIQProvider("pubsub", "http://jabber.org/protocol/pubsub");

		// A subscribe that fails with 404 triggers node creation; i-- gives back the attempt only
		// the first time, so creating the node does not use up one of the ten subscribes, while
		// later 404s create again with no sleep.
		if (isFirstTime) {
			boolean nodeCreationTried = false;
			for (int i = 0; i < 10; i++) {
				try {
					sendPresenceStoragePubSub("subscribe", IQ.Type.SET);
					return;
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					if (e.getMessage().contains("item-not-found(404)")) {
						handleNewFreeTextPubSubNode();
						if (!nodeCreationTried) {
							nodeCreationTried = true;
							i--;
						}
					} else {
						if (con.isConnected()) {
							try {
								Thread.sleep(timeout);
							} catch (InterruptedException e1) {
								Log.e(TAG, e1.getMessage(), e1);
							}
						} else {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * 404 error was returned from the server. Will create a new node for the
	 * user on the server.
	 */
	private void handleNewFreeTextPubSubNode() {
		// Tries "create" up to ten times and returns without reporting the outcome; the caller
		// learns whether it worked from its next subscribe.
		for (int i = 0; i < 10; i++) {
			try {
				sendPresenceStoragePubSub("create", IQ.Type.SET);
				break;
			} catch (Exception e1) {
				Log.e(TAG, e1.getMessage(), e1);
				if (con.isConnected()) {
					try {
						Thread.sleep(timeout);
					} catch (InterruptedException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Sends data storage iq packet to the server
	 * 
	 * @param pubSubType
	 *            "create", "subscribe", "items"
	 * @param type
	 *            SET for create or subscribe or GET for items
	 * @throws Exception
	 */
	private void sendPresenceStoragePubSub(final String pubSubType, final IQ.Type type) throws Exception {

		final IQ privateDataSet = new IQ() {
			public String getChildElementXML() {
				StringBuilder buf = new StringBuilder();
				buf.append("<pubsub xmlns=\"").append("http://jabber.org/protocol/pubsub").append("\">");

				buf.append("<" + pubSubType + " node=\"presence-status-text-").append(config.getUser()).append("-").append(config.getService())
				        .append("\" jid=\"").append(username + "/" + config.getResource()).append("\">");

				buf.append("</" + pubSubType + ">");
				buf.append("</pubsub>");
				return buf.toString();
			}
		};

		privateDataSet.setType(type);
		privateDataSet.setTo(pubSubService);
		// The collector is created before sending, so a fast reply cannot arrive unseen.
		PacketFilter idFilter = new PacketIDFilter(privateDataSet.getPacketID());
		PacketCollector collector = con.createPacketCollector(idFilter);
		con.sendPacket(privateDataSet);
		// Waits at most timeout milliseconds; a null result means no reply came in time.
		IQ response = (IQ) collector.nextResult(timeout);
		collector.cancel();
		if (response == null) {
			throw new XMPPException("No response from the server.");
		} else if (response.getType() == IQ.Type.ERROR) {
			throw new XMPPException(response.getError());
		}
		// Only a GET reply parsed by FreeTextParser whose id matches this user's "user-service"
		// node suffix updates the stored text and the status.
		if (type == IQ.Type.GET && response instanceof FreeTextPubSubIQ && ((FreeTextPubSubIQ) response).getId()
		        .equals(config.getUser() + "-" + config.getService())) {
			config.setLatestFreeText(((FreeTextPubSubIQ) response).getFreeText());
			Presence presence = con.getRoster().getPresence(username);
			// When the connector is invisible, an own presence is replaced by an unavailable one
			// with priority -500 before the status is applied.
			if (presence.getFrom().contains(XMPPConnector.getInstance(ctx).getConfig().getOwnJid()) &&
					XMPPConnector.getInstance(ctx).isInInvisibleState()) {
				presence = new Presence(Presence.Type.unavailable);
				presence.setPriority(-500);
			}
			if (presence != null && presence.getFrom() != null) {
				presence.setStatus(config.getLatestFreeText());
				ArrayList<RosterListener> listeners = XMPPConnector.getInstance(ctx).getHolder().getRosterListeners();
				for (RosterListener rosterListener : listeners) {
					rosterListener.presenceChanged(presence);
				}
				XMPPConnector.getInstance(ctx).sendPresence();
			}
		}
	}

	/**
	 * Walks parser events until the closing pubsub tag: the items node gives the id, the item id
	 * is remembered, and text inside status under an item whose id holds
	 * "presence-status-text-data-item-" becomes the free text, a later text overwriting an earlier
	 * one.
	 */
	private class FreeTextParser implements IQProvider {

		public FreeTextParser() {
		}

		public FreeTextPubSubIQ parseIQ(XmlPullParser xpp) throws Exception {
			FreeTextPubSubIQ freeText = new FreeTextPubSubIQ();
			int eventType = xpp.getEventType();

			String id = null;
			String itemId = null;
			String name = null;
			String currentTag = xpp.getName();
			
			while (!(eventType == XmlPullParser.END_TAG && "pubsub".equals(currentTag))) {
				eventType = xpp.next();
				currentTag = xpp.getName();
				if (eventType == XmlPullParser.START_TAG) {
					if (currentTag.equals("items")) {
						name = xpp.getAttributeValue(null, "node");
						if (!TextUtils.isEmpty(name) && name.contains("presence-status-text-")) {
							// 21 is the length of "presence-status-text-", so node
							// "presence-status-text-user1-host" gives id "user1-host".
							id = name.substring(name.indexOf("presence-status-text-") + 21);
							freeText.setId(id);
						}
					} else if (currentTag.equals("item")) {
						itemId = xpp.getAttributeValue(null, "id");
					} else if ("status".equals(currentTag)) {
						if (!TextUtils.isEmpty(itemId) && itemId.contains("presence-status-text-data-item-")) {
							while (!(eventType == XmlPullParser.END_TAG && "status"
							        .equals(currentTag))) {
								eventType = xpp.next();
								if (eventType == XmlPullParser.TEXT) {
									freeText.setFreeText(xpp.getText());
									 eventType = xpp.next();
								}
							}
						}
					}
				}
			}
			return freeText;
		}
	}

	/**
	 * Registered in run for the pubsub namespace; each parse uses a new FreeTextParser.
	 */
	private class FreeTextIQProvider implements IQProvider {
		public FreeTextPubSubIQ parseIQ(XmlPullParser parser) throws Exception {
			return new FreeTextParser().parseIQ(parser);
		}
	}
}
