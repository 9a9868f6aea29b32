// Stand-in for the configuration of the maker's native E911 location-verification library (call911),
// which is not to be had: the verification server and the credentials to use with it.
package com.belrito.call911;

public class Call911Configuration {

    private boolean ignoreSslErrors;
    private String userAgent;
    private String username;
    private String password;
    private String sessionRequestURL;
    private int expirationTimeout = 900;

    public void setIgnoreSslErrors(boolean ignoreSslErrors) {
        this.ignoreSslErrors = ignoreSslErrors;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** Where a verification session is requested (POST); the session lives at this URL + "/" + its id. */
    public void setSessionRequestURL(String sessionRequestURL) {
        this.sessionRequestURL = sessionRequestURL;
    }

    /** Seconds the location may take to be confirmed before the verification fails. */
    public void setExpirationTimeout(int expirationTimeout) {
        this.expirationTimeout = expirationTimeout;
    }

    boolean getIgnoreSslErrors() {
        return ignoreSslErrors;
    }

    String getUserAgent() {
        return userAgent;
    }

    String getUsername() {
        return username;
    }

    String getPassword() {
        return password;
    }

    String getSessionRequestURL() {
        return sessionRequestURL;
    }

    int getExpirationTimeout() {
        return expirationTimeout;
    }
}
