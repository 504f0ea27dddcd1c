package com.galvano.platform.common.notice.maintenance;

import com.galvano.platform.common.core.Market;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maintenance state from the server:
 * {"joyple":{"maintenance":bool,"title","message","start_date","end_date"},
 *  "game":{"maintenance":bool,"markets":[market codes],"title","message","start_date","end_date","bypass_userkeys":[..]}}.
 * "joyple" is maintenance of the whole platform; "game" is maintenance of this game in the listed markets.
 */
public class MaintenanceInfo {

    private final JSONObject mRawData;
    private final JSONObject mJoyple;
    private final JSONObject mGame;

    MaintenanceInfo(JSONObject rawData) {
        mRawData = rawData;
        mJoyple = rawData.optJSONObject("joyple") != null ? rawData.optJSONObject("joyple") : new JSONObject();
        mGame = rawData.optJSONObject("game") != null ? rawData.optJSONObject("game") : new JSONObject();
    }

    boolean isJoypleMaintenance() {
        return mJoyple.optBoolean("maintenance");
    }

    boolean isGameMaintenance() {
        return mGame.optBoolean("maintenance");
    }

    /**
     * Market codes are compared through Market.ValueOf, so both of ONESTORE's codes match it.
     */
    boolean isMaintenancedMarket(Market market) {
        JSONArray markets = mGame.optJSONArray("markets");
        if (markets == null) {
            return false;
        }
        for (int i = 0; i < markets.length(); i++) {
            if (Market.ValueOf(markets.optInt(i)) == market) {
                return true;
            }
        }
        return false;
    }

    /**
     * The notice to show: the platform's while it is under maintenance, else the game's.
     */
    JSONObject getNotice() {
        return isJoypleMaintenance() ? mJoyple : mGame;
    }

    /**
     * A bypass user may play during game maintenance.
     */
    public boolean isBypassUser(String userKey) {
        JSONArray bypassUsers = mGame.optJSONArray("bypass_userkeys");
        if (bypassUsers == null) {
            return false;
        }
        for (int i = 0; i < bypassUsers.length(); i++) {
            if (bypassUsers.optString(i).equals(userKey)) {
                return true;
            }
        }
        return false;
    }

    public JSONObject getRawData() {
        return mRawData;
    }
}
