/*
 * post creates a new event for each call and publishes it on the default EventBus;
 * NotificationClickReceiver posts CLICKED only when a subscriber exists.
 */
package com.zalrevio.core.entity;

import org.greenrobot.eventbus.EventBus;

/**
 * 推送事件：收到通知、透传消息、通知被点击、出错
 */
public class NotifyEvent {

    public enum Type {
        RECEIVE, TRANSPARENT, CLICKED, ERROR
    }

    public Type type;
    public String content;

    public static void post(Type type, String content) {
        NotifyEvent event = new NotifyEvent();
        event.type = type;
        event.content = content;
        EventBus.getDefault().post(event);
    }
}
