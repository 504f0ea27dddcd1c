package com.galvano.platform.common.notice;

import org.json.JSONObject;

/**
 * The notice list the server returned for this game, kept as its JSON.
 */
public class JoypleNoticeInfos {

    private final JSONObject mRawData;

    JoypleNoticeInfos(JSONObject rawData) {
        mRawData = rawData;
    }

    public JSONObject getRawDataWithJson() {
        return mRawData;
    }
}
