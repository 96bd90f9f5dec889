/*
 * Holds the HTTP settings that HttpManager.buildClient reads to derive a new OkHttp client: three
 * millisecond timeouts, a DNS resolver and a certificate flag.
 */
package com.renvozo.grace.http;

import okhttp3.Dns;

public final class HttpConfig
{
    /**
     * Public mutable statics read by HttpManager's constructor; changing them later does not touch
     * a client already built.
     */
    public static long DEFAULT_CONNECT_TIMEOUT = 60000;
    public static long DEFAULT_READ_TIMEOUT = 60000;
    public static long DEFAULT_WRITE_TIMEOUT = 60000;

    private long connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private long readTimeout = DEFAULT_READ_TIMEOUT;
    private long writeTimeout = DEFAULT_WRITE_TIMEOUT;

    /**
     * Only when true does buildClient install a socket factory built from the platform default
     * trust manager.
     */
    private boolean trustAllCerts = false;
    /**
     * Null makes buildClient fall back to Dns.SYSTEM.
     */
    private Dns dns = null;

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }

    public long getWriteTimeout() {
        return writeTimeout;
    }

    public boolean isTrustAllCerts() {
        return trustAllCerts;
    }

    public Dns getDns() { return  dns;}

}
