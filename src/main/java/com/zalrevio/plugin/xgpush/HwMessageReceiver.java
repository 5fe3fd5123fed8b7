/*
 * Receives HMS push callbacks. Tokens and events are only logged. Pass-through messages are
 * decoded as UTF-8 JSON, and their content field is handed to HandleCustomMsg.
 */
package com.zalrevio.plugin.xgpush;

import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.support.api.push.PushReceiver;
import com.zalrevio.core.L;

import org.json.JSONObject;

public class HwMessageReceiver extends PushReceiver {
    public static final String TAG = "HwMessageReceiver";

    @Override
    public void onToken(Context context, String token) {
        L.d(TAG, "华为token:" + token);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {//接收透传消息
        try {
            String content = new String(msg, "UTF-8");
            L.d(TAG, "华为收到透传消息" + content);
            // The content field holds the actual payload JSON. Decode or parse errors at this
            // level are printed and dropped, so they never reach the listener.
            HandleCustomMsg.handleCustomMsg(context, new JSONObject(content).optString("content"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        super.onEvent(context, event, extras);
        L.d(TAG, "华为点击事件" + extras.toString());
    }
}
