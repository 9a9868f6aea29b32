package com.belrito.android.receiver;

public class ScreenReceiver {
}
