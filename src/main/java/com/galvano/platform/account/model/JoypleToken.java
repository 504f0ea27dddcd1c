/*
 * Wraps a token answer and reads its two token strings from the kept JSON object.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/**
 * Tokens issued by login, join and reissue: {"access_token","refresh_token"}.
 */
public class JoypleToken extends JoypleObject {

    public JoypleToken(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * A missing key gives an empty string from optString, not null.
     */
    public String getAccessToken() {
        return innerJSONObject.optString("access_token");
    }

    public String getRefreshToken() {
        return innerJSONObject.optString("refresh_token");
    }
}
