/*
 * Holds the timeouts and TLS socket factory that JSONRequestRunner applies to each connection;
 * setters convert any time unit to milliseconds and getters return those milliseconds.
 */
package com.galvano.platform.common.internal.net.http.okhttp;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

/**
 * The client settings a request is made with: timeouts and the TLS socket factory.
 */
public class OkHttpClient {
    private SSLSocketFactory mSslSocketFactory;
    private int mReadTimeoutMillis;
    /**
     * Both timeouts stay 0 until set, which HttpURLConnection treats as waiting forever.
     */
    private int mConnectTimeoutMillis;

    public OkHttpClient() {
    }

    public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        mSslSocketFactory = sslSocketFactory;
    }

    public void setReadTimeout(long timeout, TimeUnit unit) {
        // The narrowing cast wraps values above Integer.MAX_VALUE milliseconds, roughly 24.8 days.
        mReadTimeoutMillis = (int) unit.toMillis(timeout);
    }

    public void setConnectTimeout(long timeout, TimeUnit unit) {
        mConnectTimeoutMillis = (int) unit.toMillis(timeout);
    }

    public SSLSocketFactory getSslSocketFactory() {
        return mSslSocketFactory;
    }

    public int getReadTimeout() {
        return mReadTimeoutMillis;
    }

    public int getConnectTimeout() {
        return mConnectTimeoutMillis;
    }
}
