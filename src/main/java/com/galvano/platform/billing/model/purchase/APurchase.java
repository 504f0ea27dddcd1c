package com.galvano.platform.billing.model.purchase;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;

import java.util.HashMap;
import java.util.Map;

/**
 * A purchase a market reports. Made by a buy (with its request item, so it carries the payment
 * key) or listed from the store (request item null; the payment key is set by restore).
 */
public abstract class APurchase {
    protected final ARequestItem mRequestItem;
    private String mPaymentKey;

    protected APurchase(ARequestItem requestItem) {
        mRequestItem = requestItem;
        if (requestItem != null) {
            mPaymentKey = requestItem.getPaymentKey();
        }
    }

    public abstract String getOriginalJsonStr();
    public abstract String getToken();

    /**
     * The requested item's id and type; markets that list purchases from the store read them there.
     */
    public String getProductId() {
        return mRequestItem.getProductId();
    }

    public String getItemType() {
        return mRequestItem.getItemType();
    }

    /**
     * The purchase token, where the market gives one id for both.
     */
    public String getOrderId() {
        return getToken();
    }

    public String getPaymentKey() {
        return mPaymentKey;
    }

    public void setPaymentKey(String paymentKey) {
        mPaymentKey = paymentKey;
    }

    /**
     * The parameters /pay/receipt takes. Markets add their own fields in makeReceiptParams.
     */
    public void getSaveReceiptParams(IJoypleResultCallback<Map<String, Object>> callback) {
        callback.onResult(JoypleResult.GetSuccessResult(makeReceiptParams()));
    }

    protected Map<String, Object> makeReceiptParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("client_secret", JoypleGameInfoManager.GetInstance().getClientSecret());
        params.put("userkey", mRequestItem != null ? mRequestItem.getUserKey() : Profile.getLoginUserKey());
        params.put("market_code", JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(true));
        params.put("payment_key", mPaymentKey == null ? "" : mPaymentKey);
        params.put("product_id", getProductId());
        params.put("item_type", getItemType());
        params.put("order_id", getOrderId());
        params.put("purchase_token", getToken());
        params.put("receipt", getOriginalJsonStr());
        return params;
    }
}
