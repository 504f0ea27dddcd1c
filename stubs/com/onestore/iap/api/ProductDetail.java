// Stand-in for ONE store IAP SDK v5 (com.onestore.iap.api, not served by Maven Central): a product's details as JSON.
package com.onestore.iap.api;

public class ProductDetail {
    private final String mOriginalJson;

    ProductDetail(String originalJson) {
        mOriginalJson = originalJson;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
