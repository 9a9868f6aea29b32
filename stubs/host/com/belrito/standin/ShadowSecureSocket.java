/*
 * Answers SecureSocket's native TLS calls on the JVM. nativeInit does nothing and reports success.
 * sslConnect builds the TLS socket over the plain socket, which it reads by reflection from
 * m_socket, and later reads, writes and skips go through that socket until nativeDestroy closes
 * and clears it.
 */
package com.belrito.standin;

import com.belrito.network.SecureSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stands in for libSecureSocket (native TLS over an open socket), which is not to be had: the TLS session
 * runs on the JDK's SSLSocket layered over SecureSocket's plain socket; ignoreSslErrors trusts any certificate.
 */
@Implements(value = SecureSocket.class, isInAndroidSdk = false)
public class ShadowSecureSocket {

    @RealObject
    private SecureSocket real;
    private SSLSocket ssl;

    static SSLContext trustAllContext() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context;
    }

    @Implementation
    protected boolean nativeInit() {
        return true;
    }

    @Implementation
    protected void nativeDestroy() {
        try {
            if (ssl != null) {
                ssl.close();
            }
        } catch (IOException e) {
            // the socket is closing anyway
        }
        ssl = null;
    }

    @Implementation
    protected boolean sslConnect(String socketStr, String hostName) {
        try {
            Socket plain = ReflectionHelpers.getField(real, "m_socket");
            SSLSocketFactory factory = real.getIgnoreSslErrors() ? trustAllContext().getSocketFactory()
                    : (SSLSocketFactory) SSLSocketFactory.getDefault();
            ssl = (SSLSocket) factory.createSocket(plain, hostName, plain.getPort(), true);
            if (!real.getIgnoreSslErrors()) {
                SSLParameters params = ssl.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(params);
            }
            ssl.startHandshake();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected int sslRead(byte[] buffer, int offset, int count) throws IOException {
        return ssl == null ? -1 : ssl.getInputStream().read(buffer, offset, count);
    }

    @Implementation
    protected boolean sslWrite(byte[] buffer, int offset, int count) {
        try {
            ssl.getOutputStream().write(buffer, offset, count);
            ssl.getOutputStream().flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected long sslSkip(long n) {
        try {
            return ssl.getInputStream().skip(n);
        } catch (Exception e) {
            return -1;
        }
    }
}
