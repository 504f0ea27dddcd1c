/*
 * Turns a parsed JSON server reply into a JoypleResult and hands it to the optional callback,
 * logging it under the description given at construction. A transport failure arrives through
 * onException instead, skips parsing and logging, and passes on the exception's code and message.
 */
package com.galvano.platform.common.internal.net;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.internal.net.http.OkHttpException;
import com.galvano.platform.common.internal.net.http.ResponseListener;
import com.galvano.platform.common.log.JoypleLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class JoypleServerResponseHandler implements ResponseListener<JSONObject>
{
    private String mDesc;
    private IJoypleResultCallback<JSONObject> mCallback;

    public JoypleServerResponseHandler(String desc, IJoypleResultCallback<JSONObject> callback) {
        mDesc = desc;
        mCallback = callback;
    }

    @Override
    public void onException(OkHttpException exception) {
        // The callback may be null, in which case the outcome is dropped.
        if (mCallback != null)
            mCallback.onResult(JoypleResult.GetFailResult(exception.getErrorCode(), exception.getMessage()));
    }

    @Override
    public void onComplete(JSONObject jsonResponse) {
        JoypleResult.Builder<JSONObject> builder = new JoypleResult.Builder<>();

        // optInt gives 0 when "status" is absent or not numeric, so a reply without it takes the
        // failure branch below.
        int status = jsonResponse.optInt("status");

        if (status == 1) {
            try {
                builder.status(JoypleResult.API_SUCCESS);
                // A missing or null "result" leaves the content unset; a "result" that is not an
                // object throws and is reported as a failure with code 0.
                if (!jsonResponse.isNull("result"))
                    builder.content(jsonResponse.getJSONObject("result"));
            } catch (JSONException e) {
                builder.status(JoypleResult.API_FAILED)
                        .error(0, e.getMessage());
            }
        } else if (status == 0) {
            // A failure without an error object gets error code 0 and an empty type.
            JSONObject error = jsonResponse.optJSONObject("error");
            if (error == null)
                error = new JSONObject();
            int errorCode = error.optInt("errorCode");
            String errorType = error.optString("errorType");
            builder.status(JoypleResult.API_FAILED).error(errorCode, errorType);
        }

        // Status values other than 1 and 0 reach here with nothing set on the builder.
        JoypleResult<JSONObject> result = builder.build();

        JoypleLogger.d(mDesc + ", " + result);

        if (mCallback != null)
            mCallback.onResult(result);
    }
}
