/*
 * Wraps a "geoloc" presence extension. The constructor copies its fields and builds a display
 * string once from the location text, locality and region or country. getDisplayString appends the
 * current local time for the stored timezone on every call, using a comma flag set while that
 * string was built. toPacketExtension writes four of the fields back into a new extension.
 * Equality and hashing look only at the cached display string.
 */
package com.belrito.android.xmpp;

import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.DefaultPacketExtension;

public class GeoLocation {
	
	private final static String UNITED_STATES = "united states";

	private String region;
	private String locality;
	private String timezone;
	private String country;
	private String customText;
	private String displayString;
	/**
	 * Set by generateDisplayString and read by getLocalTimeString; true only when some location
	 * text was written, so the time needs a ", " separator.
	 */
	private boolean shouldAppendCommaBeforeLocation;
	
	public GeoLocation(DefaultPacketExtension geolocation) {
		this.region = geolocation.getValue("region");
		this.locality = geolocation.getValue("locality");
		this.timezone = geolocation.getValue("timezone");
		this.country = geolocation.getValue("country");
		this.customText = geolocation.getValue("locationtext");
		// Runs last, because the string and the comma flag are built from the fields read above.
		this.displayString = generateDisplayString();
	}
	
	// Generate "human-readable" string for android client
	private String generateDisplayString() {

		StringBuffer buffer = new StringBuffer();
		boolean shouldAddComma = false;
		
		if (!TextUtils.isEmpty(customText)) {
			buffer.append(customText);
			shouldAddComma = true;
		}

		shouldAddComma = appendLocationField(buffer, locality, shouldAddComma);

		// Region replaces country only for the United States; for example, locality "Austin",
		// region "Texas" and country "United States" give "Austin, Texas".
		if (UNITED_STATES.equalsIgnoreCase(country)) {
			shouldAddComma = appendLocationField(buffer, region, shouldAddComma);
		} else {
			shouldAddComma = appendLocationField(buffer, country, shouldAddComma);
		}
		
		shouldAppendCommaBeforeLocation = shouldAddComma;
		
		String displayStr = buffer.toString();
		// Truncation to 200 characters happens after the comma flag is fixed, so the flag reflects
		// the untruncated text.
		if (displayStr.length() > 200) {
			displayStr = displayStr.substring(0, 200);
		}
		return displayStr;
	}
	
	/**
	 * Writes ", " only when something precedes the field; an empty or null field returns the
	 * incoming flag unchanged.
	 */
	private boolean appendLocationField(StringBuffer buffer, String locField, boolean shouldAddComma) {
		if (!TextUtils.isEmpty(locField)) {
			if (shouldAddComma) {
				buffer.append(", ");
			}
			buffer.append(locField);
			shouldAddComma = true;
		}
		return shouldAddComma;
	}

	private String getLocalTimeString() {

		String s = "";
		SimpleDateFormat sdf;

		// With no timezone the time suffix is an empty string.
		if (!TextUtils.isEmpty(timezone)) {

			boolean is24HoursFormat = DateFormat.is24HourFormat(ClientCommonApplication.getInstance());
			
			if (is24HoursFormat) {
				sdf = new SimpleDateFormat("HH:mm");
			} else {
				sdf = new SimpleDateFormat("hh:mm a");
			}

			// The timezone value is used as an offset suffix; for example, "+02:00" gives
			// GMT+02:00, while an unparseable suffix falls back to GMT.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT" + timezone));

			s = shouldAppendCommaBeforeLocation 
					? ", " + sdf.format(new Date()) : sdf.format(new Date());

		}
		return s;
	}
	
	public DefaultPacketExtension toPacketExtension() {

		DefaultPacketExtension extension = new DefaultPacketExtension("geoloc",
				"jabber:client");

		extension.setValue("locality", locality);
		extension.setValue("region", region);
		extension.setValue("timezone", timezone);
		extension.setValue("country", country);

		return extension;
	}

	public String getDisplayString() {
		return displayString + getLocalTimeString();
	}
	
    @Override
    public boolean equals(Object o) {
        // The time suffix is excluded, so two locations match when their display strings are equal
        // or both null.
        return (this == o) || (o instanceof GeoLocation)
                && ((this.displayString == null && ((GeoLocation) o).displayString == null) || (this.displayString != null 
                && this.displayString.equals(((GeoLocation) o).displayString)));
    }

    @Override
    public int hashCode() {
        int result = 7;
        result = 31 * result + (this.displayString == null ? 0 : this.displayString.hashCode());
        return result;
    }

}
