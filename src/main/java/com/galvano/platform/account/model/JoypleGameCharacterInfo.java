/*
 * Reads one character's fields from the wrapped JSON with opt getters, so a missing key gives an
 * empty string, or 0 for level, never null or an exception.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/**
 * A game character as the server keeps it: the fields the character update sends.
 */
public class JoypleGameCharacterInfo extends JoypleObject {

    /**
     * JoypleGame builds one of these for each element of a game's "characters" list through this
     * JSONObject constructor.
     */
    public JoypleGameCharacterInfo(JSONObject jsonObject) {
        super(jsonObject);
    }

    public String getCharacterId() {
        return innerJSONObject.optString("character_id");
    }

    public String getServerId() {
        return innerJSONObject.optString("server_id");
    }

    public String getName() {
        return innerJSONObject.optString("name");
    }

    public String getJob() {
        return innerJSONObject.optString("job");
    }

    public int getLevel() {
        return innerJSONObject.optInt("level");
    }

    public String getExtraInfo() {
        return innerJSONObject.optString("extra_info");
    }
}
