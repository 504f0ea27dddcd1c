/*
 * Runs a purchase through a web payment page instead of a store client. buyItem opens
 * JoypleWebViewActivity with the token data's pg_url and a Bundle of payment key, user key and
 * product id. ActivityResultHelper then hands the activity's result to the listener kept under
 * WEB_MARKET_REQUEST_CODE. Item details come from the products array given at construction,
 * filtered by the requested ids. Start and stop only flip a flag, and consume, inventory and
 * history answer at once. The host must forward onActivityResult to
 * ActivityResultHelper.handleOnActivityResult, or buyItem's callback never fires.
 */
package com.galvano.platform.billing.pg.joyple;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.billing.model.IabInventory;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.info.ItemInfoJoyple;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.billing.model.purchase.PurchasePGJoyple;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.common.core.ActivityResultHelper;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.webview.JoypleWebViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Web PG: the payment page named by the payment key answer ("pg_url") opens in
 * JoypleWebViewActivity's web-market mode, and the page ends it with pg_complete or pg_fail.
 * A PG has no store of its own: nothing to consume or list, and item details only from the
 * products its market info names.
 */
public class PGJoypleIabService implements IIabService {
    private static final String TAG = JoypleUtil.GetClassTagName(PGJoypleIabService.class);
    /**
     * Request code under which ActivityResultHelper keeps buyItem's listener; a second buyItem
     * started before the first returns replaces the first listener, so the earlier callback is
     * then never called.
     */
    private static final int WEB_MARKET_REQUEST_CODE = 15023;
    // JoypleWebViewActivity finishes a web market payment with this result code.
    private static final int WEB_MARKET_RESULT = 1;

    /**
     * Never null: the constructor puts an empty array in place of missing market info or a missing
     * products key, so requestItemDetails can loop without checks.
     */
    protected final JSONArray mProducts;
    private boolean mbStarted = false;

    /**
     * With no market info there are no products, so requestItemDetails answers success with an
     * empty list for any ids.
     */
    public PGJoypleIabService() {
        this(null);
    }

    protected PGJoypleIabService(JSONObject marketInfo) {
        JSONArray products = marketInfo == null ? null : marketInfo.optJSONArray("products");
        mProducts = products == null ? new JSONArray() : products;
    }

    /**
     * Nothing to connect; marks the service started and answers success at once, on the caller's
     * thread.
     */
    public void startIabService(IJoypleResultCallback<Void> callback) {
        mbStarted = true;
        callback.onResult(JoypleResult.GetSuccessResult());
    }

    public void stopIabService() {
        mbStarted = false;
    }

    public boolean isIabServiceInitialized() {
        return mbStarted;
    }

    /**
     * Ignores isSubscription. Keeps the products whose productId is among itemIds, so results
     * follow the market info's order, not itemIds'; e.g. products [A, B, C] with itemIds [C, A]
     * yield [A, C]. Entries that are not JSON objects are skipped, and an id with no product is
     * left out rather than reported.
     */
    public void requestItemDetails(boolean isSubscription, List<String> itemIds, IJoypleResultCallback<List<AItemInfo>> callback) {
        List<AItemInfo> itemInfos = new ArrayList<>();
        for (int i = 0; i < mProducts.length(); i++) {
            JSONObject product = mProducts.optJSONObject(i);
            if (product != null && itemIds.contains(product.optString("productId"))) {
                itemInfos.add(new ItemInfoJoyple(product));
            }
        }
        callback.onResult(JoypleResult.GetSuccessResult(itemInfos));
    }

    public void buyItem(Activity activity, final ARequestItem item, JSONObject tokenData, final IJoypleResultCallback<APurchase> callback) {
        // Payment key, user key and product id reach the page together as one Bundle under the
        // "parmas" extra.
        Bundle parmas = new Bundle();
        parmas.putString("payment_key", item.getPaymentKey());
        parmas.putString("userkey", item.getUserKey());
        parmas.putString("product_id", item.getProductId());

        Intent intent = new Intent(activity, JoypleWebViewActivity.class);
        // tokenData must not be null; pg_url is read from it with optString.
        intent.putExtra("joyple_webview_url", tokenData.optString("pg_url"));
        intent.putExtra("is_web_market", true);
        intent.putExtra("parmas", parmas);

        // The listener runs only when the host passes this request code's result to
        // ActivityResultHelper.handleOnActivityResult, and only once, since it is removed there.
        ActivityResultHelper.startActivityForResult(activity, WEB_MARKET_REQUEST_CODE, intent, new ActivityResultHelper.ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                JoypleLogger.d(TAG + "web market result : " + resultCode);
                // Any result code other than WEB_MARKET_RESULT, such as Activity.RESULT_CANCELED
                // (0), or a missing data intent counts as a cancel with code 1.
                if (resultCode != WEB_MARKET_RESULT || data == null) {
                    // Closed before the page answered.
                    callback.onResult(JoypleResult.GetFailResult(1, "USER_CANCELED"));
                } else if (data.getBooleanExtra("success", false)) {
                    // The purchase takes the payment_key extra the page returned, not the key sent
                    // in the Bundle.
                    callback.onResult(JoypleResult.GetSuccessResult(new PurchasePGJoyple(item, data.getStringExtra("payment_key"))));
                } else {
                    // A failed answer passes the page's error_code (0 when absent) and error_type
                    // straight through.
                    callback.onResult(JoypleResult.GetFailResult(data.getIntExtra("error_code", 0), data.getStringExtra("error_type")));
                }
            }
        });
    }

    public void buyItemWithExternalPayment(String productId, String developerPayload, String redirectURI, IJoypleResultCallback<APurchase> callback) {
        callback.onResult(JoypleResult.GetFailResult(-500, "Not Supported AP"));
    }

    /**
     * The page completes the payment, so there is nothing left to consume.
     */
    public void consume(APurchase purchase, IJoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.GetSuccessResult());
    }

    /**
     * No store holds unconsumed purchases, so the inventory is always empty; history is likewise
     * an empty list, not null.
     */
    public void requestPurchase(IJoypleResultCallback<IabInventory> callback) {
        callback.onResult(JoypleResult.GetSuccessResult(new IabInventory()));
    }

    public void requestPurchaseHistory(IJoypleResultCallback<List<APurchase>> callback) {
        callback.onResult(JoypleResult.GetSuccessResult(new ArrayList<APurchase>()));
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Returns false because buyItem's result arrives through ActivityResultHelper, not through
     * this method.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
