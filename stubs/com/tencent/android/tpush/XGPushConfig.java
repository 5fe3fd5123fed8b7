/*
 * Stand-in for Tencent XG (TPNS) push SDK's XGPushConfig, which is not served.
 * Keeps the device token that XGPushManager.registerPush made on this device.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

    static final String PREFS = "xg_push_stand_in";

    // the vendor channels and debug switches configure the real SDK's connection; there is none here

    public static void enableOtherPush(Context context, boolean enable) {
    }

    public static void setMiPushAppId(Context context, String appId) {
    }

    public static void setMiPushAppKey(Context context, String appKey) {
    }

    public static void setMzPushAppId(Context context, String appId) {
    }

    public static void setMzPushAppKey(Context context, String appKey) {
    }

    public static void setHuaweiDebug(boolean debug) {
    }

    public static void enableDebug(Context context, boolean debug) {
    }

    public static String getToken(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", "");
    }
}
