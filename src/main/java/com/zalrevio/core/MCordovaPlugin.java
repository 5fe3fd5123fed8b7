/*
 * Base for plugins that implement onExecute instead of execute. execute turns thrown exceptions
 * into an error callback, so an action that throws still reports to its callback.
 */
package com.zalrevio.core;

import com.zalrevio.core.exception.MArgumentException;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 插件基类：execute 交给 onExecute，参数错误和其他异常作为错误结果返回
 */
public abstract class MCordovaPlugin extends BaseCordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            return onExecute(action, args, callbackContext);
        } catch (MArgumentException e) {
            error(callbackContext, getErrJson(e.getMessage()));
        } catch (Exception e) {
            // Any other exception, JSONException included, is logged and reported. String.valueOf
            // turns a null message into "null".
            L.e(TAG, "execute " + action, e);
            error(callbackContext, getErrJson(String.valueOf(e.getMessage())));
        }
        // Returning true after an error tells Cordova the action was handled. The default false
        // from onExecute marks the action as unknown.
        return true;
    }

    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException {
        return false;
    }
}
