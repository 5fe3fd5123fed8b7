/*
 * Cordova plugin that sets up Tencent XG push, including the Xiaomi and Meizu vendor channels, and
 * relays push events to JavaScript. initialize picks the vendor ids and keys from colon-separated
 * string resources by build type. It then registers this plugin as listener with HandleCustomMsg
 * and CustomPushClickReceiver and registers the device. JavaScript must call addEventListener
 * first, because that call stores the callback context that every listener method checks; events
 * before it are dropped by these methods. Other actions read the device token, clear or set the
 * badge, and open a vendor auto-start settings screen.
 */
package com.zalrevio.plugin;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.zalrevio.core.L;
import com.zalrevio.core.MBuildConfig;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.xgpush.CustomPushClickReceiver;
import com.zalrevio.plugin.xgpush.HandleCustomMsg;
import com.zalrevio.plugin.xgpush.MessageListener;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXgPush extends MCordovaPlugin implements MessageListener {

    private static final String TAG = "MXgPush";
    private static final String ACTION_ADDEVENTLISTENER = "addEventListener";
    private static final String ACTION_BIND_INFO = "getBindInfo";
    private static final String ACTION_CLEAR = "clearPushBadgeNumber";
    private static final String ACTION_SETPUSHBADGENUMBER = "setPushBadgeNumber";
    private static final String ACTION_AUTOSTARTMANAGER = "autoStartManager";
    private static final int ONRECEIVED = 1;
    private static final int NOTIFICATION_CLICK = 2;
    private static final int MESSAGE = 3;
    private static final int ERROR = 4;
    /**
     * Set only by addEventListener and reused for all later push events; it is null until then.
     */
    private CallbackContext mCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

    /*获取小米、魅族推送配置信息*/
        String xm_id = getContext().getResources().getString(ResourceUtils.string("xm_appid"));
        String xm_id_array[] = xm_id.split(":");

        String xm_key = getContext().getResources().getString(ResourceUtils.string("xm_appkey"));
        String xm_key_array[] = xm_key.split(":");

        String mz_id = getContext().getResources().getString(ResourceUtils.string("mz_appid"));
        String mz_id_array[] = mz_id.split(":");

        String mz_key = getContext().getResources().getString(ResourceUtils.string("mz_appkey"));
        String mz_key_array[] = mz_key.split(":");

        String miPushAppId = "";
        String miPushAppKey = "";
        String mzPushAppId = "";
        String mzPushAppKey = "";
        // When all four resources hold a single value, each is used as-is. Otherwise every array
        // is indexed by build type, so each value must have enough colon-separated parts for the
        // chosen index or an ArrayIndexOutOfBoundsException is thrown.
        if (xm_id_array.length == 1 && xm_key_array.length == 1 && mz_id_array.length == 1 && mz_key_array.length == 1) {
            miPushAppId = xm_id_array[0];
            miPushAppKey = xm_key_array[0];
            mzPushAppId = mz_id_array[0];
            mzPushAppKey = mz_key_array[0];
        } else {
            // The index order matches MBugly: release 3, remote 0, beta 2, other builds 1. For
            // "a:b:c:d" a beta build takes "c".
            if (MBuildConfig.isRelease()) {
                miPushAppId = xm_id_array[3];
                miPushAppKey = xm_key_array[3];
                mzPushAppId = mz_id_array[3];
                mzPushAppKey = mz_key_array[3];
            } else if (MBuildConfig.isRemote()) {
                miPushAppId = xm_id_array[0];
                miPushAppKey = xm_key_array[0];
                mzPushAppId = mz_id_array[0];
                mzPushAppKey = mz_key_array[0];
            } else if (MBuildConfig.isBeta()) {
                miPushAppId = xm_id_array[2];
                miPushAppKey = xm_key_array[2];
                mzPushAppId = mz_id_array[2];
                mzPushAppKey = mz_key_array[2];
            } else {
                miPushAppId = xm_id_array[1];
                miPushAppKey = xm_key_array[1];
                mzPushAppId = mz_id_array[1];
                mzPushAppKey = mz_key_array[1];
            }
        }


        //获取推送消息
        HandleCustomMsg.registerMessageListener(this);
        CustomPushClickReceiver.registerMessageListener(this);

        // The vendor ids and keys are applied to XGPushConfig before registerPush starts
        // registration.
        XGPushConfig.enableOtherPush(getContext(), true);
        XGPushConfig.setMiPushAppId(getContext(), miPushAppId);
        XGPushConfig.setMiPushAppKey(getContext(), miPushAppKey);
        XGPushConfig.setMzPushAppId(getContext(), mzPushAppId);
        XGPushConfig.setMzPushAppKey(getContext(), mzPushAppKey);
        XGPushConfig.setHuaweiDebug(true);
        XGPushConfig.enableDebug(getContext(), true);
        // The registration result is only logged. JavaScript gets the token through getBindInfo.
        XGPushManager.registerPush(getContext(), new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                L.d(TAG, "注册成功，设备token为：" + data);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                L.d(TAG, "注册失败，错误码：" + errCode + ",错误信息：" + msg);
            }
        });
        L.d(TAG, "信鸽推送初始化");
    }

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException {
        L.d(TAG, "execute, action:" + action);
        if (ACTION_ADDEVENTLISTENER.equals(action)) {
            mCallbackContext = callbackContext;
            // A notification payload saved under the "pushData" preference is replayed once to the
            // new listener and then removed, so it is not delivered twice.
            String pushData = PrefsUtils.getString(getContext(), "pushData");
            if (!TextUtils.isEmpty(pushData)) {
                callback(NOTIFICATION_CLICK, mCallbackContext, true, pushData);
                PrefsUtils.remove(getContext(), "pushData");
            }
            return true;
        } else if (ACTION_BIND_INFO.equals(action)) {
            JSONObject bindInfoObj = new JSONObject();
            String deviceToken = XGPushConfig.getToken(getContext());
            bindInfoObj.put("deviceToken", deviceToken);
            // keepCallback leaves the JavaScript callback open after this result.
            PluginResult pr = new PluginResult(PluginResult.Status.OK, bindInfoObj);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);
            return true;
        } else if (ACTION_CLEAR.equals(action)) {
            NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels every notification this app has posted, then resets the badge to 0.
            nm.cancelAll();
            HandleCustomMsg.setPushBadge(getContext(), 0);
            success(callbackContext);
            return true;
        } else if (ACTION_SETPUSHBADGENUMBER.equals(action)) {
            // optInt returns 0 when the first argument is missing or not a number, so such a call
            // clears the badge.
            HandleCustomMsg.setPushBadge(getContext(), args.optInt(0));
            success(callbackContext);
            return true;
        } else if (ACTION_AUTOSTARTMANAGER.equals(action)) {
            try {
                // The manufacturer name is lower-cased and matched by substring, checked in the
                // order Xiaomi, Huawei, Meizu. Other makers get an error and nothing is started.
                String mobileType = Build.MANUFACTURER.toLowerCase();
                L.d(TAG, mobileType);
                ComponentName componentName;
                Intent intent = new Intent();
                // NEW_TASK lets startActivity run from a context that is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (mobileType.contains("xiaomi")) {
                    componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
                } else if (mobileType.contains("huawei")) {
                    componentName = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                } else if (mobileType.contains("meizu")) {
                    componentName = new ComponentName("com.meizu.safe", "com.meizu.safe.permission.PermissionMainActivity");
                } else {
                    error(callbackContext, getErrJson("暂不支持该系统手机设置自启动"));
                    return true;
                }
                intent.setComponent(componentName);
                getContext().startActivity(intent);
                success(callbackContext);
            } catch (Exception e) {
                error(callbackContext, getErrJson("跳转失败"));
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onNotificationClicked(String event) {
        L.d(TAG, "onNotificationClicked:" + event);
        // Events arriving before addEventListener are dropped because no callback context exists
        // yet.
        if (mCallbackContext != null) {
            callback(NOTIFICATION_CLICK, mCallbackContext, true, getMessage(event));
        }
    }

    @Override
    public void onTransparentMessage(String event) {
        L.d(TAG, "onTransparentMessage:" + event);
        if (mCallbackContext != null) {
            callback(MESSAGE, mCallbackContext, true, getMessage(event));
        }
    }

    @Override
    public void onReceive(String event) {
        L.d(TAG, "onReceive:" + event);
        if (mCallbackContext != null) {
            callback(ONRECEIVED, mCallbackContext, true, getMessage(event));
        }
    }

    /**
     * 推送错误监听
     */
    @Override
    public void onError(String errMessage) {
        if (mCallbackContext != null) {
            callback(ERROR, mCallbackContext, true, getErrJson(errMessage));
        }
    }

    /**
     * Parses the push payload as JSON. On failure it reports the parse error through
     * mCallbackContext and returns null, which the callers then pass on as the result data.
     */
    private JSONObject getMessage(String message) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(message);
        } catch (JSONException e) {
            error(mCallbackContext, "解析推送数据异常," + e.getMessage());
        }
        return obj;
    }
}
