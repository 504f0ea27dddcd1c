/*
 * Keeps Google's purchase JSON string exactly as received, for the receipt, plus a parsed copy
 * used for the productId, purchaseToken and orderId lookups. The receipt params add the signature.
 */
package com.galvano.platform.billing.model.purchase;

import com.galvano.platform.billing.model.item.request.ARequestItem;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play purchase, from the purchase's original JSON and signature.
 */
public class PurchaseGoogle extends APurchase {
    private final String mOriginalJson;
    private final JSONObject mParsedJson;
    private final String mSignature;
    private final String mItemType;

    /**
     * Throws JSONException when originalJson does not parse; the service reports that as -500. The
     * item type is given by the caller (the SKU type queried, or the request item's type) and not
     * read from the JSON. consume uses it to choose between consuming and acknowledging.
     */
    public PurchaseGoogle(ARequestItem requestItem, String itemType, String originalJson, String signature) throws JSONException {
        super(requestItem);
        mItemType = itemType;
        mOriginalJson = originalJson;
        mParsedJson = new JSONObject(originalJson);
        mSignature = signature;
    }

    @Override
    public String getProductId() {
        return mParsedJson.optString("productId");
    }

    @Override
    public String getItemType() {
        return mItemType;
    }

    @Override
    public String getOriginalJsonStr() {
        return mOriginalJson;
    }

    @Override
    public String getToken() {
        return mParsedJson.optString("purchaseToken");
    }

    @Override
    public String getOrderId() {
        return mParsedJson.optString("orderId");
    }

    @Override
    protected Map<String, Object> makeReceiptParams() {
        Map<String, Object> params = super.makeReceiptParams();
        params.put("signature", mSignature);
        return params;
    }
}
