/*
 * Collects the settings for one HTTP request through a fluent Builder and freezes them into an
 * AbstractRequest that only exposes getters. The Builder starts from a GET with form-url-encoded
 * content, no JSON body, and empty header and parameter maps. Each setter returns the Builder, so
 * calls chain before build().
 */
package com.galvano.platform.common.internal.net.http;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AbstractRequest
{
    private String url;
    private HttpMethod method;
    private Map<String, String> headers;
    private Map<String, Object> parameters;
    private boolean enableJsonBody;
    private HttpContentType contentType;

    /**
     * The maps are taken by reference, not copied, so changes made through the Builder after
     * build() show up in this request too.
     */
    protected AbstractRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.headers = builder.heders;
        this.parameters = builder.parameters;
        this.enableJsonBody = builder.enableJsonBody;
        this.contentType = builder.contentType;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public boolean enableJsonBody() {
        return enableJsonBody;
    }

    public HttpContentType getContentType() {
        return contentType;
    }


    public static class Builder
    {
        /**
         * Only the Builder(String) constructor sets the URL; no setter changes it afterwards.
         */
        private final String url;
        private HttpMethod method = HttpMethod.GET;
        private Map<String, String> heders = new HashMap<>();
        private Map<String, Object> parameters = new HashMap<>();
        private boolean enableJsonBody = false;
        private HttpContentType contentType = HttpContentType.FORM_URL_ENCODED;

        public Builder(String url) {
            this.url = url;
        }

        public Builder addHeader(String key, String value) {
            heders.put(key, value);
            return this;
        }

        /**
         * A repeated key overwrites its earlier value.
         */
        public Builder addParameters(String key, Object value) {
            parameters.put(key, value);
            return this;
        }

        public Builder addParameters(Map<String, Object> params) {
            parameters.putAll(params);
            return this;
        }

        /**
         * Each call creates a new request that shares this Builder's current maps.
         */
        public AbstractRequest build() {
            return new AbstractRequest(this);
        }

        public Builder contentType(HttpContentType type) {
            this.contentType = type;
            return this;
        }

        public Builder enableJsonBody(boolean enable) {
            this.enableJsonBody = enable;
            return this;
        }

        public Builder method(HttpMethod httpMethod) {
            this.method = httpMethod;
            return this;
        }

        /**
         * Replaces the whole parameter map with the converted JSON and discards anything added
         * before, so call it before addParameters. If conversion throws, the previous map is kept
         * unchanged.
         */
        public Builder params(JSONObject params) {
            try {
                this.parameters = JsonHelper.toMap(params);
            } catch (JSONException e) {

            }
            return this;
        }
    }
}
