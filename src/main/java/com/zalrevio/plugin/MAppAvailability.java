/*
 * Cordova plugin that checks whether another app or URI handler is present and launches it. check
 * accepts either a URI, recognised by a colon, or a package name, and answers 1 or 0. openApp
 * accepts a URI string or a JSON object that Gson maps onto Option. It then builds the launch
 * Intent, attaches the token and extra strings, and starts it in a new task.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackContextWrapper;
import com.zalrevio.core.utils.GsonInit;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MAppAvailability extends BaseCordovaPlugin {

    /**
     * Target of openApp's object form: package, optional activity class, and two strings passed on
     * as Intent extras.
     */
    private static class Option {

        private String pkgName;
        private String atyName;
        private String token;
        private String extra;

        public String getPkgName() {
            return pkgName;
        }

        public void setPkgName(String pkgName) {
            this.pkgName = pkgName;
        }

        public String getAtyName() {
            return atyName;
        }

        public void setAtyName(String atyName) {
            this.atyName = atyName;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getExtra() {
            return extra;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }
    }

    private enum Action {
        check,
        openApp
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
            case check:
                String str = params.getString(0);
                if (TextUtils.isEmpty(str)) {
                    contextCallback.error("params must not be empty");
                    return true;
                }
                // A string such as "geo:0,0" contains a colon, so it is treated as a URI and
                // answered 1 when at least one activity can handle ACTION_VIEW for it.
                if (str.contains(":")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                        List<ResolveInfo> resolveInfos = activity.getPackageManager().queryIntentActivities(intent, 0);
                        contextCallback.success(resolveInfos.isEmpty() ? 0 : 1);
                    } catch (Exception e) {
                        contextCallback.error(e.getMessage());
                    }
                    return true;
                }
                try {
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(str,
                            PackageManager.GET_ACTIVITIES);
                    // An uninstalled package throws NameNotFoundException, which becomes a success
                    // value of 0, not an error; other exceptions are reported as errors.
                    contextCallback.success(packageInfo == null ? 0 : 1);
                } catch (Exception e) {
                    if (e instanceof PackageManager.NameNotFoundException) {
                        contextCallback.success(0);
                    } else {
                        contextCallback.error(e.getMessage());
                    }
                }
                break;
            case openApp:
                // get throws JSONException when no first argument exists; the branch is chosen by
                // the argument's runtime type.
                Object obj = params.get(0);
                if (obj instanceof String) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) obj));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        contextCallback.success();
                    } catch (Exception e) {
                        contextCallback.error(e.getMessage());
                    }
                } else if (obj instanceof JSONObject) {
                    Option option = GsonInit.fromJson(obj.toString(), Option.class);
                    if (TextUtils.isEmpty(option.getPkgName())) {
                        contextCallback.error("pkgName must not be empty");
                        return true;
                    }
                    Intent intent;
                    // Without an activity name the package's launch Intent is used, which is null
                    // when the package is absent or has no launcher entry.
                    if (TextUtils.isEmpty(option.getAtyName())) {
                        intent = activity.getPackageManager().getLaunchIntentForPackage(option.getPkgName());
                        if (intent == null) {
                            contextCallback.error(option.getPkgName() + " not installed");
                            return true;
                        }
                    } else {
                        // With an activity name an explicit component is built; it is rejected
                        // only when it resolves and is marked not exported.
                        intent = new Intent();
                        intent.setClassName(option.getPkgName(), option.getAtyName());
                        ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(intent, 0);
                        if (resolveInfo != null && resolveInfo.activityInfo != null
                                && !resolveInfo.activityInfo.exported) {
                            contextCallback.error(option.getAtyName() + " not exported");
                            return true;
                        }
                    }
                    // Both extras are set even when null; the second one goes under a fixed key of
                    // its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("token", option.getToken());
                    intent.putExtra("mingyuan", option.getExtra());
                    activity.startActivity(intent);
                    contextCallback.success();
                } else {
                    // Numbers, arrays or other JSON values end here, with the whole argument array
                    // quoted in the error.
                    contextCallback.error("params is invalid, params: " + params);
                }
                break;
        }
        return true;
    }

}
