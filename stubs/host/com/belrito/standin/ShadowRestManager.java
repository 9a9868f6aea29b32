package com.belrito.standin;

import android.util.Base64;

import com.belrito.dns.DnsUtils;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/**
 * Stands in for libREST, the native HTTP engine behind com.belrito.rest.Manager (and UmsManager), which is
 * not to be had: sends each request with HttpURLConnection on a worker thread and reports it to
 * IResultCallback as HttpRetriever and UmsManager read it (code 0/1/2/3/4, lower-case header keys,
 * body as raw bytes, a string or parsed JSON per Settings.getResponseType()).
 */
@Implements(value = Manager.class, isInAndroidSdk = false)
public class ShadowRestManager {

    private static final Pattern PARAM = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]+)");

    private Settings settings;
    private ExecutorService executor;
    private volatile boolean networkUp = true;

    @Implementation
    protected boolean initInstance(Settings par) {
        if (par == null || par.getDomain() == null || par.getDomain().isEmpty()) {
            return false;
        }
        settings = par;
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "rest-" + par.getDomain());
            t.setDaemon(true);
            return t;
        });
        return true;
    }

    @Implementation
    protected void release() {
        if (executor != null) {
            executor.shutdown();
        }
    }

    @Implementation
    protected void networkAvailable() {
        networkUp = true;
    }

    @Implementation
    protected void networkUnavailable() {
        networkUp = false;
    }

    @Implementation
    protected boolean sendRequest(String url, String[] hk, String[] hv, String data, String contentType, int method,
            boolean reuse, IResultCallback cb) {
        if (executor == null || executor.isShutdown() || url == null) {
            return false;
        }
        executor.execute(() -> perform(url, hk, hv, data, contentType, method, cb));
        return true;
    }

    private void perform(String path, String[] hk, String[] hv, String data, String contentType, int method,
            IResultCallback cb) {
        int code;
        Variant content = new Variant();
        byte[] body = new byte[0];
        Map<String, String> headers = new HashMap<String, String>();
        try {
            if (!networkUp) {
                throw new IOException("network unavailable");
            }
            URL url = new URL((settings.getSslEnabled() ? "https://" : "http://") + resolveHost() + path);
            HttpURLConnection conn = send(url, hk, hv, data, contentType, method, null);
            int status = conn.getResponseCode();
            if (status == 401 && settings.getAuthentication() == Settings.AUTHENTICATION_DIGEST
                    && settings.getUserName() != null) {
                String challenge = conn.getHeaderField("WWW-Authenticate");
                readBody(conn);
                if (challenge != null && challenge.startsWith("Digest")) {
                    conn = send(url, hk, hv, data, contentType, method, digest(challenge, method, path));
                    status = conn.getResponseCode();
                }
            }
            for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                if (h.getKey() != null && !h.getValue().isEmpty()) {
                    headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
                }
            }
            body = readBody(conn);
            conn.disconnect();
            code = status == 401 ? IResultCallback.CODE_AUTHENTICATION_ERROR
                    : status >= 400 ? IResultCallback.CODE_SERVER_ERROR : IResultCallback.CODE_SUCESS;
            content = toVariant(body, headers.get("content-type"));
        } catch (SocketTimeoutException e) {
            code = IResultCallback.CODE_TIMEOUT;
        } catch (Exception e) {
            code = IResultCallback.CODE_NETWORK_ERROR;
        }
        cb.onRequestFinished(code, content, body.length, headers);
    }

    private String resolveHost() {
        String domain = settings.getDomain();
        if (settings.getServiceDiscoveryType() == Settings.RESOLVE_BY_SRV) {
            String[][] records = DnsUtils.resolveDNSHost(DnsUtils.RTV_SRV, domain);
            if (records != null && records.length > 0) {
                String target = records[0][0].endsWith(".") ? records[0][0].substring(0, records[0][0].length() - 1)
                        : records[0][0];
                return target + ":" + records[0][1];
            }
        }
        return domain;
    }

    private HttpURLConnection send(URL url, String[] hk, String[] hv, String data, String contentType, int method,
            String authorization) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (conn instanceof HttpsURLConnection && settings.getIgnoreSslErrors()) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(ShadowSecureSocket.trustAllContext().getSocketFactory());
            ((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
        }
        String[] methods = {"OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE"};
        conn.setRequestMethod(method >= 0 && method < methods.length ? methods[method] : "GET");
        conn.setConnectTimeout(settings.getRequestTimeout());
        conn.setReadTimeout(settings.getRequestTimeout());
        conn.setInstanceFollowRedirects(true);
        if (settings.getUserAgent() != null) {
            conn.setRequestProperty("User-Agent", settings.getUserAgent());
        }
        for (int i = 0; hk != null && i < hk.length; i++) {
            conn.setRequestProperty(hk[i], hv[i]);
        }
        if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType);
        }
        if (authorization != null) {
            conn.setRequestProperty("Authorization", authorization);
        } else if (settings.getAuthentication() == Settings.AUTHENTICATION_BASIC && settings.getUserName() != null) {
            String pair = settings.getUserName() + ":" + (settings.getPassword() == null ? "" : settings.getPassword());
            conn.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        if (method == Manager.POST || method == Manager.PUT) {
            byte[] out = data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(out);
            }
        }
        return conn;
    }

    private String digest(String challenge, int method, String uri) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        Matcher m = PARAM.matcher(challenge.substring("Digest".length()));
        while (m.find()) {
            p.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
        }
        String[] methods = {"OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE"};
        String ha1 = md5(settings.getUserName() + ":" + p.get("realm") + ":" + settings.getPassword());
        String ha2 = md5(methods[method] + ":" + uri);
        String cnonce = Long.toHexString(new SecureRandom().nextLong());
        boolean qop = p.get("qop") != null && p.get("qop").contains("auth");
        String response = qop ? md5(ha1 + ":" + p.get("nonce") + ":00000001:" + cnonce + ":auth:" + ha2)
                : md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
        StringBuilder sb = new StringBuilder("Digest username=\"").append(settings.getUserName())
                .append("\", realm=\"").append(p.get("realm")).append("\", nonce=\"").append(p.get("nonce"))
                .append("\", uri=\"").append(uri).append("\", response=\"").append(response).append('"');
        if (qop) {
            sb.append(", qop=auth, nc=00000001, cnonce=\"").append(cnonce).append('"');
        }
        if (p.get("opaque") != null) {
            sb.append(", opaque=\"").append(p.get("opaque")).append('"');
        }
        return sb.toString();
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] readBody(HttpURLConnection conn) throws IOException {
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

    private Variant toVariant(byte[] body, String type) throws Exception {
        int responseType = settings.getResponseType();
        if (responseType == Settings.RESPONSE_TYPE_BY_CONTENT_TYPE) {
            responseType = type != null && type.contains("json") ? Settings.RESPONSE_TYPE_JSON
                    : type != null && (type.startsWith("text") || type.contains("xml")) ? Settings.RESPONSE_TYPE_STRING
                    : Settings.RESPONSE_TYPE_RAW_DATA;
        }
        if (responseType == Settings.RESPONSE_TYPE_RAW_DATA) {
            return new Variant(body);
        }
        String text = new String(body, charset(type));
        if (responseType == Settings.RESPONSE_TYPE_JSON) {
            return text.trim().isEmpty() ? new Variant() : fromJson(new JSONTokener(text).nextValue());
        }
        return new Variant(text);
    }

    private static Charset charset(String type) {
        int pos = type == null ? -1 : type.indexOf("charset=");
        return pos == -1 ? StandardCharsets.UTF_8 : Charset.forName(type.substring(pos + 8).split(";")[0].trim());
    }

    /** JSON object: property map, an array value gives one entry per element; other arrays: a list. */
    static Variant fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            HashMap<String, List<Variant>> map = new HashMap<String, List<Variant>>();
            for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object item = obj.get(key);
                List<Variant> values = new ArrayList<Variant>();
                if (item instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) item).length(); i++) {
                        values.add(fromJson(((JSONArray) item).get(i)));
                    }
                } else {
                    values.add(fromJson(item));
                }
                map.put(key, values);
            }
            return new Variant(map);
        } else if (value instanceof JSONArray) {
            List<Variant> list = new ArrayList<Variant>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).get(i)));
            }
            return new Variant(list);
        } else if (value instanceof Integer || value instanceof Long) {
            return new Variant(((Number) value).longValue());
        } else if (value == null || value == JSONObject.NULL) {
            return new Variant();
        }
        return new Variant(String.valueOf(value));
    }
}
