/*
 * Converts an org.json object tree into plain Java maps and lists, recursing through toValue so
 * any depth of nesting is converted.
 */
package com.galvano.platform.common.internal.net.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonHelper {

    /**
     * Copies a JSON object into a map; nested objects become maps, arrays become lists and JSON
     * null becomes null.
     */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        // HashMap does not keep the JSON key order.
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toValue(array.get(i)));
        }
        return list;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // JSON null is a sentinel object compared by identity; it becomes a real null entry, so
        // the key stays present with a null value.
        if (value == JSONObject.NULL) {
            return null;
        }
        // Strings, numbers and booleans are returned as org.json parsed them.
        return value;
    }
}
