/*
 * Alipay request that always uses item type "inapp", whichever constructor runs, and prices in
 * CNY_P. It validates only with a name and a positive price. It has no market payload and sends
 * product id, name, price and the money type value as extra JSON.
 */
package com.galvano.platform.billing.model.item.request;

import android.text.TextUtils;

import com.galvano.platform.billing.model.eMoneyType;
import com.galvano.platform.common.core.Market;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestItemAlipay extends ARequestItem {

	public RequestItemAlipay(String userKey, String itemType, String productID, String itemName, int productPrice, String developerPayload) {
        // The given itemType is ignored here.
        super(userKey, "inapp", productID, itemName, productPrice, developerPayload);
    }

    @Override
    public InAppItemResult getCreateResult() {
        if (TextUtils.isEmpty(getName())) {
            return new InAppItemResult(-3500,
                    "ItemName is null or empty.. Alipay required itemName");
        } else if (getPrice() < 0.01) {
            return new InAppItemResult(-3500,
                    "Item price < 0.01 .. Alipay required price >= 0.01");
        }

        return new InAppItemResult(0, "");
    }

    @Override
    public Market getMarket() {
        return Market.ALIPAY;
    }

    @Override
    public eMoneyType getMoneyType() {
        return eMoneyType.CNY_P;
    }

    public RequestItemAlipay(String userKey, boolean isSubs, String productID, String itemName, int productPrice, String developerPayload) {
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
        json.put(INAPP_ITEM_NAME, getName());
        json.put(INAPP_ITEM_PRICE, getPrice());
        // Sends the enum's getValue result rather than its name.
        json.put(INAPP_ITEM_MONEY_TYPE, getMoneyType().getValue());
        return json;
    }
}
