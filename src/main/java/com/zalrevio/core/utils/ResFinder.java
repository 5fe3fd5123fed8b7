/*
 * Resolves resources by name and type in the app's own package through Resources.getIdentifier,
 * which returns 0 when nothing matches. All the typed helpers go through id. string and bool turn
 * a 0 id into an empty string or false instead of throwing.
 */
package com.zalrevio.core.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * 按名字查找资源
 */
public final class ResFinder {

    private ResFinder() {
    }

    public static int id(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int layoutId(Context context, String name) {
        return id(context, name, "layout");
    }

    public static int drawableId(Context context, String name) {
        return id(context, name, "drawable");
    }

    public static int mipmapId(Context context, String name) {
        return id(context, name, "mipmap");
    }

    public static int colorId(Context context, String name) {
        return id(context, name, "color");
    }

    public static int arrayId(Context context, String name) {
        return id(context, name, "array");
    }

    public static int rawId(Context context, String name) {
        return id(context, name, "raw");
    }

    /**
     * 字符串资源，不存在时为空串
     */
    public static String string(Context context, String name) {
        int resId = id(context, name, "string");
        // Without the 0 check, getString would throw Resources.NotFoundException for a missing
        // name.
        return resId == 0 ? "" : context.getString(resId);
    }

    /**
     * 布尔资源，不存在时为false
     */
    public static boolean bool(Context context, String name) {
        int resId = id(context, name, "bool");
        // The short-circuit avoids reading resource 0.
        return resId != 0 && context.getResources().getBoolean(resId);
    }

    public static View findViewById(Activity activity, String name) {
        // The name is looked up as an id resource in the activity's package.
        return activity.findViewById(id(activity, name, "id"));
    }

    public static int generateViewId() {
        // Returns an id that does not collide with build-time R ids, for views created in code.
        return View.generateViewId();
    }
}
