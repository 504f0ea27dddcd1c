package com.galvano.platform.account.model.common;

import com.galvano.platform.account.exception.type.JoypleExceptionType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds answers in the server's envelope for failures that never reached the server.
 */
public class JsonUtil {

    /**
     * {"status":0,"error":{"errorCode":..,"errorType":..}} with the type's code and message.
     */
    public static JSONObject getResponseErrorTemplate(JoypleExceptionType type) {
        JSONObject template = new JSONObject();
        try {
            template.put("status", 0);
            template.put("error", getErrorObject(type.getErrorCode(), type.getErrorMessage()));
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number
        }
        return template;
    }

    static JSONObject getErrorObject(int errorCode, String errorType) {
        JSONObject error = new JSONObject();
        try {
            error.put("errorCode", errorCode);
            error.put("errorType", errorType);
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number
        }
        return error;
    }
}
