/*
 * Each public method pairs a Command's method name with the app id and, where given, product ids
 * and an action, and builds a CommandRequest. toJson serialises it as {"method": ..., "param":
 * {...}}. The builder holds no state, so one instance can build any number of requests.
 */
package com.galvano.platform.billing.pg.oneStore.helper;

import com.galvano.platform.billing.pg.oneStore.pdu.Command;
import com.galvano.platform.billing.pg.oneStore.pdu.CommandRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON text of OneStore v4 command requests.
 */
public class CommandBuilder {

	public String requestProductInfo(String appId) {
		return toJson(CommandRequest.makeRequest(Command.request_product_info.method(), CommandRequest.Parameter.makeParam(appId)));
	}

	public String requestPurchaseHistory(String appId, String[] productIds) {
		return toJson(CommandRequest.makeRequest(Command.request_purchase_history.method(), CommandRequest.Parameter.makeParam(appId, productIds)));
	}

	/**
	 * The only builder that passes an action to makeParam.
	 */
	public String chnageProductProperties(String appId, String action, String[] productIds) {
		return toJson(CommandRequest.makeRequest(Command.change_product_properties.method(), CommandRequest.Parameter.makeParam(appId, action, productIds)));
	}

	public String checkPurchasability(String appId, String[] productIds) {
		return toJson(CommandRequest.makeRequest(Command.check_purchasability.method(), CommandRequest.Parameter.makeParam(appId, productIds)));
	}

	/**
	 * action is left out of param when null, while appid and product_id are always put. A
	 * JSONException stops the building, and whatever was put so far is returned as text, at the
	 * least "{}".
	 */
	private String toJson(CommandRequest request) {
		JSONObject json = new JSONObject();
		try {
			JSONObject param = new JSONObject();
			param.put("appid", request.param.appid);
			param.put("product_id", new JSONArray(request.param.product_id));
			if (request.param.action != null) {
				param.put("action", request.param.action);
			}
			json.put("method", request.method);
			json.put("param", param);
		} catch (JSONException e) {
		}
		return json.toString();
	}
}
