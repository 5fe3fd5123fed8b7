/*
 * Turns incoming XG push messages into NotifyEvent posts; notification messages also put an entry
 * in the status bar first.
 */
package com.zalrevio.plugin.xinge;

import android.content.Context;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushTextMessage;
import com.zalrevio.core.entity.NotifyEvent;
import com.zalrevio.core.entity.NotifyInfo;
import com.zalrevio.core.utils.NotifyHelper;

/**
 * 信鸽推送消息：通知消息显示到通知栏并交给网页，透传消息直接交给网页
 */
public class XGPushReceiver extends XGPushBaseReceiver {

    @Override
    public void onNotificationMessage(Context context, XGPushTextMessage message) {
        // The content is passed both as the direct argument and, together with the title, inside
        // NotifyInfo.
        NotifyHelper.notify(context, message.getContent(), new NotifyInfo(message.getTitle(), message.getContent()));
        NotifyEvent.post(NotifyEvent.Type.RECEIVE, message.getContent());
    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        // TRANSPARENT carries only the content, and the title is dropped.
        NotifyEvent.post(NotifyEvent.Type.TRANSPARENT, message.getContent());
    }
}
