package com.belrito.android.common.notification;

public class VoicemailNotificationBuilder {
}
