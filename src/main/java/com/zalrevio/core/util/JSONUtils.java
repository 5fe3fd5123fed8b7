/*
 * Copies the top-level entries of an org.json object into a new HashMap, leaving nested objects
 * and arrays as their JSON values.
 */
package com.zalrevio.core.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * JSON 对象转为 Map（第一层），null 时为空 Map
     */
    public static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // opt returns a stored JSON null as JSONObject.NULL instead of failing.
                map.put(key, json.opt(key));
            }
        }
        return map;
    }
}
