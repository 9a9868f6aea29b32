package com.belrito.uss;

/**
 * Receives the log lines of the screen sharing library.
 */
public interface IUssLoggingCallbackListener {

    void onLog(String message, String level);
}
