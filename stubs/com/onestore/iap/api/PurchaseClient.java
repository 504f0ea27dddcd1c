// Stand-in for ONE store IAP SDK v5 (com.onestore.iap.api, not served by Maven Central): a plain store that answers
// UNPAID (only a test may set sPaid). It sells the game's in-app products (standin.BillingRoutes) in KRW.
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import standin.BillingRoutes;

public class PurchaseClient {
    /** Set only by tests: true makes the next purchase end paid. */
    public static boolean sPaid = false;

    private static final List<PurchaseData> sOwned = new ArrayList<>();
    private static int sOrderNo = 0;

    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_NOT_OWNED = 9;

    public interface ServiceConnectionListener {
        void onConnected();
    }

    public interface QueryProductsListener {
        void onSuccess(List<ProductDetail> productDetails);
    }

    public interface PurchaseFlowListener {
        void onSuccess(PurchaseData purchaseData);
        void onError(IapResult result);
    }

    public interface ConsumeListener {
        void onSuccess(PurchaseData purchaseData);
        void onError(IapResult result);
    }

    public interface QueryPurchaseListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Both arguments are ignored here; the real PurchaseClient keeps the public key to check each
     * purchase's signature.
     */
    public PurchaseClient(Context context, String base64PublicKey) {
    }

    /**
     * This always reports connected. The real client binds to the ONE store service and can
     * instead report a disconnect or that the store app needs an update.
     */
    public void connect(final ServiceConnectionListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onConnected();
            }
        });
    }

    public void terminate() {
    }

    public void queryProductsAsync(int apiVersion, final ArrayList<String> productIds, String productType, final QueryProductsListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                List<ProductDetail> list = new ArrayList<>();
                for (String id : productIds) {
                    if (!BillingRoutes.PRODUCTS.containsKey(id)) {
                        continue;
                    }
                    try {
                        list.add(new ProductDetail(new JSONObject().put("productId", id).put("title", id).put("price", BillingRoutes.PRODUCTS.get(id)).toString()));
                    } catch (JSONException e) {
                    }
                }
                listener.onSuccess(list);
            }
        });
    }

    /**
     * activity and requestCode are ignored, so no payment screen opens and the listener is called
     * directly. The real SDK ends the flow through the activity's result.
     */
    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, final String productId, String productName,
                                        String productType, final String developerPayload, final PurchaseFlowListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!BillingRoutes.PRODUCTS.containsKey(productId)) {
                    listener.onError(new IapResult(RESULT_ITEM_UNAVAILABLE, "Item unavailable"));
                    return;
                }
                if (!sPaid) {
                    listener.onError(new IapResult(RESULT_USER_CANCELED, "User canceled"));
                    return;
                }
                try {
                    String orderId = "ONESTORE-" + (++sOrderNo);
                    PurchaseData data = new PurchaseData(new JSONObject().put("orderId", orderId).put("productId", productId)
                            .put("developerPayload", developerPayload).toString());
                    sOwned.add(data);
                    listener.onSuccess(data);
                } catch (JSONException e) {
                    listener.onError(new IapResult(6, e.getMessage()));
                }
            }
        });
    }

    public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                if (sOwned.remove(purchaseData)) {
                    listener.onSuccess(purchaseData);
                } else {
                    listener.onError(new IapResult(RESULT_ITEM_NOT_OWNED, "Item not owned"));
                }
            }
        });
    }

    public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onSuccess(new ArrayList<>(sOwned), productType);
            }
        });
    }
}
