/*
 * Joins pairs as key=value with '&', in first-put order; a repeated key keeps its first place but
 * takes the new value. Nothing is encoded, and a null value prints as "null".
 */
package com.galvano.platform.billing.pg.oneStore.helper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds key=value pairs joined by '&', in the order they were put.
 */
public class ParamsBuilder {
	private final Map<String, String> mParams = new LinkedHashMap<>();

	public ParamsBuilder put(String key, String value) {
		mParams.put(key, value);
		return this;
	}

	public String build() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : mParams.entrySet()) {
			// E.g. a=1 then b=2 gives "a=1&b=2"; no pairs give "".
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(entry.getKey()).append("=").append(entry.getValue());
		}
		return sb.toString();
	}
}
