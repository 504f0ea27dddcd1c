/*
 * Holds a OneStore receipt for a requested item. The token, and through the base class the order
 * id, are both the transaction id, and the receipt params add the identifier. Product id and item
 * type are read from the request item, so that item must not be null.
 */
package com.galvano.platform.billing.model.purchase;

import com.galvano.platform.billing.model.item.request.ARequestItem;

/**
 * OneStore purchase: the store's transaction id and signed receipt for a requested item.
 */
public class PurchaseOneStroe extends APurchase {
    private final String mIdentifier;
    private final String mTxid;
    private final String mReceipt;

    public PurchaseOneStroe(ARequestItem requestItem, String identifier, String txid, String receipt) {
        super(requestItem);
        mIdentifier = identifier;
        mTxid = txid;
        mReceipt = receipt;
    }

    @Override
    public String getOriginalJsonStr() {
        return mReceipt;
    }

    @Override
    public String getToken() {
        return mTxid;
    }

    @Override
    protected java.util.Map<String, Object> makeReceiptParams() {
        java.util.Map<String, Object> params = super.makeReceiptParams();
        params.put("identifier", mIdentifier);
        return params;
    }
}
