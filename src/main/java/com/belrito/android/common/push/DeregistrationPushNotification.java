package com.belrito.android.common.push;

public class DeregistrationPushNotification extends PushNotification {
}
