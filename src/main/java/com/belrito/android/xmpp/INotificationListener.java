/*
 * Callback pair telling that a chat session's peer started or stopped typing, keyed by session id.
 */
package com.belrito.android.xmpp;

public interface INotificationListener {
    void onTypingNotification(String sessionId);
    void onTypingNotificationCanceled(String sessionId);
}
