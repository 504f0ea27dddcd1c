/*
 * MyCard request fixed to "inapp" and USD that validates only when a name is present. It has no
 * market payload and sends product id, price and name as extra JSON, to which the base class adds
 * the game payload.
 */
package com.galvano.platform.billing.model.item.request;

import android.text.TextUtils;

import com.galvano.platform.billing.model.eMoneyType;
import com.galvano.platform.common.core.Market;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestItemMyCard extends ARequestItem {
	
    public RequestItemMyCard(String userKey, String itemType, String productID, String itemName, int productPrice, String developerPayload) {
        // The given itemType is ignored.
        super(userKey, "inapp", productID, itemName, productPrice, developerPayload);
    }

    @Override
    public InAppItemResult getCreateResult() {
        // Catches both null and "" names; the factory passes itemName through for this market.
        if (TextUtils.isEmpty(getName())) {
            return new InAppItemResult(-3500,
                    "ItemName is null or empty.. MyCard required itemName");
        }

        return new InAppItemResult(0, "");
    }

    @Override
    public Market getMarket() {
        return Market.MYCARD;
    }

    @Override
    public eMoneyType getMoneyType() {
        return eMoneyType.USD;
    }

    public RequestItemMyCard(String userKey, boolean isSubs, String productID, String itemName, int productPrice, String developerPayload) {
        // isSubs is ignored and false is passed, so the type is always "inapp".
        super(userKey, false, productID, itemName, productPrice, developerPayload);
    }

    @Override
    public String getPGDeveloperPayload() {
        return "";
    }

    @Override
    public JSONObject toExtraJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(INAPP_ITEM_ID, getProductId());
        json.put(INAPP_ITEM_PRICE, getPrice());
        json.put(INAPP_ITEM_NAME, getName());

        return json;
    }
}
