/*
 * Holds one account's connection settings and feature flags as a plain mutable object. The setters
 * store their values without any checks. Unset fields keep the Java defaults (null, 0, false),
 * except latestFreeText, which starts as "". isComplete decides whether the required connection
 * fields are filled in. The two JID getters join user and service, so both must be set before
 * those getters give a usable address.
 */
package com.belrito.xmpp.android.core.util;

import android.text.TextUtils;

public class UserConfiguration {

  private String host;

  private String user;

  /**
   * Kept as a plain String and returned exactly as it was set.
   */
  private String password;

  /**
   * Defaults to 0 when never set. isComplete rejects only the value -1.
   */
  private int port;

  private String service;

  private boolean saslEnabled;

  private boolean sslEnabled;

  private String resource;

  /**
   * Stored as given. No unit or range is enforced here.
   */
  private int timeout;

  private boolean selfSignedCertificateEnabled;

  private boolean useDomainForSSLValidation;

  /**
   * Starts as "" so the getter returns a non-null value until setLatestFreeText is passed null.
   */
  private String latestFreeText = "";

  private boolean myRoomEnabled;

  private boolean isGroupChatEnabled;

  private boolean srvEnabled;

  private int roomHistorySize;

  private boolean isTablet;

  private boolean isUVSEnabled;

  private boolean isCPREnabled;

  private String prodID;

  private boolean isBGModeEnabled;

  private long vCardInterval;
  
  private boolean shouldLogPackets;
  
  private boolean isAggregationSupported;

	private String firstName;

	private String lastName;
  
  
  public boolean isSelfSignedCertificateEnabled()
  {
    return selfSignedCertificateEnabled;
  }

  public void setSelfSignedCertificateEnabled(boolean selfSignedCertificateEnabled)
  {
    this.selfSignedCertificateEnabled = selfSignedCertificateEnabled;
  }

  public boolean isUseDomainForSSLValidation()
  {
    return useDomainForSSLValidation;
  }

  public void setUseDomainForSSLValidation(boolean useDomainForSSLValidation)
  {
    this.useDomainForSSLValidation = useDomainForSSLValidation;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public String getHost()
  {
    return host;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public String getUser()
  {
    return user;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public int getPort()
  {
    return port;
  }

  public void setService(String service)
  {
    this.service = service;
  }

  public String getService()
  {
    return service;
  }

  /**
   * Requires host, service, user and password to be non-empty (a null counts as empty for
   * TextUtils.isEmpty) and port not to be -1. SSL, SASL, resource and timeout are not checked. A
   * port that was never set stays 0 and therefore passes.
   */
  public boolean isComplete()
  {
    return (!TextUtils.isEmpty(host) && port != -1 && !TextUtils.isEmpty(service)
        && !TextUtils.isEmpty(user) && !TextUtils.isEmpty(password));
  }

  public boolean isSaslEnabled()
  {
    return saslEnabled;
  }

  public void setSaslEnabled(boolean saslEnabled)
  {
    this.saslEnabled = saslEnabled;
  }

  public boolean isSslEnabled()
  {
    return sslEnabled;
  }

  public void setSslEnabled(boolean sslEnabled)
  {
    this.sslEnabled = sslEnabled;
  }

  public String getResource()
  {
    return resource;
  }

  public void setResource(String resource)
  {
    this.resource = resource;
  }

  public int getTimeout()
  {
    return timeout;
  }

  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
  }

  public void setLatestFreeText(String freeText)
  {
    latestFreeText = freeText;
  }

  public String getLatestFreeText()
  {
    return latestFreeText;
  }

  /**
   * Plain string concatenation, so user "u" and service "svc" give "u@svc". If either value is
   * null, the literal text "null" appears in its place, for example "null@svc".
   */
  public String getOwnJid()
  {
    return user + "@" + service;
  }

  /**
   * Uses "%40", the percent-encoded form of "@", so user "u" and service "svc" give "u%40svc".
   * Null parts behave as they do in getOwnJid.
   */
  public String getHTMLEscapedOwnJid()
  {
    return user + "%40" + service;
  }

  public boolean isMyRoomEnabled()
  {
    return myRoomEnabled;
  }

  public void setMyRoomEnabled(boolean myRoomEnabled)
  {
    this.myRoomEnabled = myRoomEnabled;
  }

  public void setSrvEnabled(boolean srvEnabled)
  {
    this.srvEnabled = srvEnabled;
  }

  public boolean isSrvEnabled()
  {
    return srvEnabled;
  }

  public int getRoomHistorySize()
  {
    return roomHistorySize;
  }

  /**
   * Stored as given, including zero or negative values.
   */
  public void setRoomHistorySize(int historySize)
  {
    roomHistorySize = historySize;
  }

  public boolean isGroupChatEnabled()
  {
    return isGroupChatEnabled;
  }

  public void setGroupChatEnabled(boolean isGroupChatEnabled)
  {
    this.isGroupChatEnabled = isGroupChatEnabled;
  }

  public boolean isTablet()
  {
    return isTablet;
  }

  public void setTablet(boolean isTablet)
  {
    this.isTablet = isTablet;
  }

  public boolean isUVSEnabled()
  {
    return isUVSEnabled;
  }

  public void setUVSEnabled(boolean isUVSEnabled)
  {
    this.isUVSEnabled = isUVSEnabled;
  }

  public boolean isCPREnabled()
  {
    return isCPREnabled;
  }

  public void setCPREnabled(boolean isCPREnabled)
  {
    this.isCPREnabled = isCPREnabled;
  }

  public String getProdID()
  {
    return prodID;
  }

  public void setProdID(String prodID)
  {
    this.prodID = prodID;
  }

  public void setBGModeEnabled(boolean isBGModeEnabled)
  {
    this.isBGModeEnabled = isBGModeEnabled;
  }

  public boolean isBGModeEnabled()
  {
    return isBGModeEnabled;
  }

  public long getvCardInterval()
  {
    return vCardInterval;
  }

  /**
   * A long, stored without conversion. Its unit is not fixed here.
   */
  public void setvCardInterval(long vCardInterval)
  {
    this.vCardInterval = vCardInterval;
  }

  public boolean isShouldLogPackets()
  {
    return shouldLogPackets;
  }

  public void setShouldLogPackets(boolean shouldLogPackets)
  {
    this.shouldLogPackets = shouldLogPackets;
  }

	public boolean isAggregationSupported() 
	{
		return isAggregationSupported;
	}

	public void setAggregationSupported(boolean isAggregationSupported) 
	{
		this.isAggregationSupported = isAggregationSupported;
	}

	
	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
}
