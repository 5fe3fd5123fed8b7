/*
 * Stand-in for Huawei HMS push's PushReceiver, which is not served. No push server is rebuilt: its broadcasts
 * are turned into the callbacks a project receiver overrides:
 *   ACTION_TOKEN ("token" extra)        -> onToken
 *   ACTION_PUSH_MSG ("msg" extra, text) -> onPushMsg with the UTF-8 bytes and the extras
 *   ACTION_EVENT                        -> onEvent(NOTIFICATION_OPENED) with the extras
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

public class PushReceiver extends BroadcastReceiver {

    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_PUSH_MSG = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_EVENT = "com.huawei.intent.action.PUSH";

    public enum Event {
        NOTIFICATION_OPENED
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        if (ACTION_TOKEN.equals(intent.getAction())) {
            onToken(context, extras.getString("token"));
        } else if (ACTION_PUSH_MSG.equals(intent.getAction())) {
            String msg = extras.getString("msg", "");
            onPushMsg(context, msg.getBytes(StandardCharsets.UTF_8), extras);
        } else if (ACTION_EVENT.equals(intent.getAction())) {
            onEvent(context, Event.NOTIFICATION_OPENED, extras);
        }
    }

    public void onToken(Context context, String token) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }
}
