package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/**
 * A device the account has used, as listed in the profile's "devices".
 */
public class JoypleDevice extends JoypleObject {

    public JoypleDevice(JSONObject jsonObject) {
        super(jsonObject);
    }
}
