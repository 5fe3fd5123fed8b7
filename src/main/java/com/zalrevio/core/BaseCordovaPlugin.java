/*
 * Cordova plugin base that dispatches each execute by reflection to a public method whose Action
 * value equals the action, passing the arguments and callback context. Helper overloads wrap
 * CallbackContext to send success values, error strings or objects, and error objects shaped as
 * errCode and errMsg. callback sends an array that starts with a code and can keep the callback
 * open. getUiHandler lazily creates one main-looper Handler for each plugin instance.
 */
package com.zalrevio.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalrevio.core.annotation.Action;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件基类：execute 交给 @Action 值与 action 相同的公开方法 (JSONArray, CallbackContext)；
 * void 方法视为已处理，boolean 方法的返回值原样返回，没有匹配的方法时未处理，方法抛出的异常作为错误结果返回
 */
public abstract class BaseCordovaPlugin extends CordovaPlugin {

    /**
     * Simple name of the runtime subclass, used as the log tag.
     */
    protected final String TAG = getClass().getSimpleName();

    private Handler uiHandler;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // getMethods returns only public methods, inherited ones included, in no fixed order, so a
        // non-public annotated method is never matched and only the first match found is called.
        for (Method method : getClass().getMethods()) {
            Action annotation = method.getAnnotation(Action.class);
            if (annotation == null || !annotation.value().equals(action)) {
                continue;
            }
            try {
                // The matched method must accept exactly (JSONArray, CallbackContext); invoke
                // rejects any other parameter list.
                Object result = method.invoke(this, args, callbackContext);
                // Any return type other than primitive boolean, void included, counts as handled;
                // a boolean method returning false makes Cordova treat the action as not handled.
                return method.getReturnType() != boolean.class || (Boolean) result;
            } catch (InvocationTargetException e) {
                // Exceptions thrown by the action method arrive wrapped, and the cause's message
                // ("null" when it has none) is sent as an error with errCode -1 while the call
                // still counts as handled.
                L.e(TAG, "execute " + action, e.getCause());
                error(callbackContext, getErrJson(String.valueOf(e.getCause().getMessage())));
                return true;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    protected Context getContext() {
        return cordova.getActivity();
    }

    protected Handler getUiHandler() {
        // Created on the first request and reused for the life of the plugin.
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    public void success(CallbackContext callbackContext) {
        callbackContext.success();
    }

    public void success(CallbackContext callbackContext, boolean message) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(CallbackContext callbackContext, int message) {
        callbackContext.success(message);
    }

    public void success(CallbackContext callbackContext, String message) {
        callbackContext.success(message);
    }

    public void success(CallbackContext callbackContext, JSONObject message) {
        callbackContext.success(message);
    }

    public void success(CallbackContext callbackContext, JSONArray message) {
        callbackContext.success(message);
    }

    public void error(CallbackContext callbackContext, String message) {
        callbackContext.error(message);
    }

    public void error(CallbackContext callbackContext, JSONObject message) {
        callbackContext.error(message);
    }

    public void error(CallbackContext callbackContext, int code, String message) {
        // Sends an error object with errCode set to code and errMsg set to message.
        callbackContext.error(getErrJson(code, message));
    }

    public JSONObject getErrJson(String message) {
        return getErrJson(-1, message);
    }

    public JSONObject getErrJson(int code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("errCode", code);
            // With a null message, JSONObject.put removes the key, so the object then carries only
            // errCode.
            json.put("errMsg", message);
        } catch (JSONException e) {
            L.e(TAG, "getErrJson", e);
        }
        return json;
    }

    /**
     * 回调 [code, data...]，keep 为 true 时保持回调
     */
    public void callback(int code, CallbackContext callbackContext, boolean keep, Object... data) {
        // For example, callback(1, ctx, true, "a", 2) sends [1, "a", 2] as an OK result and leaves
        // the context open for further results.
        JSONArray message = new JSONArray();
        message.put(code);
        for (Object item : data) {
            message.put(item);
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keep);
        callbackContext.sendPluginResult(result);
    }

    public void callbackResult(CallbackContext callbackContext, PluginResult pluginResult) {
        callbackContext.sendPluginResult(pluginResult);
    }
}
