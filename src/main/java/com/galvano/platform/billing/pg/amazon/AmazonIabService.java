/*
 * Connects the Amazon Appstore purchasing service to the billing interface. startIabService
 * registers one listener. Each request stores its callback in a field and calls PurchasingService;
 * when the answer arrives, the listener takes and clears that field, turning products into
 * ItemInfoAmazon and receipts into PurchaseAmazon. requestPurchase and requestPurchaseHistory
 * share one update slot, and buyItem keeps its request item so the purchase carries the payment
 * key.
 */
package com.galvano.platform.billing.pg.amazon;

import android.app.Activity;
import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.galvano.platform.billing.model.IabInventory;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.info.ItemInfoAmazon;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.billing.model.purchase.PurchaseAmazon;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amazon Appstore. The store answers every request through one listener, so each request kind
 * keeps the callback waiting for it. A failed request reports the store's status (its ordinal
 * as the code, its name as the message).
 */
public class AmazonIabService implements IIabService {
    private static final String TAG = JoypleUtil.GetClassTagName(AmazonIabService.class);

    private final Activity mActivity;
    /**
     * Set by startIabService and cleared by stopIabService; isIabServiceInitialized reports it.
     */
    private boolean mbRegistered = false;

    /**
     * Each slot holds one waiting callback; a new request of the same kind replaces the one stored
     * before it.
     */
    private IJoypleResultCallback<List<AItemInfo>> mItemDetailsCallback;
    /**
     * The item of the purchase in flight. onPurchaseResponse builds the PurchaseAmazon with it so
     * the payment key reaches the receipt.
     */
    private ARequestItem mPurchaseItem;
    private IJoypleResultCallback<APurchase> mPurchaseCallback;
    /**
     * Shared by requestPurchase, which stores an adapter here, and requestPurchaseHistory, which
     * stores its caller's callback.
     */
    private IJoypleResultCallback<List<APurchase>> mPurchaseUpdatesCallback;

    public AmazonIabService(Activity activity) {
        mActivity = activity;
    }

    private final PurchasingListener mListener = new PurchasingListener() {
        @Override
        public void onProductDataResponse(ProductDataResponse response) {
            // The slot is copied to a local and cleared before answering, so the callback runs
            // once and a later response cannot reach it.
            IJoypleResultCallback<List<AItemInfo>> callback = mItemDetailsCallback;
            mItemDetailsCallback = null;
            if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
                callback.onResult(JoypleResult.GetFailResult(response.getRequestStatus().ordinal(), response.getRequestStatus().name()));
                return;
            }

            List<AItemInfo> itemInfos = new ArrayList<>();
            try {
                // Each product's JSON is parsed again by ItemInfoAmazon, in the product map's
                // iteration order. One bad product fails the whole request with -500 and no
                // partial list.
                for (Product product : response.getProductData().values()) {
                    itemInfos.add(new ItemInfoAmazon(product.toJSON().toString()));
                }
            } catch (JSONException e) {
                callback.onResult(JoypleResult.GetFailResult(-500, e.getMessage()));
                return;
            }
            callback.onResult(JoypleResult.GetSuccessResult(itemInfos));
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            IJoypleResultCallback<APurchase> callback = mPurchaseCallback;
            mPurchaseCallback = null;
            JoypleLogger.d(TAG + "onPurchaseResponse : " + response.getRequestStatus());
            if (response.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL) {
                callback.onResult(JoypleResult.GetFailResult(response.getRequestStatus().ordinal(), response.getRequestStatus().name()));
                return;
            }
            // The receipt JSON and user id come from the response. mPurchaseItem is the item
            // buyItem stored, and it gives the purchase its payment key.
            callback.onResult(JoypleResult.GetSuccessResult(new PurchaseAmazon(mPurchaseItem, response.getReceipt().toJSON(), response.getUserId())));
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            IJoypleResultCallback<List<APurchase>> callback = mPurchaseUpdatesCallback;
            mPurchaseUpdatesCallback = null;
            if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                callback.onResult(JoypleResult.GetFailResult(response.getRequestStatus().ordinal(), response.getRequestStatus().name()));
                return;
            }

            List<APurchase> purchases = new ArrayList<>();
            for (Receipt receipt : response.getReceipts()) {
                // Listed receipts have no request item, so their payment key stays null until
                // restore sets it. They all share the response's user id.
                purchases.add(new PurchaseAmazon(null, receipt.toJSON(), response.getUserId()));
            }
            callback.onResult(JoypleResult.GetSuccessResult(purchases));
        }
    };

    public void startIabService(IJoypleResultCallback<Void> callback) {
        // The listener is registered with the application context, and success is reported at once
        // without waiting for the store.
        PurchasingService.registerListener(mActivity.getApplicationContext(), mListener);
        mbRegistered = true;
        callback.onResult(JoypleResult.GetSuccessResult());
    }

    public void stopIabService() {
        mbRegistered = false;
    }

    public boolean isIabServiceInitialized() {
        return mbRegistered;
    }

    public void requestItemDetails(boolean isSubscription, List<String> itemIds, IJoypleResultCallback<List<AItemInfo>> callback) {
        mItemDetailsCallback = callback;
        // The ids go in as a set, so ["a", "a", "b"] is sent as {a, b}.
        PurchasingService.getProductData(new HashSet<>(itemIds));
    }

    public void buyItem(Activity activity, ARequestItem item, JSONObject tokenData, IJoypleResultCallback<APurchase> callback) {
        mPurchaseItem = item;
        mPurchaseCallback = callback;
        // Both fields are set before the call so the listener finds them when the answer arrives.
        PurchasingService.purchase(item.getProductId());
    }

    public void buyItemWithExternalPayment(String productId, String developerPayload, String redirectURI, IJoypleResultCallback<APurchase> callback) {
        // Fails at once with -500, because this store has no external purchase flow here.
        callback.onResult(JoypleResult.GetFailResult(-500, "Not Supported AP"));
    }

    /**
     * The store takes the fulfillment and answers nothing.
     */
    public void consume(APurchase purchase, IJoypleResultCallback<Void> callback) {
        // The receipt id from getToken names the receipt to mark FULFILLED.
        PurchasingService.notifyFulfillment(purchase.getToken(), FulfillmentResult.FULFILLED);
        callback.onResult(JoypleResult.GetSuccessResult());
    }

    /**
     * Receipts not fulfilled yet.
     */
    public void requestPurchase(final IJoypleResultCallback<IabInventory> callback) {
        // Adapts the list answer: a failure is passed on unchanged, and each listed purchase goes
        // into a new inventory in order.
        mPurchaseUpdatesCallback = new IJoypleResultCallback<List<APurchase>>() {
            @Override
            public void onResult(JoypleResult<List<APurchase>> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.<List<APurchase>, IabInventory>GetFailResult(result));
                    return;
                }
                IabInventory inventory = new IabInventory();
                for (APurchase purchase : result.getContent()) {
                    inventory.addPurchase(purchase);
                }
                callback.onResult(JoypleResult.GetSuccessResult(inventory));
            }
        };
        // false asks only for updates since the last such call, not the full history that
        // requestPurchaseHistory asks for with true.
        PurchasingService.getPurchaseUpdates(false);
    }

    public void requestPurchaseHistory(IJoypleResultCallback<List<APurchase>> callback) {
        // Uses the same slot as requestPurchase, so only one of the two can wait at a time.
        mPurchaseUpdatesCallback = callback;
        PurchasingService.getPurchaseUpdates(true);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Amazon answers through the listener, so no activity result is handled here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
