/*
 * Wraps the user search answer; the users list has no getter and is read through
 * getInnerJSONObject.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/**
 * The user search answer: {"users":[{"userkey","nickname",..}..]}.
 */
public class JoypleUsers extends JoypleObject {

    public JoypleUsers(JSONObject jsonObject) {
        super(jsonObject);
    }
}
