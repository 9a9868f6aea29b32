// Stand-in for the listener interface of the maker's native E911 location-verification library
// (call911), which is not to be had: the outcomes of a verification started by Call911.
package com.belrito.call911;

public interface ICall911EventsListener {

    void onVerificationSuccessful();

    /** @param reasonCode an HTTP status of the verification server, or one of Call911's FAILED_ codes */
    void onVerificationFailed(int reasonCode);

    /** The user has to confirm or enter the location at this address (in a browser). */
    void onRedirectUrl(String url);

    /** The server is waiting for the location to be confirmed. */
    void onWaitingForStatus();
}
