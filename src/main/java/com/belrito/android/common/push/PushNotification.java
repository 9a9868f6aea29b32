/*
 * Base type for parsed push notifications. Each subclass is built with one of the TYPE_ strings,
 * which match the bundle's "type" value, and fills its own fields from the bundle in extractInfo.
 * loginTypeRequired says which login must happen before the manager handles it. The manager tests
 * for 0 and 1 and treats any other value as login type 2.
 */
package com.belrito.android.common.push;

import android.os.Bundle;

public abstract class PushNotification {

    public static String TYPE_NEW_CALL = "NewCall";
    public static String TYPE_VOICE_MAIL = "MWI";
    public static String TYPE_RING_SPLASH = "RngSplsh";
    public static String TYPE_CALL_STATUS_CHANGE = "CallUpd";
    public static String TYPE_DEREGISTRATION = "Dereg";
    public static String TYPE_NEW_TEXT_MESSAGE = "NewText";
    public static String TYPE_MSG_READ = "MsgRead";
    public static String TYPE_VCARD_MOD = "vCard";
    public static String TYPE_PS_MOD = "ContactStore";
    public static String TYPE_SELF_PRESENCE_UPDATE = "SelfPresence";
    public static String TYPE_MUC_INVITE = "MucInvite";
    public static String TYPE_GC_JOIN = "GcJoin";

    private String type;

    public PushNotification(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    abstract public void extractInfo(Bundle bundle);

    /**
     * Each notification type must say whether user needs to be logged in to process the notification or not.
     */
    abstract public int loginTypeRequired();

}
