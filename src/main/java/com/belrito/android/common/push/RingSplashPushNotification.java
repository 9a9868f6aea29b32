package com.belrito.android.common.push;

public class RingSplashPushNotification extends PushNotification {
}
