/*
 * Copies the top-level keys of a JSONObject into a new HashMap. Nested objects and arrays are
 * stored as they are, not converted, and the map's order is HashMap's, not the JSON order.
 */
package com.zalrevio.library_baidu_map;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

    private JsonUtil() {
    }

    /**
     * JSON 对象转为 Map（第一层）
     */
    public static Map<String, Object> json2Map(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }
}
