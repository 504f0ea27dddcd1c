// Stand-in for Google Play Billing Library (com.android.billingclient:billing, not served by Maven Central): a past purchase as JSON plus its signature.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String mOriginalJson;
    private final String mSignature;

    PurchaseHistoryRecord(String originalJson, String signature) {
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
