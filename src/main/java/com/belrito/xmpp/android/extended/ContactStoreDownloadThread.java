/*
 * Runs as a background thread that chooses between the server's XMPP private storage and a local
 * cache for the address book, by fetching a stored timestamp and comparing it with the cached one.
 * It loads the book by the chosen route and hands the result to the address book manager of the
 * XMPPConnector singleton. When started for the first time, it then subscribes to a per-user
 * pubsub node, creating the node if the server reports it missing. Each network step is retried up
 * to ten times, with a pause of the configured timeout between attempts, and the thread returns
 * early once the connection is found closed. Private data providers are registered with
 * PrivateDataManager before each fetch, so the replies parse into a timestamp holder or an
 * Addressbook.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.DefaultPrivateData;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * A thread that loads the address book, either from the local cache or from the
 * private storage of the service provider, and hands it to the AddressbookManager.
 * On first start it also subscribes to the contact storage pubsub node.
 */
public class ContactStoreDownloadThread extends Thread {

    private final static String TAG = Log.getTagClient(ContactStoreDownloadThread.class);
    /**
     * Own JID from the configuration; it addresses the private storage requests, keys the cache
     * read and timestamp check, and fills the jid attribute of the pubsub requests.
     */
    private String username;
    /**
     * Used in milliseconds, both as the wait for each pubsub reply and as the pause between
     * retries.
     */
    private long timeout;
    private boolean isFirstTime;
    private Connection con;
    private Context ctx;
    private UserConfiguration config;
    /**
     * Address that the pubsub IQs are sent to.
     */
    private String pubSubService;

    public ContactStoreDownloadThread(Context ctx, Connection con,
            UserConfiguration config, boolean isFirstTime, String pubSubService) {
        this.username = config.getOwnJid();
        this.ctx = ctx;
        this.isFirstTime = isFirstTime;
        this.timeout = config.getTimeout();
        this.con = con;
        this.config = config;
        this.pubSubService = pubSubService;
    }

    @Override
    public void run() {
        Exception e = null;
        try {
            PrivateDataManager privateDataManager = new PrivateDataManager(con, username);
            Addressbook addressbook = new Addressbook();
            // Changes only when a timestamp check succeeds, so if all ten checks fail the full
            // download is still attempted.
            boolean downloadCompleteStorage = true;
            // Each failed attempt is logged and followed by a pause while still connected; a lost
            // connection makes run return before anything is handed to the manager.
            for (int i = 0; i < 10; i++) {
                try {
                    downloadCompleteStorage = shouldDownloadStorage(privateDataManager);
                    e = null;
                    break;
                } catch (Exception e1) {
                    e = e1;
                }
                Log.e(TAG, e.getMessage(), e);

                if (con.isConnected()) {
                    try {
                        sleep(timeout);
                    } catch (InterruptedException e1) {
                        Log.e(TAG, e1.getMessage(), e1);
                    }
                } else {
                    return;
                }
            }
            // Use the cached address book unless the remote timestamp is newer;
            // if the cache can't be read, download the complete address book.
            if (!downloadCompleteStorage) {
                // Any exception from reading the cache file switches to the full download below;
                // getAddressbook(String) does not throw on malformed XML but returns a partial
                // book.
                try {
                    String addrXml = ContactStoreWriter.readFromFile(ctx, username);
                    addressbook = ContactStoreParser.getAddressbook(addrXml);
                    addressbook.setDownloadState(Addressbook.LATEST_DOWNLOAD_STATE);
                } catch (Exception e1) {
                    downloadCompleteStorage = true;
                }
            }
            if (downloadCompleteStorage) {
                // The registration is static on PrivateDataManager, so it applies process-wide; it
                // must come before getPrivateData so that the contact_storage element is parsed
                // into an Addressbook.
                PrivateDataManager.addPrivateDataProvider("contact_storage",
                                                          "bsft-private-storage",
                                                          new ContactStorageDataProvider());
                // Attempt to fetch the private storage up to 10 times.
                for (int i = 0; i < 10; i++) {
                    try {
                        // The cast relies on the provider registered just above.
                        addressbook = (Addressbook) privateDataManager.getPrivateData("contact_storage", "bsft-private-storage");
                        if (addressbook == null) {
                            // Nothing usable in the private storage: start from a fresh
                            // address book marked as the latest one.
                            Log.e(TAG, "Private storage downloaded successfully, but no valid XML to be parsed => Start from fresh address book");

                            addressbook = new Addressbook();
                            addressbook.setDownloadState(Addressbook.LATEST_DOWNLOAD_STATE);
                        }
                        e = null;
                        break;
                    } catch (Exception e1) {
                        e = e1;
                    }
                    Log.e(TAG, e.getMessage(), e);

                    if (con.isConnected()) {
                        try {
                            sleep(timeout);
                        } catch (InterruptedException e1) {
                            Log.e(TAG, e1.getMessage(), e1);
                        }
                    } else {
                        return;
                    }
                }
                // A book still in the initial state means no attempt produced a parsed or fresh
                // book, so it is marked failed before being handed over.
                if (addressbook.getDownloadState() == Addressbook.INITIAL_DOWNLOAD_STATE) {
                    addressbook.setDownloadState(Addressbook.FAILED_DOWNLOAD_STATE);
                }
            }
            // Reached on every path that did not return early, including the one where all
            // download attempts failed.
            XMPPConnector.getInstance(ctx).getAddressbookManager().onAddressbookLoaded(addressbook);
            if (isFirstTime) {
                // Lets the first 404 create the node and retry without using up one of the ten
                // attempts; any later 404 counts as a normal attempt.
                boolean nodeCreateAttempted = false;
                for (int i = 0; i < 10; i++) {
                    try {
                        sendContactStoragePubSub("subscribe");
                        return;
                    } catch (Exception e1) {
                        Log.e(TAG, e1.getMessage(), e1);
                        // This matches text in the exception message, which comes from the error
                        // reply raised in sendContactStoragePubSub.
                        if (e1.getMessage().contains("item-not-found(404)")) {
                            // The node doesn't exist yet: create it and retry without
                            // counting the first such attempt.
                            handleNewContactStoragePubSubNode();
                            if (!nodeCreateAttempted) {
                                nodeCreateAttempted = true;
                                i--;
                            }
                        } else {
                            if (con.isConnected()) {
                                try {
                                    sleep(timeout);
                                } catch (InterruptedException e2) {
                                    Log.e(TAG, e2.getMessage(), e2);
                                }
                            } else {
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e1) {
        }
    }
    


    /**
     * This method will try to create a new pubsub node for subscription. It
     * stops when it succeeds, when the connection drops, or after 10 attempts.
     */
    private void handleNewContactStoragePubSubNode() {
        // If all ten create attempts fail, control simply returns to run, which goes on with its
        // remaining subscribe attempts.
        for (int i = 0; i < 10; i++) {
            try {
                sendContactStoragePubSub("create");
                return;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                if (con.isConnected()) {
                    try {
                        sleep(timeout);
                    } catch (InterruptedException e1) {
                        Log.e(TAG, e1.getMessage(), e1);
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * This method will check private storage time stamps against the cached one
     * first download the latest private storage time stamps and check if it's
     * newer than the cache one, if yes, return true; otherwise return false
     */
    private boolean shouldDownloadStorage(PrivateDataManager privateDataManager) throws XMPPException {
        // Registered before the fetch so the reply's timestamp element is parsed by
        // TimestampDataProvider into DefaultPrivateData, which the cast below relies on.
        PrivateDataManager.addPrivateDataProvider("timestamp",
                                                  "bsft-private-storage",
                                                  new TimestampDataProvider());
        DefaultPrivateData timestampResponse = (DefaultPrivateData) privateDataManager.getPrivateData("timestamp", "bsft-private-storage");
        String timestamp = timestampResponse.getValue("timestamp");

        // ContactStoreTimestampUtils compares the fetched timestamp with the one cached for this
        // user; true means the server copy is newer and the full book is fetched.
        return ContactStoreTimestampUtils.isNewerDownload(ctx, timestamp, username);
    }

    /**
     * Sends a pubsub request of the given type (e.g. subscribe or create) for
     * the contact storage update node and waits for the response.
     * @throws XMPPException
     */
    private void sendContactStoragePubSub(final String pubSubType) throws Exception {
        // The child element is built when the packet is serialized: for user alice and service
        // example.com, a subscribe request names node contact-storage-update-alice-example.com,
        // with jid set to the own JID, in the pubsub namespace.
        IQ privateDataSet = new IQ() {
            @Override
            public String getChildElementXML() {
                StringBuilder buf = new StringBuilder();
                buf.append("<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">");
                buf.append("<" + pubSubType + " node=\"contact-storage-update-")
                        .append(config.getUser()).append("-")
                        .append(config.getService()).append("\" jid=\"")
                        .append(username).append("\"/>");
                buf.append("</pubsub>");
                return buf.toString();
            }
        };

        privateDataSet.setType(IQ.Type.SET);
        privateDataSet.setTo(pubSubService);
        String packetID = privateDataSet.getPacketID();
        // The collector filters on this packet's id and is created before sending, so a fast reply
        // cannot be missed.
        PacketCollector collector = con.createPacketCollector(new PacketIDFilter(packetID));
        con.sendPacket(privateDataSet);

        // Waits up to timeout ms; the collector is cancelled before the checks, so it stops
        // collecting however the method exits.
        IQ response = (IQ) collector.nextResult(timeout);
        collector.cancel();
        if (response == null) {
            throw new XMPPException(
                    "No response from the server.");
        }
        // Error replies become exceptions, and run inspects their message for a missing node.
        if (response.getType() == IQ.Type.ERROR) {
            throw new XMPPException(response.getError());
        }
    }

    /**
     * Delegates to ContactStoreParser, which reads until the closing contact_storage tag.
     */
    private class ContactStorageDataProvider implements PrivateDataProvider {

        @Override
        public Addressbook parsePrivateData(XmlPullParser parser) throws Exception {
            return ContactStoreParser.getAddressbook(parser);
        }

    }

    /**
     * Any text event becomes the timestamp value, with the last one winning, and any empty nested
     * element is stored under its own name with an empty value. Reading stops at the closing
     * timestamp tag, so a timestamp element containing 1234 yields the value 1234.
     */
    private class TimestampDataProvider implements PrivateDataProvider {

        @Override
        public DefaultPrivateData parsePrivateData(XmlPullParser parser) throws Exception {
            DefaultPrivateData privateData = new DefaultPrivateData("timestamp",
                                                                    "bsft-private-storage");
            boolean done = false;
            while (!done) {
                Integer eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (parser.isEmptyElementTag()) {
                        privateData.setValue(name, "");
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    String value = parser.getText();
                    privateData.setValue("timestamp", value);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("timestamp")) {
                    done = true;
                }
            }

            return privateData;
        }

    }
}
