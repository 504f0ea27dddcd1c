package com.galvano.platform.billing.model.item.request;

import com.galvano.platform.common.core.Market;

import org.json.JSONObject;

/**
 * OneStore request: the web PG request's terms (always "inapp", whatever type is passed) in its own
 * market, with no extra JSON; the store gets the payment key as its transaction id.
 */
public class RequestItemOneStore extends RequestItemPGJoyple {

    public RequestItemOneStore(String userKey, String itemType, String productID, String itemName, int productPrice, String developerPayload) {
        super(userKey, itemType, productID, itemName, productPrice, developerPayload);
    }

    public RequestItemOneStore(String userKey, boolean isSubs, String productID, String itemName, int productPrice, String developerPayload) {
        super(userKey, isSubs, productID, itemName, productPrice, developerPayload);
    }

    @Override
    public Market getMarket() {
        return Market.ONESTORE;
    }

    @Override
    public JSONObject toExtraJSON() {
        return null;
    }
}
