// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap, not served by Maven Central): a purchase receipt.
// The stand-in store never completes a purchase, so it never makes one.
package com.amazon.device.iap.model;

import org.json.JSONObject;

public abstract class Receipt {
    public abstract JSONObject toJSON();
}
