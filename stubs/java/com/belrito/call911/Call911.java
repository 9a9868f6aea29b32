// Stand-in for the client of the maker's native E911 location-verification library (call911), which is
// not to be had. It asks the verification server of the configuration for a session (POST to the session
// request URL, Basic credentials) and follows it (GET <url>/<id>?wait=s, answered when the status changes)
// until the location is verified or refused or the expiration timeout passes: the session's status is
// "verified", "failed", "redirect" (the user confirms the location at <url>) or "pending".
package com.belrito.call911;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Call911 {

    /** The server could not be reached. */
    public static final int FAILED_NETWORK = -1;
    /** The location was not confirmed within the expiration timeout. */
    public static final int FAILED_EXPIRED = -2;
    /** The server refused the location. */
    public static final int FAILED_REFUSED = -3;

    private static final int MAX_WAIT_SECONDS = 10;

    private final Call911Configuration config;
    private final List<ICall911EventsListener> listeners = new ArrayList<ICall911EventsListener>();
    private volatile Thread worker;
    private volatile String sessionUrl;

    public static void debugHelper() {
    }

    public Call911(Call911Configuration config) throws Exception {
        if (config == null) {
            throw new Exception("Can't initialize Call911 without a configuration");
        }
        this.config = config;
    }

    public void addEventsListener(ICall911EventsListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /** Starts the verification on its own thread; false if there is no valid server URL or one is running. */
    public synchronized boolean startVerifyLocation() {
        String url = config.getSessionRequestURL();
        if (worker != null || url == null || !url.matches("(?i)https?://[^/\\s]+.*")) {
            return false;
        }
        worker = new Thread("call911") {
            @Override
            public void run() {
                verify(this);
            }
        };
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    /** Stops the verification; no more events are reported for it. */
    public void stopVerifyLocation(final int reason) {
        final String session;
        synchronized (this) {
            session = sessionUrl;
            worker = null;
            sessionUrl = null;
        }
        if (session != null) {
            Thread cancel = new Thread("call911-stop") {
                @Override
                public void run() {
                    try {
                        request("DELETE", session + "?reason=" + reason, 0);
                    } catch (IOException e) {
                        // the session expires on the server
                    }
                }
            };
            cancel.setDaemon(true);
            cancel.start();
        }
    }

    public void release() {
        stopVerifyLocation(0);
        synchronized (listeners) {
            listeners.clear();
        }
    }

    private void verify(Thread self) {
        long deadline = System.currentTimeMillis() + Math.max(1, config.getExpirationTimeout()) * 1000L;
        boolean redirected = false;
        boolean waiting = false;
        try {
            String[] reply = request("POST", config.getSessionRequestURL(), 0);
            while (worker == self) {
                if (!"200".equals(reply[0])) {
                    finish(self, Integer.parseInt(reply[0]));
                    return;
                }
                String status = field(reply[1], "status");
                String id = field(reply[1], "sessionId");
                if (id != null && sessionUrl == null) {
                    sessionUrl = config.getSessionRequestURL().replaceAll("/+$", "") + "/" + id;
                }
                if ("verified".equals(status)) {
                    finish(self, 0);
                    return;
                } else if ("failed".equals(status) || sessionUrl == null) {
                    finish(self, FAILED_REFUSED);
                    return;
                } else if ("redirect".equals(status) && !redirected && field(reply[1], "url") != null) {
                    redirected = true;
                    String url = field(reply[1], "url");
                    for (ICall911EventsListener l : listeners()) {
                        l.onRedirectUrl(url);
                    }
                }
                if (!waiting) {
                    waiting = true;
                    for (ICall911EventsListener l : listeners()) {
                        l.onWaitingForStatus();
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    String session = sessionUrl;
                    finish(self, FAILED_EXPIRED);
                    request("DELETE", session + "?reason=" + FAILED_EXPIRED, 0);
                    return;
                }
                int wait = (int) Math.min(MAX_WAIT_SECONDS, Math.max(1, left / 1000));
                reply = request("GET", sessionUrl + "?wait=" + wait, wait);
            }
        } catch (IOException e) {
            finish(self, FAILED_NETWORK);
        }
    }

    private void finish(Thread self, int reason) {
        synchronized (this) {
            if (worker != self) {
                return;
            }
            worker = null;
            sessionUrl = null;
        }
        for (ICall911EventsListener l : listeners()) {
            if (reason == 0) {
                l.onVerificationSuccessful();
            } else {
                l.onVerificationFailed(reason);
            }
        }
    }

    private List<ICall911EventsListener> listeners() {
        synchronized (listeners) {
            return new ArrayList<ICall911EventsListener>(listeners);
        }
    }

    /** Returns {HTTP status, body}. */
    private String[] request(String method, String url, int waitSeconds) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (conn instanceof HttpsURLConnection && config.getIgnoreSslErrors()) {
            trustAll((HttpsURLConnection) conn);
        }
        conn.setRequestMethod(method);
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000 + waitSeconds * 1000);
        if (config.getUserAgent() != null) {
            conn.setRequestProperty("User-Agent", config.getUserAgent());
        }
        if (config.getUsername() != null) {
            String pair = config.getUsername() + ":" + (config.getPassword() == null ? "" : config.getPassword());
            conn.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        }
        if ("POST".equals(method)) {
            conn.setDoOutput(true);
            conn.getOutputStream().close();
        }
        int status = conn.getResponseCode();
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            in.close();
        }
        conn.disconnect();
        return new String[] {String.valueOf(status), body.toString("UTF-8")};
    }

    private static String field(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
    }

    private static void trustAll(HttpsURLConnection conn) throws IOException {
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[] {trustAll}, new SecureRandom());
            conn.setSSLSocketFactory(ssl.getSocketFactory());
            conn.setHostnameVerifier((host, session) -> true);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
