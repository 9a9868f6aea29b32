/*
 * Parses a chat message body into the host, port and room id of a screen share, using a regular
 * expression for each element. set always clears first, so each message fully replaces the
 * previous share. hasScreenSharing then reports whether a host was found.
 */
package com.belrito.android.common.chat;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The screen share announced in a chat by a message such as
 * {@code <uss-share><room-ip>host</room-ip><room-port>port</room-port><room-id>id</room-id></uss-share>}.
 * An empty room-ip ends the share.
 */
public class ScreenSharingInfo {

    private static final int DEFAULT_PORT = 443;

    private String host;
    private int port;
    private String roomId;

    /** Reads the share from the message body; a body without a room host clears it. */
    public void set(String source) {
        clear();
        String ip = element(source, "room-ip");
        if (TextUtils.isEmpty(ip)) {
            return;
        }
        port = DEFAULT_PORT;
        int colon = ip.lastIndexOf(':');
        if (colon > 0 && ip.indexOf(':') == colon) {
            port = parsePort(ip.substring(colon + 1), port);
            ip = ip.substring(0, colon);
        }
        // This runs after the colon case, so a parsable room-port element overrides a port taken
        // from room-ip; an absent, empty or bad room-port keeps the earlier value.
        port = parsePort(element(source, "room-port"), port);
        host = ip;
        roomId = element(source, "room-id");
    }

    public boolean hasScreenSharing() {
        return !TextUtils.isEmpty(host);
    }

    public void clear() {
        host = null;
        port = 0;
        roomId = null;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getRoomId() {
        return roomId;
    }

    private static String element(String source, String name) {
        if (source == null) {
            return null;
        }
        // Only the first match counts, and its text may not contain '<'; a missing element gives
        // null.
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(source);
        return m.find() ? m.group(1).trim() : null;
    }

    private static int parsePort(String value, int defaultValue) {
        try {
            return TextUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
