/*
 * Bridges the SDK's billing calls to OneStore's PurchaseClient. Each call forwards to the matching
 * async client method with mApiVersion and the inapp product type, then turns the listener's
 * answer into a JoypleResult. The constructor compares the decrypted api_version from the market
 * info with the client's version, and on a mismatch startIabService fails without connecting.
 * Purchases from buyItem and requestPurchase are kept by order id in mPurchaseData, which consume
 * looks up and clears. A purchase must therefore pass through one of those on this instance before
 * it can be consumed.
 */
package com.galvano.platform.billing.pg.oneStore;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.billing.model.IabInventory;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.info.ItemInfoOneStore;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.item.request.RequestItemOneStore;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.billing.model.purchase.PurchaseOneStroe;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.JoypleUtil;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneStore IAP v5. As with v4, the market info's encrypted api_version must equal the manifest's
 * iap:api_version. The payment key travels as the developer payload, so a purchase listed from
 * the store still names its key.
 */
public class OneStoreIabService_v5 implements IIabService {
	private static final String TAG = JoypleUtil.GetClassTagName(OneStoreIabService_v5.class);
	private static final String PRODUCT_TYPE_INAPP = "inapp";
	/**
	 * Request code handed to the purchase flow; handleActivityResult here does not compare against
	 * it.
	 */
	private static final int PURCHASE_REQUEST_CODE = 15024;

	/**
	 * Passed as the first argument of every PurchaseClient call.
	 */
	private final int mApiVersion;
	private final PurchaseClient mPurchaseClient;
	/**
	 * Fixed at construction; false makes every startIabService fail with code 3.
	 */
	private final boolean billingEnable;
	/**
	 * Set only by the connect listener's onConnected and cleared by stopIabService.
	 */
	private boolean mbConnected = false;
	/**
	 * Store purchase data by order id, filled by toPurchase and removed on a successful consume;
	 * consumeAsync takes the store's own object, not the SDK purchase.
	 */
	private final Map<String, PurchaseData> mPurchaseData = new HashMap<>();

	public OneStoreIabService_v5(Activity activity, JSONObject iabInfo, int apiVersion) {
		mApiVersion = apiVersion;

		// If decryption throws, the exception is only logged and the undecrypted text is compared
		// as it is.
		String decryptApiVersion = iabInfo.optString("api_version");
		try {
			decryptApiVersion = CryptoUtil.deCrypt(decryptApiVersion, JoypleGameInfoManager.GetInstance().getClientSecret());
		} catch (Exception e) {
			JoypleLogger.d(TAG + "exception: " + e);
		}
		JoypleLogger.d(TAG + "decryptApiVersion : " + decryptApiVersion + ", clientApiVersion : " + apiVersion);

		// Compares as text: apiVersion 5 matches only the exact string "5", so " 5" or "05" leave
		// billing disabled.
		billingEnable = String.valueOf(apiVersion).equals(decryptApiVersion);
		// The client is created whatever billingEnable holds; only startIabService reads that
		// flag.
		mPurchaseClient = new PurchaseClient(activity, iabInfo.optString("public_key"));
	}

	/**
	 * Carries OneStore's code and description unchanged into a failed JoypleResult of any type.
	 */
	private static <T> JoypleResult<T> failResult(IapResult result) {
		return JoypleResult.GetFailResult(result.getCode(), result.getDescription());
	}

	/**
	 * Fails at once on a version mismatch and answers success without reconnecting when already
	 * connected; otherwise the callback runs only from onConnected.
	 */
	public void startIabService(final IJoypleResultCallback<Void> callback) {
		if (!billingEnable) {
			callback.onResult(JoypleResult.GetFailResult(3, "API Version data do not match."));
			return;
		}
		if (mbConnected) {
			callback.onResult(JoypleResult.GetSuccessResult());
			return;
		}

		mPurchaseClient.connect(new PurchaseClient.ServiceConnectionListener() {
			@Override
			public void onConnected() {
				mbConnected = true;
				callback.onResult(JoypleResult.GetSuccessResult());
			}
		});
	}

	/**
	 * Terminates the client and clears the flag, so a later startIabService connects again.
	 */
	public void stopIabService() {
		mPurchaseClient.terminate();
		mbConnected = false;
	}

	public boolean isIabServiceInitialized() {
		return mbConnected;
	}

	/**
	 * Ignores isSubscription and always queries the inapp type, passing a new ArrayList copy of
	 * itemIds.
	 */
	public void requestItemDetails(boolean isSubscription, List<String> itemIds, final IJoypleResultCallback<List<AItemInfo>> callback) {
		mPurchaseClient.queryProductsAsync(mApiVersion, new ArrayList<>(itemIds), PRODUCT_TYPE_INAPP, new PurchaseClient.QueryProductsListener() {
			@Override
			public void onSuccess(List<ProductDetail> productDetails) {
				List<AItemInfo> itemInfos = new ArrayList<>();
				try {
					for (ProductDetail detail : productDetails) {
						// One detail that ItemInfoOneStore cannot read fails the whole request
						// with -2012, and the items read before it are dropped.
						itemInfos.add(new ItemInfoOneStore(detail.getOriginalJson()));
					}
				} catch (JSONException e) {
					callback.onResult(JoypleResult.GetFailResult(-2012, "ONESTORE_INVAILD_RESPONSE_DATA"));
					return;
				}
				callback.onResult(JoypleResult.GetSuccessResult(itemInfos));
			}
		});
	}

	public void buyItem(Activity activity, final ARequestItem item, JSONObject tokenData, final IJoypleResultCallback<APurchase> callback) {
		// The payment key goes as the developer payload, which requestPurchase reads back into the
		// item's payment key.
		mPurchaseClient.launchPurchaseFlowAsync(mApiVersion, activity, PURCHASE_REQUEST_CODE, item.getProductId(), item.getName(),
				PRODUCT_TYPE_INAPP, item.getPaymentKey(), new PurchaseClient.PurchaseFlowListener() {
			@Override
			public void onSuccess(PurchaseData purchaseData) {
				// toPurchase also stores purchaseData, so consume can find it by order id later.
				callback.onResult(JoypleResult.GetSuccessResult(toPurchase(item, purchaseData)));
			}

			@Override
			public void onError(IapResult result) {
				JoypleLogger.d(TAG + "purchase fail : " + result.getCode() + ", " + result.getDescription());
				callback.onResult(OneStoreIabService_v5.<APurchase>failResult(result));
			}
		});
	}

	/**
	 * Registers purchaseData under its order id, replacing any earlier entry for that id. The
	 * order id fills both the second and third constructor arguments, and the raw purchase data
	 * goes last.
	 */
	private APurchase toPurchase(ARequestItem item, PurchaseData purchaseData) {
		mPurchaseData.put(purchaseData.getOrderId(), purchaseData);
		return new PurchaseOneStroe(item, purchaseData.getOrderId(), purchaseData.getOrderId(), purchaseData.getPurchaseData());
	}

	public void buyItemWithExternalPayment(String productId, String developerPayload, String redirectURI, IJoypleResultCallback<APurchase> callback) {
		callback.onResult(JoypleResult.GetFailResult(-500, "Not Supported AP"));
	}

	public void consume(APurchase purchase, final IJoypleResultCallback<Void> callback) {
		// Only purchases that went through toPurchase on this instance are in the map.
		mPurchaseClient.consumeAsync(mApiVersion, mPurchaseData.get(purchase.getOrderId()), new PurchaseClient.ConsumeListener() {
			@Override
			public void onSuccess(PurchaseData purchaseData) {
				// Removes the entry by the order id the store returns, so consumed purchases do
				// not stay in the map.
				mPurchaseData.remove(purchaseData.getOrderId());
				callback.onResult(JoypleResult.GetSuccessResult());
			}

			@Override
			public void onError(IapResult result) {
				callback.onResult(OneStoreIabService_v5.<Void>failResult(result));
			}
		});
	}

	/**
	 * Each unconsumed inapp purchase becomes an item built from the login user key and the store's
	 * product id alone. Its developer payload is restored as the payment key, and toPurchase
	 * registers it so it can be consumed afterwards.
	 */
	public void requestPurchase(final IJoypleResultCallback<IabInventory> callback) {
		mPurchaseClient.queryPurchasesAsync(mApiVersion, PRODUCT_TYPE_INAPP, new PurchaseClient.QueryPurchaseListener() {
			@Override
			public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
				IabInventory inventory = new IabInventory();
				for (PurchaseData purchaseData : purchaseDataList) {
					ARequestItem item = new RequestItemOneStore(Profile.getLoginUserKey(), false, purchaseData.getProductId(), "", 0, "");
					item.setPaymentKey(purchaseData.getDeveloperPayload());
					inventory.addPurchase(toPurchase(item, purchaseData));
				}
				callback.onResult(JoypleResult.GetSuccessResult(inventory));
			}
		});
	}

	/**
	 * The store keeps no history of consumed items; success with null, as v4.
	 */
	public void requestPurchaseHistory(IJoypleResultCallback<List<APurchase>> callback) {
		callback.onResult(JoypleResult.GetSuccessResult(null));
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/**
	 * Claims no result; returns false for every request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
