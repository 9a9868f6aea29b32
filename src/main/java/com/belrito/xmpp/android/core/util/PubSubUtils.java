/*
 * XMPP publish-subscribe helpers built on Smack. getServiceNames finds pubsub services through
 * service discovery on the server's items. publish builds raw pubsub XML, sends it through
 * sendAndWait and, if the node is missing, creates it and publishes again. sendAndWait pairs a
 * request with its reply by packet id and turns timeouts and error replies into XMPPException.
 * rawPrivateData wraps ready-made XML as private storage data.
 */
package com.belrito.xmpp.android.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.PrivateData;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;

/** Publish-subscribe and private-storage helpers: finds the pubsub service, publishes, waits for answers. */
public class PubSubUtils {

    public static Collection<String> getServiceNames(Connection connection) throws XMPPException {
        ArrayList<String> services = new ArrayList<String>();
        ServiceDiscoveryManager discoManager = ServiceDiscoveryManager.getInstanceFor(connection);
        // Lists the entities the server domain advertises; a failure here is thrown to the caller.
        DiscoverItems items = discoManager.discoverItems(connection.getServiceName());
        for (Iterator<DiscoverItems.Item> it = items.getItems(); it.hasNext();) {
            DiscoverItems.Item item = it.next();
            try {
                DiscoverInfo info = discoManager.discoverInfo(item.getEntityID());
                // An item counts only if it has both the pubsub feature and an identity in the
                // pubsub category; it is added at most once.
                if (info.containsFeature("http://jabber.org/protocol/pubsub")) {
                    for (Iterator<DiscoverInfo.Identity> ids = info.getIdentities(); ids.hasNext();) {
                        if ("pubsub".equals(ids.next().getCategory())) {
                            services.add(item.getEntityID());
                            break;
                        }
                    }
                }
            } catch (XMPPException e) {
                // an item that doesn't answer is not a pubsub service
            }
        }
        return services;
    }

    /** Publishes an item to a node of the pubsub service, creating the node if it doesn't exist yet. */
    public static void publish(Connection connection, String pubSubService, String node, String itemId,
            String payloadXml, long timeout) throws XMPPException {
        // The node, item id and payload are inserted as given, so they must already be valid XML.
        // Id "a1" with payload "<x/>" gives <item id="a1"><x/></item>; a null id gives
        // <item><x/></item>.
        String item = "<item" + (itemId == null ? "" : " id=\"" + itemId + "\"") + ">" + payloadXml + "</item>";
        try {
            sendAndWait(connection, pubSubIq(pubSubService, "<publish node=\"" + node + "\">" + item + "</publish>"), timeout);
        } catch (XMPPException e) {
            // Only an item-not-found error leads to creating the node. Timeouts carry no XMPP
            // error, so they are rethrown like any other failure.
            if (e.getXMPPError() == null || !"item-not-found".equals(e.getXMPPError().getCondition())) {
                throw e;
            }
            // Creates the node, then repeats the same publish. An error from either request
            // reaches the caller.
            sendAndWait(connection, pubSubIq(pubSubService, "<create node=\"" + node + "\"/>"), timeout);
            sendAndWait(connection, pubSubIq(pubSubService, "<publish node=\"" + node + "\">" + item + "</publish>"), timeout);
        }
    }

    /** A set to the pubsub service carrying the given pubsub child. */
    public static IQ pubSubIq(String pubSubService, final String child) {
        // Anonymous IQ whose child element is the given pubsub XML wrapped in the pubsub namespace
        // element.
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">" + child + "</pubsub>";
            }
        };
        iq.setType(IQ.Type.SET);
        iq.setTo(pubSubService);
        return iq;
    }

    /** Sends the IQ and returns the answer; throws on an error answer or none within the timeout. */
    public static IQ sendAndWait(Connection connection, IQ iq, long timeout) throws XMPPException {
        // The collector is created before sending, so a reply that arrives at once is not lost. It
        // matches only packets carrying this IQ's id.
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        connection.sendPacket(iq);
        // Blocks up to timeout milliseconds and yields null if nothing matching arrives.
        IQ response = (IQ) collector.nextResult(timeout);
        collector.cancel();
        if (response == null) {
            throw new XMPPException("No response from the server.");
        }
        if (response.getType() == IQ.Type.ERROR) {
            // An error reply becomes an exception carrying the server's error, which publish
            // inspects for its condition.
            throw new XMPPException(response.getError());
        }
        return response;
    }

    /** Private data whose XML is given whole. */
    public static PrivateData rawPrivateData(final String elementName, final String namespace, final String xml) {
        // toXML returns the given XML verbatim; the element name and namespace are not checked
        // against it.
        return new PrivateData() {
            public String getElementName() {
                return elementName;
            }

            public String getNamespace() {
                return namespace;
            }

            public String toXML() {
                return xml;
            }
        };
    }
}
