/*
 * Parses XML strings into DOM documents, reporting every failure as IOException so callers handle
 * one exception type.
 */
package com.belrito.android.common.utils;

import org.w3c.dom.Document;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * DOM helpers.
 */
public class XMLUtils {

    private XMLUtils() {
    }

    /** Parses the XML text into a DOM document; parse errors come as IOException. */
    public static Document createDocument(String xml, boolean validate) throws IOException {
        // Null input fails as a parse error.
        if (xml == null) {
            throw new IOException("No XML to parse");
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(validate);
            // Element names keep their prefixes as written, since namespace processing is off.
            factory.setNamespaceAware(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Parser configuration and SAX errors are wrapped with their message, and the cause is
            // kept.
            throw new IOException("XML can not be parsed: " + e.getMessage(), e);
        }
    }
}
