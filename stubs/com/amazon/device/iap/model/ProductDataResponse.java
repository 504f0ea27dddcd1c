// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap, not served by Maven Central): the answer to getProductData.
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL }

    private final RequestStatus mStatus;
    private final Map<String, Product> mProducts;

    public ProductDataResponse(RequestStatus status, Map<String, Product> products) {
        mStatus = status;
        mProducts = products;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public Map<String, Product> getProductData() {
        return mProducts;
    }
}
