/*
 * Callbacks for a retrieved room list and a retrieved own-room id.
 */
package com.belrito.android.common.listener;

public interface OnRoomListRetrievedListener {
    void onRoomListRetrieved();
    void onOwnRoomIdRetrieved();
}
