/*
 * Adapts the Facebook cloud gaming in-app purchase library to the IIabService contract used by the
 * billing layer. startIabService must succeed before isIabServiceInitialized reports true. That
 * connected flag is the only state shared across calls, and nothing in this class resets it. The
 * catalog, purchase, consume and purchase-list calls each hand an application context and a JSON
 * params object (or null) to the library, then map the GraphResponse onto the platform's item,
 * purchase or inventory models. Operations with no library counterpart (external payment, purchase
 * history, lifecycle hooks, activity results) answer at once with fixed values.
 */
package com.galvano.platform.billing.pg.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;
import com.galvano.platform.billing.model.IabInventory;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.info.ItemInfoFacebook;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.billing.model.purchase.PurchaseFacebook;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Billing backend built on the Facebook cloud gaming in-app purchase library. Every result arrives
 * asynchronously in a daemon callback, and any library error becomes a fail result carrying the
 * Facebook error code.
 */
public class FacebookIabService implements IIabService {
    /**
     * Prefix for log lines written by this class, used in requestPurchase.
     */
    private final static String TAG = JoypleUtil.GetClassTagName(FacebookIabService.class);
    private Context mContext;
    /**
     * Starts false and is written only inside the onReady callback on success, so it stays false
     * after a failed start.
     */
    private boolean mbIsServiceConnected = false;

    public FacebookIabService(Context context) {
        mContext = context;
    }

    public void startIabService(final IJoypleResultCallback<Void> callback) {
        // onReady takes no params here; whether the service counts as connected is decided
        // entirely by the response.
        InAppPurchaseLibrary.onReady(mContext.getApplicationContext(), null, new DaemonRequest.Callback() {
            @Override
            public void onCompleted(final GraphResponse response) {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    callback.onResult(JoypleResult.GetFailResult(error.getErrorCode(), error.getErrorMessage()));
                } else {
                    // Set before the callback runs, so a caller that checks
                    // isIabServiceInitialized inside its callback already sees true.
                    mbIsServiceConnected = true;
                    callback.onResult(JoypleResult.GetSuccessResult());
                }
            }
        });
    }

    /**
     * Does nothing, so mbIsServiceConnected keeps its value after a stop.
     */
    public void stopIabService() {

    }

    public boolean isIabServiceInitialized() {
        return mbIsServiceConnected;
    }

    /**
     * The whole catalog is fetched with null params and filtered here. Only entries whose product
     * id is in itemIds are returned, in catalog order. An empty itemIds gives an empty success
     * list. isSubscription is not read.
     */
    public void requestItemDetails(final boolean isSubscription, final List<String> itemIds, final IJoypleResultCallback<List<AItemInfo>> callback) {
        // The catalog is fetched again on every call; no result is cached between requests.
        InAppPurchaseLibrary.getCatalog(mContext.getApplicationContext(), null, new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    callback.onResult(JoypleResult.GetFailResult(error.getErrorCode(), error.getErrorMessage()));
                } else {
                    List<AItemInfo> itemInfos = new ArrayList<>();

                    JSONArray itemsJsonArray = response.getJSONArray();
                    for (int i = 0; i < itemsJsonArray.length(); i++) {
                        JSONObject itemJson = itemsJsonArray.optJSONObject(i);
                        if (itemJson != null) {
                            ItemInfoFacebook itemInfo = new ItemInfoFacebook(itemJson);
                            // The filter is a List.contains lookup, so a duplicated id does not
                            // duplicate output: itemIds [a, a] against catalog [a, b] yields just
                            // [a].
                            if (itemIds.contains(itemInfo.getProductId())) {
                                itemInfos.add(new ItemInfoFacebook(itemJson));
                            }
                        }
                    }

                    callback.onResult(JoypleResult.GetSuccessResult(itemInfos));
                }
            }
        });
    }

    /**
     * tokenData is not read. An exception thrown while building params or starting the request is
     * reported as -500. Purchase errors arrive later in the callback.
     */
    public void buyItem(final Activity activity, final ARequestItem item, final JSONObject tokenData, final IJoypleResultCallback<APurchase> callback) {
        try {
            JSONObject params = new JSONObject();
            // The product id and PG developer payload from the request item are the only values
            // sent; the keys go as-is into the library's purchase params.
            params.put("productID", item.getProductId());
            params.put("developerPayload", item.getPGDeveloperPayload());
            // Uses the activity's application context rather than mContext.
            InAppPurchaseLibrary.purchase(activity.getApplicationContext(), params, new DaemonRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        callback.onResult(JoypleResult.GetFailResult(error.getErrorCode(), error.getErrorMessage()));
                    } else {

                        // The originating request item is kept with the purchase, unlike
                        // requestPurchase, which has no request item to attach.
                        PurchaseFacebook purchase = new PurchaseFacebook(item, response.getJSONObject());
                        callback.onResult(JoypleResult.GetSuccessResult(purchase));
                    }
                }
            });
        } catch (Exception e) {
            // -500 is the local failure code this class also uses in consume and
            // buyItemWithExternalPayment.
            callback.onResult(JoypleResult.GetFailResult(-500, e.getMessage()));
        }
    }

    public void buyItemWithExternalPayment(String productId, String developerPayload, String redirectURI, final IJoypleResultCallback<APurchase> callback) {
        // Always fails immediately without calling the library.
        callback.onResult(JoypleResult.GetFailResult(-500, "Not Supported AP"));
    }

    public void consume(APurchase purchaseInfo, final IJoypleResultCallback<Void> callback) {
        try {
            JSONObject params = new JSONObject();
            // The consume request is keyed only by the purchase's token.
            params.put("purchaseToken", purchaseInfo.getToken());
            InAppPurchaseLibrary.consumePurchase(mContext.getApplicationContext(), params, new DaemonRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    // Same error mapping as the other methods, written inline: no error means
                    // success, otherwise the Facebook code and message.
                    callback.onResult(response.getError() == null ? JoypleResult.GetSuccessResult() : JoypleResult.GetFailResult(response.getError().getErrorCode(), response.getError().getErrorMessage()));
                }
            });
        } catch (Exception e) {
            callback.onResult(JoypleResult.GetFailResult(-500, e.getMessage()));
        }
    }

    public void requestPurchase(final IJoypleResultCallback<IabInventory> callback) {

        // Fetched with null params, so the library's default purchase list is returned.
        InAppPurchaseLibrary.getPurchases(mContext.getApplicationContext(), null, new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    callback.onResult(JoypleResult.GetFailResult(error.getErrorCode(), error.getErrorMessage()));
                } else {
                    JSONArray purchaseJsonArray = response.getJSONArray();
                    JoypleLogger.d(TAG + "get facebook purchase Info " + purchaseJsonArray.toString());
                    IabInventory iabInventory = new IabInventory();
                    for (int i = 0; i < purchaseJsonArray.length(); i++) {
                        JSONObject purchaseJson = purchaseJsonArray.optJSONObject(i);
                        // Purchases listed here did not come from a buyItem call in this session,
                        // so no request item is attached.
                        iabInventory.addPurchase(new PurchaseFacebook(null, purchaseJson));
                    }
                    callback.onResult(JoypleResult.GetSuccessResult(iabInventory));
                }
            }
        });
    }

    public void requestPurchaseHistory(final IJoypleResultCallback<List<APurchase>> callback) {
        // Reports success with a null list rather than an empty one, so callers must handle null.
        callback.onResult(JoypleResult.GetSuccessResult(null));
    }

    public void onResume() {

    }

    public void onPause() {

    }

    /**
     * Returning false tells the caller the result was not handled here; Facebook purchases report
     * through their daemon callbacks instead.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
