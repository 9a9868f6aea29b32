// Stand-in for the client of the maker's native Xsi library (xsicore), which is not to be had: sends the
// Xsi-Actions requests the app makes through it (push-notification registration, shared call appearance,
// call control) to the server of the settings with HttpURLConnection, and keeps an Xsi-Events channel
// open by long polling, handing each event to IXsiEventCallback on the channel's own thread. Answers reach
// IResultCallback as com.belrito.rest.Manager reports them: code 0 ok, 1 timeout, 2 network, 3 401,
// 4 other HTTP errors; the XML body as a property map (child name to values, attributes under "@args").
package com.belrito.xsicore;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

public class XsiManager {

    /** A device token and the push events it is registered for (NEW_CALL, CALL_UPD, RNG_SPLSH, MWI). */
    public static class PushNotificationToken {
        public String m_name;
        public List<String> m_notificationEvents;
    }

    private static final int CHANNEL_CLOSED = 0;
    private static final int CHANNEL_OPENING = 1;
    private static final int CHANNEL_OPEN = 2;

    private final XsiSettings settings;
    private final String userUrl;
    private final String eventsUrl;
    private final ExecutorService requests;
    private volatile IXsiEventCallback eventCallback;
    private volatile int channelStatus = CHANNEL_CLOSED;
    private volatile String channelId;
    private volatile boolean networkUp = true;
    private volatile boolean released;

    private static final class Response {
        int code;
        Variant content = new Variant();
        int length;
        Map<String, String> headers = new HashMap<String, String>();
    }

    public static void debugHelper() {
    }

    public XsiManager(XsiSettings settings) throws Exception {
        if (settings == null || settings.getXsiDomain() == null || settings.getXsiDomain().trim().isEmpty()) {
            throw new Exception("Can't initialize the XsiManager: no Xsi server");
        }
        this.settings = settings;
        String domain = settings.getXsiDomain().trim();
        if (!domain.contains("://")) {
            domain = "https://" + domain;
        }
        domain = domain.replaceAll("/+$", "");
        userUrl = domain + path(settings.getXsiActionsPath(), "/com.belrito.xsi-actions/") + "v2.0/user/"
                + encode(settings.getUserName());
        eventsUrl = domain + path(settings.getXsiEventsPath(), "/com.belrito.xsi-events/") + "v2.0";
        requests = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "xsicore");
            t.setDaemon(true);
            return t;
        });
    }

    public void release() {
        released = true;
        closeChannel();
        requests.shutdown();
    }

    public void networkAvailable() {
        networkUp = true;
    }

    public void networkUnavailable() {
        networkUp = false;
    }

    // ---- push notifications and shared call appearance

    public void newPushNotificationRegistration(String applicationId, String applicationVersion,
            String registrationId, String deviceOsType, String deviceVersion, PushNotificationToken[] tokens,
            IResultCallback cb) {
        StringBuilder xml = new StringBuilder("<PushNotificationRegistration>");
        element(xml, "registrationId", registrationId);
        element(xml, "applicationId", applicationId);
        element(xml, "applicationVersion", applicationVersion);
        element(xml, "deviceOsType", deviceOsType);
        element(xml, "deviceVersion", deviceVersion);
        xml.append("<deviceTokenList>");
        for (int i = 0; tokens != null && i < tokens.length; i++) {
            xml.append("<deviceToken>");
            element(xml, "token", tokens[i].m_name);
            xml.append("<notificationEvents>");
            for (int j = 0; tokens[i].m_notificationEvents != null && j < tokens[i].m_notificationEvents.size(); j++) {
                element(xml, "event", tokens[i].m_notificationEvents.get(j));
            }
            xml.append("</notificationEvents></deviceToken>");
        }
        xml.append("</deviceTokenList></PushNotificationRegistration>");
        send("POST", userUrl + "/pushnotificationregistrations", xml.toString(), cb);
    }

    public void deletePushNotificationRegistration(String registrationId, String token, IResultCallback cb) {
        send("DELETE", userUrl + "/pushnotificationregistrations?registrationId=" + encode(registrationId)
                + (token == null ? "" : "&token=" + encode(token)), null, cb);
    }

    /** Whether calls may be terminated on the shared call appearance of the given line/port. */
    public void allowTermination(String linePort, boolean allow, IResultCallback cb) {
        StringBuilder xml = new StringBuilder("<SharedCallAppearanceEndpoint>");
        element(xml, "linePort", linePort);
        element(xml, "allowTermination", String.valueOf(allow));
        xml.append("</SharedCallAppearanceEndpoint>");
        send("PUT", userUrl + "/services/sharedcallappearance/endpoint", xml.toString(), cb);
    }

    // ---- call control

    public void getCalls(IResultCallback cb) {
        send("GET", userUrl + "/calls", null, cb);
    }

    /** Originates a call to address; the optional parameters are sent when not null. */
    public void newCall(String address, String location, String personality, String callId, String privacy,
            String externalTrackingId, String correlationId, IResultCallback cb) {
        String[][] params = {{"address", address}, {"location", location}, {"personality", personality},
                {"callId", callId}, {"privacy", privacy}, {"externalTrackingId", externalTrackingId},
                {"correlationId", correlationId}};
        StringBuilder url = new StringBuilder(userUrl).append("/calls/new");
        char sep = '?';
        for (String[] param : params) {
            if (param[1] != null) {
                url.append(sep).append(param[0]).append('=').append(encode(param[1]));
                sep = '&';
            }
        }
        send("POST", url.toString(), null, cb);
    }

    public void hold(String callId, IResultCallback cb) {
        send("PUT", userUrl + "/calls/" + encode(callId) + "/hold", null, cb);
    }

    public void talk(String callId, IResultCallback cb) {
        send("PUT", userUrl + "/calls/" + encode(callId) + "/talk", null, cb);
    }

    public void releaseCall(String callId, boolean decline, int reason, IResultCallback cb) {
        send("DELETE", userUrl + "/calls/" + encode(callId) + (decline ? "?decline=true" : "")
                + (reason > 0 ? (decline ? "&" : "?") + "reason=" + reason : ""), null, cb);
    }

    public void blindTransfer(String callId, String address, boolean toVoiceMail, IResultCallback cb) {
        send("PUT", userUrl + "/calls/" + encode(callId) + (toVoiceMail ? "/vmtransfer"
                : "/blindtransfer?address=" + encode(address)), null, cb);
    }

    public void consultTransfer(String callId, String targetCallId, IResultCallback cb) {
        send("PUT", userUrl + "/calls/" + encode(callId) + "/consulttransfer?targetCallId=" + encode(targetCallId),
                null, cb);
    }

    public void startConference(String[] callIds, IResultCallback cb) {
        send("POST", userUrl + "/calls/conference", participants(callIds), cb);
    }

    public void addParticipantToConference(String callId, IResultCallback cb) {
        send("PUT", userUrl + "/calls/conference", participants(new String[] {callId}), cb);
    }

    public void holdConference(IResultCallback cb) {
        send("PUT", userUrl + "/calls/conference/hold", null, cb);
    }

    public void unholdConference(IResultCallback cb) {
        send("PUT", userUrl + "/calls/conference/talk", null, cb);
    }

    public void endConference(IResultCallback cb) {
        send("DELETE", userUrl + "/calls/conference", null, cb);
    }

    // ---- event channel

    public void registerEventChannelCallback(IXsiEventCallback callback) {
        eventCallback = callback;
    }

    /** 0 closed, 1 opening, 2 open. */
    public int getEventChannelStatus() {
        return channelStatus;
    }

    /** Opens the event channel subscribed to the given event package (2: calls). */
    public void registerForEventPackage(final int eventPackage) {
        synchronized (this) {
            if (released || channelStatus != CHANNEL_CLOSED) {
                return;
            }
            channelStatus = CHANNEL_OPENING;
        }
        Thread channel = new Thread("xsi-event-channel") {
            @Override
            public void run() {
                runChannel(eventPackage);
            }
        };
        channel.setDaemon(true);
        channel.start();
    }

    public void unregisterForEventPackage(int eventPackage) {
        closeChannel();
    }

    private void closeChannel() {
        final String id;
        synchronized (this) {
            id = channelId;
            boolean wasOpen = channelStatus == CHANNEL_OPEN;
            channelStatus = CHANNEL_CLOSED;
            channelId = null;
            if (!wasOpen || id == null) {
                return;
            }
        }
        Thread close = new Thread("xsi-event-channel-close") {
            @Override
            public void run() {
                perform("DELETE", eventsUrl + "/channel/" + encode(id), null, settings.getRequestTimeout());
            }
        };
        close.setDaemon(true);
        close.start();
        IXsiEventCallback cb = eventCallback;
        if (cb != null) {
            cb.onEventChannelClosed();
        }
    }

    private void runChannel(int eventPackage) {
        Response open = perform("POST", eventsUrl + "/user/" + encode(settings.getUserName()) + "/channel?package="
                + eventPackage, null, settings.getRequestTimeout());
        Variant id = open.code == IResultCallback.CODE_SUCESS ? open.content.getSubValue("Channel/channelId") : null;
        IXsiEventCallback cb = eventCallback;
        synchronized (this) {
            if (id == null || channelStatus != CHANNEL_OPENING) {
                channelStatus = CHANNEL_CLOSED;
                id = null;
            } else {
                channelId = id.asString();
                channelStatus = CHANNEL_OPEN;
            }
        }
        if (id == null) {
            if (cb != null) {
                cb.onEventChannelOpenFailed();
            }
            return;
        }
        if (cb != null) {
            cb.onEventChannelOpened();
        }
        String myChannel = id.asString();
        int heartbeat = Math.max(1, settings.getHeartbeatTimeout());
        while (channelStatus == CHANNEL_OPEN && myChannel.equals(channelId)) {
            if (!networkUp) {
                pause(500);
                continue;
            }
            Response poll = perform("GET", eventsUrl + "/channel/" + encode(myChannel) + "/events?timeout=" + heartbeat,
                    null, heartbeat * 1000 + settings.getRequestTimeout());
            if (channelStatus != CHANNEL_OPEN || !myChannel.equals(channelId)) {
                return;
            }
            if (poll.code == IResultCallback.CODE_SUCESS) {
                deliver(poll.content);
            } else if (poll.code == IResultCallback.CODE_TIMEOUT || poll.code == IResultCallback.CODE_NETWORK_ERROR) {
                pause(1000);
            } else {
                synchronized (this) {
                    channelStatus = CHANNEL_CLOSED;
                    channelId = null;
                }
                cb = eventCallback;
                if (cb != null) {
                    cb.onEventChannelClosed();
                }
                return;
            }
        }
    }

    private void deliver(Variant content) {
        Variant events = content.getSubValue("Events/Event*", Variant.TYPE_LIST);
        if (events == null) {
            return;
        }
        try {
            for (Variant event : events.getList()) {
                Variant data = event.getSubValue("eventData");
                Variant type = data == null ? null : data.getSubValue("@args/type");
                IXsiEventCallback cb = eventCallback;
                if (type != null && cb != null) {
                    cb.onEventReceived(type.asString(), data);
                }
            }
        } catch (Variant.TypeException e) {
            // not a list: nothing to deliver
        }
    }

    // ---- HTTP

    private void send(final String method, final String url, final String body, final IResultCallback cb) {
        if (released) {
            if (cb != null) {
                Response none = new Response();
                cb.onRequestFinished(IResultCallback.CODE_NETWORK_ERROR, none.content, 0, none.headers);
            }
            return;
        }
        requests.execute(() -> {
            Response r = perform(method, url, body, settings.getRequestTimeout());
            if (cb != null) {
                cb.onRequestFinished(r.code, r.content, r.length, r.headers);
            }
        });
    }

    private Response perform(String method, String url, String body, int timeout) {
        Response r = new Response();
        try {
            if (!networkUp) {
                throw new IOException("network unavailable");
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn instanceof HttpsURLConnection && settings.getIgnoreSslErrors()) {
                trustAll((HttpsURLConnection) conn);
            }
            conn.setRequestMethod(method);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            if (settings.getUserAgent() != null) {
                conn.setRequestProperty("User-Agent", settings.getUserAgent());
            }
            String pair = settings.getUserName() + ":" + (settings.getPassword() == null ? "" : settings.getPassword());
            conn.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                if (h.getKey() != null && !h.getValue().isEmpty()) {
                    r.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
                }
            }
            byte[] data = read(conn);
            conn.disconnect();
            r.code = status == 401 ? IResultCallback.CODE_AUTHENTICATION_ERROR
                    : status >= 400 ? IResultCallback.CODE_SERVER_ERROR : IResultCallback.CODE_SUCESS;
            r.length = data.length;
            r.content = parse(data);
        } catch (SocketTimeoutException e) {
            r.code = IResultCallback.CODE_TIMEOUT;
        } catch (Exception e) {
            r.code = IResultCallback.CODE_NETWORK_ERROR;
        }
        return r;
    }

    private static void trustAll(HttpsURLConnection conn) throws Exception {
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] {trustAll}, new SecureRandom());
        conn.setSSLSocketFactory(ssl.getSocketFactory());
        conn.setHostnameVerifier((host, session) -> true);
    }

    private static byte[] read(HttpURLConnection conn) throws IOException {
        InputStream in;
        try {
            in = conn.getInputStream();
        } catch (IOException e) {
            in = conn.getErrorStream();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
        }
        return out.toByteArray();
    }

    /** XML body as {root name: root}; each element a property map, a leaf its text (integer if plain digits). */
    private static Variant parse(byte[] data) {
        if (data.length == 0) {
            return new Variant();
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(data));
            HashMap<String, List<Variant>> root = new HashMap<String, List<Variant>>();
            add(root, localName(doc.getDocumentElement()), toVariant(doc.getDocumentElement()));
            return new Variant(root);
        } catch (Exception e) {
            return new Variant(new String(data, StandardCharsets.UTF_8));
        }
    }

    private static Variant toVariant(Element element) {
        HashMap<String, List<Variant>> map = new HashMap<String, List<Variant>>();
        for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                add(map, localName(c), toVariant((Element) c));
            }
        }
        if (map.isEmpty()) {
            String text = element.getTextContent().trim();
            return text.matches("0|-?[1-9][0-9]{0,17}") ? new Variant(Long.parseLong(text)) : new Variant(text);
        }
        NamedNodeMap attributes = element.getAttributes();
        if (attributes.getLength() > 0) {
            HashMap<String, List<Variant>> args = new HashMap<String, List<Variant>>();
            for (int i = 0; i < attributes.getLength(); i++) {
                if (!attributes.item(i).getNodeName().startsWith("xmlns")) {
                    add(args, localName(attributes.item(i)), new Variant(attributes.item(i).getNodeValue()));
                }
            }
            add(map, "@args", new Variant(args));
        }
        return new Variant(map);
    }

    private static void add(HashMap<String, List<Variant>> map, String key, Variant value) {
        List<Variant> values = map.get(key);
        if (values == null) {
            values = new ArrayList<Variant>();
            map.put(key, values);
        }
        values.add(value);
    }

    private static String localName(Node node) {
        String name = node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static void element(StringBuilder xml, String name, String text) {
        xml.append('<').append(name).append('>');
        if (text != null) {
            xml.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        xml.append("</").append(name).append('>');
    }

    private static String participants(String[] callIds) {
        StringBuilder xml = new StringBuilder("<Conference><conferenceParticipantList>");
        for (int i = 0; callIds != null && i < callIds.length; i++) {
            xml.append("<conferenceParticipant>");
            element(xml, "callId", callIds[i]);
            xml.append("</conferenceParticipant>");
        }
        return xml.append("</conferenceParticipantList></Conference>").toString();
    }

    private static String path(String path, String fallback) {
        String p = path == null || path.trim().isEmpty() ? fallback : path.trim();
        return (p.startsWith("/") ? "" : "/") + p + (p.endsWith("/") ? "" : "/");
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            return s;
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
