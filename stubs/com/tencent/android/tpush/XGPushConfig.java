/*
 * Stand-in for Tencent XG (TPNS) push SDK's XGPushConfig, which is not served.
 * Keeps the device token that XGPushManager.registerPush made on this device.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

    static final String PREFS = "xg_push_stand_in";

    public static String getToken(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", "");
    }
}
