// Stand-in for ONE store IAP SDK v4 (com.skplanet.dodo, not served by Maven Central): a plain store that answers
// UNPAID (only a test may set sPaid). Its products are those a test puts in PRODUCTS (id -> price).
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.skplanet.dodo.helper.PaymentParams;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapPlugin {
    /** The store's consumable products, product id -> price. */
    public static final Map<String, Double> PRODUCTS = new LinkedHashMap<>();
    /** Set only by tests: true makes the next payment end paid. */
    public static boolean sPaid = false;

    private static int sRequestNo = 0;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface RequestCallback {
        void onError(String identifier, String code, String message);
        void onResponse(IapResponse response);
    }

    private IapPlugin() {
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin();
    }

    public void exit() {
    }

    /**
     * Answers the request later on the main thread: unpaid with the store's "user canceled" (-1), paid with the
     * transaction id and a receipt naming the product and the caller's tid. Returns the request id.
     */
    public String sendPaymentRequest(final RequestCallback callback, final PaymentParams params) {
        final String id = "pay-" + (++sRequestNo);
        mHandler.post(new Runnable() {
            public void run() {
                if (!sPaid) {
                    callback.onError(id, "-1", "User canceled");
                    return;
                }
                try {
                    String receipt = new JSONObject().put("product_id", params.getProductId()).put("tid", params.getTid()).toString();
                    JSONObject result = new JSONObject().put("code", "0000").put("message", "").put("txid", "TX" + sRequestNo).put("receipt", receipt);
                    callback.onResponse(new IapResponse(new JSONObject().put("identifier", id).put("result", result).toString()));
                } catch (JSONException e) {
                    callback.onError(id, "-2", e.getMessage());
                }
            }
        });
        return id;
    }

    /** Answers every command with success, listing PRODUCTS as the store's products. */
    public Bundle sendCommandRequest(String json, final RequestCallback callback) {
        final String id = "cmd-" + (++sRequestNo);
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    JSONArray products = new JSONArray();
                    for (Map.Entry<String, Double> p : PRODUCTS.entrySet()) {
                        products.put(new JSONObject().put("id", p.getKey()).put("name", p.getKey())
                                .put("kind", "consumable").put("validity", 0).put("price", p.getValue()));
                    }
                    JSONObject result = new JSONObject().put("code", "0000").put("product", products);
                    callback.onResponse(new IapResponse(new JSONObject().put("result", result).toString()));
                } catch (JSONException e) {
                    callback.onError(id, "-2", e.getMessage());
                }
            }
        });
        Bundle req = new Bundle();
        req.putString("req.id", id);
        return req;
    }
}
