/*
 * Binds an Activity by loading its companion class by name, creating it through a no-arg
 * constructor, and calling inject with the activity as both host and lookup source.
 */
package com.zalrevio.bindview;

import android.app.Activity;

import com.zalrevio.bindview.finder.Finder;

/**
 * 找到并执行 Activity 的 $$Injector 绑定代码
 */
public final class ViewInjector {

    private ViewInjector() {
    }

    @SuppressWarnings("unchecked")
    public static void inject(Activity activity) {
        try {
            Class<?> clz = Class.forName(activity.getClass().getName() + "$$Injector");
            ((Injector<Activity>) clz.getDeclaredConstructor().newInstance()).inject(activity, activity, new Finder());
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, such as a missing class or constructor, becomes an unchecked
            // exception, so a host without a companion class fails on its first inject.
            throw new IllegalStateException("no injector for " + activity.getClass().getName(), e);
        }
    }
}
