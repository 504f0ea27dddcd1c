/*
 * Connects Google Play Billing to the billing interface. The constructor builds one BillingClient,
 * whose purchase listener feeds onPurchaseFlowFinished, and a broadcast manager for purchases made
 * in the Play Store. startIabService connects and only then registers the receiver; stopIabService
 * undoes both. requestItemDetails caches each SkuDetails by product id, and buyItem needs that
 * entry to start the flow, so details must be queried before buying. Store queries turn into
 * PurchaseGoogle objects with no request item, typed by the SKU type asked for, and failures carry
 * the BillingResult's code and debug message, with -500 for JSON parse errors.
 */
package com.galvano.platform.billing.pg.google;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galvano.platform.billing.model.IabInventory;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.info.ItemInfoGoogle;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.billing.model.purchase.PurchaseGoogle;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.common.JoypleStatusManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play billing. Purchases made outside the app (promotions) arrive through the Play Store
 * broadcast and are announced as BILLING_EXTERNAL_PURCHASE.
 */
public class GoogleIabService implements IIabService {
    private static final String TAG = JoypleUtil.GetClassTagName(GoogleIabService.class);

    /**
     * One client for the whole service; every connect, query, buy and consume goes through it.
     */
    private final BillingClient mBillingClient;
    private final GoogleIabBroadcastManager mBroadcastManager;
    /**
     * Maps product id to the SkuDetails from the last details query. Entries are replaced when the
     * same id is queried again and are never removed.
     */
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<>();

    /**
     * The purchase in flight. buyItem sets it and onPurchaseFlowFinished reads it; that method
     * clears the callback but leaves this item in place.
     */
    private ARequestItem mPurchaseItem;
    private IJoypleResultCallback<APurchase> mPurchaseCallback;

    public GoogleIabService(Activity activity) {
        // Every purchase update from the client goes to onPurchaseFlowFinished, including late
        // ones for purchases that were pending.
        mBillingClient = BillingClient.newBuilder(activity).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                onPurchaseFlowFinished(billingResult, purchases);
            }
        }).enablePendingPurchases().build();

        // The broadcast only raises a status; no purchase is fetched here.
        mBroadcastManager = new GoogleIabBroadcastManager(activity, new GoogleIabBroadcastManager.IabExterPurchaseCallback() {
            @Override
            public void onExterPurchaseReceive() {
                JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.BILLING_EXTERNAL_PURCHASE);
            }
        });
    }

    /**
     * Generic, so each callback type can get a fail result. A canceled flow, for example, passes
     * on the client's response code and debug text unchanged.
     */
    private static <T> JoypleResult<T> failResult(BillingResult billingResult) {
        return JoypleResult.GetFailResult(billingResult.getResponseCode(), billingResult.getDebugMessage());
    }

    public void startIabService(final IJoypleResultCallback<Void> callback) {
        // A ready client answers at once, so a second start neither opens another connection nor
        // registers the receiver again.
        if (mBillingClient.isReady()) {
            callback.onResult(JoypleResult.GetSuccessResult());
            return;
        }

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                JoypleLogger.d(TAG + "onBillingSetupFinished : " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    callback.onResult(GoogleIabService.<Void>failResult(billingResult));
                    return;
                }

                // The receiver is registered only after a successful setup, so a failed connection
                // leaves no broadcast listener behind.
                mBroadcastManager.registerReceiver();
                callback.onResult(JoypleResult.GetSuccessResult());
            }
        });
    }

    public void stopIabService() {
        // Removes the receiver first, then ends the connection; after this isReady, and so
        // isIabServiceInitialized, reports false.
        mBroadcastManager.destroy();
        mBillingClient.endConnection();
    }

    /**
     * Follows the client's connection state, so it also turns false if the connection drops, not
     * only after stop.
     */
    public boolean isIabServiceInitialized() {
        return mBillingClient.isReady();
    }

    public void requestItemDetails(boolean isSubscription, List<String> itemIds, final IJoypleResultCallback<List<AItemInfo>> callback) {
        // The SKU type follows isSubscription, so in-app and subscription details need separate
        // calls.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(itemIds)
                .setType(isSubscription ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP)
                .build();

        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    callback.onResult(GoogleIabService.<List<AItemInfo>>failResult(billingResult));
                    return;
                }

                List<AItemInfo> itemInfos = new ArrayList<>();
                try {
                    // On a parse error the loop stops. Items cached before it stay in mSkuDetails,
                    // but the caller gets only -500 and no list.
                    for (SkuDetails skuDetails : skuDetailsList) {
                        // Kept so that a later buy can start the store's flow for this item.
                        mSkuDetails.put(skuDetails.getSku(), skuDetails);
                        itemInfos.add(new ItemInfoGoogle(skuDetails.getOriginalJson()));
                    }
                } catch (JSONException e) {
                    callback.onResult(JoypleResult.GetFailResult(-500, e.getMessage()));
                    return;
                }
                // The list keeps the order of skuDetailsList.
                callback.onResult(JoypleResult.GetSuccessResult(itemInfos));
            }
        });
    }

    public void buyItem(Activity activity, ARequestItem item, JSONObject tokenData, IJoypleResultCallback<APurchase> callback) {
        // The SkuDetails for this product id must already be cached by requestItemDetails.
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(mSkuDetails.get(item.getProductId()))
                .build();

        // Stored before launching, because the listener may be called once the flow starts and
        // must find them.
        mPurchaseItem = item;
        mPurchaseCallback = callback;

        BillingResult billingResult = mBillingClient.launchBillingFlow(activity, params);
        // A launch that fails at once clears the callback and reports the failure here. Any later
        // update for this attempt is then treated as unawaited instead of being answered twice.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            mPurchaseCallback = null;
            callback.onResult(GoogleIabService.<APurchase>failResult(billingResult));
        }
    }

    /**
     * The end of a purchase flow. An update nobody waits for is a purchase that finished later
     * (a pending one), announced as BILLING_GOOGLE_PENDING_SUCCESS.
     */
    private void onPurchaseFlowFinished(BillingResult billingResult, List<Purchase> purchases) {
        // The callback is taken and cleared first, so each buy is answered at most once.
        IJoypleResultCallback<APurchase> callback = mPurchaseCallback;
        mPurchaseCallback = null;

        if (callback == null) {
            // Only an OK update raises the pending status; a failed update with no waiting buy is
            // dropped.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.BILLING_GOOGLE_PENDING_SUCCESS);
            }
            return;
        }

        // An OK result with a null or empty purchase list is treated as a failure as well.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null || purchases.isEmpty()) {
            JoypleLogger.d(TAG + "purchase flow failed : " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
            callback.onResult(GoogleIabService.<APurchase>failResult(billingResult));
            return;
        }

        try {
            // Only the first purchase is used. Its type comes from the request item, and passing
            // mPurchaseItem gives the purchase its payment key.
            Purchase purchase = purchases.get(0);
            callback.onResult(JoypleResult.GetSuccessResult(
                    new PurchaseGoogle(mPurchaseItem, mPurchaseItem.getItemType(), purchase.getOriginalJson(), purchase.getSignature())));
        } catch (JSONException e) {
            // A purchase JSON that does not parse is reported as -500 with the parser's message.
            callback.onResult(JoypleResult.GetFailResult(-500, e.getMessage()));
        }
    }

    /**
     * Owned in-app items the store holds for productId, e.g. a promotion redeemed in the Play Store.
     */
    public void buyItemWithExternalPayment(final String productId, String developerPayload, String redirectURI, final IJoypleResultCallback<APurchase> callback) {
        // Only in-app purchases are searched, so a subscription id never matches.
        queryPurchases(BillingClient.SkuType.INAPP, new IabInventory(), new IJoypleResultCallback<IabInventory>() {
            @Override
            public void onResult(JoypleResult<IabInventory> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(result));
                    return;
                }
                for (APurchase purchase : result.getContent().getPurchases()) {
                    // The first owned purchase with this product id is returned. It has no request
                    // item, so it has no payment key yet.
                    if (purchase.getProductId().equals(productId)) {
                        callback.onResult(JoypleResult.GetSuccessResult(purchase));
                        return;
                    }
                }
                // With no match the caller gets ITEM_NOT_OWNED, with the id in the message, e.g.
                // "Item not owned : gem_100".
                callback.onResult(JoypleResult.GetFailResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Item not owned : " + productId));
            }
        });
    }

    /**
     * In-app items are consumed; subscriptions are acknowledged.
     */
    public void consume(APurchase purchase, final IJoypleResultCallback<Void> callback) {
        // The type comes from the purchase. A PurchaseGoogle listed by a SUBS query is
        // acknowledged, and one bought as an in-app item is consumed. Any other type, null
        // included, takes the consume path.
        if (BillingClient.SkuType.SUBS.equals(purchase.getItemType())) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getToken()).build();
            mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    callback.onResult(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            ? JoypleResult.GetSuccessResult() : GoogleIabService.<Void>failResult(billingResult));
                }
            });
            return;
        }

        // Both paths key on the purchase token and report success only when the store answers OK.
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getToken()).build();
        mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                callback.onResult(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        ? JoypleResult.GetSuccessResult() : GoogleIabService.<Void>failResult(billingResult));
            }
        });
    }

    /**
     * Appends to the given inventory instead of making a new one, so requestPurchase can gather
     * both SKU types in a single IabInventory. Each purchase has no request item and takes skuType
     * as its item type.
     */
    private void queryPurchases(final String skuType, final IabInventory inventory, final IJoypleResultCallback<IabInventory> callback) {
        mBillingClient.queryPurchasesAsync(skuType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    callback.onResult(GoogleIabService.<IabInventory>failResult(billingResult));
                    return;
                }
                try {
                    for (Purchase purchase : purchases) {
                        inventory.addPurchase(new PurchaseGoogle(null, skuType, purchase.getOriginalJson(), purchase.getSignature()));
                    }
                } catch (JSONException e) {
                    // A parse error drops the whole inventory, including purchases added by an
                    // earlier query, and reports -500.
                    callback.onResult(JoypleResult.GetFailResult(-500, e.getMessage()));
                    return;
                }
                callback.onResult(JoypleResult.GetSuccessResult(inventory));
            }
        });
    }

    /**
     * Owned in-app items, then owned subscriptions.
     */
    public void requestPurchase(final IJoypleResultCallback<IabInventory> callback) {
        // The queries run one after the other. An in-app failure ends here and subscriptions are
        // not queried; otherwise the in-app inventory is passed on, so subscriptions follow the
        // in-app items. A subscription failure is reported by queryPurchases itself.
        queryPurchases(BillingClient.SkuType.INAPP, new IabInventory(), new IJoypleResultCallback<IabInventory>() {
            @Override
            public void onResult(JoypleResult<IabInventory> result) {
                if (!result.isSuccess()) {
                    callback.onResult(result);
                    return;
                }
                queryPurchases(BillingClient.SkuType.SUBS, result.getContent(), callback);
            }
        });
    }

    public void requestPurchaseHistory(final IJoypleResultCallback<List<APurchase>> callback) {
        // Only in-app history is asked for. Each record becomes a PurchaseGoogle typed in-app with
        // no request item, and one bad record fails the whole list with -500.
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    callback.onResult(GoogleIabService.<List<APurchase>>failResult(billingResult));
                    return;
                }
                List<APurchase> purchases = new ArrayList<>();
                try {
                    for (PurchaseHistoryRecord record : records) {
                        purchases.add(new PurchaseGoogle(null, BillingClient.SkuType.INAPP, record.getOriginalJson(), record.getSignature()));
                    }
                } catch (JSONException e) {
                    callback.onResult(JoypleResult.GetFailResult(-500, e.getMessage()));
                    return;
                }
                callback.onResult(JoypleResult.GetSuccessResult(purchases));
            }
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Play Billing answers through its listener, not through activity results.
        return false;
    }
}
