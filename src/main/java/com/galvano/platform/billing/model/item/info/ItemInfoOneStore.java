/*
 * Describes a ONE store product in one of two modes: built from id, title and price fields, or
 * from a JSON string parsed at construction. A null mParsedJson marks the field mode, and title,
 * price and product id each check it to pick their source. Currency is fixed as KRW with the won
 * sign.
 */
package com.galvano.platform.billing.model.item.info;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfoOneStore extends AItemInfo {
	private final String mOriginalJson;
	private final JSONObject mParsedJson;
	
	private String mProductId;
	private String mTitle;
	private double mPrice;
	
	/**
	 * Field mode: both JSON fields stay null, which routes the getters to the stored values.
	 */
	public ItemInfoOneStore(String productId, String title, double price) {
		mParsedJson = null;
		mOriginalJson = null;
		
		mProductId = productId;
		mTitle = title;
		mPrice = price;
	}
	
	/**
	 * JSON mode leaves the id, title and price fields unset; malformed text throws JSONException.
	 */
	public ItemInfoOneStore(String originalJson) throws JSONException {
		mOriginalJson = originalJson;
		mParsedJson = new JSONObject(mOriginalJson);
	}
	
	@Override
	public String getTitle() {
		if (null == mParsedJson) {
			return mTitle;
		}
		
		return mParsedJson.optString("title");
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getCurrency() {
		return "KRW";
	}
	
	@Override
	public double getPrice() {
		if (null != mParsedJson) {
			// Read as an integer, so a missing or non-numeric price gives 0.
			return mParsedJson.optInt("price");
		}
		
		return mPrice;
	}

	@Override
	public String getCurrencySymbol() {
		return "₩";
	}
	
	@Override
	public double getOriginalPrice() {
		return getPrice();
	}

	@Override
	public String getProductId() {
		if (null == mParsedJson) {
			return mProductId;
		}
		
		return mParsedJson.optString("productId");
	}

	@Override
	public String getIconUrl() {
		return "";
	}

	@Override
	public String getItemType() {
		return "inapp";
	}

	@Override
	public JSONObject getItemInfo() {
		JSONObject json = new JSONObject();
		try {
			json.put("title", this.getTitle());
			json.put("product_id", this.getProductId());
			json.put("price", this.getPrice());
			json.put("currency_symbol", this.getCurrencySymbol());
			json.put("currency", this.getCurrency());
		} catch (JSONException e) {
		}
		
		return json;
	}
}
