/*
 * Exposes the guide screen to the web layer as a Cordova plugin. "show" launches the guide
 * activity and reports an open code at once, then a close code when the activity returns
 * RESULT_OK. The other two actions store a guide version number in preferences and return it
 * beside the value from string resources. The callback context is stored on every call, so the
 * close report goes to the most recent caller.
 */
package com.zalrevio.plugin.guide;

import android.app.Activity;
import android.content.Intent;

import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.core.util.ResourceUtils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MGuidePagerPlugin extends MCordovaPlugin {

    private static final String ACTION_UPDATE_VALUE = "updateValue";
    /*show guide immediately*/
    private static final String ACTION_SHOW = "show";
    private static final String ACTION_SHOW_VALUE = "showValue";

    private static final int OPEN_CODE = 1;
    private static final int COLSE_CODE = 2;

    private CallbackContext mCallbackContext;

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean handle = true;
        // Overwritten on every action, so any later call, even an unrelated one, redirects where
        // the close event is sent.
        mCallbackContext = callbackContext;
        if (ACTION_SHOW.equals(action)) {
            launchGuideActivity();
        } else if (ACTION_UPDATE_VALUE.equals(action)) {
            int value = args.getInt(0);
            PrefsUtils.putInt(getContext(), "guide_version_code", value);
            success(callbackContext);
        } else if (ACTION_SHOW_VALUE.equals(action)) {
            // Reports both values so the web side can compare the stored version with the
            // configured one and decide whether to show the guide.
            int value = PrefsUtils.getInt(getContext(), "guide_version_code");
            String guideCodeValue = getContext().getString(ResourceUtils.string(getContext(), "guide_version_code"));
            JSONObject result = new JSONObject();
            result.put("currentValue", value);
            result.put("configJsonValue", guideCodeValue);
            success(callbackContext, result);
        } else {
            // Returning false tells Cordova the action is unknown.
            handle = false;
        }
        return handle;
    }

    private void launchGuideActivity() {
        Intent intent = new Intent();
        intent.setClass(getContext(), GuideActivity.class);
        // 10014 must match the check in onActivityResult, or the close callback never fires.
        cordova.startActivityForResult(MGuidePagerPlugin.this, intent, 10014);
        callback(OPEN_CODE, mCallbackContext, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        L.d(TAG, "requestCode:" + requestCode + ", resultCode:" + resultCode);
        // Any result other than RESULT_OK, such as the user backing out, sends no close callback.
        if (resultCode == Activity.RESULT_OK && requestCode == 10014) {
            callback(COLSE_CODE, mCallbackContext, true);
        }
    }
}
