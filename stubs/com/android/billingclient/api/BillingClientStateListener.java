// Stand-in for Google Play Billing Library (com.android.billingclient:billing, not served by Maven Central): a listener interface.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
}
