/*
 * Shows a guide screen and stores a guide value for the front end. onExecute maps the action name
 * to the private Action enum and returns false for unknown names. show starts GuideActivity with
 * request code 10100, keeps the callback and reports OPEN_CODE at once. onActivityResult later
 * reports CLOSE_CODE on that kept callback. updateValue and showValue use the AppPrefs fetched in
 * initialize, so initialize must run first.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.content.Intent;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackContextWrapper;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.plugin.guide.GuideActivity;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：启动第一次启动app向导页的插件实现
 */

public class MGuidePagerPlugin extends BaseCordovaPlugin {

    /**
     * Codes sent on the kept show callback: 1 once the guide is launched, 2 once it returns.
     */
    private static final int OPEN_CODE = 1;
    private static final int CLOSE_CODE = 2;
    /**
     * Callback of the latest show call; each show replaces it, so only the newest caller hears the
     * close.
     */
    private CallbackContextWrapper keepContextCallback;
    private AppPrefs appPrefs;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackContextWrapper contextCallback) throws JSONException {
        Action inAction;
        try {
            // valueOf is case-sensitive and must match an enum constant exactly.
            inAction = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        switch (inAction) {
            case show:
                keepContextCallback = contextCallback;
                Intent intent = new Intent(cordova.getActivity(), GuideActivity.class);
                // 10100 must match the check in onActivityResult, or the close is never reported.
                cordova.startActivityForResult(this, intent, 10100);    //注意requestCode
                keepContextCallback.success(true, OPEN_CODE);
                break;
            case updateValue:
                // Argument 0 must be an int; otherwise getInt throws JSONException out of
                // onExecute.
                appPrefs.setGuideValue(args.getInt(0));
                contextCallback.success();
                break;
            case showValue:
                JSONObject data = new JSONObject();
                data.put("currentValue", appPrefs.getGuideValue());
                // Returns the stored value next to the guide_version_code string resource.
                data.put("configJsonValue", ResFinder.string(cordova.getActivity(), "guide_version_code"));
                contextCallback.success(data);
                break;
        }
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK counts, so a cancelled guide sends no CLOSE_CODE.
        if (requestCode == 10100 && resultCode == Activity.RESULT_OK) {
            if (keepContextCallback != null) {
                keepContextCallback.success(true, CLOSE_CODE);
            }
        }
    }

    private enum Action {
        show,
        updateValue,
        showValue
    }
}
