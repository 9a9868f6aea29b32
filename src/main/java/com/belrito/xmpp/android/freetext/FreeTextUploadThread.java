/*
 * Publishes the status text once, in the background, as a <status> element to the user's
 * presence-status-text pubsub node; a failure is only logged and is not retried.
 */
package com.belrito.xmpp.android.freetext;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.PubSubUtils;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.util.StringUtils;

/** Publishes the own free text (status message) to the presence-status-text node of the user. */
public class FreeTextUploadThread extends Thread {

    private static final String TAG = Log.getTagClient(FreeTextUploadThread.class);

    private final Connection con;
    private final UserConfiguration config;
    private final String status;
    private final String pubSubService;

    public FreeTextUploadThread(Connection con, UserConfiguration config, String status, String pubSubService) {
        this.con = con;
        this.config = config;
        this.status = status;
        this.pubSubService = pubSubService;
    }

    @Override
    public void run() {
        // Suffix shared by node and item id, e.g. user "bob" and service "host" give node
        // "presence-status-text-bob-host" and item "presence-status-text-data-item-bob-host"; the
        // fixed item id makes every publish target the same item.
        String id = config.getUser() + "-" + config.getService();
        try {
            // A null status is sent as an empty <status></status> element, and the text is
            // XML-escaped before being embedded.
            PubSubUtils.publish(con, pubSubService, "presence-status-text-" + id, "presence-status-text-data-item-" + id,
                    "<status>" + StringUtils.escapeForXML(status == null ? "" : status) + "</status>", config.getTimeout());
        } catch (Exception e) {
            Log.e(TAG, "free text upload failed", e);
        }
    }
}
