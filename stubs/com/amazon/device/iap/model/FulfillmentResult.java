// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap, not served by Maven Central): a fulfillment outcome.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
