/*
 * Runs in-app billing over one market service, held in mIabService. init starts that service,
 * first fetching market info from the server when the market needs it, and stores it only if the
 * start succeeds; each purchase, query and restore call checks for it before doing anything,
 * either directly or through BillingUtils.CheckDefaultBilling. Buying, external purchases and
 * restores chain asynchronous steps through nested callbacks, and passFailure hands the first
 * failure to the caller and stops the chain. Restores and subscription checks walk their lists one
 * item at a time, recursing from inside each answer, so requests never overlap and the results
 * build up in a single RestoreItemInfo or list. The instance is a lazily created singleton reached
 * through GetInstance.
 */
package com.galvano.platform.billing;

import android.app.Activity;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.billing.internal.BillingUtils;
import com.galvano.platform.billing.internal.LocalPayInfo;
import com.galvano.platform.billing.model.ExternalPurchase;
import com.galvano.platform.billing.model.IabInventory;
import com.galvano.platform.billing.model.RestoreItemInfo;
import com.galvano.platform.billing.model.SubscriptionInfo;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing jobs over the market service BillingUtils creates: a buy takes a payment key from the
 * bill server, runs the store's purchase, saves the receipt on the server and then consumes.
 */
public class JoypleBillingImpl {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleBillingImpl.class);
    /**
     * This item type marks a purchase as a subscription. Ordinary restores skip such purchases,
     * while the subscription methods keep only them.
     */
    private static final String SUBS_ITEM_TYPE = "subs";

    /**
     * Set only after startIabService reports success, and cleared by stopService. Each flow copies
     * it into a final local before its first asynchronous step, so the whole flow keeps using the
     * service it started with even if the field is replaced in the meantime.
     */
    private IIabService mIabService;

    public static JoypleBillingImpl GetInstance() {
        return JoypleBillingImplHolder.INSTANCE;
    }

    /**
     * The holder class is initialized by the JVM on the first GetInstance call, so the instance is
     * created lazily and only once, even with concurrent callers.
     */
    private static final class JoypleBillingImplHolder {
        public static final JoypleBillingImpl INSTANCE = new JoypleBillingImpl();
    }

    /**
     * Hands a failed result on to the callback as its failure; true when the result failed.
     */
    private static <V, T> boolean passFailure(JoypleResult<V> result, IJoypleResultCallback<T> callback) {
        // V is the type of the failed result and T the type the callback expects. GetFailResult
        // carries the error across, so one failure can end a chain whose steps have different
        // types; for example, a failed JSONObject token request ends a buy whose callback takes a
        // String.
        if (result.isSuccess()) {
            return false;
        }
        callback.onResult(JoypleResult.<V, T>GetFailResult(result));
        return true;
    }

    /**
     * Market info from /pay/init only where the market needs it, then the market's service.
     */
    public void init(final Activity activity, final IJoypleResultCallback<Void> callback) {
        // When the market needs no info from the server, the service is started with null market
        // info.
        if (!JoypleGameInfoManager.GetInstance().getMarket().isRequiredMarketInfo()) {
            startIabService(activity, null, callback);
            return;
        }

        JoypleIabAPI.requestPaymentMarketInfo(new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (passFailure(result, callback)) {
                    return;
                }
                startIabService(activity, result.getContent(), callback);
            }
        });
    }

    private void startIabService(Activity activity, JSONObject marketInfo, final IJoypleResultCallback<Void> callback) {
        // Any running service is stopped first, so a repeated init replaces the old service
        // instead of adding a second one. If the new start then fails, mIabService stays null.
        stopService();

        final IIabService iabService = BillingUtils.CreateIabServe(activity, marketInfo);
        if (iabService == null) {
            // No service for this market (or OneStore's manifest api version): reported as 15.
            callback.onResult(BillingUtils.CheckDefaultBilling(null));
            return;
        }

        iabService.startIabService(new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                JoypleLogger.d(TAG + "startIabService : " + result.isSuccess());
                if (result.isSuccess()) {
                    // The service is stored only on success, so every later call sees no service
                    // after a failed start.
                    mIabService = iabService;
                }
                callback.onResult(result);
            }
        });
    }

    /**
     * Does nothing when no service is held, so it can be called repeatedly.
     */
    public void stopService() {
        if (mIabService != null) {
            mIabService.stopIabService();
            mIabService = null;
        }
    }

    public void queryInventory(boolean isSubscription, List<String> itemIds, IJoypleResultCallback<List<AItemInfo>> callback) {
        if (mIabService == null) {
            // This is the same failure CheckDefaultBilling gives for a missing service, retyped
            // for the item-list callback.
            callback.onResult(JoypleResult.<Void, List<AItemInfo>>GetFailResult(BillingUtils.CheckDefaultBilling(null)));
            return;
        }
        mIabService.requestItemDetails(isSubscription, itemIds, callback);
    }

    /**
     * gcash is the price and iapCustomKey the item name (MyCard and Alipay need them);
     * iapTostoreUserID is the game's developer payload. The caller gets the payment key.
     */
    public void buyItem(final Activity activity, boolean isSubscription, String item_sno, int gcash, String iapCustomKey, String iapTostoreUserID, final IJoypleResultCallback<String> callback) {
        if (passFailure(BillingUtils.CheckDefaultBilling(mIabService), callback)) {
            return;
        }

        final IIabService iabService = mIabService;
        // The item is built before any network call. Whether it is valid is read later, in
        // buyWithPaymentKey, through getCreateResult.
        final ARequestItem item = ARequestItem.createInAppItem(Profile.getLoginUserKey(), isSubscription, item_sno, gcash, iapCustomKey, iapTostoreUserID);

        Market market = JoypleGameInfoManager.GetInstance().getMarket();
        // Markets other than these two go straight to the payment key step, with no item-details
        // lookup.
        if (market != Market.GOOGLE && market != Market.AMAZON) {
            buyWithPaymentKey(activity, iabService, item, callback);
            return;
        }

        // These stores buy only items whose details they have given.
        iabService.requestItemDetails(isSubscription, Collections.singletonList(item_sno), new IJoypleResultCallback<List<AItemInfo>>() {
            @Override
            public void onResult(JoypleResult<List<AItemInfo>> result) {
                if (passFailure(result, callback)) {
                    return;
                }
                // An empty details list leaves the item without PG info, and the purchase goes
                // ahead anyway.
                if (!result.getContent().isEmpty()) {
                    item.setPGItemInfo(result.getContent().get(0));
                }
                buyWithPaymentKey(activity, iabService, item, callback);
            }
        });
    }

    private void buyWithPaymentKey(final Activity activity, final IIabService iabService, final ARequestItem item, final IJoypleResultCallback<String> callback) {
        // When the item failed its own creation check, its response code and message are reported
        // and the server is not contacted.
        ARequestItem.InAppItemResult createResult = item.getCreateResult();
        if (!createResult.isSuccess()) {
            callback.onResult(JoypleResult.<String>GetFailResult(createResult.getResponse(), createResult.getMessage()));
            return;
        }

        // After this request the item carries its payment key; buyItemWithExternalPurchase reads
        // it right after the same call.
        JoypleIabAPI.requestPaymentIabToken(item, new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (passFailure(result, callback)) {
                    return;
                }

                final JSONObject tokenData = result.getContent();
                // Store screens start from the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iabService.buyItem(activity, item, tokenData, new IJoypleResultCallback<APurchase>() {
                            @Override
                            public void onResult(JoypleResult<APurchase> purchaseResult) {
                                if (!purchaseResult.isSuccess()) {
                                    JoypleLogger.d(TAG + "buyItem fail : " + purchaseResult.getErrorCode() + ", " + purchaseResult.getErrorMessage());
                                    // A store failure is passed on unchanged. Nothing is saved
                                    // locally or on the server.
                                    callback.onResult(JoypleResult.<APurchase, String>GetFailResult(purchaseResult));
                                    return;
                                }
                                savePurchase(activity, iabService, purchaseResult.getContent(), callback);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Keeps the local pay info, saves the receipt and consumes; the caller gets the payment key.
     */
    private void savePurchase(Activity activity, IIabService iabService, final APurchase purchase, final IJoypleResultCallback<String> callback) {
        // The local pay info is written before the receipt request. If the save then fails or the
        // app stops, restorePurchases can still match this order id to its payment key later.
        BillingUtils.SaveLocalPayInfo(activity, purchase.getPaymentKey(), purchase.getOrderId());

        saveReceiptAndConsume(iabService, purchase, new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (passFailure(result, callback)) {
                    return;
                }
                // On success the caller gets the payment key, not the server's JSON.
                callback.onResult(JoypleResult.GetSuccessResult(purchase.getPaymentKey()));
            }
        });
    }

    /**
     * The store's item is consumed once the server holds the receipt, or when the server answers
     * that the payment is already approved (BillingUtils.IsConsume).
     */
    private void saveReceiptAndConsume(final IIabService iabService, final APurchase purchase, final IJoypleResultCallback<JSONObject> callback) {
        JoypleIabAPI.requestSaveReceipt(purchase, new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                JoypleLogger.d(TAG + "requestSaveReceipt : " + result.isSuccess() + ", errorCode : " + result.getErrorCode());
                // A failed save that IsConsume does not accept leaves the item unconsumed in the
                // store, so a later restoreItems finds it again. The consume result is only
                // logged.
                if (result.isSuccess() || BillingUtils.IsConsume(result.getErrorCode())) {
                    iabService.consume(purchase, new IJoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> consumeResult) {
                            JoypleLogger.d(TAG + "consume " + purchase.getProductId() + " : " + consumeResult.isSuccess());
                        }
                    });
                }
                // The callback runs at once with the receipt result; it does not wait for the
                // consume to finish.
                callback.onResult(result);
            }
        });
    }

    /**
     * A purchase the store already holds for item_sno (bought outside the app) gets a payment key
     * and its receipt saved.
     */
    public void buyItemWithExternalPurchase(final Activity activity, final String item_sno, String iapTostoreUserID, final IJoypleResultCallback<String> callback) {
        if (passFailure(BillingUtils.CheckDefaultBilling(mIabService), callback)) {
            return;
        }

        final IIabService iabService = mIabService;
        // The item is built as a non-subscription with price 0 and an empty custom key; it is used
        // only to obtain a payment key.
        final ARequestItem item = ARequestItem.createInAppItem(Profile.getLoginUserKey(), false, item_sno, 0, "", iapTostoreUserID);

        // Unlike buyItem, the store purchase comes first here, and the server's payment key is
        // requested afterwards.
        iabService.buyItemWithExternalPayment(item_sno, iapTostoreUserID, "", new IJoypleResultCallback<APurchase>() {
            @Override
            public void onResult(JoypleResult<APurchase> purchaseResult) {
                if (passFailure(purchaseResult, callback)) {
                    return;
                }

                final APurchase purchase = purchaseResult.getContent();
                JoypleIabAPI.requestPaymentIabToken(item, new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> result) {
                        if (passFailure(result, callback)) {
                            return;
                        }
                        // The store's purchase has no payment key of its own, so the key the
                        // server just gave the item is copied onto it.
                        purchase.setPaymentKey(item.getPaymentKey());
                        savePurchase(activity, iabService, purchase, callback);
                    }
                });
            }
        });
    }

    /**
     * Payment keys the server holds without a receipt are matched (through the local pay info) to
     * the purchases the store still holds; those receipts are saved and consumed. Store purchases
     * with no payment key are reported as external purchases.
     */
    public void restoreItems(final Activity activity, final IJoypleResultCallback<RestoreItemInfo> callback) {
        if (passFailure(BillingUtils.CheckDefaultBilling(mIabService), callback)) {
            return;
        }

        final IIabService iabService = mIabService;
        JoypleIabAPI.requestPaymentFailRestore(Profile.getLoginUserKey(), new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (passFailure(result, callback)) {
                    return;
                }

                // The server's payment_keys string is parsed by BillingUtils.GetPaymentKeys. If
                // the field is absent, optString passes an empty string.
                final List<String> paymentKeys = BillingUtils.GetPaymentKeys(result.getContent().optString("payment_keys"));
                iabService.requestPurchase(new IJoypleResultCallback<IabInventory>() {
                    @Override
                    public void onResult(JoypleResult<IabInventory> inventoryResult) {
                        if (passFailure(inventoryResult, callback)) {
                            return;
                        }

                        // A market without a store inventory answers null.
                        List<APurchase> purchases = inventoryResult.getContent() == null
                                ? new ArrayList<APurchase>() : inventoryResult.getContent().getPurchases();
                        // A fresh RestoreItemInfo collects the results while the store's purchases
                        // are walked one at a time.
                        restorePurchases(activity, iabService, purchases.iterator(), paymentKeys, new RestoreItemInfo(), callback);
                    }
                });
            }
        });
    }

    private void restorePurchases(final Activity activity, final IIabService iabService, final Iterator<APurchase> purchases, final List<String> paymentKeys, final RestoreItemInfo info, final IJoypleResultCallback<RestoreItemInfo> callback) {
        // Reaching the end reports success even when some receipt saves failed; those purchases
        // simply have no payment key in info.
        if (!purchases.hasNext()) {
            callback.onResult(JoypleResult.GetSuccessResult(info));
            return;
        }

        final APurchase purchase = purchases.next();
        if (SUBS_ITEM_TYPE.equals(purchase.getItemType())) {
            // Subscriptions restore through restoreSubscriptionItems.
            restorePurchases(activity, iabService, purchases, paymentKeys, info, callback);
            return;
        }

        // Each server key is tried in turn: its local pay info is looked up and its order id
        // compared with the purchase's, and the first match is taken. For example, with keys [k1,
        // k2] where only k2's local info holds this order id, the purchase gets k2.
        if (ObjectUtils.isEmpty(purchase.getPaymentKey())) {
            for (String paymentKey : paymentKeys) {
                LocalPayInfo localPayInfo = BillingUtils.GetLocalPayInfo(activity, paymentKey);
                // Keys with no local pay info on this device are skipped.
                if (localPayInfo != null && localPayInfo.getOrderId().equals(purchase.getOrderId())) {
                    purchase.setPaymentKey(paymentKey);
                    break;
                }
            }
        }

        // A purchase that matched no key is reported as external; it is neither saved nor
        // consumed.
        if (ObjectUtils.isEmpty(purchase.getPaymentKey())) {
            info.addExternalPurchase(new ExternalPurchase(purchase));
            restorePurchases(activity, iabService, purchases, paymentKeys, info, callback);
            return;
        }

        saveReceiptAndConsume(iabService, purchase, new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                // A failed save is not reported. The purchase is left out of info, and the walk
                // goes on.
                if (result.isSuccess()) {
                    info.addPaymentKey(purchase.getPaymentKey());
                }
                // The recursion runs inside the callback, so the next purchase starts only after
                // this save has answered.
                restorePurchases(activity, iabService, purchases, paymentKeys, info, callback);
            }
        });
    }

    /**
     * The store's purchase history goes to the server, which answers the payment keys of the
     * receipts it holds for those purchases.
     */
    public void restoreItemsWithHistory(Activity activity, final IJoypleResultCallback<RestoreItemInfo> callback) {
        if (passFailure(BillingUtils.CheckDefaultBilling(mIabService), callback)) {
            return;
        }

        mIabService.requestPurchaseHistory(new IJoypleResultCallback<List<APurchase>>() {
            @Override
            public void onResult(JoypleResult<List<APurchase>> historyResult) {
                if (passFailure(historyResult, callback)) {
                    return;
                }

                // Each purchase is sent as an object holding product_id, order_id and
                // purchase_token.
                JSONArray purchasesJson = new JSONArray();
                // Some markets keep no history and answer null.
                if (historyResult.getContent() != null) {
                    try {
                        for (APurchase purchase : historyResult.getContent()) {
                            JSONObject json = new JSONObject();
                            json.put("product_id", purchase.getProductId());
                            json.put("order_id", purchase.getOrderId());
                            json.put("purchase_token", purchase.getToken());
                            purchasesJson.put(json);
                        }
                    } catch (JSONException e) {
                        JoypleLogger.d(TAG + "exception: " + e);
                    }
                }

                // With no history, or nothing added, the server receives "[]".
                JoypleIabAPI.requestPurchaseHistoryRestore(Profile.getLoginUserKey(), purchasesJson.toString(), new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> result) {
                        if (passFailure(result, callback)) {
                            return;
                        }

                        RestoreItemInfo info = new RestoreItemInfo();
                        // The server's keys are taken as they are. Nothing is matched locally or
                        // consumed on this path.
                        for (String paymentKey : BillingUtils.GetPaymentKeys(result.getContent().optString("payment_keys"))) {
                            info.addPaymentKey(paymentKey);
                        }
                        callback.onResult(JoypleResult.GetSuccessResult(info));
                    }
                });
            }
        });
    }

    /**
     * The store's subscriptions, each as the server knows it (/pay/subscription/check).
     */
    public void requestSubscriptions(final IJoypleResultCallback<List<SubscriptionInfo>> callback) {
        requestSubscriptionPurchases(new IJoypleResultCallback<List<APurchase>>() {
            @Override
            public void onResult(JoypleResult<List<APurchase>> result) {
                if (passFailure(result, callback)) {
                    return;
                }
                // The list passed here is never null on success, so iterating it directly is fine.
                checkSubscriptions(result.getContent().iterator(), new ArrayList<SubscriptionInfo>(), callback);
            }
        });
    }

    private void checkSubscriptions(final Iterator<APurchase> purchases, final List<SubscriptionInfo> infos, final IJoypleResultCallback<List<SubscriptionInfo>> callback) {
        if (!purchases.hasNext()) {
            callback.onResult(JoypleResult.GetSuccessResult(infos));
            return;
        }

        // Each subscription is checked by its order id. Any failure ends the whole call, and the
        // infos gathered so far are lost.
        JoypleIabAPI.requestPaySubscriptionCheck(purchases.next().getOrderId(), new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (passFailure(result, callback)) {
                    return;
                }
                infos.add(new SubscriptionInfo(result.getContent()));
                checkSubscriptions(purchases, infos, callback);
            }
        });
    }

    /**
     * For each subscription the store holds, the server tells whether it is still in force; the
     * payment keys of those in force are restored.
     */
    public void restoreSubscriptionItems(final IJoypleResultCallback<RestoreItemInfo> callback) {
        requestSubscriptionPurchases(new IJoypleResultCallback<List<APurchase>>() {
            @Override
            public void onResult(JoypleResult<List<APurchase>> result) {
                if (passFailure(result, callback)) {
                    return;
                }
                checkSubscriptionExpires(result.getContent().iterator(), new RestoreItemInfo(), callback);
            }
        });
    }

    private void checkSubscriptionExpires(final Iterator<APurchase> purchases, final RestoreItemInfo info, final IJoypleResultCallback<RestoreItemInfo> callback) {
        if (!purchases.hasNext()) {
            callback.onResult(JoypleResult.GetSuccessResult(info));
            return;
        }

        // This overload takes the item type as a string. The subscription's product id goes where
        // buyItem passes item_sno, with no price, custom key or payload.
        ARequestItem item = ARequestItem.createInAppItem(Profile.getLoginUserKey(), SUBS_ITEM_TYPE, purchases.next().getProductId(), 0, "", "");
        JoypleIabAPI.requestPaySubscriptionExpireCheck(item, new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (passFailure(result, callback)) {
                    return;
                }
                // A missing is_expired counts as expired (the default is true), so no key is added
                // in that case.
                if (!result.getContent().optBoolean("is_expired", true)) {
                    info.addPaymentKey(result.getContent().optString("payment_key"));
                }
                checkSubscriptionExpires(purchases, info, callback);
            }
        });
    }

    /**
     * Shared by requestSubscriptions and restoreSubscriptionItems; it keeps only the store
     * purchases whose item type is the subscription type.
     */
    private void requestSubscriptionPurchases(final IJoypleResultCallback<List<APurchase>> callback) {
        if (passFailure(BillingUtils.CheckDefaultBilling(mIabService), callback)) {
            return;
        }

        mIabService.requestPurchase(new IJoypleResultCallback<IabInventory>() {
            @Override
            public void onResult(JoypleResult<IabInventory> result) {
                if (passFailure(result, callback)) {
                    return;
                }

                List<APurchase> subscriptions = new ArrayList<>();
                // A null inventory gives an empty list, so both callers get a non-null list on
                // success.
                if (result.getContent() != null) {
                    for (APurchase purchase : result.getContent().getPurchases()) {
                        if (SUBS_ITEM_TYPE.equals(purchase.getItemType())) {
                            subscriptions.add(purchase);
                        }
                    }
                }
                callback.onResult(JoypleResult.GetSuccessResult(subscriptions));
            }
        });
    }
}
