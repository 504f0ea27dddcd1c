package com.galvano.platform.account.core.china;

import org.json.JSONObject;

/**
 * Real-name state answered by the account server. "exist" is 1 when a real name (or, for the
 * duplicate check, the ID number) is already registered.
 */
public class JoypleChineseRealNameInfo {

    private final JSONObject mRawData;

    public JoypleChineseRealNameInfo(JSONObject rawData) {
        mRawData = rawData;
    }

    public boolean isExist() {
        return mRawData.optInt("exist") == 1;
    }
}
