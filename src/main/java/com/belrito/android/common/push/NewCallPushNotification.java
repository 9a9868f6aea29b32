package com.belrito.android.common.push;

public class NewCallPushNotification extends PushNotification {
}
