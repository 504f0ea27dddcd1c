package com.galvano.platform.billing.model.item.request;

import com.galvano.platform.billing.model.eMoneyType;
import com.galvano.platform.common.core.Market;

import org.json.JSONObject;

/**
 * OneStore request. It is always "inapp", whatever type is passed; the store gets the payment key
 * as its transaction id.
 */
public class RequestItemOneStore extends ARequestItem {

    public RequestItemOneStore(String userKey, String itemType, String productID, String itemName, int productPrice, String developerPayload) {
        super(userKey, "inapp", productID, itemName, productPrice, developerPayload);
    }

    public RequestItemOneStore(String userKey, boolean isSubs, String productID, String itemName, int productPrice, String developerPayload) {
        super(userKey, false, productID, itemName, productPrice, developerPayload);
    }

    @Override
    public InAppItemResult getCreateResult() {
        return new InAppItemResult(0, "");
    }

    @Override
    public Market getMarket() {
        return Market.ONESTORE;
    }

    @Override
    public eMoneyType getMoneyType() {
        return eMoneyType.USD;
    }

    @Override
    public String getPGDeveloperPayload() {
        return "";
    }

    @Override
    public JSONObject toExtraJSON() {
        return null;
    }
}
