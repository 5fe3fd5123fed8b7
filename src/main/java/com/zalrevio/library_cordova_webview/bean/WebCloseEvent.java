/*
 * Wraps any payload in an event and publishes it on the default EventBus, so subscribers can react
 * when a web page closes.
 */
package com.zalrevio.library_cordova_webview.bean;

import org.greenrobot.eventbus.EventBus;

/**
 * 页面关闭事件
 */
public class WebCloseEvent {
    private Object params;

    public static void post(Object params) {
        WebCloseEvent event = new WebCloseEvent();
        event.setParams(params);
        EventBus.getDefault().post(event);
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }
}
