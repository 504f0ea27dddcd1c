/*
 * Bridges the UE4 game layer to Joyple.Billing. Each public method logs its arguments and starts
 * one asynchronous billing call; five of the eight pass JoypleConfig.UEGameActivity. In that
 * call's callback it builds a UE4SendObject keyed by the caller's callbackId and sends it with
 * SendUE4Message. Some replies are built by hand, with a status code of 1 for success or 0 for
 * failure plus either response data or the SDK's error code and message; the rest start from
 * UE4SendObject.CreateDefaultSendObjectBuilder. The class keeps no state beyond its log tag, and
 * replies are matched to requests only by callbackId.
 */
package com.galvano.platform.ue4.plugin;

import com.galvano.platform.Joyple;
import com.galvano.platform.billing.model.RestoreItemInfo;
import com.galvano.platform.billing.model.SubscriptionInfo;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.ue4.JoypleConfig;
import com.galvano.platform.ue4.UE4SendObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingPlugin {

    /**
     * Prefix for every log line from this class, and the log tag of each reply whose builder is
     * made by hand.
     */
    private static final String TAG = JoypleUtil.GetClassTagName(BillingPlugin.class);

    /*
     * Buy Item
     */
    public void BuyItem(final boolean isSubscription, final String productId, final String devlopePayload, final String callbackId) {

        JoypleLogger.v(TAG + "BuyItem ( isSubscription : %s, productId : %s, devlopePayload : %s, callbackId : %s )", isSubscription, productId, devlopePayload, callbackId);

        // BuyItem returns at once; the UE4 side learns the outcome only through the message later
        // sent for callbackId from this callback.
        Joyple.Billing.BuyItem(JoypleConfig.UEGameActivity, isSubscription, productId, devlopePayload, new IJoypleResultCallback<String>() {
            @Override
            public void onResult(JoypleResult<String> result) {
                // Collapses the SDK result to the integer status the UE4 side reads: 1 for
                // success, 0 for any failure, whatever the error code.
                int code = (result.isSuccess()) ? 1 : 0;

                UE4SendObject.Builder sendObjectBuilder = new UE4SendObject.Builder(callbackId, code);
                // The method label and tag only identify this reply; they are not part of the
                // purchase data.
                sendObjectBuilder.methodName("BuyItem(callbackId, itemInfo)").logTag(TAG);

                if (result.isSuccess()) {
                    Map<String, Object> responseData = new HashMap<String, Object>();
                    // On success the result content is sent under the single key payment_key, so
                    // the response data holds one entry.
                    responseData.put("payment_key", result.getContent());
                    sendObjectBuilder.responseData(responseData);
                } else {
                    // Fail
                    sendObjectBuilder.errorCode(result.getErrorCode());
                    sendObjectBuilder.errorMessage(result.getErrorMessage());
                }

                // One message is sent per callback, on both the success and failure branches.
                sendObjectBuilder.build().SendUE4Message();
            }
        });
    }

    /*
     * Buy Item With External Purchase
     */
    public void BuyItemWithExternalPurchase(final String productId, final String devlopPayload, final String callbackID) {

        JoypleLogger.v(TAG + "BuyItemWithExternalPurchase ( productId : %s, devlopePayload : %s, callbackID : %s )", productId, devlopPayload, callbackID);

        // Same request and reply shape as BuyItem, but with no subscription flag, and the reply
        // carries its own method label.
        Joyple.Billing.BuyItemWithExternalPurchase(JoypleConfig.UEGameActivity, productId, devlopPayload, new IJoypleResultCallback<String>() {
            @Override
            public void onResult(JoypleResult<String> result) {

                int code = (result.isSuccess()) ? 1 : 0;

                UE4SendObject.Builder sendObjectBuilder = new UE4SendObject.Builder(callbackID, code);
                sendObjectBuilder.methodName("BuyItemWithExternalPayment(callbackID, itemInfo)").logTag(TAG);

                if (result.isSuccess()) {
                    Map<String, Object> responseData = new HashMap<String, Object>();
                    responseData.put("payment_key", result.getContent());
                    sendObjectBuilder.responseData(responseData);
                } else {
                    // Fail
                    sendObjectBuilder.errorCode(result.getErrorCode());
                    sendObjectBuilder.errorMessage(result.getErrorMessage());
                }

                sendObjectBuilder.build().SendUE4Message();
            }
        });
    }

    /*
     * Init Billing Client
     */
    public void Init(final String callbackID) {

        JoypleLogger.v(TAG + "Init ( callbackId : %s)", callbackID);

        // Init returns no content, so a success reply carries only the status code; a failure
        // reply adds the error code and message.
        Joyple.Billing.Init(JoypleConfig.UEGameActivity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {

                int code = (result.isSuccess()) ? 1 : 0;

                UE4SendObject.Builder sendObjectBuilder = new UE4SendObject.Builder(callbackID, code);
                sendObjectBuilder.methodName("Init(callbackId)").logTag(TAG);

                if(!result.isSuccess()) {
                    // Fail
                    sendObjectBuilder.errorCode(result.getErrorCode());
                    sendObjectBuilder.errorMessage(result.getErrorMessage());
                }

                sendObjectBuilder.build().SendUE4Message();
            }
        });
    }

    /*
     * Query Inventory Item Information
     */
    public void QueryInventoryItemInfo(final boolean isSubscription, final String skuArray, final String callbackId) {
        JoypleLogger.v(TAG + "QueryInventoryItemInfo ( isSubscription : %s, sku_array : %s, callbackId : %s )", isSubscription, skuArray, callbackId);

        // The SKU string is comma-separated, e.g. "a,b,c" gives three SKUs; trailing empty entries
        // are dropped by split, but "a,,b" keeps an empty middle SKU.
        String [] itemList = skuArray.split(",");
        // Copied into an ArrayList because Arrays.asList returns a fixed-size view backed by the
        // array.
        List<String> skuList = new ArrayList<String>( Arrays.asList(itemList) );

        Joyple.Billing.QueryInventory(isSubscription, skuList, new IJoypleResultCallback<List<AItemInfo>>() {

            @Override
            public void onResult(JoypleResult<List<AItemInfo>> result) {
                JSONObject itemJson;
                int code = (result.isSuccess()) ? 1 : 0;
                UE4SendObject.Builder sendObjectBuilder = new UE4SendObject.Builder(callbackId, code);
                sendObjectBuilder.methodName("QueryInventoryItemInfo(callbackId, skus)").logTag(TAG);

                // Failure sends the error reply and returns, so no item JSON is built from a
                // failed result.
                if (!result.isSuccess()) {
                    sendObjectBuilder.errorCode(result.getErrorCode());
                    sendObjectBuilder.errorMessage(result.getErrorMessage());

                    sendObjectBuilder.build().SendUE4Message();
                    return;
                }

                List<AItemInfo> itemInfos = result.getContent();
                JSONObject json = new JSONObject();
                int i = 0;

                try {
                    // Response shape, e.g. for two items: {"count":2,"item0":{...},"item1":{...}},
                    // with each item object taken from getItemInfo.
                    json.put("count", itemInfos.size());
                    for (AItemInfo item : itemInfos) {
                        itemJson = item.getItemInfo();
                        JoypleLogger.d(TAG + " item json : " + itemJson.toString());
                        // Keys are numbered from 0 in the order QueryInventory returned the items,
                        // so item(count-1) is the last one.
                        json.put("item"+i, itemJson);
                        i++;
                    }
                    // Reached only if every put succeeded; after a JSONException this is skipped
                    // and the reply still goes out below with status 1 and no response data.
                    sendObjectBuilder.responseData(json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                sendObjectBuilder.build().SendUE4Message();
            }
        });
    }

    public void RequestSubscriptions(final String callbackId) {
        JoypleLogger.v(TAG + "ReqeusetSubscriptions ( callbackId : %s )", callbackId);

        Joyple.Billing.RequestSubscriptions(new IJoypleResultCallback<List<SubscriptionInfo>>() {
            @Override
            public void onResult(JoypleResult<List<SubscriptionInfo>> result) {
                // The default builder is made from callbackId, the method label and the whole
                // result, so this callback adds only the response data on success.
                final UE4SendObject.Builder sendObjectBuilder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId, "ReqeusetSubscriptions(callbackID)", result);

                if (result.isSuccess()) {
                    try {
                        JSONObject responJson = new JSONObject();

                        JSONArray jsonArray = new JSONArray();
                        List<SubscriptionInfo> subscriptionList = result.getContent();
                        for (SubscriptionInfo info : subscriptionList) {
                            // Each subscription's raw data goes into the array unchanged and in
                            // list order.
                            jsonArray.put(info.getRawData());
                        }

                        // Response shape: {"subscriptions":[raw0, raw1, ...]}; an empty list gives
                        // an empty array.
                        responJson.put("subscriptions", jsonArray);
                        sendObjectBuilder.responseData(responJson);

                    } catch (JSONException e) {
                    }
                }

                // Sent on every path: success, failure, and after a JSONException, which leaves
                // the response data unset.
                sendObjectBuilder.build().SendUE4Message();
            }
        });
    }

    /*
     * Restore Items
     * */
    public void RestoreItems(final String callbackId) {
        JoypleLogger.v(TAG + "RestoreItems ( callbackId : %s )", callbackId);

        Joyple.Billing.RestoreItems(JoypleConfig.UEGameActivity, new IJoypleResultCallback<RestoreItemInfo>() {
            @Override
            public void onResult(JoypleResult<RestoreItemInfo> result) {
                int code = (result.isSuccess()) ? 1 : 0;

                UE4SendObject.Builder sendObjectBuilder = new UE4SendObject.Builder(callbackId, code);
                sendObjectBuilder.methodName("RestoreItems(callbackId)").logTag(TAG);

                // Failure sends the error reply and returns before getContent is read.
                if (!result.isSuccess()) {
                    sendObjectBuilder.errorCode(result.getErrorCode());
                    sendObjectBuilder.errorMessage(result.getErrorMessage());

                    sendObjectBuilder.build().SendUE4Message();
                    return;
                }

                // On success the restore info's JSON is passed as the whole response data.
                sendObjectBuilder.responseData(result.getContent().getInfoJson());

                sendObjectBuilder.build().SendUE4Message();
            }
        });
    }

    /**
     * Restore Items With History
     * **/
    public void RestoreItemsWithHistory(final String callbackId) {
        JoypleLogger.v(TAG + "RestoreItemsWithHistory ( callbackId : %s )", callbackId);

        Joyple.Billing.RestoreItemsWithHistory(JoypleConfig.UEGameActivity, new IJoypleResultCallback<RestoreItemInfo>() {

            @Override
            public void onResult(JoypleResult<RestoreItemInfo> result) {
                // Unlike RestoreItems, the default builder is used here, so only the success data
                // is added by hand.
                final UE4SendObject.Builder sendObjectBuilder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId, "RestoreItemsWithHistory(callbackID)", result);

                if (result.isSuccess()) {
                    sendObjectBuilder.responseData(result.getContent().getInfoJson());
                }

                sendObjectBuilder.build().SendUE4Message();
            }
        });
    }

    public void RestoreSubscriptionItems(final String callbackId) {
        JoypleLogger.v(TAG + "RestoreSubscriptionItems ( callbackId : %s )", callbackId);

        Joyple.Billing.RestoreSubscriptionItems(new IJoypleResultCallback<RestoreItemInfo>() {
            @Override
            public void onResult(JoypleResult<RestoreItemInfo> result) {
                // Same reply shape as RestoreItemsWithHistory, but the SDK call takes no activity.
                final UE4SendObject.Builder sendObjectBuilder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId, "RestoreSubscriptionItems(callbackID)", result);

                if (result.isSuccess()) {

                    sendObjectBuilder.responseData(result.getContent().getInfoJson());
                }

                sendObjectBuilder.build().SendUE4Message();
            }
        });
    }

}
