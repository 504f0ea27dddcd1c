// Stand-in for ONE store IAP SDK v5 (com.onestore.iap.api, not served by Maven Central): a purchase as JSON.
package com.onestore.iap.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {
    private final String mOriginalJson;
    private final JSONObject mParsed;

    PurchaseData(String originalJson) throws JSONException {
        mOriginalJson = originalJson;
        mParsed = new JSONObject(originalJson);
    }

    public String getPurchaseData() {
        return mOriginalJson;
    }

    public String getOrderId() {
        return mParsed.optString("orderId");
    }

    public String getProductId() {
        return mParsed.optString("productId");
    }

    public String getDeveloperPayload() {
        return mParsed.optString("developerPayload");
    }
}
