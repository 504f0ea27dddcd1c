// Stand-in for Google Play Billing Library (com.android.billingclient:billing, not served by Maven Central): an item's details as JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mOriginalJson;
    private final JSONObject mParsed;

    public SkuDetails(String originalJson) throws JSONException {
        mOriginalJson = originalJson;
        mParsed = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSku() {
        return mParsed.optString("productId");
    }

    public String getType() {
        return mParsed.optString("type");
    }
}
