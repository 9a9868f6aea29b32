package com.belrito.android.common.chat;

import com.belrito.xmpp.android.database.DBMessage;

import java.util.Date;

import org.jivesoftware.smack.Chat;

public abstract class ChatBean implements Comparable<ChatBean> {

    public static final int SINGLE_CHAT = 1;
    public static final int GROUP_CHAT = 2;

    public static final String SHARING_LINK_MAIN_TAG = "<uss-share><room-ip>";
    public static final String SHARING_LINK_IGNORE_TAG = "<room-ip></room-ip>";

    protected int type = SINGLE_CHAT;

    protected String sessionId;

    protected Date lastMessageTime;
    private String lastMessageBody;
    private String lastMessageId;

    private ScreenSharingInfo sharingInfo = new ScreenSharingInfo();
    private boolean hasActiveSharing;
    private Chat chat;

    protected int newMessageCount = 0;

    public ChatBean() {
        super();
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setLastMessage(DBMessage message) {
        if (message == null) {
            lastMessageBody = null;
            lastMessageTime = null;
            lastMessageId = null;
        } else {
            long time = message.getArchivedTime();
            if (lastMessageTime == null || time > lastMessageTime.getTime()) {
                lastMessageBody = message.getMessage();
                lastMessageTime = new Date(time);
                lastMessageId = message.getMsgId();
            }
        }
    }

    public String getLastMessage() {
        return lastMessageBody;
    }

    public Date getLastMessageTime() {
        return lastMessageTime;
    }

    public String getLastMessageId() {
        return lastMessageId;
    }

    public boolean hasScreenSharingInfo() {
        return sharingInfo.hasScreenSharing();
    }

    public ScreenSharingInfo getScreenSharingInfo() {
        return sharingInfo;
    }

    public void setScreenSharingInfo(String source) {
        sharingInfo.set(source);
    }

    public void clearScreenSharingInfo() {
        sharingInfo.clear();
    }

    public boolean hasActiveSharing() {
        return hasActiveSharing;
    }

    public void setActiveSharing(boolean flag) {
        hasActiveSharing = flag;
    }

    public Chat getChat() {
        return chat;
    }

    public void setChat(Chat chat) {
        this.chat = chat;
    }

    public int getNewMessageCount() {
        return newMessageCount;
    }

    public abstract void addSystemMessage(String msg);

    public void setHaveNewMessage() {
        newMessageCount++;
    }

    public void setMessageRead() {
        if (newMessageCount > 0) {
            newMessageCount--;
        }
    }

    public void clearNewMessageCount() {
        newMessageCount = 0;
    }

    public int getChatType() {
        return type;
    }

    @Override
    public String toString() {
        return "ChatBean{" +
                "type=" + type +
                ", sessionId='" + sessionId + '\'' +
                '}';
    }

    public abstract String getTitle();

    public abstract boolean isDifferentChat();

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (getClass() != object.getClass()) {
            return false;
        }

        ChatBean other = (ChatBean) object;

        if (sessionId == null) {
            return other.sessionId == null;
        }
        return this.sessionId.equals(other.sessionId);
    }

    @Override
    public int hashCode() {
        int result = (sessionId == null) ? 0 : sessionId.hashCode();
        return 31 + result;
    }

    @Override
    public int compareTo(ChatBean bean) {
        if (sessionId != null && sessionId.equals(bean.sessionId)) {
            return 0;
        }

        if (lastMessageTime == null && bean.lastMessageTime == null) {
            String s1 = sessionId;
            String s2 = bean.sessionId;
            int res = s1.compareToIgnoreCase(s2);
            if (res == 0) {
                res = s1.compareTo(s2);
            }
            return res;
        }

        if (lastMessageTime == null) {
            return 1;
        }

        if (bean.lastMessageTime == null) {
            return -1;
        }

        return -lastMessageTime.compareTo(bean.lastMessageTime);
    }
}
