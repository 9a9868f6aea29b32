package com.belrito.xmpp.android.core;

/** Presence subscription events of the XMPP service. */
public interface SubscribtionListener {

    void onSubscribeRequested(String jid);

    void onSubscribeHandledElsewhere(String jid);

    void onSubscribeFailed(String jid);

    void onUnSubscribeFailed(String jid);

    void onUnSubscribeRequested(String jid);
}
