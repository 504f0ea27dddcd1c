/*
 * Wraps one store purchase as a product id, an item type and the raw JSON, and classifies it as a
 * promotion or a point purchase from the product id alone. Both constructors copy the three values
 * and apply the same rule. getInfoJson exports the id, type and classification, but not the raw
 * JSON.
 */
package com.galvano.platform.billing.model;

import com.galvano.platform.billing.model.purchase.APurchase;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalPurchase {
	public enum ePurchaseType {
		GOOGLE_PROMOTION,
		GOOGLE_POINT
	}
	
	/**
	 * Promotion is the default; only a product id containing ".rew" changes it.
	 */
	private ePurchaseType mPurchaseType = ePurchaseType.GOOGLE_PROMOTION;
	
	private String mProductId;
	private String mItemType;
	private String mOriginalJson;
	
	public ExternalPurchase(String productId, String itemType, String originalJsonStr) {
		// Product ids containing ".rew" are point purchases.
		if (productId.contains(".rew")) {
			mPurchaseType = ePurchaseType.GOOGLE_POINT;
		}
		
		mProductId = productId;
		mItemType = itemType;
		mOriginalJson = originalJsonStr;
	}
	
	public ExternalPurchase(APurchase purchase) {
		// Same rule as the other constructor; a null product id throws here.
		if (purchase.getProductId().contains(".rew")) {
			mPurchaseType = ePurchaseType.GOOGLE_POINT;
		}
		
		mProductId = purchase.getProductId();
		mItemType = purchase.getItemType();
		mOriginalJson = purchase.getOriginalJsonStr();
	}
	
	public String getItemType() {
		return mItemType;
	}
	public String getOriginalJson() {
		return mOriginalJson;
	}
	public String getProductId() {
		return mProductId;
	}
	
	public ePurchaseType getPurchaseType() {
		return mPurchaseType;
	}
	
	public JSONObject getInfoJson() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("purchase_type", mPurchaseType.name());
			json.put("product_id", mProductId);
			json.put("item_type", mItemType);
		}
		catch(JSONException e) {
			
		}
		
		return json;
	}
}
