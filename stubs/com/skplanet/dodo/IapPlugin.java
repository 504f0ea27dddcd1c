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
    /** Set only by tests: true makes the next payment end paid. */
    public static boolean sPaid = false;
    /** The store's consumable products, product id -> price. */
    public static final Map<String, Double> PRODUCTS = new LinkedHashMap<>();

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

    /** Answers the request later on the main thread; returns the request id. */
    public String sendPaymentRequest(final RequestCallback callback, final PaymentParams params) {
        final String id = "pay-" + (++sRequestNo);
        mHandler.post(new Runnable() {
            public void run() {
                if (!sPaid) {
                    // The store's "user canceled" payment answer.
                    callback.onError(id, "-1", "User canceled");
                    return;
                }
                try {
                    JSONObject result = new JSONObject();
                    result.put("code", "0000");
                    result.put("message", "");
                    result.put("txid", "TX-" + id);
                    result.put("receipt", "receipt:" + params.getProductId() + ":" + params.getTid());
                    callback.onResponse(new IapResponse(new JSONObject().put("identifier", id).put("result", result).toString()));
                } catch (JSONException e) {
                    callback.onError(id, "-2", e.getMessage());
                }
            }
        });
        return id;
    }

    /** Answers request_product_info with PRODUCTS and every other command with success. */
    public Bundle sendCommandRequest(final String json, final RequestCallback callback) {
        final String id = "cmd-" + (++sRequestNo);
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    JSONObject result = new JSONObject().put("code", "0000").put("message", "");
                    if ("request_product_info".equals(new JSONObject(json).optString("method"))) {
                        JSONArray products = new JSONArray();
                        for (Map.Entry<String, Double> p : PRODUCTS.entrySet()) {
                            products.put(new JSONObject().put("id", p.getKey()).put("name", p.getKey())
                                    .put("kind", "consumable").put("validity", 0).put("price", p.getValue()));
                        }
                        result.put("product", products);
                    }
                    callback.onResponse(new IapResponse(new JSONObject().put("identifier", id).put("result", result).toString()));
                } catch (JSONException e) {
                    callback.onError(id, "-2", e.getMessage());
                }
            }
        });
        Bundle req = new Bundle();
        req.putString("req.id", id);
        req.putString("req.rescode", "0");
        req.putString("req.resmsg", "");
        return req;
    }
}
