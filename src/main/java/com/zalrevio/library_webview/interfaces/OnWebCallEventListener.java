/*
 * Callback for the web container's closing, passing a string payload.
 */
package com.zalrevio.library_webview.interfaces;

public interface OnWebCallEventListener {

    /**
     * 容器关闭
     */
    void onWebClosed(String payload);
}
