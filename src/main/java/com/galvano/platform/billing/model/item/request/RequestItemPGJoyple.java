/*
 * Builds the web PG request. Both constructors force the type to in-app, the money type is fixed
 * to USD and the PG developer payload is empty. toExtraJSON gathers the fields the server needs.
 * RequestItemOneStore inherits these terms but changes the market and drops the extra JSON.
 */
package com.galvano.platform.billing.model.item.request;

import com.galvano.platform.billing.model.eMoneyType;
import com.galvano.platform.common.core.Market;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web PG request. It is always "inapp"; id, name and price go to the server with the key request.
 */
public class RequestItemPGJoyple extends ARequestItem {

    public RequestItemPGJoyple(String userKey, String itemType, String productID, String itemName, int productPrice, String developerPayload) {
        super(userKey, "inapp", productID, itemName, productPrice, developerPayload);
    }

    /**
     * The isSubs flag is dropped and false is passed on, which matches the in-app-only rule of the
     * other constructor.
     */
    public RequestItemPGJoyple(String userKey, boolean isSubs, String productID, String itemName, int productPrice, String developerPayload) {
        super(userKey, false, productID, itemName, productPrice, developerPayload);
    }

    @Override
    public InAppItemResult getCreateResult() {
        // Creation is always reported as code 0 with an empty message.
        return new InAppItemResult(0, "");
    }

    @Override
    public Market getMarket() {
        return Market.PG_JOYPLE;
    }

    @Override
    public eMoneyType getMoneyType() {
        return eMoneyType.USD;
    }

    @Override
    public String getPGDeveloperPayload() {
        return "";
    }

    /**
     * The keys are the base class's INAPP_ITEM_* names. The money type is sent as its string
     * value, so USD goes out as "USD".
     */
    @Override
    public JSONObject toExtraJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(INAPP_ITEM_ID, getProductId());
        json.put(INAPP_ITEM_NAME, getName());
        json.put(INAPP_ITEM_PRICE, getPrice());
        json.put(INAPP_ITEM_MONEY_TYPE, getMoneyType().getValue());
        return json;
    }
}
