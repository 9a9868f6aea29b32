package com.belrito.android.common.push;

public class CallStatusChangePushNotification extends PushNotification {
}
