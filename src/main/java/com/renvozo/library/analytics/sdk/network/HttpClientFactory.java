/*
 * Supplies HttpClient instances that all wrap one shared OkHttpClient. That client is built on
 * first use with 10-second connect, read and write timeouts and retry on connection failure. Both
 * createClient overloads ignore their argument and return a new wrapper around the same client.
 * createSslContext builds a TLS context around a single given trust manager.
 */
package com.renvozo.library.analytics.sdk.network;

import android.support.annotation.NonNull;

import com.renvozo.library.analytics.sdk.content.TeemoContext;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class HttpClientFactory {
    private static OkHttpClient client;

    public static HttpClient createClient(TeemoContext ctx) {
        return new OkHttpHttpClient(getClient());
    }

    public static HttpClient createClient(@NonNull String baseUrl) {
        return new OkHttpHttpClient(getClient());
    }

    /**
     * Returns null when the TLS algorithm is unavailable or initialization fails; the stack trace
     * is printed and callers must handle the null.
     */
    static SSLContext createSslContext(TrustManager trustManager) {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e2) {
            e2.printStackTrace();
        }
        return sslContext;
    }

    /**
     * Returns early without locking once the client exists. The second check inside the lock makes
     * sure that two threads racing past the first check still build only one client.
     */
    public static OkHttpClient getClient() {
        if (client != null) {
            return client;
        }
        synchronized (HttpClientFactory.class) {
            if (client != null) {
                return client;
            }
            OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(10000, TimeUnit.MILLISECONDS).readTimeout(10000, TimeUnit.MILLISECONDS).writeTimeout(10000, TimeUnit.MILLISECONDS).retryOnConnectionFailure(true);
            client = builder.build();
            return client;
        }
    }

    private static class TrustAllManager implements X509TrustManager {
        private TrustAllManager() {
        }

        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
        }

        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private static class AllowAllHostnameVerifier implements HostnameVerifier {
        private AllowAllHostnameVerifier() {
        }

        public boolean verify(String s, SSLSession sslSession) {
            return true;
        }
    }
}
