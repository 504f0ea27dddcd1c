package com.galvano.platform.account.net;

/**
 * The two ends of a request: a response either fails or succeeds.
 */
public interface AbstractRequest {

    void onFailed(Response response);

    void onSuccess(Response response);
}
