/*
 * Converts the five XML special characters to entities and back with chained string replacements.
 */
package com.belrito.xmpp.android.core.util;

/** Escapes text for XML content and attribute values, and back. */
public class XMLHelper {

    public static String escapeForXML(String text) {
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first, so the ampersands of the new entities are not escaped
        // again: "<" becomes "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public static String unescapeForXML(String text) {
        if (text == null) {
            return null;
        }
        // The ampersand is restored last, so "&amp;lt;" becomes "&lt;" and not "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
