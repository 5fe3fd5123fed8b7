/*
 * Looks up resource ids by name through ResFinder. Each type comes in a Context form and an
 * application form that passes MApplication.getApplication() instead. Every lookup returns 0 when
 * no resource of that name and type exists in the app package.
 */
package com.zalrevio.core.util;

import android.content.Context;

import com.zalrevio.core.MApplication;
import com.zalrevio.core.utils.ResFinder;

/**
 * 按名字取资源id，见 {@link ResFinder}；不带 Context 的方法使用 Application
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static int string(Context context, String name) {
        return ResFinder.id(context, name, "string");
    }

    public static int string(String name) {
        return string(MApplication.getApplication(), name);
    }

    public static int id(Context context, String name) {
        return ResFinder.id(context, name, "id");
    }

    public static int id(String name) {
        return id(MApplication.getApplication(), name);
    }

    public static int layout(Context context, String name) {
        return ResFinder.layoutId(context, name);
    }

    public static int layout(String name) {
        return layout(MApplication.getApplication(), name);
    }

    public static int drawable(Context context, String name) {
        return ResFinder.drawableId(context, name);
    }

    public static int drawable(String name) {
        return drawable(MApplication.getApplication(), name);
    }

    /**
     * raw and style have only the application form.
     */
    public static int raw(String name) {
        return ResFinder.rawId(MApplication.getApplication(), name);
    }

    public static int style(String name) {
        return ResFinder.id(MApplication.getApplication(), name, "style");
    }
}
