package com.galvano.platform.account.net;

import com.galvano.platform.account.core.ResponseCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback of a JoypleAppRequest: success hands on the envelope's "result" object. A
 * JSONException thrown while the caller reads it is only logged.
 */
public abstract class JoypleAppResponse extends ResponseCallback {

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleAppResponse.class);

    public abstract void onComplete(JSONObject result, Response response) throws JSONException;

    @Override
    public void onComplete(Response response) {
        try {
            onComplete(response.getJoypleObject().getInnerJSONObject().optJSONObject("result"), response);
        } catch (JSONException e) {
            JoypleLogger.e(e, TAG + "onComplete, JSONException:%s", e.getMessage());
        }
    }
}
