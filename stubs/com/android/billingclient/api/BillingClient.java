// Stand-in for Google Play Billing Library (com.android.billingclient:billing, not served by Maven Central):
// a plain store that answers UNPAID; only a test may set sPaid. It sells the game's catalogue (standin.BillingRoutes) in USD.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import standin.BillingRoutes;

/**
 * Imitates the Play billing client in memory: owned purchases and purchase history are static
 * lists shared by every client and lost with the process, and each call answers later on the main
 * looper. Unlike the library, connecting always succeeds and no purchase screen is ever shown.
 */
public class BillingClient {
    /** Set only by tests: true makes the next purchase flow end paid. */
    public static boolean sPaid = false;

    private static final List<Purchase> sOwned = new ArrayList<>();
    private static final List<Purchase> sHistory = new ArrayList<>();
    private static int sOrderNo = 0;

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                mReady = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                List<SkuDetails> list = new ArrayList<>();
                Map<String, Integer> catalogue = SkuType.SUBS.equals(params.getSkuType()) ? BillingRoutes.SUBSCRIPTIONS : BillingRoutes.PRODUCTS;
                for (String sku : params.getSkusList()) {
                    Integer price = catalogue.get(sku);
                    if (price == null) {
                        continue;
                    }
                    try {
                        JSONObject json = new JSONObject();
                        json.put("productId", sku);
                        json.put("type", params.getSkuType());
                        json.put("title", sku);
                        json.put("description", sku);
                        // Prices are fixed whole dollars in USD, unlike the library, which gives
                        // them in the user's own currency.
                        json.put("price", "$" + price);
                        json.put("price_amount_micros", price * 1000000L);
                        json.put("price_currency_code", "USD");
                        list.add(new SkuDetails(json.toString()));
                    } catch (JSONException e) {
                    }
                }
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), list);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        mHandler.post(new Runnable() {
            public void run() {
                // Without sPaid, every flow ends at once as USER_CANCELED, where the library would
                // show the Play purchase dialog.
                if (!sPaid) {
                    mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                    return;
                }
                try {
                    SkuDetails sku = params.getSkuDetails();
                    JSONObject json = new JSONObject();
                    json.put("orderId", "GPA.STANDIN-" + (++sOrderNo));
                    json.put("productId", sku.getSku());
                    json.put("purchaseToken", UUID.randomUUID().toString());
                    Purchase purchase = new Purchase(json.toString(), "standin-signature", sku.getType());
                    sOwned.add(purchase);
                    sHistory.add(purchase);
                    mListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
                } catch (JSONException e) {
                    mListener.onPurchasesUpdated(result(6, e.getMessage()), null);
                }
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    private static Purchase findOwned(String token) {
        for (Purchase p : sOwned) {
            if (p.getPurchaseToken().equals(token)) {
                return p;
            }
        }
        return null;
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                Purchase p = findOwned(params.getPurchaseToken());
                if (p == null) {
                    listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), params.getPurchaseToken());
                    return;
                }
                sOwned.remove(p);
                listener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.getPurchaseToken());
            }
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                // This only checks that the token is still owned; nothing marks the purchase
                // acknowledged, unlike the library.
                int code = findOwned(params.getPurchaseToken()) == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
                listener.onAcknowledgePurchaseResponse(result(code, ""));
            }
        });
    }

    public void queryPurchasesAsync(final String skuType, final PurchasesResponseListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                List<Purchase> list = new ArrayList<>();
                for (Purchase p : sOwned) {
                    if (p.getSkuType().equals(skuType)) {
                        list.add(p);
                    }
                }
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list);
            }
        });
    }

    public void queryPurchaseHistoryAsync(final String skuType, final PurchaseHistoryResponseListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                List<PurchaseHistoryRecord> list = new ArrayList<>();
                for (Purchase p : sHistory) {
                    if (p.getSkuType().equals(skuType)) {
                        list.add(new PurchaseHistoryRecord(p.getOriginalJson(), p.getSignature()));
                    }
                }
                listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), list);
            }
        });
    }
}
