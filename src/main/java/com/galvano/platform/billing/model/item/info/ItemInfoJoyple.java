/*
 * Describes a product from a JSON object. Name, description, currency and id are read by key on
 * each call, while the price is parsed once at construction. getItemInfo exports title,
 * description, id, price and currency, and leaves out the symbol and icon, which are always empty
 * here.
 */
package com.galvano.platform.billing.model.item.info;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfoJoyple extends AItemInfo {

	private final JSONObject mOriginalJson;

	/**
	 * Stays 0.0 when there is no publications array, when it is empty, or when its price text does
	 * not parse.
	 */
	private double mPrice = 0.0;

	public ItemInfoJoyple(JSONObject data) {
		mOriginalJson = data;
		
		try {
			JSONArray publications = mOriginalJson.optJSONArray("publications");
			if (publications != null && publications.length() > 0) {
				// Only the first publication counts; later entries are ignored. Example:
				// productPrice "4.99" gives 4.99, while "" makes parseDouble throw and the price
				// falls back to 0.
				JSONObject publication = publications.optJSONObject(0);
				mPrice = Double.parseDouble(publication.optString("productPrice"));
			}
		}
		catch(NumberFormatException e) {
			mPrice = 0;
		}
	}
	
	@Override
	public String getTitle() {
		return mOriginalJson.optString("defaultProductName");
	}

	@Override
	public String getDescription() {
		return mOriginalJson.optString("defaultProductDescription");
	}

	@Override
	public String getCurrency() {
		return mOriginalJson.optString("defaultCurrency");
	}
	
	@Override
	public double getPrice() {
		return mPrice;
	}

	@Override
	public String getCurrencySymbol() {
		return "";
	}

	@Override
	public double getOriginalPrice() {
		return mPrice;
	}

	@Override
	public String getProductId() {
		return mOriginalJson.optString("productId");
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
			json.put("description", this.getDescription());
			json.put("product_id", this.getProductId());
			json.put("price", this.getPrice());
			json.put("currency", this.getCurrency());
		} catch (JSONException e) {
		}
		
		return json;
	}
}
