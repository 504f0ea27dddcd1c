/*
 * Packs the outcome of a platform call into an immutable object and sends it to the engine as JSON
 * in one native call. Callers get a Builder, usually from CreateDefaultSendObjectBuilder with a
 * JoypleResult, set the optional fields, then call build and SendUE4Message. build copies the
 * builder's values into final fields, so changing the builder afterwards does not alter an object
 * already built.
 */
package com.galvano.platform.ue4;

import com.epicgames.ue4.GameActivity;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One answer to the engine: the callbackId of the request, code 1 (success) or 0, the error code
 * and message, the response data, and whether the engine keeps the callback for more answers.
 * SendUE4Message hands it to the engine as one JSON string through the game activity's native
 * method.
 */
public class UE4SendObject {
    /**
     * Default log tag, used when a caller does not set logTag on the builder.
     */
    private static final String TAG = JoypleUtil.GetClassTagName(UE4SendObject.class);

    private final String mCallbackId;
    private final int mCode;
    private final boolean mKeep;
    private final String mMethodName;
    private final int mErrorCode;
    private final String mErrorMessage;
    private final Object mResponseData;
    private final String mLogTag;

    /**
     * Copies every builder value, so one builder can produce several independent objects.
     */
    private UE4SendObject(Builder builder) {
        mCallbackId = builder.mCallbackId;
        mCode = builder.mCode;
        mKeep = builder.mKeep;
        mMethodName = builder.mMethodName;
        mErrorCode = builder.mErrorCode;
        mErrorMessage = builder.mErrorMessage;
        mResponseData = builder.mResponseData;
        mLogTag = builder.mLogTag;
    }

    /**
     * code is 1 for a successful result, else 0 with the result's error code and message.
     */
    public static Builder CreateDefaultSendObjectBuilder(String callbackId, String methodName, JoypleResult<?> result) {
        // For example, a failed result with error code 5 gives code 0, errorCode 5 and that
        // message; keep stays false through the two-argument constructor.
        return new Builder(callbackId, result.isSuccess() ? 1 : 0)
                .methodName(methodName)
                .errorCode(result.getErrorCode())
                .errorMessage(result.getErrorMessage());
    }

    public void SendUE4Message() {
        JSONObject message = new JSONObject();
        try {
            message.put("callbackId", mCallbackId);
            message.put("code", mCode);
            message.put("errorCode", mErrorCode);
            // org.json's put with a null value removes the key, so null values become "" or
            // JSONObject.NULL to keep every key present in the message.
            message.put("errorMessage", mErrorMessage == null ? "" : mErrorMessage);
            message.put("responseData", mResponseData == null ? JSONObject.NULL : mResponseData);
            message.put("keep", mKeep);
        } catch (JSONException e) {
            JoypleLogger.e(mLogTag + "SendUE4Message %s : %s", mMethodName, e.getMessage());
            return;
        }

        JoypleLogger.d(mLogTag + "SendUE4Message %s : %s", mMethodName, message.toString());
        GameActivity.nativeJoypleSendMessage(message.toString());
    }

    public static class Builder {
        private final String mCallbackId;
        private final int mCode;
        private final boolean mKeep;
        /**
         * Used only in log lines, so it may stay empty.
         */
        private String mMethodName = "";
        /**
         * Stays 0 unless errorCode is called.
         */
        private int mErrorCode;
        private String mErrorMessage;
        private Object mResponseData;
        private String mLogTag = TAG;

        public Builder(String callbackId, int code) {
            this(callbackId, code, false);
        }

        /**
         * keep tells the engine to hold the callback for further answers (the native event
         * stream).
         */
        public Builder(String callbackId, int code, boolean keep) {
            mCallbackId = callbackId;
            mCode = code;
            mKeep = keep;
        }

        public Builder methodName(String methodName) {
            mMethodName = methodName;
            return this;
        }

        public Builder errorCode(int errorCode) {
            mErrorCode = errorCode;
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            mErrorMessage = errorMessage;
            return this;
        }

        public Builder logTag(String logTag) {
            mLogTag = logTag;
            return this;
        }

        public Builder responseData(Map<String, Object> responseData) {
            // The map is converted to a JSONObject here; passing null clears any earlier response
            // data.
            mResponseData = (responseData == null) ? null : new JSONObject(responseData);
            return this;
        }

        /**
         * Whichever responseData overload is called last wins.
         */
        public Builder responseData(JSONObject responseData) {
            mResponseData = responseData;
            return this;
        }

        public UE4SendObject build() {
            return new UE4SendObject(this);
        }
    }
}
