/*
 * Connects push notifications from the XGPush SDK to JavaScript. addEventListener stores one
 * long-lived callback; onNotifyEvent forwards received, pass-through and clicked notifications and
 * errors to it as they arrive on EventBus. A pending payload saved in AppPrefs is delivered once
 * when the listener is registered. The other actions return the device token, clear notifications,
 * report that badge setting is unsupported here, or open the system auto-start screen.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackContextWrapper;
import com.zalrevio.core.entity.NotifyEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.NotifyHelper;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.SystemHelper;
import com.tencent.android.tpush.XGPushConfig;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android 信鸽推送插件
 */
public class XinGePushPlugin extends BaseCordovaPlugin {

    private AppPrefs appPrefs;
    /**
     * Holds the callback from the latest addEventListener call; until that call, notify events are
     * dropped.
     */
    private CallbackContextWrapper eventContextCallback;

    private enum Action {
        addEventListener,
        getBindInfo,
        clearPushBadgeNumber,
        setPushBadgeNumber,
        autoStartManager
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        EventBus.getDefault().register(this);
        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String action, JSONArray params, CallbackContextWrapper contextCallback) throws JSONException {
        Action valueAction;
        try {
            valueAction = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            // Unlike the other plugins, an unknown action is not logged before returning false.
            return false;
        }

        switch (valueAction) {
            case addEventListener: {
                this.eventContextCallback = contextCallback;
                // A stored payload is sent with code 2, the same code as a clicked notification,
                // then cleared so it is delivered only once.
                String pushData = appPrefs.getPushData();
                if (!TextUtils.isEmpty(pushData)) {
                    // 有需要处理的消息
                    this.eventContextCallback.success(true, 2, pushData);
                    appPrefs.setPushData("");
                }
            }
            break;
            case getBindInfo: {
                JSONObject obj = new JSONObject();
                obj.put("deviceToken", XGPushConfig.getToken(activity));
                contextCallback.success(obj);
            }
            break;
            case clearPushBadgeNumber: {
                NotifyHelper.clearNotification(cordova.getActivity());
                contextCallback.success();
            }
            break;
            case setPushBadgeNumber: {
                // Always fails; badge counts are not set by this plugin on Android.
                contextCallback.error("Android设备须使用MBadge插件进行设置");
            }
            break;
            case autoStartManager: {
                SystemHelper.jumpStartInterface(cordova.getActivity());
                contextCallback.success();
            }
            break;
            default:
                break;
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyEvent(NotifyEvent event) {
        // Codes sent to the listener are 1 for received, 3 for pass-through, 2 for clicked and 4
        // for errors.
        if (this.eventContextCallback != null && event != null) {
            switch (event.type) {
                case RECEIVE: {
                    this.eventContextCallback.success(true, 1, event.content);
                }
                break;
                case TRANSPARENT: {
                    this.eventContextCallback.success(true, 3, event.content);
                }
                break;
                case CLICKED: {
                    this.eventContextCallback.success(true, 2, event.content);
                }
                break;
                case ERROR: {
                    this.eventContextCallback.error(4, event.content, true);
                }
                break;
                default:
                    break;
            }
        }
    }
}
