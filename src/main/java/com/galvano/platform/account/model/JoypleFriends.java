/*
 * Holds the friends list answer as a JoypleObject; it adds no accessors, so readers go through the
 * wrapped JSON.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/**
 * The friends list answer: {"friends":[{"userkey","nickname","f_status"}..]}.
 */
public class JoypleFriends extends JoypleObject {

    public JoypleFriends(JSONObject jsonObject) {
        super(jsonObject);
    }
}
