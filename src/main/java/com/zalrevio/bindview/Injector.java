/*
 * Contract for per-host binding classes; ViewInjector loads one by name and calls inject on it.
 */
package com.zalrevio.bindview;

import com.zalrevio.bindview.finder.Finder;

/**
 * 绑定代码，类名为 宿主类名 + "$$Injector"
 */
public interface Injector<T> {
    void inject(T host, Object source, Finder finder);
}
