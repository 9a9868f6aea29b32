/*
 * Carries the id of a message reported read by a push, where id "0" means every message is read.
 * extractInfo turns a missing or null "msgId" into "0", so areAllMessagesRead is then true.
 */
package com.belrito.android.common.push;

import android.os.Bundle;

public class MsgReadPushNotification extends PushNotification {
    private static final String ID_ALL_MESSAGES_READ = "0";
    private String msgId;

    public MsgReadPushNotification() {
        super(PushNotification.TYPE_MSG_READ);
    }

    public String getMsgId() {
        return msgId;
    }

    @Override
    public void extractInfo(Bundle bundle) {
        msgId = bundle.getString("msgId", ID_ALL_MESSAGES_READ);
    }

    boolean areAllMessagesRead() {
        return msgId == null || ID_ALL_MESSAGES_READ.equals(msgId);
    }

    @Override
    public int loginTypeRequired() {
        return 1;
    }
}
