/*
 * Keeps one process-wide copy of the Personal Assistant settings in a PersonalAssistantData
 * object. fetchPersonalAssistantData replaces that copy with the server's, the synchronized
 * getters and setters read and edit it locally, and putPersonalAssistantData sends the whole
 * object back. Edits therefore stay local until a put, and a failed fetch leaves the earlier
 * values in place. The two static helpers convert between Calendar and the xs:dateTime text Xsi
 * uses for times.
 */
package com.belrito.android.common.module;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.common.application.ClientCommonApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The Personal Assistant service of the user (presence such as "Lunch", until when,
 * transfer to an attendant, ring splash): fetched from and stored to Xsi.
 */
public class PersonalAssistantBusinessLogic {

    private static final String TAG = Log.getTagClient(PersonalAssistantBusinessLogic.class);

    /**
     * Presence value meaning the assistant is off; compared case-sensitively.
     */
    private static final String PRESENCE_NONE = "None";
    /** xs:dateTime as BroadWorks writes it, e.g. 2016-03-29T17:00:00.000-04:00 (the zone's colon put in and taken out by hand). */
    private static final String XSI_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * Tried in order, so zoned forms come before zoneless ones; SimpleDateFormat.parse(String) may
     * ignore trailing text, and a zoneless pattern listed first could drop a zone it never
     * reached.
     */
    private static final String[] XSI_PARSE_FORMATS = {
            XSI_DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss"
    };

    private static PersonalAssistantBusinessLogic instance;

    /**
     * Starts as an empty object, so getters work before any fetch; it is replaced wholesale by a
     * successful fetch rather than merged.
     */
    private PersonalAssistantData data = new PersonalAssistantData();

    /**
     * Lazily creates the single instance; synchronized so two threads cannot each create one.
     */
    public static synchronized PersonalAssistantBusinessLogic getInstance() {
        if (instance == null) {
            instance = new PersonalAssistantBusinessLogic();
        }
        return instance;
    }

    private PersonalAssistantBusinessLogic() {
    }

    public boolean fetchPersonalAssistantData() {
        try {
            // The network request runs outside the lock, so getters are not blocked while Xsi
            // answers; only the reference swap below is guarded.
            PersonalAssistantData fetched = ClientCommonApplication.getInstance().getXsiRequestManager()
                    .getPersonalAssistantServiceRequest();
            synchronized (this) {
                data = fetched;
            }
            return true;
        } catch (XsiException e) {
            Log.e(TAG, "Personal assistant not fetched", e);
            return false;
        }
    }

    /**
     * Sends the whole local object, including fields never edited since the last fetch, so it
     * should follow a fetch to avoid writing empty defaults.
     */
    public boolean putPersonalAssistantData() {
        try {
            ClientCommonApplication.getInstance().getXsiRequestManager().putPersonalAssistantServiceRequest(data);
            return true;
        } catch (XsiException e) {
            Log.e(TAG, "Personal assistant not stored", e);
            return false;
        }
    }

    /** The assistant works while the user has a presence other than "None". */
    public synchronized boolean isPersonalAssistantEnabled() {
        // A null presence also counts as off.
        String presence = data.getPresence();
        return presence != null && !PRESENCE_NONE.equals(presence);
    }

    public synchronized String getPresence() {
        return data.getPresence();
    }

    public synchronized void setPresence(String presence) {
        data.setPresence(presence);
    }

    public synchronized boolean isExpirationTimeEnabled() {
        return data.isExpirationTimeEnabled();
    }

    public synchronized void setExpirationTimeEnabled(boolean enabled) {
        data.setExpirationTimeEnabled(enabled);
    }

    public synchronized String getExpirationTime() {
        return data.getExpriationTime();
    }

    public synchronized void setExpirationTime(String time) {
        data.setExpirationTime(time);
    }

    public synchronized boolean isTransferToAttendantEnabled() {
        return data.isTransferToAttendantEnabled();
    }

    public synchronized void setTransferToAttendantEnabled(boolean enabled) {
        data.setTransferToAttendantEnabled(enabled);
    }

    public synchronized String getAttendantNumber() {
        return data.getAttendantNumber();
    }

    public synchronized void setAttendantNumber(String number) {
        data.setAttendantNumber(number);
    }

    public synchronized boolean isRingSplashEnabled() {
        return data.isRingSplashEnabled();
    }

    /**
     * Flips only the local flag; the server learns of it at the next putPersonalAssistantData.
     */
    public synchronized void toggleRingSplash() {
        data.setRingSplashEnabled(!data.isRingSplashEnabled());
    }

    /** The time in the xs:dateTime form Xsi expects. */
    public static String formatTimeDate(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(XSI_DATE_FORMAT, Locale.US);
        // Formats in the calendar's own zone, so the text shows its local time and offset rather
        // than the device's.
        format.setTimeZone(calendar.getTimeZone());
        String time = format.format(calendar.getTime());
        // The Z pattern yields an offset like -0400; inserting a colon before the last two
        // characters turns "...17:00:00.000-0400" into "...17:00:00.000-04:00".
        return time.substring(0, time.length() - 2) + ":" + time.substring(time.length() - 2);
    }

    /** Reads an xs:dateTime of Xsi. */
    public static Calendar getCalendarFromDateString(String time) throws ParseException {
        if (time == null) {
            throw new ParseException("No time", 0);
        }
        ParseException last = null;
        // Normalises the zone for the Z pattern: a trailing "Z" becomes "+00:00", then the colon
        // of an offset is removed, so "2016-03-29T17:00:00Z" becomes "2016-03-29T17:00:00+0000".
        time = time.trim().replaceFirst("Z$", "+00:00").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        // For that example the first pattern fails because no ".SSS" follows the seconds, and the
        // second, "ssZ", matches; "2016-03-29T17:00:00.000" with no zone fails both zoned patterns
        // and is read by the third in the device zone.
        for (String pattern : XSI_PARSE_FORMATS) {
            try {
                Date date = new SimpleDateFormat(pattern, Locale.US).parse(time);
                // The result holds the parsed instant in the device's default zone; the offset
                // written in the text is not kept.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return calendar;
            } catch (ParseException e) {
                last = e;
            }
        }
        // Only reached when all four patterns fail; the exception of the last pattern tried is
        // rethrown.
        throw last;
    }
}
