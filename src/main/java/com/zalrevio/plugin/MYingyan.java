/*
 * Exposes the trace SDK to JavaScript as a Cordova plugin: each action reads its options from the
 * first element of args, drives the one LBSTraceClient built in initialize, and reports back
 * through a CallbackContext. startTrace stores the Trace, its callback and the notification text
 * in fields that stopTrace and the permission result handler later reuse, so startTrace must run
 * before stopTrace. When fine location permission is missing, startTrace only asks for it, and the
 * actual start happens later in onRequestPermissionResult. History and entity queries each get a
 * fresh listener bound to their own callback, while the remaining actions check the tracing
 * service, the GPS provider, or open the location settings screen.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;

import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.LocationMode;
import com.baidu.trace.OnEntityListener;
import com.baidu.trace.OnStartTraceListener;
import com.baidu.trace.OnStopTraceListener;
import com.baidu.trace.OnTrackListener;
import com.baidu.trace.Trace;
import com.zalrevio.core.BaseCordovaPlugin;
import com.zalrevio.core.L;
import com.zalrevio.core.annotation.Action;
import com.zalrevio.plugin.baidu.JsonUtil;
import com.zalrevio.plugin.baidu.KeepAliveService;

import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MYingyan extends BaseCordovaPlugin {

    private static final String TAG = "MYingyan";
    /**
     * Request code passed to requestPermission and matched again in onRequestPermissionResult;
     * both places use this constant, so any value works as long as it stays distinct from other
     * requests this plugin makes.
     */
    private static final int REQ_PERM_LOCATION = 32;

    /**
     * Each query action replaces these with new instances bound to that query's callback, so a
     * field holds only the most recent query's listener.
     */
    private CustomOnEntityListener mCustomOnEntityListener = new CustomOnEntityListener();
    private CustomOnTrackListener mCustomOnTrackListener = new CustomOnTrackListener();

    private LBSTraceClient client;
    private Trace trace;
    /**
     * Callback of the latest startTrace, read later from SDK callbacks and from the permission
     * result; volatile makes a value written on one thread visible to the others.
     */
    private volatile CallbackContext mCallbackContext = null;
    /**
     * Kept in a field rather than only passed along because a start delayed by the permission
     * request needs the same text when it resumes.
     */
    private String androidText;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Every action shares this client, so initialize must run before any of them; several
        // actions rely on this and never check it for null.
        client = new LBSTraceClient(getContext());
    }

    /**
     * 设置上传轨迹间隔
     *
     * @param args
     *         gatherInterval：采集周期
     *         packInterval: 打包周期
     * @param callbackContext
     */
    @Action(value = "setInterval")
    public void setInterval(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject options = args.getJSONObject(0);
            // getInt throws if a key is missing or not numeric, which lands in the catch and fails
            // the callback; for example {"gatherInterval":5,"packInterval":10} passes 5 and 10 to
            // the client.
            int gatherInterval = options.getInt("gatherInterval");
            int packInterval = options.getInt("packInterval");
            client.setInterval(gatherInterval, packInterval);
            callbackContext.success();
        } catch (JSONException e) {
            Log.v(TAG, "设置上传间隔失败");
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * 设置定位模式
     *
     * @param args
     *         locationMode
     *         0代表高精度
     *         1代表低功耗
     *         2代表仅设备
     * @param callbackContext
     */
    @Action(value = "setLocationMode")
    public void setLocationMode(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject options = args.getJSONObject(0);
            // Default used when the mode is not 0, 1 or 2; for example locationMode 7 leaves
            // High_Accuracy and still reports success.
            LocationMode lm = LocationMode.High_Accuracy;

            int mode = options.getInt("locationMode");
            switch (mode) {
                case 0:
                    lm = LocationMode.High_Accuracy;
                    break;
                case 1:
                    lm = LocationMode.Battery_Saving;
                    break;
                case 2:
                    lm = LocationMode.Device_Sensors;
                    break;
            }
            client.setLocationMode(lm);
            callbackContext.success();
        } catch (Exception e) {
            Log.v(TAG, "设置上传间隔失败");
            callbackContext.error(e.getMessage());
        }

    }

    /**
     * 设置协议类型
     *
     * @param args            protocolType：协议类型
     * @param callbackContext
     */
    @Action(value = "setProtocolType")
    public void setProtocolType(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject options = args.getJSONObject(0);
            int protocolType = options.getInt("protocolType");
            client.setProtocolType(protocolType);
            callbackContext.success();
        } catch (Exception e) {
            Log.v(TAG, "设置协议失败");
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * 开始轨迹服务
     *
     * @param args            {
     *                        "serviceId": "18016", //轨迹服务ID百度鹰眼后台获取
     *                        "entityName": "myTrace", // 设备名称
     *                        "operationMode": "4", //服务类型
     *                        "androidText":"正在搜索GPS",
     *                        "customAttr": {"vip": "true"}
     *                        }
     * @param callbackContext
     * @return
     * @throws JSONException
     */
    @Action(value = "startTrace")
    public boolean startTrace(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Outside the try, so an empty args array throws JSONException out of this method instead
        // of returning false.
        JSONObject options = args.getJSONObject(0);
        long serviceId;
        String entityName;
        int traceType;
        // A missing required field returns false without ever calling the callback; the
        // "androidText" key alone is optional.
        try {
            serviceId = options.getLong("serviceId");
            entityName = options.getString("entityName");
            traceType = options.getInt("operationMode");
            androidText = options.optString("androidText", "正在搜索GPS");
        } catch (JSONException e) {
            Log.v(TAG, "不存在参数");
            return false;
        }

        // Set before the listener is registered, since the failure handler below reads this field
        // when it fires rather than capturing the local callback.
        mCallbackContext = callbackContext;
        // 创建Trace
        trace = new Trace(getContext(), serviceId, entityName, traceType);
        client.setOnTrackListener(new OnTrackListener() {
            @Override
            public void onRequestFailedCallback(String message) {
                Log.v(TAG, "请求失败, 请求查询历史?");
                mCallbackContext.error("onRequestFailedCallback:" + message);
            }

            @Override
            public Map onTrackAttrCallback() {
                Map map;
                try {
                    JSONObject customAttr = options.getJSONObject("customAttr");
                    Log.v(TAG, customAttr.toString());
                    map = JsonUtil.json2Map(customAttr);
                } catch (JSONException e) {
                    Log.v(TAG, "customAttr 参数");
                    map = super.onTrackAttrCallback();
                }
                return map;
            }
        });

        // With permission granted the trace starts now; otherwise the permission request is sent
        // and the start waits for onRequestPermissionResult, yet true is returned in both cases.
        if (hasLocationPermission()) {
            invodeStartTrace(androidText, callbackContext);
        }

        return true;
    }

    /**
     * Uses the trace field, so it must follow a startTrace that set it; the result goes to the
     * callback passed in, not directly to the field.
     */
    private void invodeStartTrace(final String androidText, final CallbackContext callbackContext) {
        L.d(TAG, "invodeStartTrace");
        client.startTrace(trace, new OnStartTraceListener() {
            // 开启服务回调
            @Override
            public void onTraceCallback(int code, String message) {
                // The keep-alive service is started on every start callback, whatever the code,
                // before the result is forwarded.
                KeepAliveService.start(getContext(), androidText);
                L.d(TAG, "code:" + code + ", message:" + message);
                // Code and message are handed to the base class helper so the JavaScript side
                // receives the start result.
                callback(code, callbackContext, true, message);
            }

            @Override
            public void onTracePushCallback(byte type, String message) {
                Log.v(TAG, "轨迹服务推送,并未使用");
            }
        });
    }

    /**
     * 停止轨迹服务
     *
     * @param args
     * @param callbackContext
     * @return
     */
    @Action(value = "stopTrace")
    public boolean stopTrace(JSONArray args, CallbackContext callbackContext) {
        // Without a prior startTrace there is no trace to stop, so this returns false and the
        // callback is never invoked.
        if (null == client || null == trace) {
            return false;
        }
        // Stopped before the stop request is sent, so it ends even if the trace service later
        // reports onStopTraceFailed.
        KeepAliveService.stop(getContext());
        client.stopTrace(trace, new OnStopTraceListener() {
            @Override
            public void onStopTraceSuccess() {
                Log.i(TAG, "onStopTraceSuccess");
                if (callbackContext != null) {
                    callbackContext.success();
                }
            }

            @Override
            public void onStopTraceFailed(int code, String message) {
                if (callbackContext != null) {
                    callbackContext.error(message);
                }
            }
        });

        return true;
    }

    /**
     * 查询历史轨迹
     *
     * @param args            {
     *                        "serviceId": "12345", //轨迹服务ID百度鹰眼后台获取
     *                        "entityName": "device1", // 设备名称
     *                        "startTime":"1472551015", //开始时间
     *                        "endTime": "1472551865", //结束时间
     *                        "simpleReturn": "0", //是否返回精简坐标
     *                        "isProcesed":"0", //是否绑路纠偏
     *                        "processOption":"", //纠偏选项，如压缩算法等
     *                        "pageIndex": "2", //当前页码
     *                        "pageSize": "2000" //分页大小
     *                        }
     * @param callbackContext
     * @return
     */
    @Action(value = "getTrackHistory")
    public boolean queryHistoryTrack(JSONArray args, CallbackContext callbackContext) {
        if (null == client) {
            return false;
        }
        try {
            JSONObject options = args.getJSONObject(0);
            long serviceId = options.getLong("serviceId");
            String entityName = options.getString("entityName");

            // Optional fields fall back to simpleReturn 0, pageSize 1000, pageIndex 1, isProcesed
            // 0 and processOption null; getInt also accepts numeric strings such as "1472551015".
            int simpleReturn = options.optInt("simpleReturn", 0);
            int startTime = options.getInt("startTime");
            int endTime = options.getInt("endTime");
            int pageSize = options.optInt("pageSize", 1000);
            int pageIndex = options.optInt("pageIndex", 1);
            int isProcesed = options.optInt("isProcesed", 0);
            String processOption = options.optString("processOption", null);
            // A new listener per call keeps an earlier query's results going to its own callback
            // even after this field is overwritten.
            mCustomOnTrackListener = new CustomOnTrackListener();
            mCustomOnTrackListener.setCallbackContext(callbackContext);
            // The argument order differs from the option list: isProcesed and processOption come
            // before the time range, then pageSize before pageIndex.
            client.queryHistoryTrack(serviceId, entityName, simpleReturn, isProcesed, processOption, startTime, endTime, pageSize,
                    pageIndex, mCustomOnTrackListener);
        } catch (JSONException e) {
            // Unlike queryEntityList, a missing field here only returns false and sends no error
            // to the callback.
            Log.v(TAG, "不存在参数");
            return false;
        }
        return true;
    }

    /**
     * 查询实时轨迹
     *
     * @param args            {
     *                        "serviceId": "12345", //轨迹服务ID百度鹰眼后台获取
     *                        "entityNames": "device1,device2", // 设备名称
     *                        "columnKey":"自定义字段", //自定义字段，没有可传空字符串
     *                        "activeTime": "1472551965", //过滤非活跃轨迹的时间
     *                        "returnType": "0", //1-返回所有entity的状态；其他-仅返回活跃entity的状态
     *                        "pageIndex": "2", //当前页码
     *                        "pageSize": "2000" //分页大小
     *                        }
     * @param callbackContext
     */
    @Action(value = "queryEntityList")
    public void queryEntityList(JSONArray args, CallbackContext callbackContext) {
        // A null client returns without touching the callback, so the JavaScript side gets no
        // reply.
        if (null == client) {
            return;
        }
        try {
            JSONObject options = args.getJSONObject(0);
            long serviceId = options.getLong("serviceId");
            String entityNames = options.getString("entityNames");
            // Optional fields default to an empty columnKey, returnType 0, pageSize 10 and
            // pageIndex 1; serviceId, entityNames and activeTime are required.
            String columnKey = options.optString("columnKey", "");

            int returnType = options.optInt("returnType", 0);
            int activeTime = options.getInt("activeTime");

            int pageSize = options.optInt("pageSize", 10);
            int pageIndex = options.optInt("pageIndex", 1);
            mCustomOnEntityListener = new CustomOnEntityListener();
            mCustomOnEntityListener.setCallbackContext(callbackContext);
            client.queryEntityList(serviceId, entityNames, columnKey, returnType, activeTime, pageSize, pageIndex,
                    mCustomOnEntityListener);
        } catch (JSONException e) {
            Log.v(TAG, "不存在参数");
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Forwards history query results to the callback given by setCallbackContext, which must be
     * called before the query is sent because both handlers use the callback without a null check.
     */
    private class CustomOnTrackListener extends OnTrackListener {

        private CallbackContext mCallbackContext;

        public void setCallbackContext(CallbackContext callbackContext) {
            this.mCallbackContext = callbackContext;
        }

        @Override
        public void onRequestFailedCallback(String message) {
            Log.d(TAG, "OnTrackListener onRequestFailedCallback() called with: message = [" + message + "]");
            mCallbackContext.error(message);
        }

        /**
         * 轨迹查询回调接口
         *
         * @param message
         */
        @Override
        public void onQueryHistoryTrackCallback(String message) {
            Log.d(TAG, "OnTrackListener onQueryHistoryTrackCallback() called with: message = [" + message + "]");
            PluginResult result = new PluginResult(PluginResult.Status.OK, message);
            // Keeping the callback lets the same JavaScript callback receive further results from
            // this context instead of being released after the first one.
            result.setKeepCallback(true);
            mCallbackContext.sendPluginResult(result);
        }
    }

    /**
     * Same pattern as the track listener, but for entity list queries; setCallbackContext must
     * come before the query.
     */
    private class CustomOnEntityListener extends OnEntityListener {
        private CallbackContext mCallbackContext;

        public void setCallbackContext(CallbackContext callbackContext) {
            this.mCallbackContext = callbackContext;
        }

        @Override
        public void onRequestFailedCallback(String message) {
            Log.d(TAG, "onRequestFailedCallback() called with: message = [" + message + "]");
            mCallbackContext.error(message);
        }

        /**
         * 实体查询回调接口
         * @param message
         */
        @Override
        public void onQueryEntityListCallback(String message) {
            Log.d(TAG, "onQueryEntityListCallback() called with: message = [" + message + "]");
            PluginResult result = new PluginResult(PluginResult.Status.OK, message);
            result.setKeepCallback(true);
            mCallbackContext.sendPluginResult(result);
        }
    }

    /**
     * Requesting permission is a side effect: on false the request is already in flight and its
     * answer arrives asynchronously in onRequestPermissionResult.
     */
    private boolean hasLocationPermission() {
        if (!cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            cordova.requestPermission(this, REQ_PERM_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            L.i(TAG, "请求使用定位权限…");
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        L.d(TAG, "onRequestPermissionResult:" + requestCode);
        switch (requestCode) {
            case REQ_PERM_LOCATION: {
                // Any single denial fails the stored callback and aborts; an empty grantResults
                // array skips the loop and goes on to start the trace.
                for (int r : grantResults) {
                    L.d(TAG, "grantResults:" + r);
                    if (r == PackageManager.PERMISSION_DENIED) {
                        L.e(TAG, "请求相机权限失败");
                        if (mCallbackContext != null) {
                            error(mCallbackContext, "请求定位权限失败");
                        }
                        return;
                    }
                }
                // Resumes the start deferred by startTrace, using the text and callback saved by
                // the most recent startTrace call.
                if (mCallbackContext != null) {
                    invodeStartTrace(androidText, mCallbackContext);
                }
            }
            break;
        }
    }

    @Override
    public void onDestroy() {
        // The client is released before the base class tears down; it is non-null because
        // initialize always creates it.
        client.onDestroy();
        super.onDestroy();
    }

    @Action("isTraceRunning")
    public void isTraceRunning(JSONArray args, CallbackContext callbackContext) {
        // Matches the SDK's service class within this app's own package, so a same-named service
        // in another package does not count.
        ComponentName componentName = new ComponentName(getContext().getPackageName(), "com.baidu.trace.LBSTraceService");
        ActivityManager myManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Scans at most 1024 running services; ComponentName.equals compares both package and
        // class name.
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(1024);
        boolean exists = false;
        for (ActivityManager.RunningServiceInfo serviceInfo : runningService) {
            if (componentName.equals(serviceInfo.service)) {
                L.d(TAG, "info.service:" + serviceInfo.service.getClassName());
                exists = true;
                break;
            }
        }
        L.d(TAG, "com.baidu.trace.LBSTraceService" + "." + "exists" + exists);
        success(callbackContext, exists);
    }

    @Action("isGpsOpen")
    public void isGpsOpen(JSONArray args, CallbackContext context) {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-based location being on still gives false.
        boolean open = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        L.d(TAG, "isGpsOpen:" + open);
        success(context, open);
    }

    @Action("openGps")
    public void openGps(JSONArray args, CallbackContext context) {
        // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task; success is sent right
        // after launch, not when the user actually turns GPS on.
        Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.getActivity().startActivity(i);
        success(context);
    }

}
