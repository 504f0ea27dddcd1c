package com.galvano.platform.billing.model;

import org.json.JSONObject;

/**
 * One subscription as the bill server reports it (/pay/subscription/check).
 */
public class SubscriptionInfo {
    private final JSONObject mRawData;

    public SubscriptionInfo(JSONObject rawData) {
        mRawData = rawData;
    }

    public JSONObject getRawData() {
        return mRawData;
    }
}
