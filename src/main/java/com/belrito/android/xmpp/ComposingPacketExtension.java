package com.belrito.android.xmpp;

public class ComposingPacketExtension implements org.jivesoftware.smack.packet.PacketExtension {
}
