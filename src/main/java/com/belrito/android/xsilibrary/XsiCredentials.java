/*
 * Immutable holder of the username, password, domain, Xsi-Actions path and a flag for accepting
 * all HTTPS certificates. All are set once in the constructor and read through getters.
 */
package com.belrito.android.xsilibrary;

/**
 * Account data an XsiRequestManager talks to the Xsi-Actions server with.
 */
public class XsiCredentials {

    private final String username;
    private final String password;
    private final String domain;
    private final String xsiActionsPath;
    /**
     * Only stored and returned here. Whoever reads the credentials decides what to do with it.
     */
    private final boolean allowAllHttpsCertificates;

    /**
     * Values are stored exactly as given, with no null or format checks.
     */
    public XsiCredentials(String username, String password, String domain, String xsiActionsPath,
            boolean allowAllHttpsCertificates) {
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.xsiActionsPath = xsiActionsPath;
        this.allowAllHttpsCertificates = allowAllHttpsCertificates;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    public String getXsiActionsPath() {
        return xsiActionsPath;
    }

    public boolean areAllHttpsCertificatesAllowed() {
        return allowAllHttpsCertificates;
    }
}
