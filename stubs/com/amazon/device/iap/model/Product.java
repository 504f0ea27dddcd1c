// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap, not served by Maven Central): a product.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Product {
    private final String mSku;
    private final String mTitle;
    private final String mPrice;

    public Product(String sku, String title, String price) {
        mSku = sku;
        mTitle = title;
        mPrice = price;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("sku", mSku).put("title", mTitle).put("description", mTitle).put("price", mPrice).put("smallIconUrl", "");
        } catch (JSONException e) {
        }
        return json;
    }
}
