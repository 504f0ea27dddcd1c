package com.galvano.platform.common.internal.net.http;

/**
 * Receives the answer of a request: the parsed body, or the failure.
 */
public interface ResponseListener<T> {
    void onComplete(T response);

    void onException(OkHttpException exception);
}
