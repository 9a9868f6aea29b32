package com.belrito.xmpp.android.callbridge;

/** Told when the call bridge of the own My Room has been read from the private storage. */
public interface MyRoomCallBridgeChangeListener {

    void onMyRoomCallBridgeChanged(MyRoomCallBridge callBridge);
}
