/*
 * Stand-in for Tencent XG (TPNS) push SDK's receiver base, which is not served. No push server is rebuilt:
 * a message is delivered here by the broadcast ACTION_PUSH_MESSAGE with the extras "type" ("notification"
 * for a notification message, anything else for a pass-through text message), "title" and "content".
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            return;
        }
        XGPushTextMessage message = new XGPushTextMessage(intent.getStringExtra("title"), intent.getStringExtra("content"));
        if ("notification".equals(intent.getStringExtra("type"))) {
            onNotificationMessage(context, message);
        } else {
            onTextMessage(context, message);
        }
    }

    public abstract void onNotificationMessage(Context context, XGPushTextMessage message);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);
}
