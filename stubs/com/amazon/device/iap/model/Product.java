// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap, not served by Maven Central): a product,
// whose SKU is also its title and description.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Product {
    private final String mSku;
    private final String mPrice;

    public Product(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("sku", mSku).put("title", mSku).put("description", mSku).put("price", mPrice);
        } catch (JSONException e) {
        }
        return json;
    }
}
