package com.galvano.platform.billing.model.item.info;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store item details as QueryInventory reports them.
 */
public abstract class AItemInfo {
	public abstract String getTitle();
	public abstract String getDescription();
	public abstract String getCurrency();
	public abstract double getPrice();
	public abstract String getCurrencySymbol();
	public abstract double getOriginalPrice();
	public abstract String getProductId();
	public abstract String getIconUrl();
	public abstract String getItemType();

	/**
	 * The fields above as one JSON object, as the plugins pass it to the engine.
	 */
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
