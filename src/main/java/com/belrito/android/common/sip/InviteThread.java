package com.belrito.android.common.sip;

public class InviteThread {
}
