package com.belrito.android.common.chat;

public class ScreenSharingInfo {
}
