/*
 * Receiver for notification taps. It reads the content extra, posts a CLICKED NotifyEvent only
 * when EventBus has a NotifyEvent subscriber, and then always opens the launch activity with the
 * same content.
 */
package com.zalrevio.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrevio.core.entity.NotifyEvent;
import com.zalrevio.core.utils.NotifyHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * 通知被点击：网页在监听时交给监听，并打开应用；应用未运行时由启动页带上 notify_content 保存待处理
 */
public class NotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String content = intent.getStringExtra(NotifyHelper.NOTIFY_CONTENT);
        if (EventBus.getDefault().hasSubscriberForEvent(NotifyEvent.class)) {
            NotifyEvent.post(NotifyEvent.Type.CLICKED, content);
        }
        NotifyHelper.openLaunchActivity(context, content);
    }
}
