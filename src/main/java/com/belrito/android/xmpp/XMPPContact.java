package com.belrito.android.xmpp;

public class XMPPContact {
}
