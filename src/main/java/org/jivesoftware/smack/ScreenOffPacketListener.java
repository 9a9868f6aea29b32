/*
 * Declares four packet-traffic callbacks, and only onSendingPacket receives the packet itself.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

public interface ScreenOffPacketListener {
    void onPacketReceived();
    void onSendingPacket(Packet packet);
    void onReceivingPacket();
    void onPacketSent();
}
