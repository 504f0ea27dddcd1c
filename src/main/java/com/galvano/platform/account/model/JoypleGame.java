package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A game the account plays, with the characters stored for it.
 */
public class JoypleGame extends JoypleObject {

    public JoypleGame(JSONObject jsonObject) {
        super(jsonObject);
    }

    public int getGameCode() {
        return innerJSONObject.optInt("game_code");
    }

    /**
     * Null when the game carries no "characters" list.
     */
    public List<JoypleGameCharacterInfo> getGameCharacterInfos() {
        JSONArray characters = innerJSONObject.optJSONArray("characters");
        if (characters == null)
            return null;

        List<JoypleGameCharacterInfo> list = new ArrayList<>();
        for (int i = 0; i < characters.length(); i++) {
            list.add(new JoypleGameCharacterInfo(characters.optJSONObject(i)));
        }
        return list;
    }
}
