/*
 * Bridges JavaScript calls from a Cordova page to the Baidu trace SDK. onExecute turns the action
 * string into an enum constant, reads options from the first argument object, calls the shared
 * LBSTraceClient and reports the outcome through the wrapped callback. Starting a trace takes two
 * steps: onExecute builds the Trace, stores it with the callback and notification text, and asks
 * for location permissions; granted then starts the trace from that stored state. Stopping needs
 * the Trace stored at start, while the history and entity queries only need the client. The
 * remaining actions check service or GPS state, or open the system location settings.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.LocationMode;
import com.baidu.trace.OnEntityListener;
import com.baidu.trace.OnStartTraceListener;
import com.baidu.trace.OnStopTraceListener;
import com.baidu.trace.OnTrackListener;
import com.baidu.trace.Trace;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackContextWrapper;
import com.zalrevio.library_baidu_map.JsonUtil;
import com.zalrevio.library_baidu_map.KeepAliveService;

import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MBaiDuTrace extends BaseCordovaPlugin {

    /**
     * Constant names must match the incoming action strings exactly, since they are resolved with
     * Action.valueOf.
     */
    private static enum Action {
        setInterval, setLocationMode, setProtocolType, startTrace, stopTrace, getTrackHistory, queryEntityList, isTraceRunning, isGpsOpen, openGps;
    }

    /**
     * Created once in initialize from the application context and released in onDestroy; every
     * trace action shares it.
     */
    private LBSTraceClient client;
    /**
     * Set by startTrace and read later by granted and stopTrace; while it is still null, stopTrace
     * returns false.
     */
    private Trace trace;

    /**
     * Held between startTrace and the permission result, so the start outcome reaches the caller
     * that asked for it.
     */
    private CallbackContextWrapper startTraceCallback;
    /**
     * Notification text passed to KeepAliveService once the trace has started.
     */
    private String notifyText;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        client = new LBSTraceClient(activity.getApplicationContext());
    }

    @Override
    protected boolean onExecute(String actionStr, JSONArray args, final CallbackContextWrapper cbc) throws JSONException {
        Action action;
        try {
            // An action name with no matching constant throws here; returning false tells Cordova
            // the action is not handled.
            action = Action.valueOf(actionStr);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }

        JSONObject json;
        switch (action) {
            case setInterval:
                try {
                    json = args.getJSONObject(0);
                    // Missing keys fall back to 5 and 30, which go to setInterval as the gather
                    // and pack intervals.
                    int gatherInterval = json.optInt("gatherInterval", 5);
                    int packInterval = json.optInt("packInterval", 30);
                    client.setInterval(gatherInterval, packInterval);
                    cbc.success();
                } catch (JSONException e) {
                    cbc.error(e.getMessage());
                }
                break;
            case setLocationMode:
                try {
                    json = args.getJSONObject(0);
                    // The index picks from the array below: 0 High_Accuracy, 1 Battery_Saving, 2
                    // Device_Sensors, so 1 selects Battery_Saving; an absent key gives 0.
                    int locationModeIndex = json.optInt("locationMode", 0);
                    LocationMode[] locationModes = new LocationMode[]{LocationMode.High_Accuracy, LocationMode.Battery_Saving, LocationMode.Device_Sensors};
                    LocationMode locationMode = locationModes[locationModeIndex];
                    client.setLocationMode(locationMode);
                    cbc.success();
                } catch (JSONException e) {
                    cbc.error(e.getMessage());
                }
                break;
            case setProtocolType:
                try {
                    json = args.getJSONObject(0);
                    // Unlike the other setters, protocolType has no default, so a missing key
                    // throws JSONException and is reported through cbc.error.
                    int protocolType = json.getInt("protocolType");
                    client.setProtocolType(protocolType);
                    cbc.success();
                } catch (JSONException e) {
                    cbc.error(e.getMessage());
                }
                break;
            case startTrace:
                try {
                    json = args.getJSONObject(0);

                    long serviceID = json.getLong("serviceId");
                    String entityName = json.getString("entityName");
                    int operationMode = json.getInt("operationMode");
                    // This local shadows the field; it is copied to the field further down, only
                    // after every required key has been read.
                    String notifyText = json.optString("androidText", "正在搜索GPS");

                    // customAttr is required; if it is absent this throws and no Trace is created.
                    final JSONObject customAttr = json.getJSONObject("customAttr");

                    trace = new Trace(activity,//Context上下文
                            serviceID,//服务ID
                            entityName,//entity名称
                            operationMode);//轨迹服务类型

                    // The listener captures this call's cbc, so request failures go to the
                    // startTrace caller; a later startTrace replaces the listener.
                    client.setOnTrackListener(new OnTrackListener() {

                        @Override
                        public void onRequestFailedCallback(String message) {
                            cbc.error(message);
                        }

                        @Override
                        public Map onTrackAttrCallback() {
                            // 返回调用方传入的自定义属性
                            Map<String, Object> map = null;
                            try {
                                map = JsonUtil.json2Map(customAttr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return map;
                        }
                    });

                    // Both values must be stored before permission is requested, because granted
                    // runs later and reads these fields rather than this call's locals.
                    startTraceCallback = cbc;
                    this.notifyText = notifyText;
                    // Request code 10505 links this request to the matching case in granted, which
                    // is where the trace actually starts.
                    requestPermission(10505, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
                } catch (Exception e) {
                    e.printStackTrace();
                    cbc.error(e.getMessage());
                }
                break;
            case stopTrace:
                // Returns false when startTrace has never built a trace.
                if (client == null || trace == null)
                    return false;
                // The keep-alive service is stopped before the SDK stop call, whatever that call's
                // result.
                KeepAliveService.stop(activity);
                client.stopTrace(trace, new OnStopTraceListener() {
                    @Override
                    public void onStopTraceSuccess() {
                        cbc.success();
                    }

                    @Override
                    public void onStopTraceFailed(int code, String message) {
                        cbc.error(code, message);
                    }
                });
                break;
            case getTrackHistory:
                if (client == null)
                    return false;
                try {
                    json = args.getJSONObject(0);

                    long serviceID = json.getLong("serviceId");
                    String entityName = json.getString("entityName");
                    // Defaults: simpleReturn 0, pageSize 1000, pageIndex 1, processing flag 0 and
                    // processOption null; startTime and endTime are required and throw if absent.
                    int simpleReturn = json.optInt("simpleReturn", 0);
                    int startTime = json.getInt("startTime");
                    int endTime = json.getInt("endTime");
                    int pageSize = json.optInt("pageSize", 1000);
                    int pageIndex = json.optInt("pageIndex", 1);
                    int isProcessed = json.optInt("isProcesed", 0);
                    String processOption = json.optString("processOption", null);


                    client.queryHistoryTrack(serviceID, entityName, simpleReturn, isProcessed, processOption, startTime, endTime, pageSize, pageIndex, new OnTrackListener() {

                        //历史轨迹回调
                        @Override
                        public void onQueryHistoryTrackCallback(String message) {
                            // The SDK's raw message string is passed straight back to the caller.
                            cbc.success(message, true);
                        }

                        @Override
                        public void onRequestFailedCallback(String message) {
                            cbc.error(message);
                        }
                    });
                } catch (Exception e) {
                    cbc.error(e.getMessage());
                }
                break;
            case queryEntityList:
                if (client == null)
                    return false;
                try {
                    json = args.getJSONObject(0);

                    long serviceId = json.getLong("serviceId");
                    // entityNames is passed to the SDK as the filter string; activeTime is
                    // required, while columnKey defaults to empty, returnType to 0, pageSize to 10
                    // and pageIndex to 1.
                    String filter = json.getString("entityNames");
                    String columnKey =  json.optString("columnKey", "");
                    int returnType = json.optInt("returnType", 0);
                    int activeTime = json.getInt("activeTime");
                    int pageSize = json.optInt("pageSize", 10);
                    int pageIndex = json.optInt("pageIndex", 1);

                    client.queryEntityList(serviceId, filter, columnKey, returnType, activeTime, pageSize, pageIndex, new OnEntityListener() {
                        //获取entity列表回调
                        @Override
                        public void onQueryEntityListCallback(String message) {
                            cbc.success(message, true);
                        }

                        @Override
                        public void onRequestFailedCallback(String message) {
                            cbc.error(message);
                        }
                    });
                } catch (JSONException e) {
                    cbc.error(e.getMessage());
                }
                break;
            case isTraceRunning:
                // Running state is judged by whether the SDK's LBSTraceService component for this
                // package is among the running services, not by the stored trace.
                ComponentName componentName = new ComponentName(activity.getPackageName(), "com.baidu.trace.LBSTraceService");
                ActivityManager myManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                boolean result = false;
                if (myManager != null) {
                    // At most 1024 running services are scanned, and the loop stops at the first
                    // match.
                    List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(1024);
                    for (ActivityManager.RunningServiceInfo serviceInfo : runningService) {
                        if (componentName.equals(serviceInfo.service)) {
                            result = true;
                            break;
                        }
                    }
                }
                // The result is sent as the string "true" or "false", not as a boolean.
                cbc.success(result ? "true" : "false");
                break;
            case isGpsOpen:
                LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                // Reuses the result variable declared in the isTraceRunning case, since all cases
                // share the switch block's scope.
                result = false;
                // 判断GPS是否开启
                if (locationManager != null) {
                    // Only the GPS provider is checked, so network-based location does not count
                    // as open.
                    result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                }
                cbc.success(result ? "true" : "false");
                break;
            case openGps:
                try {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // The NEW_TASK flag lets the settings screen start from this context; success
                    // is reported as soon as the screen is launched, not when the user changes
                    // anything.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    cbc.success();
                } catch (Exception e) {
                    cbc.error(e.getMessage());
                }
                break;
        }
        return true;
    }

    @Override
    public void granted(int requestCode) {
        switch (requestCode) {
            case 10505:
                // Starts the trace with the Trace and callback that startTrace stored before
                // requesting permission.
                client.startTrace(trace, new OnStartTraceListener() {
                    @Override
                    public void onTraceCallback(int code, String message) {
                        // The keep-alive service is started with the stored text on every trace
                        // callback whatever the code, and the code and message go back to the
                        // startTrace caller.
                        KeepAliveService.start(activity, notifyText);
                        startTraceCallback.success(true, code, message);
                    }

                    @Override
                    public void onTracePushCallback(byte type, String message) {
                    }
                });
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Releases the SDK client before the base class tears down.
        client.onDestroy();
        super.onDestroy();
    }
}
