// Stand-in for the settings holder of the maker's native Xsi client library (xsicore), which is not
// to be had: the server, paths, credentials and timeouts an XsiManager works with.
package com.belrito.xsicore;

public class XsiSettings {

    private String xsiDomain;
    private String xsiActionsPath = "/com.belrito.xsi-actions/";
    private String xsiEventsPath = "/com.belrito.xsi-events/";
    private String userName;
    private String password;
    private String userAgent;
    private int heartbeatTimeout = 15;
    private boolean ignoreSslErrors;
    private int requestTimeout = 30000;

    public void setXsiDomain(String xsiDomain) {
        this.xsiDomain = xsiDomain;
    }

    public void setXsiActionsPath(String xsiActionsPath) {
        this.xsiActionsPath = xsiActionsPath;
    }

    public void setXsiEventsPath(String xsiEventsPath) {
        this.xsiEventsPath = xsiEventsPath;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /** Seconds the event channel waits for an event before it asks again. */
    public void setHeartbeatTimeout(int heartbeatTimeout) {
        this.heartbeatTimeout = heartbeatTimeout;
    }

    public void setIgnoreSslErrors(boolean ignoreSslErrors) {
        this.ignoreSslErrors = ignoreSslErrors;
    }

    /** Milliseconds. */
    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public String getXsiDomain() {
        return xsiDomain;
    }

    public String getXsiActionsPath() {
        return xsiActionsPath;
    }

    public String getXsiEventsPath() {
        return xsiEventsPath;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public int getHeartbeatTimeout() {
        return heartbeatTimeout;
    }

    public boolean getIgnoreSslErrors() {
        return ignoreSslErrors;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }
}
