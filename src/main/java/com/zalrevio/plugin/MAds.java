/*
 * Cordova plugin that stores where ad content lives and opens an ad page from an image file.
 * savePath writes the path and its config JSON into AppPrefs, which is obtained once in
 * initialize. openAdPage reads an image path and an optional AdsConfig from the call arguments and
 * starts AdsActivity.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackContextWrapper;
import com.zalrevio.core.entity.AdsConfig;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.plugin.ads.AdsActivity;

import java.io.File;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MAds extends BaseCordovaPlugin {

    private enum Action {
        savePath,
        openAdPage
    }

    private AppPrefs appPrefs;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
    }

    @Override
    protected boolean onExecute(String actionStr, JSONArray params, CallbackContextWrapper contextCallback) throws JSONException {
        Action action;
        try {
            action = Action.valueOf(actionStr);
        } catch (IllegalArgumentException e) {
            return false;
        }

        switch (action) {
            case savePath: {
                // getString throws JSONException when the first argument is missing; an empty
                // string clears both the stored path and the config.
                String adsPath = params.getString(0);
                if (TextUtils.isEmpty(adsPath)) {
                    appPrefs.setAdsPath("");
                    appPrefs.setAdsConfig("");
                } else {
                    // The path is relative to the app's internal files directory, e.g. "ads"
                    // becomes <filesDir>/ads; if it does not exist the error is returned and the
                    // previous prefs stay untouched.
                    File file = new File(activity.getFilesDir(), adsPath);
                    if (!file.exists()) {
                        contextCallback.error("路径错误");
                        return true;
                    }
                    appPrefs.setAdsPath(file.getAbsolutePath());
                    JSONObject adsConfig = params.optJSONObject(1);
                    // A missing config object is stored as an empty string, never as the text
                    // null.
                    appPrefs.setAdsConfig(null == adsConfig ? "" : adsConfig.toString());
                }
                contextCallback.success();
            }
            break;
            case openAdPage: {
                String imgPath = FileManager.getAbsolutePath(params.getString(0));
                if (TextUtils.isEmpty(imgPath)) {
                    contextCallback.error("路径不能为空");
                    return true;
                }
                File file = new File(imgPath);
                if (!file.exists()) {
                    contextCallback.error("图片不存在");
                    return true;
                }
                // Defaults apply when no config object is given; otherwise Gson builds the config
                // from the JSON text.
                AdsConfig config = new AdsConfig();
                JSONObject configJson = params.optJSONObject(1);
                if (null != configJson) {
                    config = GsonInit.fromJson(configJson.toString(), AdsConfig.class);
                }
                AdsActivity.start(cordova.getActivity(), file, config, true);
                contextCallback.success();
            }
            break;
        }
        return true;
    }

}
