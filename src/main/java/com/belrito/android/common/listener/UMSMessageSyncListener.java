package com.belrito.android.common.listener;

/**
 * Notified once the local message log has synced with the server.
 */
public interface UMSMessageSyncListener {
    /**
     * Call when message log is synced with UMS server
     */
    public void onMessageLogSynced();
}
