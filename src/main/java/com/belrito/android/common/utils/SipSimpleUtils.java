package com.belrito.android.common.utils;

/**
 * Reduces SIP and tel URIs to the number or user part shown and dialled.
 */
public class SipSimpleUtils {

    private static final String[] SCHEMES = {"sips:", "sip:", "tel:"};

    private SipSimpleUtils() {
    }

    /** "sip:1234;p=1@host" gives "1234;p=1": the scheme and the host are removed. */
    public static String partialStripSipUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        for (String scheme : SCHEMES) {
            if (result.regionMatches(true, 0, scheme, 0, scheme.length())) {
                result = result.substring(scheme.length());
                break;
            }
        }
        int at = result.indexOf('@');
        return at >= 0 ? result.substring(0, at) : result;
    }

    /** "sip:1234;p=1@host" gives "1234": the URI parameters are removed as well. */
    public static String stripSipUri(String uri) {
        String result = partialStripSipUri(uri);
        int semicolon = result.indexOf(';');
        return (semicolon >= 0 ? result.substring(0, semicolon) : result).trim();
    }
}
