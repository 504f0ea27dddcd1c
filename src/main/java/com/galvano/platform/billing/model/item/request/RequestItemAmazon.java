/*
 * Amazon request fixed to "inapp" and USD, with package-private constructors reached through the
 * factory. It validates only once market item info has been set, and adds no market payload or
 * extra JSON.
 */
package com.galvano.platform.billing.model.item.request;

import com.galvano.platform.billing.model.eMoneyType;
import com.galvano.platform.common.core.Market;

import org.json.JSONObject;

public class RequestItemAmazon extends ARequestItem {
    RequestItemAmazon(String userKey, String itemType, String productID, String itemName, int productPrice, String developerPayload) {
        super(userKey, "inapp", productID, itemName, productPrice, developerPayload);
    }

    @Override
    public InAppItemResult getCreateResult() {
        // setPGItemInfo must come before this check, or the request fails with -3500.
        if (mPGItemInfo == null) {
            return new InAppItemResult(-3500,"Amazon in-app product information is empty.");
        }
        return new InAppItemResult(0, "");
    }

    @Override
    public Market getMarket() {
        return Market.AMAZON;
    }

    @Override
    public eMoneyType getMoneyType() {
        return eMoneyType.USD;
    }

    RequestItemAmazon(String userKey, boolean isSubs, String productID, String itemName, int productPrice, String developerPayload) {
        super(userKey, false, productID, itemName, productPrice, developerPayload);
    }

    @Override
    public String getPGDeveloperPayload() {
        return "";
    }

    @Override
    public JSONObject toExtraJSON() {
        // Null makes toExtraJSONString fall back to an empty object.
        return null;
    }
}
