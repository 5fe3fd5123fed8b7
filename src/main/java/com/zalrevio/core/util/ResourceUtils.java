package com.zalrevio.core.util;

import android.content.Context;

import com.zalrevio.core.utils.ResFinder;

/**
 * 按名字取资源id，见 {@link ResFinder}
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static int string(Context context, String name) {
        return ResFinder.id(context, name, "string");
    }
}
