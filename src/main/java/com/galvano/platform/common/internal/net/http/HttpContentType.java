package com.galvano.platform.common.internal.net.http;

/**
 * The Content-Type a request's body is sent with.
 */
public enum HttpContentType {
    FORM_URL_ENCODED(OKHttpTemplate.BASE_CONTENT_TYPE),
    JSON("application/json");

    private final String mValue;

    HttpContentType(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
