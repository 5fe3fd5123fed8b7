/*
 * Receives Xiaomi push callbacks. Pass-through message content goes straight to HandleCustomMsg as
 * the payload. Arrived and clicked notification messages are only logged.
 */
package com.zalrevio.plugin.xgpush;

import android.content.Context;

import com.zalrevio.core.L;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class MiMessageReceiver extends PushMessageReceiver {
    public static final String TAG = "MiMessageReceiver";


    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {//接收透传消息
        // Unlike the HMS receiver, the content is used as is and not unwrapped from an outer JSON
        // object. Handling runs before logging.
        HandleCustomMsg.handleCustomMsg(context, message.getContent());
        L.d(TAG, "小米收到透传消息:" + message.toString());
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {//通知消息到达
        L.d(TAG, "小米收到推送消息:" + message.toString());
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {//点击通知结果
        L.d(TAG, "小米点击推送消息:" + message.toString());
    }

}
