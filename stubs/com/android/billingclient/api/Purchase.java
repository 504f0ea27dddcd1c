// Stand-in for Google Play Billing Library (com.android.billingclient:billing, not served by Maven Central): a purchase as JSON plus its signature.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSkuType;
    private final JSONObject mParsed;

    Purchase(String originalJson, String signature, String skuType) throws JSONException {
        mOriginalJson = originalJson;
        mSignature = signature;
        mSkuType = skuType;
        mParsed = new JSONObject(originalJson);
    }

    String getSkuType() {
        return mSkuType;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getPurchaseToken() {
        return mParsed.optString("purchaseToken");
    }
}
