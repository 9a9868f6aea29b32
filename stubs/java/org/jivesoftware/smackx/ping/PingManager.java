// Stand-in for the XEP-0199 ping manager of the maker's patched smack (absent from smack 3.2.1):
// answers the server's pings and pings the server now and then, telling listeners when it gets no answer.
package org.jivesoftware.smackx.ping;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class PingManager {

    public static final String NAMESPACE = "urn:xmpp:ping";
    private static final long PING_INTERVAL = 30 * 60 * 1000;
    private static final Map<Connection, PingManager> INSTANCES = new WeakHashMap<Connection, PingManager>();

    private final Connection connection;
    private final List<PingFailedListener> listeners = new CopyOnWriteArrayList<PingFailedListener>();
    private Timer timer;

    static {
        ProviderManager.getInstance().addIQProvider("ping", NAMESPACE, new IQProvider() {
            public IQ parseIQ(XmlPullParser parser) {
                return new Ping();
            }
        });
    }

    public static synchronized PingManager getInstanceFor(Connection connection) {
        PingManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new PingManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    private PingManager(final Connection connection) {
        this.connection = connection;
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                Ping pong = new Ping();
                pong.setType(IQ.Type.RESULT);
                pong.setTo(packet.getFrom());
                pong.setPacketID(packet.getPacketID());
                connection.sendPacket(pong);
            }
        }, new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Ping && ((Ping) packet).getType() == IQ.Type.GET;
            }
        });
        connection.addConnectionListener(new ConnectionListener() {
            public void connectionClosed() {
                stop();
            }

            public void connectionClosedOnError(Exception e) {
                stop();
            }

            public void reconnectingIn(int seconds) {
            }

            public void reconnectionSuccessful() {
            }

            public void reconnectionFailed(Exception e) {
            }
        });
    }

    public synchronized void registerPingFailedListener(PingFailedListener listener) {
        listeners.add(listener);
        if (timer == null) {
            timer = new Timer("smack ping", true);
            timer.schedule(new TimerTask() {
                public void run() {
                    if (connection.isAuthenticated() && !pingServer()) {
                        for (PingFailedListener l : listeners) {
                            l.pingFailed();
                        }
                    }
                }
            }, PING_INTERVAL, PING_INTERVAL);
        }
    }

    public void unregisterPingFailedListener(PingFailedListener listener) {
        listeners.remove(listener);
    }

    /** Pings the server and waits for its answer. */
    public boolean pingServer() {
        Ping ping = new Ping();
        ping.setTo(connection.getServiceName());
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
        connection.sendPacket(ping);
        IQ reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        return reply != null && reply.getType() == IQ.Type.RESULT;
    }

    private synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private static class Ping extends IQ {
        public String getChildElementXML() {
            return getType() == IQ.Type.RESULT ? null : "<ping xmlns=\"" + NAMESPACE + "\"/>";
        }
    }
}
