/*
 * Runs on its own thread to store the given call bridge XML in XMPP private storage, then publish
 * a short update element on the user's bridge node. The node name comes from
 * MyRoomCallBridgeDownloadThread.node, so both threads address the same node.
 */
package com.belrito.xmpp.android.callbridge;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.PubSubUtils;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smackx.PrivateDataManager;

/** Stores the call bridge XML in the private storage and announces it on the user's my-room-call-bridge node. */
public class MyRoomCallBridgeUploadThread extends Thread {

    private static final String TAG = Log.getTagClient(MyRoomCallBridgeUploadThread.class);

    private final Connection con;
    private final UserConfiguration config;
    private final String xml;
    private final String pubSubService;

    public MyRoomCallBridgeUploadThread(Connection con, UserConfiguration config, String xml, String pubSubService) {
        this.con = con;
        this.config = config;
        this.xml = xml;
        this.pubSubService = pubSubService;
    }

    @Override
    public void run() {
        try {
            // The xml string is stored as given under the bridge element name and namespace; this
            // class does not parse or check it.
            new PrivateDataManager(con, config.getOwnJid()).setPrivateData(
                    PubSubUtils.rawPrivateData(MyRoomCallBridge.ELEMENT, MyRoomCallBridge.NAMESPACE, xml));
            // The publish is reached only after the store returned without throwing; a failed
            // store skips the announcement.
            PubSubUtils.publish(con, pubSubService, MyRoomCallBridgeDownloadThread.node(config), null,
                    "<" + MyRoomCallBridge.ELEMENT + "-update/>", config.getTimeout());
        } catch (Exception e) {
            // Any exception from either step is logged and swallowed, and the thread then ends
            // without reporting the failure.
            Log.e(TAG, "call bridge upload failed", e);
        }
    }
}
