/*
 * Cordova plugin that handles screenshot monitoring. The monitor is created on the first
 * monitorScreenshot and then reused, and each start hands it the new callback context.
 * removeMonitorScreenshot stops it (or does nothing if it never started) and always reports
 * success. onDestroy stops it too. Any other action returns false, so the caller treats it as
 * unhandled.
 */
package com.zalrevio.plugin;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackContextWrapper;
import com.zalrevio.plugin.utils.ScreenshotMonitor;

import org.json.JSONArray;

/**
 * 截屏监听：monitorScreenshot 保持回调，每次截屏回调截图路径；removeMonitorScreenshot 停止监听
 */
public class UtilsPlugin extends BaseCordovaPlugin {

    private ScreenshotMonitor screenshotMonitor;

    @Override
    protected boolean onExecute(String action, JSONArray params, CallbackContextWrapper contextCallback) {
        if ("monitorScreenshot".equals(action)) {
            if (screenshotMonitor == null) {
                screenshotMonitor = new ScreenshotMonitor(activity);
            }
            screenshotMonitor.start(contextCallback);
            return true;
        }
        if ("removeMonitorScreenshot".equals(action)) {
            if (screenshotMonitor != null) {
                screenshotMonitor.stop();
            }
            contextCallback.success();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        if (screenshotMonitor != null) {
            screenshotMonitor.stop();
        }
        super.onDestroy();
    }
}
