package com.belrito.android.common.calls;

/**
 * Contains all the possible types of dual personality call options.
 */
public class DualPersonaCallOptions {
    /**
     * Up from the dialer should invoke the business call.
     */
    public static final int BUSINESS = 0;

    /**
     * Up from the dialer should invoke the personal call.
     */
    public static final int PERSONAL = 1;

    /**
     * Fully hide the dialer when in DP mode.
     */
    public static final int HIDDEN = 2;

    /**
     * Force the user to pick the call type via a dialog box for each dialing.
     */
    public static final int ASK = 3;
}
