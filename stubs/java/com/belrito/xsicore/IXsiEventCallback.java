// Stand-in for the event listener interface of the maker's native Xsi client library (xsicore),
// which is not to be had: told about the state of the Xsi event channel and each event on it.
package com.belrito.xsicore;

import com.belrito.rest.Variant;

public interface IXsiEventCallback {

    void onEventChannelOpened();

    void onEventChannelClosed();

    void onEventChannelOpenFailed();

    /**
     * @param eventName the event type, e.g. "xsi:CallHeldEvent"
     * @param eventData the event's data element, as a property map (child name to values, attributes under "@args")
     */
    void onEventReceived(String eventName, Variant eventData);
}
