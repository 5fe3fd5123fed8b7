/*
 * Callbacks a host implements to receive page events: image long-press, load errors, progress,
 * finished loads and received titles.
 */
package com.zalrevio.library_cordova_webview.utils;

/**页面事件监听*/
public interface ClientInterface {
    /**长按图片*/
    void onWebImageLongClick(String url);

    void onReceivedError(int errorCode, String description, String failingUrl);

    void onProgressChanged(int progress);

    void onPageFinished(String url);

    void onReceivedTitle(String title);

}
