/*
 * Wraps one shared Gson instance with default settings for converting between JSON strings and
 * objects. Gson instances can be used from several threads.
 */
package com.zalrevio.core.utils;

import com.google.gson.Gson;

public final class GsonInit {

    private static final Gson GSON = new Gson();

    private GsonInit() {
    }

    public static <T> T fromJson(String json, Class<T> clz) {
        return GSON.fromJson(json, clz);
    }

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }
}
