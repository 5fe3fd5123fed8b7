/*
 * post wraps a code and any payload, which may be null or an Object[], in a new event and
 * publishes it on the default EventBus.
 */
package com.zalrevio.core.entity;

import org.greenrobot.eventbus.EventBus;

/**
 * 核心事件：100 关闭启动页，101 引导页关闭，102 广告图点击，103 跳过广告，1200 权限获取失败
 */
public class CoreEvent {

    public int code;
    public Object data;

    public static void post(int code, Object data) {
        CoreEvent event = new CoreEvent();
        event.code = code;
        event.data = data;
        EventBus.getDefault().post(event);
    }
}
