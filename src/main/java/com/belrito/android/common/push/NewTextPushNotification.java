package com.belrito.android.common.push;

public class NewTextPushNotification extends PushNotification {
}
