package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/**
 * One login service of the account: its code is the login type (3 email, 1 guest, 5 Google...),
 * its type a name ("joyple" for email, "guest"...), its id the email or the provider's user id.
 */
public class JoypleService extends JoypleObject {

    public JoypleService(JSONObject jsonObject) {
        super(jsonObject);
    }

    public int getServiceCode() {
        return innerJSONObject.optInt("service_code");
    }

    public String getServiceType() {
        return innerJSONObject.optString("service_type");
    }

    public String getServiceId() {
        return innerJSONObject.optString("service_id");
    }

    public int isConnected() {
        return innerJSONObject.optInt("is_connected");
    }
}
