package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The profile answer: "user_info", "services", "devices", "games" (each present when its scope
 * was asked for), plus "grade" and "user_grades", which stay in the inner JSON.
 */
public class JoypleProfile extends JoypleObject {

    public JoypleProfile(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Null when the profile carries no "user_info".
     */
    public JoypleUser getUserInfo() {
        JSONObject userInfo = innerJSONObject.optJSONObject("user_info");
        return userInfo == null ? null : new JoypleUser(userInfo);
    }

    /**
     * Null when the profile carries no "services" list.
     */
    public List<JoypleService> getServices() {
        JSONArray array = innerJSONObject.optJSONArray("services");
        if (array == null)
            return null;

        List<JoypleService> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new JoypleService(array.optJSONObject(i)));
        }
        return list;
    }

    /**
     * Null when the profile carries no "devices" list.
     */
    public List<JoypleDevice> getDevices() {
        JSONArray array = innerJSONObject.optJSONArray("devices");
        if (array == null)
            return null;

        List<JoypleDevice> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new JoypleDevice(array.optJSONObject(i)));
        }
        return list;
    }

    /**
     * Null when the profile carries no "games" list.
     */
    public List<JoypleGame> getGames() {
        JSONArray array = innerJSONObject.optJSONArray("games");
        if (array == null)
            return null;

        List<JoypleGame> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new JoypleGame(array.optJSONObject(i)));
        }
        return list;
    }
}
