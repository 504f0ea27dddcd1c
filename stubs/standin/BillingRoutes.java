// Stand-in for the platform's billing server (url()+"/bill"): issues payment keys, keeps the
// receipts saved for them, answers market info, restores and subscription checks from that state.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static standin.PlatformServer.json;
import static standin.PlatformServer.put;
import static standin.PlatformServer.required;
import static standin.PlatformServer.value;

/**
 * Keeps all billing state in static maps that every route reads and writes while holding the KEYS
 * monitor, so one server's requests see one shared store; register clears that store, seeds two
 * products, one subscription and API version 5, and has to run before any request is served. A
 * payment key from /bill/pay/key is the handle for everything after it: /bill/pay/receipt stores
 * the posted parameters plus saved_at, but only for a key issued to the same userkey, and only
 * once per key. The restore routes and both subscription checks just scan those saved receipts. A
 * subscription lasts 30 days from saved_at and is judged at each request; check-expires keeps the
 * last matching receipt in insertion order.
 */
public final class BillingRoutes {
    private static final long SUBSCRIPTION_PERIOD_MS = 30L * 24 * 60 * 60 * 1000;

    /** The OneStore IAP api version this game is set up for on the server (sent encrypted). */
    public static int oneStoreApiVersion;

    /** A payment key issued to a user. */
    static final class PaymentKey {
        String userKey, marketCode, extraData;
    }

    static final Map<String, PaymentKey> KEYS = new LinkedHashMap<>();
    /** Saved receipts by payment key: the posted parameters plus "saved_at". */
    static final Map<String, JSONObject> RECEIPTS = new LinkedHashMap<>();
    /** The game's in-app products, id -> price: the PG markets (MyCard, Alipay) list them, the stores sell them. */
    public static final Map<String, Integer> PRODUCTS = new LinkedHashMap<>();
    /** The game's subscriptions, id -> price, that the stores sell. */
    public static final Map<String, Integer> SUBSCRIPTIONS = new LinkedHashMap<>();
    private static int sKeyNo;

    private BillingRoutes() {
    }

    /** The receipt saved for a payment key, or null. */
    public static JSONObject receipt(String paymentKey) {
        synchronized (KEYS) {
            return RECEIPTS.get(paymentKey);
        }
    }

    public static void register(PlatformServer s) {
        synchronized (KEYS) {
            KEYS.clear();
            RECEIPTS.clear();
            PRODUCTS.clear();
            PRODUCTS.put("gem_100", 100);
            PRODUCTS.put("gem_500", 500);
            SUBSCRIPTIONS.clear();
            SUBSCRIPTIONS.put("vip_month", 10);
            oneStoreApiVersion = 5;
            sKeyNo = 0;
        }

        s.on("/bill/pay/init", c -> {
            String secret = required(c, "client_secret");
            String market = required(c, "market_code");
            JSONObject info = null;
            switch (market) {
                case "2":
                case "5":
                    info = json("appid", xor("OA00700001", secret),
                            "api_version", xor(String.valueOf(oneStoreApiVersion), secret),
                            "public_key", "standin-public-key");
                    break;
                case "21":
                case "25":
                    JSONArray products = new JSONArray();
                    synchronized (KEYS) {
                        for (Map.Entry<String, Integer> p : PRODUCTS.entrySet()) {
                            products.put(json("productId", p.getKey(), "defaultProductName", p.getKey(),
                                    "defaultProductDescription", p.getKey(), "defaultCurrency", "21".equals(market) ? "TWD" : "CNY",
                                    "publications", new JSONArray().put(json("productPrice", String.valueOf(p.getValue())))));
                        }
                    }
                    info = json("products", products);
                    break;
                default:
                    break;
            }
            return info == null ? new JSONObject() : json("market_info", info);
        });

        s.on("/bill/pay/key", c -> {
            required(c, "client_secret");
            PaymentKey k = new PaymentKey();
            k.userKey = required(c, "userkey");
            k.marketCode = required(c, "market_code");
            k.extraData = value(c, "extra_data");
            String paymentKey;
            synchronized (KEYS) {
                paymentKey = "PK" + (++sKeyNo) + "-" + Long.toHexString(System.nanoTime());
                KEYS.put(paymentKey, k);
            }
            JSONObject result = json("payment_key", paymentKey);
            // Web PG markets (MyCard, Alipay, web PG) pay on the server's page.
            if (k.marketCode.equals("21") || k.marketCode.equals("25") || k.marketCode.equals("33")) {
                put(result, "pg_url", "http://" + c.headers.get("host") + "/bill/pg/pay");
            }
            return result;
        });

        s.on("/bill/pay/receipt", c -> {
            String paymentKey = required(c, "payment_key");
            synchronized (KEYS) {
                PaymentKey k = KEYS.get(paymentKey);
                if (k == null || !k.userKey.equals(value(c, "userkey")))
                    throw new PlatformServer.ApiError(-106, "UNKNOWN_PAYMENT_KEY");
                if (RECEIPTS.containsKey(paymentKey))
                    throw new PlatformServer.ApiError(-104, "ALREADY_SAVED_RECEIPT");
                JSONObject saved = new JSONObject(c.params);
                put(saved, "saved_at", System.currentTimeMillis());
                RECEIPTS.put(paymentKey, saved);
            }
            return json("payment_key", paymentKey);
        });

        // Keys issued to the user in this market that have no receipt yet.
        s.on("/bill/pay/fail/restore", c -> {
            String userKey = required(c, "userkey");
            String market = required(c, "market_code");
            JSONArray keys = new JSONArray();
            synchronized (KEYS) {
                for (Map.Entry<String, PaymentKey> e : KEYS.entrySet()) {
                    if (e.getValue().userKey.equals(userKey) && e.getValue().marketCode.equals(market) && !RECEIPTS.containsKey(e.getKey()))
                        keys.put(e.getKey());
                }
            }
            return json("payment_keys", keys);
        });

        // Payment keys of the user's receipts whose order ids the store's history names.
        s.on("/bill/pay/purchase-history/restore", c -> {
            String userKey = required(c, "userkey");
            List<String> orderIds = new ArrayList<>();
            try {
                JSONArray list = new JSONArray(value(c, "purchasesList"));
                for (int i = 0; i < list.length(); i++)
                    orderIds.add(list.getJSONObject(i).optString("order_id"));
            } catch (JSONException e) {
                throw new PlatformServer.ApiError(-600, "INVALID_PARAMETER_purchasesList");
            }
            JSONArray keys = new JSONArray();
            synchronized (KEYS) {
                for (Map.Entry<String, JSONObject> e : RECEIPTS.entrySet()) {
                    if (userKey.equals(e.getValue().optString("userkey")) && orderIds.contains(e.getValue().optString("order_id")))
                        keys.put(e.getKey());
                }
            }
            return json("payment_keys", keys);
        });

        s.on("/bill/pay/subscription/check", c -> {
            String userKey = required(c, "userkey");
            String transactionId = required(c, "transaction_id");
            synchronized (KEYS) {
                for (Map.Entry<String, JSONObject> e : RECEIPTS.entrySet()) {
                    JSONObject r = e.getValue();
                    if (userKey.equals(r.optString("userkey")) && transactionId.equals(r.optString("order_id")) && "subs".equals(r.optString("item_type"))) {
                        long expires = r.optLong("saved_at") + SUBSCRIPTION_PERIOD_MS;
                        return json("transaction_id", transactionId, "product_id", r.optString("product_id"),
                                "payment_key", e.getKey(), "expires_at", expires, "is_active", System.currentTimeMillis() < expires);
                    }
                }
            }
            // No subscription receipt for this transaction: not active.
            return json("transaction_id", transactionId, "is_active", false);
        });

        // Whether the user's latest subscription receipt for the product is out of its period.
        s.on("/bill/pay/subscription/check-expires", c -> {
            String userKey = required(c, "userkey");
            String productId = required(c, "product_id");
            String paymentKey = null;
            long savedAt = 0;
            synchronized (KEYS) {
                for (Map.Entry<String, JSONObject> e : RECEIPTS.entrySet()) {
                    JSONObject r = e.getValue();
                    if (userKey.equals(r.optString("userkey")) && productId.equals(r.optString("product_id")) && "subs".equals(r.optString("item_type"))) {
                        paymentKey = e.getKey();
                        savedAt = r.optLong("saved_at");
                    }
                }
            }
            if (paymentKey == null || System.currentTimeMillis() >= savedAt + SUBSCRIPTION_PERIOD_MS)
                return json("product_id", productId, "is_expired", true);
            return json("product_id", productId, "is_expired", false, "payment_key", paymentKey);
        });
    }

    /** Base64 of the text XORed with the client secret (what CryptoUtil.deCrypt reverses). */
    static String xor(String plain, String secret) {
        byte[] data = plain.getBytes(StandardCharsets.UTF_8);
        byte[] key = secret.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (data[i] ^ key[i % key.length]);
        return Base64.getEncoder().encodeToString(data);
    }
}
