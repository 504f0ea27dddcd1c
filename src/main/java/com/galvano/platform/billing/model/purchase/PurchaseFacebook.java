/*
 * Reads a Facebook purchase JSON. Product id, token and order id come from its productID,
 * purchaseToken and paymentID fields, and every purchase is typed "inapp".
 */
package com.galvano.platform.billing.model.purchase;

import com.galvano.platform.billing.model.item.request.ARequestItem;

import org.json.JSONObject;

/**
 * Facebook cloud gaming purchase. A listed purchase gets its payment key back from the developer
 * payload, which RequestItemFacebook builds as paymentKey#userKey#productId...
 */
public class PurchaseFacebook extends APurchase {
    private final JSONObject mJson;

    public PurchaseFacebook(ARequestItem requestItem, JSONObject purchaseJson) {
        super(requestItem);
        mJson = purchaseJson;

        // Only a listed purchase runs this, since a bought one already has its key from the
        // request item. A payload of "PK1#U9#gem_100" gives the key "PK1". A payload with no '#'
        // is used whole. An empty payload leaves the key null, and the receipt params then send
        // "".
        if (requestItem == null) {
            String payload = mJson.optString("developerPayload");
            if (payload.length() > 0) {
                setPaymentKey(payload.split("#")[0]);
            }
        }
    }

    @Override
    public String getProductId() {
        return mJson.optString("productID");
    }

    @Override
    public String getItemType() {
        return "inapp";
    }

    @Override
    public String getOriginalJsonStr() {
        return mJson.toString();
    }

    @Override
    public String getToken() {
        return mJson.optString("purchaseToken");
    }

    @Override
    public String getOrderId() {
        return mJson.optString("paymentID");
    }
}
