/*
 * Base for HTTP request executors. It owns an OkHttpClient set up for TLS with two-minute read and
 * connect timeouts, plus the URL, parameters, headers, content type and body mode that subclasses
 * read when their getResponse sends the request. Package-private setters fill that state before
 * getResponse is called.
 */
package com.galvano.platform.common.internal.net.http;

import com.galvano.platform.common.internal.net.http.okhttp.OkHttpClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public abstract class OKHttpTemplate
{
    /**
     * 120000 ms is two minutes; both constants are applied in the no-argument constructor.
     */
    protected static final int CONNECT_TIMEOUT = 120000;
    protected static final int READ_TIMEOUT = 120000;
    static final String BASE_CONTENT_TYPE = "application/x-www-form-urlencoded";

    protected OkHttpClient client;
    protected String url;
    protected String contentType = BASE_CONTENT_TYPE;
    protected Map<String, Object> parameters = new HashMap<>();
    protected Map<String, String> mHeaders = new HashMap<>();

    enum BodyType { NORMAL, JSON }

    protected BodyType bodyType = BodyType.NORMAL;

    OKHttpTemplate() {
        client = new OkHttpClient();

        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // Null arguments make JSSE use its default key managers, trust managers and random
            // source.
            sslContext.init(null, null, null);
        } catch (GeneralSecurityException e) {
            // The system has no TLS. Just give up.
            throw new AssertionError();
        }
        client.setSslSocketFactory(sslContext.getSocketFactory());
        client.setReadTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);
        client.setConnectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    OKHttpTemplate(String url) {
        this();
        this.url = url;
    }

    OKHttpTemplate(String url, Map<String, Object> parameters) {
        this();
        this.url = url;
        // The caller's map is kept by reference, so addParameter writes into it.
        this.parameters = parameters;
    }

    abstract String getResponse() throws OkHttpException, IOException;

    void addHeader(String key, String value) {
        mHeaders.put(key, value);
    }

    void addParameter(String key, Object value) {
        parameters.put(key, value);
    }

    /**
     * Switches bodyType to JSON; nothing here switches it back to NORMAL.
     */
    void enableJsonBody() {
        bodyType = BodyType.JSON;
    }

    void setContentType(String type) {
        this.contentType = type;
    }
}
