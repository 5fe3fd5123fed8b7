/*
 * Reads and writes string and int values in one private SharedPreferences file named by NAME,
 * opening it from the given Context on every call.
 */
package com.zalrevio.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 简单的键值偏好设置
 */
public final class PrefsUtils {

    private static final String NAME = "m_prefs";

    private PrefsUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // A missing key reads as an empty string.
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        // apply updates the in-memory value at once and writes it to disk in the background.
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        // A missing int reads as 0 unless a default is given.
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
