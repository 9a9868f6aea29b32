/*
 * Single callback reporting whether the network is now connected.
 */
package com.belrito.android.common.listener;

public interface OnNetworkStateChangedListener {
    public void onNetworkStateChanged(boolean connected);
}
