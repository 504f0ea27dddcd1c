/*
 * Wraps an Amazon receipt JSON and the store's user id. Product id and token come from the
 * receipt's sku and receiptId, so a receipt listed without a request item still reports them. The
 * receipt params add amazon_user_id.
 */
package com.galvano.platform.billing.model.purchase;

import com.galvano.platform.billing.model.item.request.ARequestItem;

import java.util.Map;

import org.json.JSONObject;

/**
 * Amazon Appstore purchase, from the receipt JSON and the Amazon user id.
 */
public class PurchaseAmazon extends APurchase {
    private final JSONObject mReceipt;
    private final String mAmazonUserId;

    public PurchaseAmazon(ARequestItem requestItem, JSONObject receipt, String amazonUserId) {
        super(requestItem);
        mReceipt = receipt;
        mAmazonUserId = amazonUserId;
    }

    @Override
    public String getProductId() {
        return mReceipt.optString("sku");
    }

    @Override
    public String getItemType() {
        // Every Amazon purchase is reported as an in-app item.
        return "inapp";
    }

    @Override
    public String getOriginalJsonStr() {
        return mReceipt.toString();
    }

    @Override
    public String getToken() {
        // receiptId also serves as the order id, through the base getOrderId, and it is what
        // consume passes to notifyFulfillment.
        return mReceipt.optString("receiptId");
    }

    @Override
    protected Map<String, Object> makeReceiptParams() {
        Map<String, Object> params = super.makeReceiptParams();
        params.put("amazon_user_id", mAmazonUserId);
        return params;
    }
}
