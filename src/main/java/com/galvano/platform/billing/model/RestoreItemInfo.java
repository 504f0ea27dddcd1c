package com.galvano.platform.billing.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outcome of a restore: the payment keys whose items the game should now give, and purchases
 * made outside the app (Google promotions) that BuyItemWithExternalPurchase can take.
 */
public class RestoreItemInfo {
    private final List<String> mPaymentKeys = new ArrayList<>();
    private final List<ExternalPurchase> mExternalPurchases = new ArrayList<>();

    public void addPaymentKey(String paymentKey) {
        if (!mPaymentKeys.contains(paymentKey)) {
            mPaymentKeys.add(paymentKey);
        }
    }

    public void addExternalPurchase(ExternalPurchase purchase) {
        mExternalPurchases.add(purchase);
    }

    public JSONObject getInfoJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("payment_keys", new JSONArray(mPaymentKeys));

            JSONArray externals = new JSONArray();
            for (ExternalPurchase purchase : mExternalPurchases) {
                externals.put(purchase.getInfoJson());
            }
            json.put("external_purchases", externals);
        } catch (JSONException e) {
        }
        return json;
    }
}
