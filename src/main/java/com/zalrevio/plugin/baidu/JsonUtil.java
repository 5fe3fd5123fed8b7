package com.zalrevio.plugin.baidu;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 见 {@link com.zalrevio.library_baidu_map.JsonUtil}
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    public static Map<String, Object> json2Map(JSONObject json) {
        try {
            return com.zalrevio.library_baidu_map.JsonUtil.json2Map(json);
        } catch (JSONException e) {
            // the keys come from the object itself
            throw new IllegalStateException(e);
        }
    }
}
