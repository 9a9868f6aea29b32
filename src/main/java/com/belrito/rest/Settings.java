/*
 * Mutable holder of the options a Manager is built from: domain and service discovery mode, SSL
 * switches and verification name, credentials, user agent, request timeout, response decoding,
 * authentication scheme and connection reuse. The setters store values as given with no checks, so
 * integer options accept any int even though the class defines constants for them, and each getter
 * returns exactly what was stored.
 */
package com.belrito.rest;

public class Settings
{
    public static final int RESOLVE_BY_NAME = 0;
    
    public static final int RESOLVE_BY_SRV = 1;
    
    public static final int RESOLVE_BY_NAPTR = 2;
    
    public static final int RESPONSE_TYPE_BY_CONTENT_TYPE = 0;
    
    public static final int RESPONSE_TYPE_XML = 1;
    
    public static final int RESPONSE_TYPE_JSON = 2;
    
    public static final int RESPONSE_TYPE_STRING = 3;
    
    public static final int RESPONSE_TYPE_RAW_DATA = 4;
    
    public static final int AUTHENTICATION_BASIC = 0;
    
    public static final int AUTHENTICATION_DIGEST = 1;
    
    private String m_domain;
    
    private String m_services;
    
    /**
     * Default resolves the domain by plain name; RESOLVE_BY_SRV and RESOLVE_BY_NAPTR are the other
     * defined choices.
     */
    private int m_serviceDiscoveryType = RESOLVE_BY_NAME;
    
    /**
     * SSL is off unless setSslEnabled(true) is called.
     */
    private boolean m_sslEnabled = false;
    
    private String m_sslVerificationName;
    
    /**
     * User name and password start as null and are returned exactly as set.
     */
    private String m_userName;
    
    private String m_password;
    
    private String m_userAgent;
    
    /**
     * 30 * 1000 = 30000 stays in effect when setRequestTimeout is never called; the setter applies
     * no range check, so zero or negative values pass through.
     */
    private int m_requestTimeout = 30 * 1000;
    
    private boolean m_ignoreSslErrors = false;
    
    private boolean m_ipv6Only = false;
    
    /**
     * By default the response format is picked from its content type rather than forced to XML,
     * JSON, string or raw data.
     */
    private int m_responseType = Settings.RESPONSE_TYPE_BY_CONTENT_TYPE;
    
    /**
     * Basic authentication unless setAuthentication selects AUTHENTICATION_DIGEST.
     */
    private int m_authentication = Settings.AUTHENTICATION_BASIC;
    
    /**
     * Connection reuse is off by default.
     */
    private boolean m_reuseConnection = false;
    
    public String getDomain()
    {
        return m_domain;
    }
    
    public String getServices()
    {
        return m_services;
    }
    
    public int getServiceDiscoveryType()
    {
        return m_serviceDiscoveryType;
    }
    
    public boolean getSslEnabled()
    {
        return m_sslEnabled;
    }
    
    public String getSslVerificationName()
    {
        return m_sslVerificationName;
    }
    
    public String getUserName()
    {
        return m_userName;
    }
    
    public String getPassword()
    {
        return m_password;
    }
    
    public String getUserAgent()
    {
        return m_userAgent;
    }
    
    public int getRequestTimeout()
    {
        return m_requestTimeout;
    }
    
    public boolean getIgnoreSslErrors()
    {
        return m_ignoreSslErrors;
    }
    
    public boolean getIPv6Only()
    {
        return m_ipv6Only;
    }
    
    public int getResponseType()
    {
        return m_responseType;
    }
    
    public int getAuthentication()
    {
        return m_authentication;
    }
    
    public boolean getReuseConnection()
    {
        return m_reuseConnection;
    }
    
    public void setDomain(String val)
    {
        m_domain = val;
    }
    
    public void setServices(String val)
    {
        m_services = val;
    }
    
    public void setServiceDiscoveryType(int val)
    {
        m_serviceDiscoveryType = val;
    }
    
    public void setSslEnabled(boolean val)
    {
        m_sslEnabled = val;
    }
    
    public void setSslVerificationName(String val)
    {
        m_sslVerificationName = val;
    }
    
    public void setUserName(String val)
    {
        m_userName = val;
    }
    
    public void setPassword(String val)
    {
        m_password = val;
    }
    
    public void setUserAgent(String val)
    {
        m_userAgent = val;
    }
    
    public void setRequestTimeout(int val)
    {
        m_requestTimeout = val;
    }
    
    public void setIgnoreSslErrors(boolean val)
    {
        m_ignoreSslErrors = val;
    }
    
    public void setResponseType(int val)
    {
        m_responseType = val;
    }
    
    public void setAuthentication(int val)
    {
        m_authentication = val;
    }
    
    public void setReuseConnection(boolean val)
    {
        m_reuseConnection = val;
    }
}
