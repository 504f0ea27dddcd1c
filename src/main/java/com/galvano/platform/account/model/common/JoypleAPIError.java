/*
 * Wraps a failure's error object, either as the server sent it or built locally from a code and
 * type through JsonUtil, and reads both fields back.
 */
package com.galvano.platform.account.model.common;

import org.json.JSONObject;

/**
 * The "error" object of a failed server answer: {"errorCode":int,"errorType":string}.
 */
public class JoypleAPIError extends JoypleObject {

    private static final String ERROR_CODE_KEY = "errorCode";
    private static final String ERROR_TYPE_KEY = "errorType";

    public JoypleAPIError(JSONObject error) {
        super(error);
    }

    public JoypleAPIError(int errorCode, String errorType) {
        super(JsonUtil.getErrorObject(errorCode, errorType));
    }

    /**
     * A missing code reads as 0 under optInt.
     */
    public int getErrorCode() {
        return innerJSONObject.optInt(ERROR_CODE_KEY);
    }

    public String getErrorType() {
        return innerJSONObject.optString(ERROR_TYPE_KEY);
    }
}
