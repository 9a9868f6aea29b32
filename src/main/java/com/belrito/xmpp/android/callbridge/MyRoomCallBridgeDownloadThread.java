/*
 * Runs on its own thread to fetch the My Room call bridge from XMPP private storage. It hands the
 * bridge to the listener that XMPPConnector holds. On a first run only, it then sends a pubsub
 * subscribe for the user's bridge node. A provider registered at the start of each run lets Smack
 * turn the stored element into a BridgeData wrapper around a parsed MyRoomCallBridge. When the
 * fetch fails, the listener is still notified, with an empty bridge.
 */
package com.belrito.xmpp.android.callbridge;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.util.PubSubUtils;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.PrivateData;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the call bridge of the own My Room from the private storage and hands it to the listener kept by
 * XMPPConnector; the first time it also subscribes to the user's my-room-call-bridge node.
 */
public class MyRoomCallBridgeDownloadThread extends Thread {

    private static final String TAG = Log.getTagClient(MyRoomCallBridgeDownloadThread.class);

    private final Context ctx;
    private final Connection con;
    private final UserConfiguration config;
    private final boolean isFirstTime;
    private final String pubSubService;

    public MyRoomCallBridgeDownloadThread(Context ctx, Connection con, UserConfiguration config, boolean isFirstTime,
            String pubSubService) {
        this.ctx = ctx;
        this.con = con;
        this.config = config;
        this.isFirstTime = isFirstTime;
        this.pubSubService = pubSubService;
    }

    /** Node the uploads of the user are announced on. */
    static String node(UserConfiguration config) {
        // User u1 on service s1 gives "my-room-call-bridge-u1-s1"; the upload thread publishes to
        // this same name.
        return MyRoomCallBridge.ELEMENT + "-" + config.getUser() + "-" + config.getService();
    }

    @Override
    public void run() {
        // This empty default is what gets passed on when the fetch fails or returns another type,
        // so the listener never receives null.
        MyRoomCallBridge bridge = new MyRoomCallBridge();
        try {
            // Registered before the request, so the answer's element is parsed into BridgeData.
            // This happens on every run, each time with a new provider instance.
            PrivateDataManager.addPrivateDataProvider(MyRoomCallBridge.ELEMENT, MyRoomCallBridge.NAMESPACE,
                    new PrivateDataProvider() {
                        public PrivateData parsePrivateData(XmlPullParser parser) throws Exception {
                            final MyRoomCallBridge parsed = MyRoomCallBridge.parse(parser);
                            return new BridgeData(parsed);
                        }
                    });
            PrivateData data = new PrivateDataManager(con, config.getOwnJid())
                    .getPrivateData(MyRoomCallBridge.ELEMENT, MyRoomCallBridge.NAMESPACE);
            // Only BridgeData carries a parsed bridge; any other PrivateData result leaves the
            // default in place.
            if (data instanceof BridgeData) {
                bridge = ((BridgeData) data).bridge;
            }
        } catch (XMPPException e) {
            // Only XMPPException is caught here. After it is logged, control still reaches the
            // listener below.
            Log.e(TAG, "call bridge download failed", e);
        }
        // The listener is looked up after the fetch, so one set while the fetch was running is
        // still reached; with no listener the bridge is dropped.
        MyRoomCallBridgeChangeListener listener = XMPPConnector.getInstance(ctx).getCallBridgeListener();
        if (listener != null) {
            listener.onMyRoomCallBridgeChanged(bridge);
        }
        // The subscribe is sent only when isFirstTime is set, so runs started with it false send
        // no subscribe request.
        if (isFirstTime) {
            try {
                // This waits up to the configured timeout for the reply. A failure is only logged
                // and does not undo the bridge already delivered.
                PubSubUtils.sendAndWait(con, PubSubUtils.pubSubIq(pubSubService, "<subscribe node=\"" + node(config)
                        + "\" jid=\"" + config.getOwnJid() + "\"/>"), config.getTimeout());
            } catch (XMPPException e) {
                Log.e(TAG, "call bridge node subscription failed", e);
            }
        }
    }

    /**
     * The wrapper Smack holds: its element name and namespace match the provider registration
     * above, and its XML comes from MyRoomCallBridge.toXML.
     */
    private static class BridgeData implements PrivateData {
        private final MyRoomCallBridge bridge;

        BridgeData(MyRoomCallBridge bridge) {
            this.bridge = bridge;
        }

        public String getElementName() {
            return MyRoomCallBridge.ELEMENT;
        }

        public String getNamespace() {
            return MyRoomCallBridge.NAMESPACE;
        }

        public String toXML() {
            return bridge.toXML();
        }
    }
}
