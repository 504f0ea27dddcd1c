package com.galvano.platform.account.model.common;

import org.json.JSONObject;

/**
 * Base of every account model: it keeps the JSON object it was read from, so the whole server
 * answer stays available to callers (UE4 sends it on as it is).
 */
public class JoypleObject {

    protected final JSONObject innerJSONObject;

    public JoypleObject(JSONObject jsonObject) {
        this.innerJSONObject = jsonObject == null ? new JSONObject() : jsonObject;
    }

    public JSONObject getInnerJSONObject() {
        return innerJSONObject;
    }

    @Override
    public String toString() {
        return innerJSONObject.toString();
    }
}
