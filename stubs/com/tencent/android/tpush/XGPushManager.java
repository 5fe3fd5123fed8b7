/*
 * Stand-in for Tencent XG (TPNS) push SDK's XGPushManager, which is not served.
 * There is no push server here: registering makes a device token once, keeps it and answers success.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {

    public static void registerPush(Context context, XGIOperateCallback callback) {
        SharedPreferences sp = context.getSharedPreferences(XGPushConfig.PREFS, Context.MODE_PRIVATE);
        String token = sp.getString("token", "");
        if (token.isEmpty()) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("token", token).apply();
        }
        if (callback != null) {
            callback.onSuccess(token, 0);
        }
    }
}
