package com.belrito.uss;

/**
 * Events of a screen sharing session of UnifiedScreenSharing.
 */
public interface IUssCallbacksListener {

    /**
     * @param state session state (1 and 6: sharing active, 0 and 8: stopped, 9: error)
     * @param error error code, 0 if none
     * @param room the room the session belongs to
     */
    void onStateChanged(int state, int error, String room);

    /**
     * @param ratio width/height ratio of the shared screen
     * @param room the room the session belongs to
     */
    void onRatioUpdated(double ratio, String room);
}
