/*
 * Exposes a Facebook product that arrives as an already parsed JSONObject, keeping its string form
 * as well. Getters read fixed keys with optString, and price parsing strips the text down to
 * digits and dots. getItemInfo copies the getter results, including the currency code, into a new
 * export object.
 */
package com.galvano.platform.billing.model.item.info;

import com.galvano.platform.billing.internal.BillingUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfoFacebook extends AItemInfo {
	private final String mOriginalJson;
	private final JSONObject mParsedJson;

	public ItemInfoFacebook(JSONObject jsonObject) {
		mOriginalJson = jsonObject.toString();
		mParsedJson = jsonObject;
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
		return mParsedJson.optString("priceCurrencyCode");
	}
	
	@Override
	public double getPrice() {
		try {
			// For example "$1.99" becomes "1.99" and then 1.99. An empty or missing price, or one
			// with two dots such as "1.234.56", cannot be parsed and yields 0.
			return Double.parseDouble(getPrice(mParsedJson.optString("price")));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public String getCurrencySymbol() {
		return BillingUtils.GetCurrencySymbol(mParsedJson.optString("price"));
	}

	private String getPrice(String price) {
		return price.replaceAll("[^0-9.]", "");
	}
	
	@Override
	public double getOriginalPrice() {
		// Returns the same value as getPrice, because no separate original price is read.
		return getPrice();
	}

	@Override
	public String getProductId() {
		return mParsedJson.optString("productID");
	}

	@Override
	public String getIconUrl() {
		return mParsedJson.optString("imageURI");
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
			json.put("currency", this.getCurrency());
			json.put("original_price", this.getOriginalPrice());
			json.put("product_icon_url", this.getIconUrl());
		} catch (JSONException e) {
		}
		
		return json;
	}
}
