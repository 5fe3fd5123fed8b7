/*
 * Wraps a Cordova CallbackContext so that every result sent back to JavaScript is also reported
 * through SentryUtils. Each report is tagged with the plugin's simple class name, the action and
 * the call arguments. All success and error overloads build a PluginResult and end in
 * sendPluginResult. Errors whose JSON errCode equals CODE_CANCEL are delivered but not reported.
 */
package com.zalrevio.core.base;

import android.text.TextUtils;

import com.zalrevio.core.utils.SentryUtils;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallbackContextWrapper {

    /**
     * This errCode is the one cancel sends; errors carrying it are skipped by the reporting in
     * sendPluginResult.
     */
    public static final int CODE_CANCEL = 999;

    private BaseCordovaPlugin plugin;
    private String action;
    private JSONArray params;
    private CallbackContext callbackContext;

    public CallbackContextWrapper(BaseCordovaPlugin plugin, String action, JSONArray params, CallbackContext callbackContext) {
        this.plugin = plugin;
        this.action = action;
        this.params = params;
        this.callbackContext = callbackContext;
    }

    public boolean isFinished() {
        return this.callbackContext.isFinished();
    }

    public boolean isChangingThreads() {
        return this.callbackContext.isChangingThreads();
    }

    public String getCallbackId() {
        return this.callbackContext.getCallbackId();
    }

    public void sendPluginResult(PluginResult pluginResult) {
        // The result reaches JavaScript before any reporting, so the early return for cancels only
        // skips the report.
        this.callbackContext.sendPluginResult(pluginResult);

        // 上报日志
        if (!TextUtils.isEmpty(action)) {
            // For example, plugin class CameraPlugin with action "take" gives the tag
            // "CameraPlugin_take".
            String method = String.format(Locale.getDefault(), "%s_%s", plugin.getClass().getSimpleName(), action);
            String data = pluginResult.getMessage();
            // getStatus returns an int, so it is compared with the ordinal of ERROR.
            if (pluginResult.getStatus() == PluginResult.Status.ERROR.ordinal()) {
                // 取消不上报
                try {
                    // A message that isn't a JSON object, such as a plain-string error, fails to
                    // parse here, is printed, and is still reported; optInt gives 0 when errCode
                    // is absent.
                    JSONObject object = new JSONObject(data);
                    int errCode = object.optInt("errCode");
                    if (errCode == CODE_CANCEL) {
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SentryUtils.reportError(method, getCallbackId(), data, params.toString());
            } else {
                SentryUtils.reportInfo(method, getCallbackId(), data, params.toString());
            }
        }
    }

    public void success(JSONObject message) {
        success(message, false);
    }

    public void success(JSONObject message, boolean keepCallback) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void success(String message) {
        success(message, false);
    }

    public void success(String message, boolean keepCallback) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void success(JSONArray message) {
        success(message, false);
    }

    public void success(JSONArray message, boolean keepCallback) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void success(byte[] message) {
        success(message, false);
    }

    public void success(byte[] message, boolean keepCallback) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void success(int message) {
        success(message, false);
    }

    public void success(int message, boolean keepCallback) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void success(int code, Object... objects) {
        success(false, code, objects);
    }

    /**
     * Sends the array [code, obj1, obj2, ...]; for example success(0, "a", 5) sends [0,"a",5], and
     * a null array sends just [code]. A call such as success(5) picks the int overload rather than
     * this one.
     */
    public void success(boolean isKeep, int code, Object... objects) {
        JSONArray message = new JSONArray();
        message.put(code);
        if (objects != null) {
            for (Object obj : objects) {
                message.put(obj);
            }
        }
        success(message, isKeep);
    }

    public void success() {
        success(false);
    }

    public void success(boolean isKeep) {
        // OK status with no payload.
        PluginResult result = new PluginResult(PluginResult.Status.OK);
        result.setKeepCallback(isKeep);
        sendPluginResult(result);
    }

    public void error(JSONObject message) { error(message, false); }

    public void error(JSONObject message, boolean keepCallback) {
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void error(String message) {
        error(message, false);
    }

    public void error(String message, boolean keepCallback) {
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void error(int message) {
        error(message, false);
    }

    public void error(int message, boolean keepCallback) {
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void error(int code, String msg) {
        error(code, msg, false);
    }

    public void error(int code, String msg, boolean keepCallback) {
        // For example, error(2, "busy") sends {"errCode":2,"errMsg":"busy"}; a JSONException from
        // put is only printed and the object is still sent.
        JSONObject error = new JSONObject();
        try {
            error.put("errCode", code);
            error.put("errMsg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        error(error, keepCallback);
    }

    public void cancel(String message) {
        // JavaScript still receives a normal error carrying errCode 999, but sendPluginResult
        // skips reporting it.
        error(CODE_CANCEL, message);
    }

}
