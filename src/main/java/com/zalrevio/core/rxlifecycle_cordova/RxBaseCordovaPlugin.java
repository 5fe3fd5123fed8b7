/*
 * Plugin base that feeds a BehaviorSubject a single destroy event, so streams composed with
 * bindToLifecycle stop when the plugin is destroyed.
 */
package com.zalrevio.core.rxlifecycle_cordova;

import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.RxLifecycle;
import com.zalrevio.core.base.BaseCordovaPlugin;

import io.reactivex.subjects.BehaviorSubject;

/**
 * 插件基类：bindToLifecycle() 绑定的流在插件销毁时结束
 */
public abstract class RxBaseCordovaPlugin extends BaseCordovaPlugin {

    private static final String DESTROY = "destroy";

    private final BehaviorSubject<String> lifecycle = BehaviorSubject.create();

    public <T> LifecycleTransformer<T> bindToLifecycle() {
        return RxLifecycle.bindUntilEvent(lifecycle, DESTROY);
    }

    @Override
    public void onDestroy() {
        // Emitted before the parent's onDestroy; a stream bound after this point ends at once,
        // because BehaviorSubject replays its last value to new subscribers.
        lifecycle.onNext(DESTROY);
        super.onDestroy();
    }
}
