// Stand-in for Google Play Billing Library (com.android.billingclient:billing, not served by Maven Central): a listener interface.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
