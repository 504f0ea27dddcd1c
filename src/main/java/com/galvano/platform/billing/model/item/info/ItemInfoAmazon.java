/*
 * Reads Amazon catalogue fields from a JSON string that the constructor parses once, throwing
 * JSONException on malformed text. Each getter looks up a fixed key with optString, so a missing
 * key yields an empty string. getItemInfo gathers the getter results into one export object.
 */
package com.galvano.platform.billing.model.item.info;

import com.galvano.platform.billing.internal.BillingUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfoAmazon extends AItemInfo {
	private final String mOriginalJson;
	private final JSONObject mParsedJson;

	public ItemInfoAmazon(String originalJson) throws JSONException {
		mOriginalJson = originalJson;
		mParsedJson = new JSONObject(mOriginalJson);
	}
	
	@Override
	public String getTitle() {
		return mParsedJson.optString("title");
	}

	@Override
	public String getDescription() {
		return mParsedJson.optString("description");
	}

	@Override
	public String getCurrency() {
		return "";
	}
	
	@Override
	public double getPrice() {
		try {
			// The price text is filtered, then parsed. For example "$0.99" becomes "0.99" and then
			// 0.99, while any letter that survives the filter, or an empty price, raises
			// NumberFormatException and gives 0.
			return Double.parseDouble(getPrice(mParsedJson.optString("price")));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public String getCurrencySymbol() {
		return BillingUtils.GetCurrencySymbol(mParsedJson.optString("price"));
	}

	/**
	 * Removes every character except Hangul syllables, ASCII letters, digits, whitespace and dots.
	 */
	private String getPrice(String price) {
		return price.replaceAll("[^가-힣xfe0-9a-zA-Z\\s.]", "");
	}
	
	@Override
	public double getOriginalPrice() {
		// No separate list price is read, so both export fields carry the same value.
		return getPrice();
	}

	@Override
	public String getProductId() {
		return mParsedJson.optString("sku");
	}

	@Override
	public String getIconUrl() {
		return mParsedJson.optString("smallIconUrl");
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
			json.put("description", this.getDescription());
			json.put("product_id", this.getProductId());
			json.put("price", this.getPrice());
			json.put("currency_symbol", this.getCurrencySymbol());
			json.put("original_price", this.getOriginalPrice());
			json.put("product_icon_url", this.getIconUrl());
		} catch (JSONException e) {
		}
		
		return json;
	}
}
