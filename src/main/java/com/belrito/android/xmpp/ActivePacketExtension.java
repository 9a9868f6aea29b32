package com.belrito.android.xmpp;

public class ActivePacketExtension implements org.jivesoftware.smack.packet.PacketExtension {
}
