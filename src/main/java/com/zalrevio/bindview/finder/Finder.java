/*
 * Resolves resources and views by name instead of by id, using either a View or a Context such as
 * an Activity as the source.
 */
package com.zalrevio.bindview.finder;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * 按名字在 Activity 或 View 中查找资源和控件
 */
public class Finder {

    private static Context context(Object source) {
        // Any source that is not a View is cast to Context, and findView casts it to Activity, so
        // other types throw ClassCastException.
        return source instanceof View ? ((View) source).getContext() : (Context) source;
    }

    public int resourceId(Object source, String name, String type) {
        Context context = context(source);
        // getIdentifier returns 0 when no resource has this name and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public View findView(Object source, String idName) {
        int id = resourceId(source, idName, "id");
        return source instanceof View ? ((View) source).findViewById(id) : ((Activity) source).findViewById(id);
    }

    public Resources getResources(Object source) {
        return context(source).getResources();
    }
}
