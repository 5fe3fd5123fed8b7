/*
 * Creates a preferences wrapper of the given class, backed by a private SharedPreferences file
 * named after the class's simple name.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrevio.core.MApplication;

/**
 * 类型化的偏好设置：每个类一个SharedPreferences文件，类需有 (SharedPreferences) 构造方法
 */
public final class PrefsHelper {

    private PrefsHelper() {
    }

    public static <T> T getPrefs(Class<T> clz) {
        SharedPreferences sp = MApplication.getApplication()
                .getSharedPreferences(clz.getSimpleName(), Context.MODE_PRIVATE);
        try {
            // The class needs a public constructor that takes SharedPreferences. Any reflection
            // failure becomes an IllegalArgumentException naming the class.
            return clz.getConstructor(SharedPreferences.class).newInstance(sp);
        } catch (Exception e) {
            throw new IllegalArgumentException(clz.getName(), e);
        }
    }
}
