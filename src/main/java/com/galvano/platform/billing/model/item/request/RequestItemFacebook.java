/*
 * Facebook request fixed to "inapp" and USD that always validates. Its market payload joins the
 * payment key, user key and product id with "#", then appends currency and price when market item
 * info is set.
 */
package com.galvano.platform.billing.model.item.request;

import com.galvano.platform.billing.model.eMoneyType;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.common.core.Market;

import org.json.JSONObject;

public class RequestItemFacebook extends ARequestItem {

    public RequestItemFacebook(String userKey, String itemType, String productID, String itemName, int productPrice, String developerPayload) {
        super(userKey, "inapp", productID, itemName, productPrice, developerPayload);
    }

    @Override
    public InAppItemResult getCreateResult() {
        return new InAppItemResult(0, "");
    }

    @Override
    public Market getMarket() {
        return Market.FACEBOOK_CLOUD;
    }

    @Override
    public eMoneyType getMoneyType() {
        return eMoneyType.USD;
    }

    public RequestItemFacebook(String userKey, boolean isSubs, String productID, String itemName, int productPrice, String developerPayload) {
        super(userKey, false, productID, itemName, productPrice, developerPayload);
    }

    @Override
    public String getPGDeveloperPayload() {
        // The payment key must be set first, since a null string makes the StringBuilder
        // constructor throw.
        StringBuilder pgDevSb = new StringBuilder(getPaymentKey());
        pgDevSb.append("#").append(getUserKey());
        pgDevSb.append("#").append(getProductId());

        AItemInfo iteminfo = getPGItemInfo();
        if (iteminfo != null) {
            // Example: "P1#U1#gem_100" becomes "P1#U1#gem_100#USD#1.99" when the item info reports
            // USD and 1.99.
            pgDevSb.append("#").append(iteminfo.getCurrency());
            pgDevSb.append("#").append(iteminfo.getPrice());
        }
        return pgDevSb.toString();
    }

    @Override
    public JSONObject toExtraJSON() {
        // Null makes the base class send only the game payload.
        return null;
    }
}
