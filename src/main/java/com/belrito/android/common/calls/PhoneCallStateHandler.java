package com.belrito.android.common.calls;

public class PhoneCallStateHandler {
}
