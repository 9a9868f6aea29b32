/*
 * Mutable holder for one group chat: the Smack MultiUserChat, the room's JID and name, a type
 * string and its bridge data. Every field is set separately through setters, so a new room may
 * have a null chat, JID or name until they are filled in.
 */
package com.belrito.xmpp.android.core;

import com.belrito.xmpp.android.core.util.RoomBridgeData;

import org.jivesoftware.smackx.muc.MultiUserChat;

/** A group chat room: its MultiUserChat, JID, name, type and conference bridge data. */
public class XmppRoom {

    /**
     * The three values the room type is meant to hold; setRoomType stores any string without
     * checking it against them.
     */
    public static final String MEMBERS_ONLY_ROOM_TYPE = "members_only_room_type";
    public static final String PERSISTENT_ROOM_TYPE = "persistent_room_type";
    public static final String ADD_HOC_ROOM_TYPE = "add_hoc_room_type";

    private MultiUserChat chat;
    private String roomJid;
    private String roomName;
    /**
     * A room counts as ad hoc until a type is set.
     */
    private String roomType = ADD_HOC_ROOM_TYPE;
    private RoomBridgeData data = new RoomBridgeData(); // callers read its fields without a null check

    public MultiUserChat getChat() {
        return chat;
    }

    /**
     * Replacing the chat does not change the JID or name; each setter must be called on its own.
     */
    public void setChat(MultiUserChat chat) {
        this.chat = chat;
    }

    public String getRoomJid() {
        return roomJid;
    }

    public void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getRoomType() {
        return roomType;
    }

    public void setRoomType(String roomType) {
        this.roomType = roomType;
    }

    public RoomBridgeData getData() {
        return data;
    }

    public void setData(RoomBridgeData data) {
        this.data = data;
    }
}
