/*
 * Parses OneStore v4 JSON answers into Response through one shared Converter that has no fields.
 * fromJson copies identifier, the result's code, message, txid and receipt, and every product
 * entry into plain fields.
 */
package com.galvano.platform.billing.pg.oneStore.helper;

import com.galvano.platform.billing.pg.oneStore.pdu.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads OneStore v4 answers (JSON) into Response.
 */
public class ConverterFactory {
	/**
	 * One instance serves all callers; Converter keeps nothing between calls.
	 */
	private static final Converter INSTANCE = new Converter();

	public static Converter getConverter() {
		return INSTANCE;
	}

	public static class Converter {
		/**
		 * Null when the text is not a JSON object or has no result.
		 */
		public Response fromJson(String json) {
			try {
				// Text that is not a JSON object throws JSONException here and ends in null below.
				JSONObject root = new JSONObject(json);
				JSONObject result = root.optJSONObject("result");
				if (result == null) {
					return null;
				}

				Response response = new Response();
				// The opt reads give an empty string, 0 or NaN for missing keys rather than
				// failing; e.g. a product without price gets price NaN.
				response.identifier = root.optString("identifier");
				response.result = new Response.Result();
				response.result.code = result.optString("code");
				response.result.message = result.optString("message");
				response.result.txid = result.optString("txid");
				response.result.receipt = result.optString("receipt");

				JSONArray products = result.optJSONArray("product");
				if (products != null) {
					for (int i = 0; i < products.length(); i++) {
						// Unlike the opt reads, getJSONObject throws when an entry is not an
						// object, and that discards the whole answer as null, not just that
						// product.
						JSONObject productJson = products.getJSONObject(i);
						Response.Product product = new Response.Product();
						product.id = productJson.optString("id");
						product.name = productJson.optString("name");
						product.kind = productJson.optString("kind");
						product.validity = productJson.optInt("validity");
						product.price = productJson.optDouble("price");
						response.result.product.add(product);
					}
				}
				return response;
			} catch (JSONException e) {
				return null;
			}
		}
	}
}
