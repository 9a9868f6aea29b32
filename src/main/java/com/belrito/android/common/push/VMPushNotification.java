package com.belrito.android.common.push;

public class VMPushNotification extends PushNotification {
}
