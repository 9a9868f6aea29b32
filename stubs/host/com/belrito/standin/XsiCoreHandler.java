/*
 * Routes each request by its raw path and forwards to the fallback handler anything outside a
 * fixed set of routes: the event channels, the E911 paths, and, under an Xsi-Actions user path,
 * push registrations, call listing and call actions, and the PUT to the shared-call-appearance
 * endpoint. Each user's calls are stored as XML fragments keyed by call id, with at most one
 * conference per user. Call and conference changes go through emit into the queues of that user's
 * open channels; a new channel first gets a snapshot of the user's calls and conference, and a
 * channel GET drains its queue after waiting up to its timeout. E911 sessions start as redirect
 * unless the user already has a confirmed location; a status read with a wait parameter blocks on
 * the handler's monitor until confirmLocation or refuseLocation settles the session and calls
 * notifyAll. Any exception thrown while serving a request becomes a 500 ErrorInfo reply.
 */
package com.belrito.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the BroadWorks services behind the maker's xsicore and call911 libraries, which are not
 * to be had: push-notification registrations, shared call appearance, Xsi call control with the calls of
 * each user, the Xsi-Events channel (long polled) and an E911 location-verification server (its location page
 * carries the session in its query and takes the user's credentials there, as the app appends them). Requests it
 * does not serve go on to the BroadWorks stand-in. Tests play the network side through the public methods:
 * post call events, read the push registrations and build the push a registration would receive, confirm
 * or refuse an emergency location.
 */
public final class XsiCoreHandler implements HttpHandler {

    /** The session request URL of the E911 server (give it as {@code ${base}/e911/session} in a config). */
    public static final String E911_PATH = "/e911/session";

    private static final Pattern USER = Pattern.compile("(?i)^/com\\.belrito\\.xsi-actions/v2\\.0/user/([^/]+)/(.*)$");
    private static final String EVENTS = "/com.belrito.xsi-events/v2.0";
    private static final String LOCATION_PATH = "/e911/location";
    private static final String XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final Pattern CALL_ID = Pattern.compile("<callId>([^<]*)</callId>");
    private static final Map<String, String> PUSH_TYPES = Map.of("NEW_CALL", "NewCall", "CALL_UPD", "CallUpd",
            "MWI", "MWI", "RNG_SPLSH", "RngSplsh");

    private final HttpHandler fallback;
    private final BiPredicate<String, String> credentials;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, Map<String, Registration>> registrations = new ConcurrentHashMap<>();
    private final Map<String, Boolean> allowTermination = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> calls = new ConcurrentHashMap<>();
    private final Map<String, Conference> conferences = new ConcurrentHashMap<>();
    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> locations = new ConcurrentHashMap<>();

    private static final class Registration {
        final Map<String, List<String>> tokens = new LinkedHashMap<>();
    }

    private static final class Conference {
        final List<String> participants = new ArrayList<>();
        boolean held;
    }

    private static final class Channel {
        final String user;
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
        volatile boolean closed;

        Channel(String user) {
            this.user = user;
        }
    }

    private static final class Session {
        final String user;
        String status;

        Session(String user, String status) {
            this.user = user;
            this.status = status;
        }
    }

    /**
     * @param fallback handles every request this one does not serve
     * @param credentials tells whether a user id and password belong to an account
     */
    public XsiCoreHandler(HttpHandler fallback, BiPredicate<String, String> credentials) {
        this.fallback = fallback;
        this.credentials = credentials;
    }

    // ---- test API

    /** Ids of the push-notification registrations of the user. */
    public List<String> pushRegistrationIds(String user) {
        return new ArrayList<>(registrations.getOrDefault(user, Map.of()).keySet());
    }

    /** The device token registered for the event (NEW_CALL, CALL_UPD, MWI, RNG_SPLSH), or null. */
    public synchronized String pushToken(String user, String event) {
        for (Registration reg : registrations.getOrDefault(user, Map.of()).values()) {
            for (Map.Entry<String, List<String>> token : reg.tokens.entrySet()) {
                if (token.getValue().contains(event)) {
                    return token.getKey();
                }
            }
        }
        return null;
    }

    /**
     * The data of the push the server sends for the event to the device registered for it ("registrationId",
     * "type" and the given key/value pairs), or null if no registration of the user covers the event.
     */
    public synchronized Map<String, String> pushNotification(String user, String event, String... keyValues) {
        for (Map.Entry<String, Registration> reg : registrations.getOrDefault(user, Map.of()).entrySet()) {
            for (List<String> events : reg.getValue().tokens.values()) {
                if (events.contains(event)) {
                    Map<String, String> data = new LinkedHashMap<>();
                    data.put("registrationId", reg.getKey());
                    data.put("type", PUSH_TYPES.getOrDefault(event, event));
                    for (int i = 0; i + 1 < keyValues.length; i += 2) {
                        data.put(keyValues[i], keyValues[i + 1]);
                    }
                    return data;
                }
            }
        }
        return null;
    }

    /** Whether the device on the line/port allows termination of shared-line calls; null if never set. */
    public Boolean allowsTermination(String user, String linePort) {
        return allowTermination.get(user + "|" + linePort);
    }

    /**
     * Posts an Xsi event to the user's event channels, e.g. ("xsi:CallHeldEvent", "<call><callId>c1</callId>
     * <state>Held</state>...</call>"); a call or conference in the data updates the user's calls.
     */
    public synchronized void postEvent(String user, String eventType, String eventData) {
        Matcher id = CALL_ID.matcher(eventData);
        if (eventData.contains("<call>") && id.find()) {
            String call = eventData.substring(eventData.indexOf("<call>"), eventData.indexOf("</call>") + 7);
            if (eventType.endsWith("CallReleasedEvent")) {
                calls(user).remove(id.group(1));
            } else {
                calls(user).put(id.group(1), call);
            }
        } else if (eventType.endsWith("ConferenceReleasedEvent")) {
            conferences.remove(user);
        } else if (eventData.contains("<conference>")) {
            Conference conf = new Conference();
            for (id.reset(); id.find(); ) {
                conf.participants.add(id.group(1));
            }
            conferences.put(user, conf);
        }
        emit(user, eventType, eventData);
    }

    /** The location the user confirmed last, or null. */
    public String emergencyLocation(String user) {
        return locations.get(user);
    }

    /** The user confirms the address (as in the browser page of a redirect): waiting verifications succeed. */
    public synchronized void confirmLocation(String user, String address) {
        locations.put(user, address);
        settle(user, "verified");
    }

    /** The address of the user cannot be validated: waiting verifications fail. */
    public synchronized void refuseLocation(String user) {
        locations.remove(user);
        settle(user, "failed");
    }

    // ---- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String method = ex.getRequestMethod();
        Matcher user = USER.matcher(path);
        String rest = user.matches() ? user.group(2).toLowerCase().replaceAll("/+$", "") : "";
        boolean mine = path.startsWith(EVENTS + "/") || path.startsWith(E911_PATH) || path.startsWith(LOCATION_PATH)
                || user.matches() && (rest.equals("pushnotificationregistrations")
                || rest.equals("calls") && method.equals("GET")
                || rest.startsWith("calls/") && !rest.equals("calls/imrn") && !method.equals("GET")
                || rest.equals("services/sharedcallappearance/endpoint") && method.equals("PUT"));
        if (!mine) {
            fallback.handle(ex);
            return;
        }
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith(EVENTS + "/")) {
                events(ex, method, path.substring(EVENTS.length()), query);
            } else if (path.startsWith(E911_PATH) || path.startsWith(LOCATION_PATH)) {
                e911(ex, method, path, query, body);
            } else {
                String userId = decode(user.group(1));
                if (!authorized(ex, userId)) {
                    reply(ex, 401, null);
                } else if (rest.equals("pushnotificationregistrations")) {
                    push(ex, method, userId, query, body);
                } else if (rest.startsWith("services/")) {
                    allowTermination.put(userId + "|" + text(body, "linePort"),
                            Boolean.parseBoolean(text(body, "allowTermination")));
                    reply(ex, 200, null);
                } else {
                    callControl(ex, method, userId, decode(user.group(2)).replaceAll("/+$", ""), query, body);
                }
            }
        } catch (Exception e) {
            reply(ex, 500, error(4000, String.valueOf(e)));
        }
    }

    private synchronized void push(HttpExchange ex, String method, String user, Map<String, String> query,
            String body) throws IOException {
        Map<String, Registration> regs = registrations.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
        if (method.equals("POST")) {
            String id = text(body, "registrationId");
            if (id == null || id.isEmpty()) {
                reply(ex, 400, error(4003, "registrationId missing"));
                return;
            }
            Registration reg = new Registration();
            Matcher token = Pattern.compile("<deviceToken>(.*?)</deviceToken>").matcher(body);
            while (token.find()) {
                List<String> events = new ArrayList<>();
                Matcher event = Pattern.compile("<event>([^<]*)</event>").matcher(token.group(1));
                while (event.find()) {
                    events.add(event.group(1));
                }
                reg.tokens.put(text(token.group(1), "token"), events);
            }
            regs.put(id, reg);
            reply(ex, 200, null);
        } else if (method.equals("DELETE")) {
            Registration reg = regs.get(query.getOrDefault("registrationId", ""));
            String token = query.get("token");
            if (reg == null || token != null && !reg.tokens.containsKey(token)) {
                reply(ex, 404, error(4008, "Registration not found"));
                return;
            }
            if (token == null || reg.tokens.size() == 1) {
                regs.remove(query.get("registrationId"));
            } else {
                reg.tokens.remove(token);
            }
            reply(ex, 200, null);
        } else {
            reply(ex, 400, error(4003, method + " not possible"));
        }
    }

    private synchronized void callControl(HttpExchange ex, String method, String user, String rest,
            Map<String, String> query, String body) throws IOException {
        Map<String, String> mine = calls(user);
        Conference conf = conferences.get(user);
        String[] parts = rest.split("/");
        String id = parts.length > 1 ? parts[1] : "";
        String action = parts.length > 2 ? parts[2].toLowerCase() : "";
        if (method.equals("GET")) {
            reply(ex, 200, "<Calls>" + String.join("", mine.values()) + "</Calls>");
        } else if (method.equals("POST") && id.equalsIgnoreCase("new")) {
            String address = query.get("address");
            if (address == null || address.isEmpty()) {
                reply(ex, 400, error(4003, "address missing"));
                return;
            }
            String callId = "callhalf-" + ids.incrementAndGet() + ":0";
            String call = "<call><callId>" + callId + "</callId><personality>Originator</personality>"
                    + "<state>Alerting</state><remoteParty><address>" + escape(address) + "</address></remoteParty>"
                    + endpoint(mine.values()) + "</call>";
            mine.put(callId, call);
            emit(user, "xsi:CallOriginatedEvent", call);
            reply(ex, 201, "<CallStartInfo><callId>" + callId + "</callId></CallStartInfo>");
        } else if (id.equalsIgnoreCase("conference")) {
            List<String> participants = new ArrayList<>();
            for (Matcher m = CALL_ID.matcher(body); m.find(); ) {
                participants.add(m.group(1));
            }
            if (!method.equals("POST") && conf == null) {
                reply(ex, 400, error(110640, "No conference present"));
            } else if (method.equals("POST") || method.equals("PUT") && action.isEmpty()) {
                for (String p : participants) {
                    if (!mine.containsKey(p)) {
                        reply(ex, 404, error(101002, "Call not found: " + p));
                        return;
                    } else if (conf != null && conf.participants.contains(p)) {
                        reply(ex, 400, error(110648, "Call already in conference: " + p));
                        return;
                    }
                }
                if (method.equals("POST") && participants.size() < 2) {
                    reply(ex, 400, error(4003, "A conference needs two calls"));
                    return;
                }
                if (method.equals("POST")) {
                    conf = new Conference();
                    conferences.put(user, conf);
                }
                conf.participants.addAll(participants);
                emit(user, method.equals("POST") ? "xsi:ConferenceStartedEvent" : "xsi:ConferenceUpdatedEvent",
                        conference(user, conf));
                reply(ex, 200, null);
            } else if (method.equals("PUT") && (action.equals("hold") || action.equals("talk"))) {
                conf.held = action.equals("hold");
                emit(user, conf.held ? "xsi:ConferenceHeldEvent" : "xsi:ConferenceRetrievedEvent", conference(user, conf));
                reply(ex, 200, null);
            } else if (method.equals("DELETE")) {
                for (String p : conf.participants) {
                    release(user, p);
                }
                conferences.remove(user);
                emit(user, "xsi:ConferenceReleasedEvent", "<conference><state>Released</state></conference>");
                reply(ex, 200, null);
            } else {
                reply(ex, 400, error(4003, method + " not possible on the conference"));
            }
        } else if (!mine.containsKey(id)) {
            reply(ex, 404, error(101002, "Call not found: " + id));
        } else if (method.equals("DELETE")) {
            release(user, id);
            reply(ex, 200, null);
        } else if (method.equals("PUT") && (action.equals("hold") || action.equals("talk"))) {
            String call = mine.get(id).replaceFirst("<state>[^<]*</state>",
                    "<state>" + (action.equals("hold") ? "Held" : "Active") + "</state>");
            mine.put(id, call);
            emit(user, action.equals("hold") ? "xsi:CallHeldEvent" : "xsi:CallRetrievedEvent", call);
            reply(ex, 200, null);
        } else if (method.equals("PUT") && (action.equals("blindtransfer") || action.equals("vmtransfer"))) {
            if (action.equals("blindtransfer") && query.getOrDefault("address", "").isEmpty()) {
                reply(ex, 400, error(4003, "address missing"));
                return;
            }
            release(user, id);
            reply(ex, 200, null);
        } else if (method.equals("PUT") && action.equals("consulttransfer")) {
            String target = query.getOrDefault("targetCallId", "");
            if (!mine.containsKey(target) || target.equals(id)) {
                reply(ex, 404, error(101002, "Call not found: " + target));
                return;
            }
            release(user, id);
            release(user, target);
            reply(ex, 200, null);
        } else {
            reply(ex, 400, error(4003, method + " not possible on " + rest));
        }
    }

    private void release(String user, String callId) {
        String call = calls(user).remove(callId);
        Conference conf = conferences.get(user);
        if (conf != null) {
            conf.participants.remove(callId);
        }
        if (call != null) {
            emit(user, "xsi:CallReleasedEvent", call.replaceFirst("<state>[^<]*</state>", "<state>Released</state>"));
        }
    }

    private String conference(String user, Conference conf) {
        List<String> members = new ArrayList<>();
        StringBuilder list = new StringBuilder("<conferenceParticipantList>");
        for (String p : conf.participants) {
            list.append("<conferenceParticipant><callId>").append(p).append("</callId></conferenceParticipant>");
            if (calls(user).containsKey(p)) {
                members.add(calls(user).get(p));
            }
        }
        return "<conference><state>" + (conf.held ? "Held" : "Active") + "</state>" + endpoint(members)
                + list + "</conferenceParticipantList></conference>";
    }

    /** The endpoint of the first of the calls that has one (a new call or conference is on the same device). */
    private static String endpoint(Iterable<String> of) {
        for (String call : of) {
            Matcher m = Pattern.compile("<endpoint[ >].*?</endpoint>").matcher(call);
            if (m.find()) {
                return m.group();
            }
        }
        return "";
    }

    private void events(HttpExchange ex, String method, String rest, Map<String, String> query) throws Exception {
        Matcher open = Pattern.compile("^/user/([^/]+)/channel$").matcher(rest);
        Matcher poll = Pattern.compile("^/channel/([^/]+)(/events)?$").matcher(rest);
        if (method.equals("POST") && open.matches()) {
            String user = decode(open.group(1));
            if (!authorized(ex, user)) {
                reply(ex, 401, null);
                return;
            }
            String id = "channel-" + ids.incrementAndGet();
            Channel channel = new Channel(user);
            synchronized (this) {
                channels.put(id, channel);
                StringBuilder data = new StringBuilder("<calls>");
                calls(user).values().forEach(data::append);
                data.append("</calls>");
                if (conferences.containsKey(user)) {
                    data.append(conference(user, conferences.get(user)));
                }
                channel.queue.add(event("xsi:CallSubscriptionEvent", data.toString()));
            }
            reply(ex, 200, "<Channel><channelId>" + id + "</channelId></Channel>");
            return;
        }
        Channel channel = poll.matches() ? channels.get(decode(poll.group(1))) : null;
        if (channel == null || channel.closed) {
            reply(ex, 404, error(4008, "Channel not found"));
        } else if (!authorized(ex, channel.user)) {
            reply(ex, 401, null);
        } else if (method.equals("DELETE") && poll.group(2) == null) {
            channel.closed = true;
            channels.remove(decode(poll.group(1)));
            channel.queue.add("");
            reply(ex, 200, null);
        } else if (method.equals("GET") && poll.group(2) != null) {
            int timeout = Integer.parseInt(query.getOrDefault("timeout", "15"));
            StringBuilder out = new StringBuilder("<Events>");
            String first = channel.queue.poll(timeout, TimeUnit.SECONDS);
            if (channel.closed) {
                reply(ex, 404, error(4008, "Channel closed"));
                return;
            }
            List<String> more = new ArrayList<>();
            channel.queue.drainTo(more);
            if (first != null) {
                out.append(first);
            }
            more.forEach(out::append);
            reply(ex, 200, out.append("</Events>").toString());
        } else {
            reply(ex, 400, error(4003, method + " not possible on " + rest));
        }
    }

    private void emit(String user, String type, String data) {
        for (Channel channel : channels.values()) {
            if (channel.user.equals(user) && !channel.closed) {
                channel.queue.add(event(type, data));
            }
        }
    }

    private String event(String type, String data) {
        return "<Event><eventID>" + ids.incrementAndGet() + "</eventID><eventData xmlns:xsi=\"" + XMLNS_XSI
                + "\" xsi:type=\"" + type + "\">" + data + "</eventData></Event>";
    }

    private void e911(HttpExchange ex, String method, String path, Map<String, String> query, String body)
            throws Exception {
        boolean page = path.startsWith(LOCATION_PATH);
        String id = page ? query.getOrDefault("session", "") : path.replaceFirst("^" + E911_PATH + "/?", "");
        Session session = sessions.get(id);
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        if (page) {
            // the user's credentials from the page's query (user, pass), else from Basic authorization
            String[] login = query.containsKey("user") ? new String[] {query.get("user"), query.get("pass")}
                    : basic(ex);
            if (session == null) {
                reply(ex, 404, null);
            } else if (login == null || !login[0].equals(session.user) || !credentials.test(login[0], login[1])) {
                reply(ex, 401, null);
            } else if (method.equals("POST")) {
                String address = form(body).getOrDefault("address", "").trim();
                if (address.isEmpty()) {
                    refuseLocation(session.user);
                } else {
                    confirmLocation(session.user, address);
                }
                reply(ex, 200, "<html><body>" + (address.isEmpty() ? "Location refused" : "Location confirmed")
                        + "</body></html>");
            } else {
                reply(ex, 200, "<html><body><form method=\"post\"><input name=\"address\" value=\""
                        + escape(locations.getOrDefault(session.user, "")) + "\"/><input type=\"submit\"/>"
                        + "</form></body></html>");
            }
        } else if (method.equals("POST") && id.isEmpty()) {
            String[] basic = basic(ex);
            if (basic == null || !credentials.test(basic[0], basic[1])) {
                reply(ex, 401, null);
                return;
            }
            id = "e911-" + ids.incrementAndGet();
            session = new Session(basic[0], locations.containsKey(basic[0]) ? "verified" : "redirect");
            sessions.put(id, session);
            reply(ex, 200, session(id, session, host));
        } else if (session == null) {
            reply(ex, 404, error(4008, "Session not found"));
        } else if (method.equals("DELETE")) {
            sessions.remove(id);
            reply(ex, 200, null);
        } else {
            long until = System.currentTimeMillis() + 1000L * Integer.parseInt(query.getOrDefault("wait", "0"));
            synchronized (this) {
                for (long left; session.status.equals("redirect") && (left = until - System.currentTimeMillis()) > 0; ) {
                    wait(left);
                }
            }
            reply(ex, 200, session(id, session, host));
        }
    }

    private synchronized void settle(String user, String status) {
        for (Session session : sessions.values()) {
            if (session.user.equals(user) && session.status.equals("redirect")) {
                session.status = status;
            }
        }
        notifyAll();
    }

    private static String session(String id, Session session, String host) {
        return "<E911Session><sessionId>" + id + "</sessionId><status>" + session.status + "</status>"
                + (session.status.equals("redirect") ? "<url>" + host + LOCATION_PATH + "?session=" + id + "</url>"
                : "")
                + "</E911Session>";
    }

    // ---- helpers

    private Map<String, String> calls(String user) {
        return calls.computeIfAbsent(user, u -> new LinkedHashMap<>());
    }

    private boolean authorized(HttpExchange ex, String user) {
        String[] basic = basic(ex);
        return basic != null && basic[0].equals(user) && credentials.test(basic[0], basic[1]);
    }

    private static String[] basic(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** Decodes a URL part: unlike a form value, '+' stays '+'. */
    private static String decode(String s) throws IOException {
        return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }

    private static String text(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String error(int code, String summary) {
        return "<ErrorInfo><summary>" + escape(summary) + "</summary><errorCode>" + code + "</errorCode></ErrorInfo>";
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", body != null && body.startsWith("<html")
                ? "text/html; charset=UTF-8" : "application/xml; charset=UTF-8");
        if (status == 401) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"BroadWorks\"");
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            ex.getResponseBody().write(out);
        }
        ex.close();
    }
}
