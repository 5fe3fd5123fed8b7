/*
 * Base class for Cordova plugins. execute stores the action, the arguments and a reporting
 * CallbackContextWrapper in fields, then delegates to the abstract onExecute. Permission requests
 * go through a lazily built AppPermission that reports back through the four PermissionWatcher
 * callbacks. rationale and denied both funnel into refusal, and subclasses override these no-op
 * hooks as needed. A lazily created loading dialog and a UI-thread helper are shared with
 * subclasses.
 */
package com.zalrevio.core.base;

import android.app.Activity;
import android.app.Dialog;
import androidx.annotation.NonNull;

import com.zalrevio.core.utils.DialogHelper;
import com.zalrevio.core.utils.permission.AppPermission;
import com.zalrevio.core.utils.permission.PermissionWatcher;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public abstract class BaseCordovaPlugin extends CordovaPlugin implements
        PermissionWatcher.OnGranted,
        PermissionWatcher.OnRationale,
        PermissionWatcher.OnDenied,
        PermissionWatcher.OnCancel {

    protected Activity activity;
    /**
     * These three fields are overwritten on every execute call, so they describe only the most
     * recent call.
     */
    protected String actionStr;
    protected CallbackContextWrapper contextCallback;
    protected JSONArray params;
    protected AppPermission appPermission;

    private Dialog loadDialog;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.actionStr = action;
        this.params = args;
        // The wrapper delivers results like the plain CallbackContext and also reports each one
        // through SentryUtils.
        this.contextCallback = new CallbackContextWrapper(this, action, args, callbackContext);
        return onExecute(this.actionStr, this.params, this.contextCallback);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
            throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        // Results are forwarded only after requestPermission has created appPermission; before
        // that, nothing is forwarded.
        if (appPermission != null) {
            appPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

//###########################################	AppPermission Callback	############################
    @Override
    public void granted(int requestCode) {
        // Do nothing, this is designed to be overwrite.
    }

    @Override
    public void rationale(int requestCode, String[] permissions) {
        // A rationale prompt is treated the same as a denial, so subclasses handle both in
        // refusal.
        refusal(requestCode, permissions);
    }

    @Override
    public void denied(int requestCode, String[] permissions) {
        refusal(requestCode, permissions);
    }

    @Override
    public void cancel(int requestCode) {
        // Do nothing, this is designed to be overwrite.
    }

    protected void refusal(int code, String[] perms) {
        // Do nothing, this is designed to be overwrite.
    }

    protected abstract boolean onExecute(String action, JSONArray params, CallbackContextWrapper contextWrapper)
            throws JSONException;

    protected void requestPermission(int requestCode, @NonNull String... permissions) {
        // AppPermission is built on first use and reused, with this plugin wired as the target of
        // all four callbacks.
        if (appPermission == null) {
            appPermission = new AppPermission.Builder()
                    .setCordovaPlugin(this)
                    .setOnGranted(this)
                    .setOnRationale(this)
                    .setOnCancel(this)
                    .setOnDenied(this)
                    .build();
        }
        appPermission.requestPermission(requestCode, permissions);
    }

    protected void showLoadDialog() {
        // One dialog exists per plugin instance and is created on the first show.
        if (loadDialog == null) {
            loadDialog = DialogHelper.generateLoadDialog(activity);
        }
        loadDialog.show();
    }

    protected void hideLoadDialog() {
        // Does nothing if the dialog was never shown.
        if (loadDialog != null) {
            loadDialog.dismiss();
        }
    }

    protected void runOnUiThread(Runnable runnable) {
        // Relies on the activity captured in initialize, so it needs initialize to have run first.
        activity.runOnUiThread(runnable);
    }

}
