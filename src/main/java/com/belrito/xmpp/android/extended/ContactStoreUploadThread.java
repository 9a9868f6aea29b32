/*
 * Uploads an address book in the background: each attempt writes the XML and a timestamp element
 * into XMPP private storage under one namespace, then publishes the same timestamp to a per-user
 * pubsub node. Attempts repeat up to AddressbookManager.MAX_RETRY_COUNT times while the connection
 * stays up. A failure in any of the three steps is logged, the thread waits for the configured
 * timeout, and the whole sequence starts again, so earlier steps may be written more than once.
 * All inputs are fixed at construction.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.PubSubUtils;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.PrivateDataManager;

/**
 * Stores the address book and its timestamp in the private storage of the user and announces the
 * new timestamp on the contact-storage-update node, so that the user's other clients download it.
 */
public class ContactStoreUploadThread extends Thread {

    private static final String TAG = Log.getTagClient(ContactStoreUploadThread.class);
    /**
     * Namespace shared by both private-storage entries and by the timestamp element's xmlns.
     */
    private static final String NAMESPACE = "bsft-private-storage";

    private final Connection con;
    private final UserConfiguration config;
    private final String timestamp;
    private final String xml;
    private final String pubSubService;

    public ContactStoreUploadThread(Context ctx, Connection con, UserConfiguration config, String timestamp,
            String xml, String pubSubService) {
        this.con = con;
        this.config = config;
        this.timestamp = timestamp;
        this.xml = xml;
        this.pubSubService = pubSubService;
    }

    @Override
    public void run() {
        // The condition is checked before each attempt, so a dropped connection ends the retries;
        // in neither case is an error passed to the caller.
        for (int i = 0; i < AddressbookManager.MAX_RETRY_COUNT && con.isConnected(); i++) {
            try {
                PrivateDataManager privateDataManager = new PrivateDataManager(con, config.getOwnJid());
                // xml is stored unescaped and must already be well-formed XML; the timestamp below
                // is escaped because it is embedded as element text.
                privateDataManager.setPrivateData(PubSubUtils.rawPrivateData("contact_storage", NAMESPACE, xml));
                privateDataManager.setPrivateData(PubSubUtils.rawPrivateData("timestamp", NAMESPACE,
                        "<timestamp xmlns=\"" + NAMESPACE + "\">" + StringUtils.escapeForXML(timestamp) + "</timestamp>"));
                // The node name is built from user and service, e.g. user "alice" and service
                // "example.com" give "contact-storage-update-alice-example.com"; the item id is
                // null.
                PubSubUtils.publish(con, pubSubService, "contact-storage-update-" + config.getUser() + "-" + config.getService(),
                        null, "<last-update>" + StringUtils.escapeForXML(timestamp) + "</last-update>", config.getTimeout());
                Log.d(TAG, "address book " + timestamp + " uploaded");
                // Returning on success ends the thread; the loop only continues after an
                // exception.
                return;
            } catch (Exception e) {
                Log.e(TAG, "address book upload failed", e);
                try {
                    // The wait between attempts uses the same timeout value that publish is given.
                    sleep(config.getTimeout());
                } catch (InterruptedException e1) {
                    // An interrupt during the wait stops the thread with no further attempts.
                    return;
                }
            }
        }
    }
}
