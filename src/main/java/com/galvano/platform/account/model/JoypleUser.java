package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/**
 * A platform user, as the profile's "user_info" and the user search list carry it.
 */
public class JoypleUser extends JoypleObject {

    public JoypleUser(JSONObject jsonObject) {
        super(jsonObject);
    }

    public String getUserKey() {
        return innerJSONObject.optString("userkey");
    }
}
