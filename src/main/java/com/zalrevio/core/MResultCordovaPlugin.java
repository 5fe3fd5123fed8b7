/*
 * Plugin base that records the action and callback context of the latest call, so that results
 * arriving later, such as from another Activity, can reply through success and error. onExecute
 * stores both and then hands off to the abstract two-argument overload. When state is saved, the
 * action goes under a fixed key before the subclass adds its own entries. On restore, the action
 * is read back with the callback context that Cordova supplies, before the subclass hook runs.
 */
package com.zalrevio.core;

import android.os.Bundle;

import com.zalrevio.core.exception.MArgumentException;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 插件基类：保存本次调用的 CallbackContext 与 action，供界面结果返回时使用；
 * Cordova 的状态保存与恢复交给 onSaveInstanceState(Bundle) / onRestoreInstanceState(Bundle)
 */
public abstract class MResultCordovaPlugin extends MCordovaPlugin {

    private static final String KEY_ACTION = "m_result_action";

    private CallbackContext callbackContext;
    private String action;

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException {
        // Both fields are overwritten on every call, so a second call made before the first result
        // arrives sends later success or error replies to the newer callback.
        this.action = action;
        this.callbackContext = callbackContext;
        return onExecute(action, args);
    }

    public abstract boolean onExecute(String action, JSONArray args) throws JSONException, MArgumentException;

    public CallbackContext getCallbackContext() {
        return callbackContext;
    }

    public String getAction() {
        return action;
    }

    public void success(String message) {
        success(callbackContext, message);
    }

    public void error(int code, String message) {
        error(callbackContext, code, message);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putString(KEY_ACTION, action);
        onSaveInstanceState(state);
        return state;
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        this.action = state.getString(KEY_ACTION);
        onRestoreInstanceState(state);
    }

    public void onSaveInstanceState(Bundle bundle) {
    }

    protected void onRestoreInstanceState(Bundle state) {
    }
}
