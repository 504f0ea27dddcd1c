package com.galvano.platform.account.net;

import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ResponseCallback;

import java.util.Map;

/**
 * A Request on the active session that runs in the background (RequestAsyncTask) and answers on
 * the main thread. The request type stays API unless the caller sets another.
 */
public class JoypleAppRequest extends Request {

    public JoypleAppRequest(String url) {
        super(JoypleSession.getActiveSession(), url, null);
    }

    public JoypleAppRequest(Method httpMethod, JoypleSession session, String url, ResponseCallback callback) {
        super(httpMethod, session, url, callback);
    }

    /**
     * Values are sent as they are: numbers, strings, or JSONObject/JSONArray for a JSON body.
     */
    public void addParameter(String key, Object value) {
        appendParam(key, value);
    }

    /**
     * Replaces every parameter; null leaves none.
     */
    public void setParameter(Map<String, Object> params) {
        setParams(params);
    }

    public void get(JoypleAppResponse response) {
        send(Method.GET, response);
    }

    public void post(JoypleAppResponse response) {
        send(Method.POST, response);
    }

    private void send(Method httpMethod, ResponseCallback response) {
        this.method = httpMethod;
        this.callback = response;
        new RequestAsyncTask(this).execute();
    }
}
