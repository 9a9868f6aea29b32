/*
 * Routes application logging through one DEBUG switch and logs XMPP packets as XML, with message
 * body text cut out and long output split into 1000-character chunks under a traffic tag.
 */
package com.belrito.xmpp.android.logger;

import android.text.TextUtils;

import com.belrito.android.utils.Log;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * Application logger. All logging should be done via this class.
 *
 */
public class Logger {

	public static final String CORE_TAG = "com.belrito.xmpp.android.core";
	public static final String SERVICE_TAG = "com.belrito.xmpp.android.service";
	public static final String UI_TAG = "com.belrito.xmpp.android.ui";
	public static final String DATABASE_TAG = "com.belrito.xmpp.android.database";
	public static final String NORTIFICATIONS_TAG = "com.vivo.im.android.notification";
	public static final String PREFERENCES_TAG = "com.belrito.xmpp.android.preference";
	public static final String PACKET_TAG = "XMPP_TRAFFIC_LOGS";

	/**
	 * All three log methods check this flag, and logPacket writes through them, so it gates packet
	 * logs as well.
	 */
	public static final boolean DEBUG = true;

	public static void logTrace(String tag, String message) {
		if (DEBUG) {
			Log.d(tag, message);
		}
	}

	public static void logError(String tag, String message) {
		if (DEBUG) {
			Log.e(tag, message);
		}
	}

	public static void logError(String tag, String message, Throwable e) {
		if (DEBUG) {
			Log.e(tag, message, e);
		}
	}

	/**
	 * A null packet logs nothing; outgoing packets use the tag "XMPP_TRAFFIC_LOGS_SENT".
	 */
	public static void logPacket(Packet packet, boolean isSent) {
		if (packet != null) {
			String log = packet.toXML();
			String tag = Logger.PACKET_TAG;
			if (isSent) {
				tag += "_SENT";
			}

			// The body is removed by splitting around the tags; unless exactly one <body> and one
			// </body> split the XML in two, only an error line is logged and the packet is not.
			if (packet instanceof Message && !TextUtils.isEmpty(((Message) packet).getBody())) {
				try {
					String[] pre = log.split("<body>");
					if (pre.length != 2) {
						Logger.logError(tag, "can't remove text body!");
						return;
					}
					String[] post = pre[1].split("</body>");
					if (post.length != 2) {
						Logger.logError(tag, "can't remove text body!");
						return;
					}
					log = pre[0] + post[1];
				} catch (Exception e) {
					Logger.logError(tag, "can't remove text body!");
				}
			}
			int maxLogSize = 1000;
			// For length 2500 this logs 0–1000, 1000–2000 and 2000–2500; for exactly 2000 a third,
			// empty chunk is logged.
			for (int i = 0; i <= log.length() / maxLogSize; i++) {
				int start = i * maxLogSize;
				int end = (i + 1) * maxLogSize;
				end = end > log.length() ? log.length() : end;
				Logger.logTrace(tag, log.substring(start, end));
			}
		}
	}
}
