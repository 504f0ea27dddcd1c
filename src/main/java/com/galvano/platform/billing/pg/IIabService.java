package com.galvano.platform.billing.pg;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.billing.model.IabInventory;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.common.core.IJoypleResultCallback;

import java.util.List;

import org.json.JSONObject;

/**
 * One payment market (store or PG). JoypleBillingImpl drives every market through these calls.
 */
public interface IIabService {
    void startIabService(IJoypleResultCallback<Void> callback);
    void stopIabService();
    boolean isIabServiceInitialized();

    void requestItemDetails(boolean isSubscription, List<String> itemIds, IJoypleResultCallback<List<AItemInfo>> callback);

    /**
     * tokenData is the /pay/key answer; the item already carries its payment key.
     */
    void buyItem(Activity activity, ARequestItem item, JSONObject tokenData, IJoypleResultCallback<APurchase> callback);
    void buyItemWithExternalPayment(String productId, String developerPayload, String redirectURI, IJoypleResultCallback<APurchase> callback);
    void consume(APurchase purchase, IJoypleResultCallback<Void> callback);

    /**
     * The store's owned (not yet consumed) purchases.
     */
    void requestPurchase(IJoypleResultCallback<IabInventory> callback);
    void requestPurchaseHistory(IJoypleResultCallback<List<APurchase>> callback);

    void onResume();
    void onPause();
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
