/*
 * Cordova plugin that is registered on EventBus from initialize until onDestroy. It forwards each
 * CoreEvent to the page through the callback saved by the most recent addEventListener, skipping
 * code 100 and dropping every event until a listener exists.
 */
package com.zalrevio.core;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackContextWrapper;
import com.zalrevio.core.entity.CoreEvent;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

/**
 * 核心插件：把没有其他订阅者的CoreEvent（引导页、广告页、权限、拍照编辑等）通过addEventListener保持的回调交给网页
 */
public class MicCore extends BaseCordovaPlugin {

    private CallbackContextWrapper eventContextCallback;

    /**
     * Entry point for native code: the varargs reach CoreEvent as an Object[], which onCoreEvent
     * later spreads into separate values.
     */
    public static void callback(int code, Object... data) {
        CoreEvent.post(code, data);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String action, JSONArray params, CallbackContextWrapper contextCallback) {
        if (!"addEventListener".equals(action)) {
            return false;
        }
        // Only the latest listener is kept, so an earlier page's callback stops receiving events.
        this.eventContextCallback = contextCallback;
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreEvent(CoreEvent event) {
        // 100由闪屏页处理
        if (eventContextCallback == null || event.code == 100) {
            return;
        }
        // Events posted through callback carry an Object[] whose items are passed as separate
        // values; any other data, null included, is passed as a single value.
        if (event.data instanceof Object[]) {
            eventContextCallback.success(true, event.code, (Object[]) event.data);
        } else {
            eventContextCallback.success(true, event.code, event.data);
        }
    }
}
