// Stand-in for Google Play Billing Library (com.android.billingclient:billing, not served by Maven Central): a listener interface.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
