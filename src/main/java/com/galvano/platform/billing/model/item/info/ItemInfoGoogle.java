/*
 * Reads Google Play item details from one JSON string, parsed once in the constructor. Every
 * getter uses an opt lookup, so a missing field gives an empty string or zero instead of an
 * exception. getItemInfo in the base class joins them into one object.
 */
package com.galvano.platform.billing.model.item.info;

import com.galvano.platform.billing.internal.BillingUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item info parsed from Google Play's item details JSON. Prices come in micros.
 */
public class ItemInfoGoogle extends AItemInfo {
	private final JSONObject mParsedJson;

	public ItemInfoGoogle(String originalJson) throws JSONException {
		mParsedJson = new JSONObject(originalJson);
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
		return mParsedJson.optString("price_currency_code");
	}

	/**
	 * Micros are divided by a million: 1990000 becomes 1.99, and a missing field gives 0.0.
	 */
	@Override
	public double getPrice() {
		return mParsedJson.optLong("price_amount_micros") / 1000000.0;
	}

	@Override
	public String getCurrencySymbol() {
		// BillingUtils takes the symbol from the formatted price string.
		return BillingUtils.GetCurrencySymbol(mParsedJson.optString("price"));
	}

	/**
	 * The price before an introductory offer; without one it equals getPrice().
	 */
	@Override
	public double getOriginalPrice() {
		// With original_price_micros 2990000 and price_amount_micros 1990000 this gives 2.99; when
		// the first key is absent it falls back to the second and gives 1.99.
		return mParsedJson.optLong("original_price_micros", mParsedJson.optLong("price_amount_micros")) / 1000000.0;
	}

	@Override
	public String getProductId() {
		return mParsedJson.optString("productId");
	}

	@Override
	public String getIconUrl() {
		return mParsedJson.optString("iconUrl");
	}

	@Override
	public String getItemType() {
		return mParsedJson.optString("type");
	}
}
