/*
 * Keeps the store's owned purchases in the order they are added. The store services fill one and
 * hand it back from requestPurchase; Google adds in-app purchases first, then subscriptions.
 */
package com.galvano.platform.billing.model;

import com.galvano.platform.billing.model.purchase.APurchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchases a store still holds (not consumed yet).
 */
public class IabInventory {
    private final List<APurchase> mPurchases = new ArrayList<>();

    public void addPurchase(APurchase purchase) {
        mPurchases.add(purchase);
    }

    public List<APurchase> getPurchases() {
        return mPurchases;
    }
}
