/*
 * Purchase finished on the web payment page. Its token and order id are both the payment key the
 * page returned, and its product id and type come from the request item.
 */
package com.galvano.platform.billing.model.purchase;

import com.galvano.platform.billing.model.item.request.ARequestItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase completed on the web payment page (pg_complete), named by its payment key.
 */
public class PurchasePGJoyple extends APurchase {
    private final String mPgPaymentKey;

    public PurchasePGJoyple(ARequestItem requestItem, String pgPaymentKey) {
        super(requestItem);
        mPgPaymentKey = pgPaymentKey;
    }

    @Override
    public String getOriginalJsonStr() {
        // Built anew on each call from the payment key and product id; a JSONException keeps
        // whatever fields were already added.
        JSONObject json = new JSONObject();
        try {
            json.put("payment_key", mPgPaymentKey);
            json.put("product_id", getProductId());
        } catch (JSONException e) {
        }
        return json.toString();
    }

    @Override
    public String getToken() {
        return mPgPaymentKey;
    }
}
