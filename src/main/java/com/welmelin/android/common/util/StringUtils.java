package com.welmelin.android.common.util;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * String tests used across the app: empty text, phone numbers, JIDs and names.
 */
public class StringUtils {

    private static final Pattern FULL_JID = Pattern.compile("^[^@\\s/\"'<>&:]+@[^@\\s/\"'<>&:]+$");

    private StringUtils() {
    }

    /** True for null, empty or blank text. */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.toString().trim().length() == 0;
    }

    /** True when both are the same phone number, whatever the separators or the international form. */
    public static boolean isPhoneMatch(String first, String second) {
        if (isEmpty(first) || isEmpty(second)) {
            return false;
        }
        String a = PhoneNumberUtils.stripSeparators(first.trim());
        String b = PhoneNumberUtils.stripSeparators(second.trim());
        return a.equals(b) || PhoneNumberUtils.compare(a, b);
    }

    /** True when the name is written in Chinese, Japanese or Korean characters. */
    public static boolean isCJKName(String name) {
        if (name == null) {
            return false;
        }
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    /** True when the search text occurs in the name, ignoring case. */
    public static boolean isNameContained(String name, String search) {
        if (name == null || search == null) {
            return false;
        }
        return name.toLowerCase(Locale.getDefault()).contains(search.trim().toLowerCase(Locale.getDefault()));
    }

    /** True for a bare JID of the form user@domain. */
    public static boolean isMatchFullJID(String jid) {
        return jid != null && FULL_JID.matcher(jid.trim()).matches();
    }
}
