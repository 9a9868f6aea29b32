package com.belrito.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Stands in for the BroadWorks servers (Xsi-Actions, device-management config download, UMS HTTP gateway),
 * which are not to be had here. Serves the accounts of stubs/data/broadworks on 127.0.0.1: each account file
 * holds documents keyed by path; GET returns them (directory searches filtered and paged), PUT merges into
 * them, POST/DELETE add and remove entries, call-through routing numbers (IMRN) come from the account's pool.
 * Xsi and UMS check Basic credentials, the config download Digest.
 */
public final class BroadWorksServer {

    public static final String XSI = "/com.belrito.xsi-actions/v2.0";
    private static final String XMLNS = "http://schema.belrito.com/xsi";
    private static final String REALM = "BroadWorks";
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]+)");
    private static final Pattern DEVICE = Pattern.compile("<userName>([^<]*)</userName><password>([^<]*)</password>");
    private static final Pattern XMPP = Pattern.compile(
            "<xmpp>.*?<username>([^<]*)</username><password>([^<]*)</password>");

    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final String versions;
    private final String nonce = UUID.randomUUID().toString().replace("-", "");
    private HttpServer http;
    public final XsiCoreHandler xsiCore = new XsiCoreHandler(this::handle, (u, p) -> accounts.containsKey(u) && accounts.get(u).password.equals(p));

    private static final class Account {
        String user;
        String password;
        int pageSize = 50;
        final Map<String, String> docs = new ConcurrentHashMap<String, String>();
        final Set<String> searchable = new HashSet<String>();
        final Set<String> lists = new HashSet<String>();
        final List<String> imrns = new ArrayList<String>();
        final Map<String, String> routed = new ConcurrentHashMap<String, String>();
    }

    public BroadWorksServer(File dataDir) throws IOException {
        versions = compact(new String(Files.readAllBytes(new File(dataDir, "versions.xml").toPath()),
                StandardCharsets.UTF_8));
        File[] files = new File(dataDir, "accounts").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            Account account = load(Files.readAllLines(files[i].toPath(), StandardCharsets.UTF_8));
            accounts.put(account.user, account);
        }
    }

    /** Starts on 127.0.0.1, port from system property bwserver.port or a free one; data from bwserver.data. */
    public static BroadWorksServer start() throws IOException {
        BroadWorksServer server = new BroadWorksServer(new File(System.getProperty("bwserver.data",
                "stubs/data/broadworks")));
        server.start(Integer.getInteger("bwserver.port", 0));
        return server;
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", xsiCore);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bwserver");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Xsi root of the server, e.g. http://127.0.0.1:4711 */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** "METHOD path" of every request served, in order. */
    public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<String>();

    /** A document of the account by key (e.g. "dms/mobile-config.xml"), as served. */
    public String document(String userId, String key) {
        return accounts.get(userId).docs.get(key.toLowerCase());
    }

    /** Replaces a document of the account (as an administrator would change the device config). */
    public void putDocument(String userId, String key, String xml) {
        accounts.get(userId).docs.put(key.toLowerCase(), compact(xml));
    }

    /** Changes the account's password (as an administrator would). */
    public void setPassword(String userId, String password) {
        accounts.get(userId).password = password;
    }

    /** Adds a service (e.g. a licence) to the account's assigned services. */
    public void addService(String userId, String name) throws Exception {
        Account account = accounts.get(userId);
        Document doc = parse(account.docs.get("services"));
        Element service = doc.createElement("service");
        service.appendChild(doc.createElement("name")).setTextContent(name);
        doc.getDocumentElement().appendChild(service);
        account.docs.put("services", serialize(doc));
    }

    /** The called number that the user's routing number (IMRN) stands for, or null. */
    public String imrnCalledParty(String userId, String imrn) {
        return accounts.get(userId).routed.get(imrn);
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("bwserver.port", args[0]);
        }
        BroadWorksServer server = start();
        System.out.println("BroadWorks stand-in on " + server.getBaseUrl() + XSI);
        Thread.currentThread().join();
    }

    private static Account load(List<String> lines) {
        Account account = new Account();
        String key = null;
        StringBuilder doc = new StringBuilder();
        for (String line : lines) {
            if (line.startsWith("== ")) {
                if (key != null) {
                    account.docs.put(key, compact(doc.toString()));
                }
                doc.setLength(0);
                String[] parts = line.substring(3).trim().split("\\s+");
                key = parts[0].toLowerCase();
                if (parts.length > 1 && parts[1].equals("search")) {
                    account.searchable.add(key);
                } else if (parts.length > 1 && parts[1].equals("list")) {
                    account.lists.add(key);
                }
            } else if (key != null) {
                doc.append(line).append('\n');
            } else if (line.startsWith("user ")) {
                account.user = line.substring(5).trim();
            } else if (line.startsWith("password ")) {
                account.password = line.substring(9).trim();
            } else if (line.startsWith("imrn ")) {
                account.imrns.addAll(List.of(line.substring(5).trim().split("\\s+")));
            } else if (line.startsWith("page-size ")) {
                account.pageSize = Integer.parseInt(line.substring(10).trim());
            }
        }
        if (key != null) {
            account.docs.put(key, compact(doc.toString()));
        }
        return account;
    }

    private static String compact(String xml) {
        return xml.replaceAll(">\\s+<", "><").trim();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            requests.add(method + " " + path);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.toLowerCase().startsWith(XSI.toLowerCase())) {
                xsi(ex, method, path.substring(XSI.length()), ex.getRequestURI().getRawQuery(), body);
            } else if (path.startsWith("/dms/")) {
                Account account = digestAccount(ex.getRequestHeaders().getFirst("Authorization"), method);
                String doc = account == null ? null
                        : account.docs.get("dms/" + path.substring(path.lastIndexOf('/') + 1).toLowerCase());
                if (account == null) {
                    ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\""
                            + nonce + "\", qop=\"auth\", algorithm=MD5");
                    reply(ex, 401, null);
                } else {
                    reply(ex, doc == null ? 404 : 200, doc == null ? error(4008, "Not found: " + path) : doc);
                }
            } else if (path.startsWith("/gateway/")) {
                ums(ex, method, decode(path).substring(1), body);
            } else {
                reply(ex, 404, error(4008, "Not found: " + path));
            }
        } catch (Exception e) {
            reply(ex, 500, error(4000, String.valueOf(e)));
        }
    }

    private void xsi(HttpExchange ex, String method, String rest, String query, String body) throws Exception {
        String[] basic = basic(ex);
        if (rest.equalsIgnoreCase("/versions")) {
            Account account = basic == null ? null : accounts.get(basic[0]);
            boolean ok = account != null && account.password.equals(basic[1]);
            reply(ex, ok ? 200 : 401, ok ? versions : null);
            return;
        }
        String[] parts = rest.split("/", 4);
        // documents outside the user's tree (group services, call center profiles) are kept with the signed-in user
        boolean user = parts.length > 2 && parts[1].equalsIgnoreCase("user");
        Account account = user ? accounts.get(decode(parts[2])) : basic == null ? null : accounts.get(basic[0]);
        if (account == null) {
            reply(ex, 404, error(4008, "User not found"));
            return;
        }
        if (basic == null || !account.user.equals(basic[0]) || !account.password.equals(basic[1])) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
            reply(ex, 401, null);
            return;
        }
        String key = (user ? parts.length > 3 ? parts[3] : "" : rest.substring(1)).replaceAll("/+$", "").toLowerCase();
        key = decode(key);
        String doc = key.startsWith("dms/") || key.startsWith("gateway/") ? null : account.docs.get(key);
        String location = "services/broadworksanywhere/location";
        if (method.equals("GET") && key.equals("j_logout")) {
            reply(ex, 200, "");
        } else if (method.equals("POST") && key.equals("calls/imrn")) {
            imrn(ex, account, query);
        } else if (method.equals("GET") && doc != null) {
            reply(ex, 200, account.searchable.contains(key) ? search(doc, query, account.pageSize) : doc);
        } else if (method.equals("PUT") && doc != null && !body.isEmpty()) {
            Document put = parse(body);
            Document merged = parse(doc);
            updateQueues(merged.getDocumentElement(), put.getDocumentElement());
            merge(merged.getDocumentElement(), put.getDocumentElement());
            account.docs.put(key, serialize(merged));
            String tn = text(put.getDocumentElement(), "phoneNumber");
            if (key.startsWith(location + "/")) {
                updateLocation(account, key.substring(location.length() + 1), put.getDocumentElement(), false);
                if (tn != null && !key.equals(location + "/" + tn.toLowerCase())) {
                    account.docs.put(location + "/" + tn.toLowerCase(), account.docs.remove(key));
                }
            }
            reply(ex, 200, "");
        } else if (method.equals("POST") && key.equals(location)) {
            Element loc = parse(body).getDocumentElement();
            String tn = text(loc, "phoneNumber");
            if (tn == null || account.docs.containsKey(location + "/" + tn.toLowerCase())) {
                reply(ex, 400, error(4003, "Invalid or duplicate phone number"));
                return;
            }
            account.docs.put(location + "/" + tn.toLowerCase(), body.replaceAll("<\\?xml[^>]*\\?>", ""));
            updateLocation(account, tn, loc, false);
            reply(ex, 200, "");
        } else if (method.equals("DELETE") && key.startsWith(location + "/") && doc != null) {
            account.docs.remove(key);
            updateLocation(account, key.substring(location.length() + 1), null, true);
            reply(ex, 200, "");
        } else if (method.equals("DELETE") && deleteFromList(account, key)) {
            reply(ex, 200, "");
        } else {
            reply(ex, doc == null ? 404 : 400, error(doc == null ? 4008 : 4003, method + " not possible on " + key));
        }
    }

    /** Call-through: the account's next routing number (round the pool), kept as standing for the called party. */
    private void imrn(HttpExchange ex, Account account, String query) throws Exception {
        Matcher called = Pattern.compile("(?:^|&)calledPartyAddress=([^&]+)").matcher(query == null ? "" : query);
        if (!called.find() || account.imrns.isEmpty()) {
            reply(ex, 400, error(4003, account.imrns.isEmpty() ? "No IMRN available" : "calledPartyAddress missing"));
            return;
        }
        String imrn;
        synchronized (account) {
            imrn = account.imrns.remove(0);
            account.imrns.add(imrn);
            account.routed.put(imrn, decode(called.group(1)));
        }
        reply(ex, 200, "<IMRN xmlns=\"" + XMLNS + "\"><imrn>" + imrn + "</imrn></IMRN>");
    }

    /** Call center PUT: callCenterList sets the availability of the agent's queues (callCenters) by serviceUserId. */
    private static void updateQueues(Element stored, Element update) {
        Element list = child(update, "callCenterList");
        Element queues = child(stored, "callCenters");
        for (Node c = list == null ? null : list.getFirstChild(); c != null && queues != null; c = c.getNextSibling()) {
            for (Node q = queues.getFirstChild(); q != null; q = q.getNextSibling()) {
                if (q instanceof Element && c instanceof Element && text((Element) q, "serviceUserId") != null
                        && text((Element) q, "serviceUserId").equals(text((Element) c, "serviceUserId"))) {
                    child((Element) q, "available").setTextContent(text((Element) c, "available"));
                }
            }
        }
        if (list != null) {
            update.removeChild(list);
        }
    }

    /** PUT semantics: each given child replaces the stored one; xsi:nil removes it. */
    private static void merge(Element stored, Element update) {
        for (Node c = update.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (!(c instanceof Element)) {
                continue;
            }
            Element child = (Element) c;
            Element old = child(stored, child.getTagName());
            boolean nil = false;
            for (int i = 0; i < child.getAttributes().getLength(); i++) {
                Node attr = child.getAttributes().item(i);
                nil |= attr.getNodeName().endsWith("nil") && "true".equals(attr.getNodeValue());
            }
            Node copy = stored.getOwnerDocument().importNode(child, true);
            if (nil && old != null) {
                stored.removeChild(old);
            } else if (!nil && old != null) {
                stored.replaceChild(copy, old);
            } else if (!nil) {
                stored.appendChild(copy);
            }
        }
    }

    /** Keeps the BroadWorksAnywhere location list in step with the location documents. */
    private static void updateLocation(Account account, String tn, Element loc, boolean remove) throws Exception {
        Document doc = parse(account.docs.get("services/broadworksanywhere"));
        Element locations = child(doc.getDocumentElement(), "locations");
        if (locations == null) {
            locations = (Element) doc.getDocumentElement().appendChild(doc.createElement("locations"));
        }
        Element entry = null;
        for (Node c = locations.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element && tn.equals(text((Element) c, "phoneNumber"))) {
                entry = (Element) c;
            }
        }
        if (remove && entry != null) {
            locations.removeChild(entry);
        } else if (!remove) {
            if (entry == null) {
                entry = (Element) locations.appendChild(doc.createElement("location"));
            }
            for (String field : new String[] {"phoneNumber", "description", "active"}) {
                if (text(loc, field) != null) {
                    Element old = child(entry, field);
                    if (old == null) {
                        old = (Element) entry.appendChild(doc.createElement(field));
                    }
                    old.setTextContent(text(loc, field));
                }
            }
        }
        if (entry != null && !remove) {
            Element uri = child(entry, "locationUri");
            if (uri == null) {
                uri = (Element) entry.appendChild(doc.createElement("locationUri"));
            }
            uri.setTextContent("/v2.0/user/" + account.user + "/services/BroadWorksAnywhere/Location/"
                    + text(entry, "phoneNumber"));
        }
        account.docs.put("services/broadworksanywhere", serialize(doc));
    }

    /** DELETE on a list document (call logs): all entries, one category, or one entry by its id. */
    private static boolean deleteFromList(Account account, String key) throws Exception {
        for (String list : account.lists) {
            if (!key.equals(list) && !key.startsWith(list + "/")) {
                continue;
            }
            String[] rest = key.equals(list) ? new String[0] : key.substring(list.length() + 1).split("/");
            Document doc = parse(account.docs.get(list));
            boolean found = false;
            for (Node cat = doc.getDocumentElement().getFirstChild(); cat != null; cat = cat.getNextSibling()) {
                if (rest.length > 0 && !cat.getNodeName().equalsIgnoreCase(rest[0])) {
                    continue;
                }
                found |= rest.length < 2;
                for (Node e = cat.getFirstChild(); e != null; ) {
                    Node next = e.getNextSibling();
                    if (rest.length < 2 || hasLeaf((Element) e, rest[1])) {
                        cat.removeChild(e);
                        found = true;
                    }
                    e = next;
                }
            }
            account.docs.put(list, serialize(doc));
            return found;
        }
        return false;
    }

    /** Directory search: criteria *x* with /i for case-insensitive, AND or OR, pages from start=N. */
    private static String search(String stored, String query, int pageSize) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        boolean or = "true".equals(params.remove("searchCriteriaModeOr"));
        int start = params.containsKey("start") ? Integer.parseInt(params.remove("start")) : 1;
        int results = params.containsKey("results") ? Integer.parseInt(params.remove("results")) : pageSize;
        Document doc = parse(stored);
        Element container = firstElement(doc.getDocumentElement());
        List<Node> matches = new ArrayList<Node>();
        for (Node e = container.getFirstChild(); e != null; e = e.getNextSibling()) {
            boolean all = true;
            boolean any = false;
            for (Map.Entry<String, String> p : params.entrySet()) {
                boolean hit = matches((Element) e, p.getKey(), p.getValue());
                all &= hit;
                any |= hit;
            }
            if (params.isEmpty() || (or ? any : all)) {
                matches.add(e);
            }
        }
        while (container.getFirstChild() != null) {
            container.removeChild(container.getFirstChild());
        }
        int end = Math.min(matches.size(), start - 1 + results);
        for (int i = start - 1; i < end; i++) {
            container.appendChild(matches.get(i));
        }
        Element root = doc.getDocumentElement();
        String[][] counts = {{"startIndex", String.valueOf(start)},
                {"numberOfRecords", String.valueOf(Math.max(0, end - start + 1))},
                {"totalAvailableRecords", String.valueOf(matches.size())}};
        for (String[] count : counts) {
            root.insertBefore(doc.createElement(count[0]), container).setTextContent(count[1]);
        }
        return serialize(doc);
    }

    private static boolean matches(Element entry, String field, String criterion) {
        boolean ignoreCase = criterion.endsWith("/i");
        String pattern = ignoreCase ? criterion.substring(0, criterion.length() - 2) : criterion;
        String[] parts = pattern.split("\\*", -1);
        StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
        for (int i = 1; i < parts.length; i++) {
            regex.append(".*").append(Pattern.quote(parts[i]));
        }
        Pattern p = Pattern.compile(regex.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        List<String> values = new ArrayList<String>();
        if (field.equals("name")) {
            String first = text(entry, "firstName");
            String last = text(entry, "lastName");
            values.add(text(entry, "name"));
            values.add(first + " " + last);
            values.add(last + " " + first);
        } else {
            values.add(text(entry, field.equals("mobileNo") ? "mobile" : field));
        }
        for (String value : values) {
            if (value != null && p.matcher(value).matches()) {
                return true;
            }
        }
        return false;
    }

    private void ums(HttpExchange ex, String method, String key, String body) throws Exception {
        String[] basic = basic(ex);
        Account account = null;
        for (Account a : accounts.values()) {
            Matcher m = XMPP.matcher(a.docs.getOrDefault("dms/mobile-config.xml", ""));
            if (basic != null && m.find() && m.group(1).equals(basic[0]) && m.group(2).equals(basic[1])) {
                account = a;
            }
        }
        if (account == null) {
            reply(ex, 401, "{\"status\":{\"type\":\"error\",\"code\":\"401\",\"message\":\"Unauthorized\"}}");
            return;
        }
        String ok = "{\"status\":{\"type\":\"success\",\"code\":\"200\",\"message\":\"OK\"}}";
        if (method.equals("GET") && key.startsWith("gateway/superpresence")) {
            String res = key.equals("gateway/superpresence") ? "" : key.substring(key.lastIndexOf('/') + 1);
            JSONObject presence = new JSONObject();
            for (String kind : new String[] {"show", "freetext", "location", "locationtext"}) {
                for (Map.Entry<String, String> doc : account.docs.entrySet()) {
                    if (doc.getKey().startsWith("gateway/superpresence/" + kind + "/" + res)) {
                        JSONObject part = new JSONObject(doc.getValue());
                        if (kind.startsWith("location")) {
                            presence.put(kind.equals("location") ? "location" : "locationText", part);
                        } else {
                            for (java.util.Iterator<String> names = part.keys(); names.hasNext(); ) {
                                String name = names.next();
                                presence.put(name, part.get(name));
                            }
                        }
                    }
                }
            }
            presence.put("isEmpty", presence.length() == 0 ? "true" : "false");
            reply(ex, 200, new JSONObject().put("superPresence", presence).toString());
        } else if (method.equals("GET")) {
            String doc = account.docs.getOrDefault(key, account.docs.get(key.toLowerCase())); // putDocument lower-cases
            reply(ex, doc == null ? 404 : 200, doc == null ? "{\"status\":{\"type\":\"error\",\"code\":\"404\","
                    + "\"message\":\"Not found\"}}" : doc);
        } else if (method.equals("DELETE")) {
            reply(ex, account.docs.remove(key) == null ? 404 : 200, ok);
        } else {
            account.docs.put(key, body.isEmpty() ? "{}" : body);
            reply(ex, 200, ok);
        }
    }

    /** Decodes a URL path: unlike a form value, '+' stays '+'. */
    private static String decode(String path) throws IOException {
        return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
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

    /** The account whose access device credentials answer the Digest challenge, or null. */
    private Account digestAccount(String auth, String method) throws Exception {
        if (auth == null || !auth.startsWith("Digest ")) {
            return null;
        }
        Map<String, String> p = new HashMap<String, String>();
        Matcher m = PARAM.matcher(auth.substring(7));
        while (m.find()) {
            p.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
        }
        for (Account account : accounts.values()) {
            Matcher d = DEVICE.matcher(account.docs.getOrDefault("profile/device", ""));
            while (d.find()) {
                if (!d.group(1).equals(p.get("username")) || !nonce.equals(p.get("nonce"))) {
                    continue;
                }
                String ha1 = md5(d.group(1) + ":" + REALM + ":" + d.group(2));
                String ha2 = md5(method + ":" + p.get("uri"));
                String expected = p.containsKey("qop") ? md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":"
                        + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2) : md5(ha1 + ":" + nonce + ":" + ha2);
                if (expected.equals(p.get("response"))) {
                    return account;
                }
            }
        }
        return null;
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] out = body == null ? new byte[0] : body.replace("${base}", getBaseUrl())
                .replace("${host}", "127.0.0.1").replace("${port}", String.valueOf(getPort()))
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", body != null && body.startsWith("{")
                ? "application/json; charset=UTF-8" : "application/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    private static String error(int code, String summary) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ErrorInfo xmlns=\"" + XMLNS + "\"><summary>"
                + summary.replace("&", "&amp;").replace("<", "&lt;") + "</summary><errorCode>" + code
                + "</errorCode></ErrorInfo>";
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static String serialize(Document doc) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "no");
        doc.setXmlStandalone(true);
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    private static Element child(Element parent, String name) {
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element && c.getNodeName().equals(name)) {
                return (Element) c;
            }
        }
        return null;
    }

    private static Element firstElement(Element parent) {
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                return (Element) c;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = parent == null ? null : child(parent, name);
        return e == null ? null : e.getTextContent();
    }

    private static boolean hasLeaf(Element entry, String value) {
        for (Node c = entry.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element && value.equals(c.getTextContent())) {
                return true;
            }
        }
        return false;
    }
}
