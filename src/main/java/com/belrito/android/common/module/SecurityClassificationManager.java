/*
 * Tracks the security classification levels offered to the user and the level currently in force,
 * fed by XML responses passed to setSecurityClassificationData. An XmlPullParser turns each
 * response into a list of allowed levels and an optional override level. The feature counts as
 * enabled only when parsing succeeds with at least one allowed level and the configuration also
 * enables it. After each update the single registered listener is told whether classification was
 * updated or disabled, and further callbacks forward indication failures and in-call level
 * changes. A level change is sent on a new thread through getTPJniManager().
 */
package com.belrito.android.common.module;

import android.text.TextUtils;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.SecurityClassificationEventListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.SecurityClassificationData;

import java.io.StringReader;
import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SecurityClassificationManager {
	private final static String TAG = Log.getTagClient(SecurityClassificationManager.class);

	/**
	 * Last parsed response, or null when the latest one was invalid or could not be parsed; every
	 * level getter checks both for null and for an empty list.
	 */
	private SecurityClassificationData securityClassificationData;
	/**
	 * Starts empty and is recomputed only when new data is set, never by
	 * modifySecurityClassificationLevel.
	 */
	private String currentSecurityClassificationLevel = "";
	/**
	 * Only one listener is held; setting another replaces the previous one.
	 */
	private SecurityClassificationEventListener classificationListener = null;
	private boolean isSecurityClassificationEnabled = false;
	
	public void setSecurityClassificationEventListener(SecurityClassificationEventListener listener) {
	  classificationListener = listener;
	}

	public void removeSecurityClassificationEventListener() {
	  classificationListener = null;
	}

	public boolean isSecurityClassificationEnabled() {
		UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
		
		return ucConfiguration != null && ucConfiguration.isSecurityClassificationEnabled() && isSecurityClassificationEnabled;
	}
	
	/**
	 * The data and current level are replaced first, then the enabled flag is derived, then the
	 * listener is notified, so callbacks see the new values. A response that cannot be parsed
	 * clears the data and leads to onSecurityClassificationDisabled.
	 */
	public void setSecurityClassificationData(String securityClassificationServicesXmlResponse) {
		SecurityClassificationData securityClassificationData = parseSecurityClassificationServicesXmlResponse( securityClassificationServicesXmlResponse);
		
		setSecurityClassificationData(securityClassificationData);
		if (this.securityClassificationData != null && !this.securityClassificationData.getAllowedLevels().isEmpty()) {
		  isSecurityClassificationEnabled = true;
		} else {
		  isSecurityClassificationEnabled = false;
		}
		
		if (classificationListener != null) {
		  if (isSecurityClassificationEnabled) {
		    classificationListener.onSecurityClassificationUpdated();
		  } else {
		    classificationListener.onSecurityClassificationDisabled();
		  }
		}
	}
	
	public void onSecurityClassificationIndicationFailed() {
	  if (classificationListener != null) {
	    classificationListener.onSecurityClassificationIndicationFailed();
	  }
	}
	
	public void inCallSecurityClassificationLevelModified(String newLevel) {
		if (classificationListener != null) {
			classificationListener.onSecurityClassificationLevelModified(newLevel);
		}
	}
	
	/**
	 * Returns the first level in document order, or an empty string when there is no data or the
	 * list is empty.
	 */
	public String getAssignedSecurityClassificationLevel() {
		if (this.securityClassificationData != null && ! this.securityClassificationData.getAllowedLevels().isEmpty()) {
			return this.securityClassificationData.getAllowedLevels().get(0);
		}
		
		return "";
	}
	
	/**
	 * Returns null, not an empty list, when no levels are allowed, so callers have to null-check.
	 */
	public ArrayList<String> getAllowedSecurityClassificationLevels() {
		if (this.securityClassificationData != null && ! this.securityClassificationData.getAllowedLevels().isEmpty()) {
			return this.securityClassificationData.getAllowedLevels();
		}
		
		return null;
	}
	
	public String getLowestSecurityLevel() {
		if (this.securityClassificationData != null && ! this.securityClassificationData.getAllowedLevels().isEmpty()) {
			// Takes the last level in document order: levels [A, B, C] give C here, while
			// getAssignedSecurityClassificationLevel gives A.
			return this.securityClassificationData.getAllowedLevels().get(this.securityClassificationData.getAllowedLevels().size() - 1);
		}
		
		return "";
	}
	
	public String getCurrentSecurityClassificationLevel() {
		return this.currentSecurityClassificationLevel;
	}
	
	public void modifySecurityClassificationLevel(final String newSecurityClassificationLevel) {
		// Ignores empty values and values equal to the current level, compared case-insensitively.
		// The current level is not changed here; it only changes when new data arrives.
		if (!TextUtils.isEmpty(newSecurityClassificationLevel) && !this.currentSecurityClassificationLevel.equalsIgnoreCase(newSecurityClassificationLevel)) {
			new Thread()
			{
				public void run() {
					ClientCommonApplication.getInstance().getTPJniManager().sendSecurityClassificationLevel(newSecurityClassificationLevel);
				}
			}.start();
		}
	}

	private void setSecurityClassificationData(SecurityClassificationData data) {
		this.securityClassificationData = data;
		// The current level is recomputed on every data change, so null data resets it to an empty
		// string.
		this.currentSecurityClassificationLevel = getActualSecurityClassificationLevel();
	}

	private String getActualSecurityClassificationLevel() {
		// A non-empty override takes precedence over the assigned level. For example, levels [A,
		// B] with override B yield B, and with no override they yield A.
		if (this.securityClassificationData != null && !TextUtils.isEmpty(this.securityClassificationData.getOverrideLevel())) {
			return this.securityClassificationData.getOverrideLevel();
		}
		
		return getAssignedSecurityClassificationLevel();
	}
	
	/**
	 * Returns null unless a SecurityClassEvent start tag was seen, and also when any exception
	 * occurs; a null xmlString reaches the catch and returns null too.
	 */
	private SecurityClassificationData parseSecurityClassificationServicesXmlResponse(String xmlString) {
		SecurityClassificationData data = new SecurityClassificationData();
	    XmlPullParserFactory factory;
	    StringReader stringReader = null;
	      
	    try {
	        // Encodes the string with the platform default charset and decodes the bytes as UTF-8;
	        // the result is then read through a StringReader.
	        String extractedXmlString = new String(xmlString.getBytes(), "utf-8");
	        
  	        factory = XmlPullParserFactory.newInstance();
  	        factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            stringReader = new StringReader(extractedXmlString);
            xpp.setInput(stringReader);
        
            data.setAllowedLevels(new ArrayList<String>());
            data.setOverrideLevel("");
		    
            boolean isXmlValid = false;
            // Name of the element being read. Every end tag resets it, so text that follows a
            // closing tag is not attributed to that element.
            String currentTag = null;
            
            int eventType = xpp.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		        if (eventType == XmlPullParser.START_TAG) {
		        	currentTag = xpp.getName(); 
		        	// isXmlValid is never reset, so level and overrideLevel text anywhere after
		        	// this start tag is collected.
		        	if ("SecurityClassEvent".equals(currentTag)) {
		        		isXmlValid = true;
		        	}
		        } else if(eventType == XmlPullParser.TEXT) {
		        	if (isXmlValid) {
		        		if ("level".equals(currentTag)) {
		        			String level = xpp.getText();
		        			if (!TextUtils.isEmpty(level)) {
			        			// Each non-empty level is appended in document order, and
			        			// duplicates are kept.
			        			data.getAllowedLevels().add(level);
		        			}
		        		} else if ("overrideLevel".equals(currentTag)) {
		        			String overrideLevel = xpp.getText();
		        			if (!TextUtils.isEmpty(overrideLevel)) {
			        			// A later non-empty overrideLevel replaces an earlier one.
			        			data.setOverrideLevel(overrideLevel);
		        			}
		        		}
		        	}
				} else if (eventType == XmlPullParser.END_TAG) {
				    currentTag = null;
		        }
			    eventType = xpp.next();
			}
	      
		    if (!isXmlValid) {
		    	data = null;
		    }
	    } catch (Exception e) {
	        Log.e(TAG, "Cannot parse security classification", e);
            data = null;
	    } finally {
	    	// Closes the reader on both the success path and the failure path.
	    	if (stringReader != null) {
	    		stringReader.close();
	    	}
	    }

	    Log.d(TAG, "parseSecurityClassificationServicesXmlResponse#finished");
	    return data;
	}
}
