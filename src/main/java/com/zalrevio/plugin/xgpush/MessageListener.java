/*
 * Callbacks through which the push handlers report pass-through messages, shown notifications,
 * taps and errors.
 */
package com.zalrevio.plugin.xgpush;

public interface MessageListener {
    public void onTransparentMessage(String message);//透传消息

    public void onReceive(String message);//接收消息

    public void onNotificationClicked(String message);//通知消息点击回调;

    public void onError(String errorMsg);//监听出错处理
}
