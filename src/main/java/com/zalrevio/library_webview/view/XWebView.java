/*
 * WebView subclass that adds two hooks. One is a long-press listener that fires only on images.
 * The other is a JavaScript object named webView whose closeWebview methods pass an optional
 * payload to a listener on the anchor activity's UI thread. setAnchorActivity must be called
 * before the page calls closeWebview, because the call needs an activity to post to.
 */
package com.zalrevio.library_webview.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalrevio.library_webview.interfaces.OnWebCallEventListener;
import com.zalrevio.library_webview.interfaces.OnWebImageLongClickListener;

/**
 * 网页容器的 WebView：图片长按回调；网页可通过 JS 接口 "webView" 的 closeWebview() / closeWebview(payload) 关闭容器
 */
public class XWebView extends WebView {

    private Activity anchorActivity;

    public XWebView(Context context) {
        super(context);
    }

    public XWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnchorActivity(Activity activity) {
        this.anchorActivity = activity;
    }

    public void setOnWebImageLongClickListener(final OnWebImageLongClickListener listener) {
        setOnLongClickListener(v -> {
            int type = getHitTestResult().getType();
            // Returning false for other hit types lets the default long-press handling run.
            if (type == HitTestResult.IMAGE_TYPE || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                listener.onWebImageLongClick(XWebView.this);
                return true;
            }
            return false;
        });
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface", "SetJavaScriptEnabled"})
    public void setOnWebCallEventListener(final OnWebCallEventListener listener) {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void closeWebview() {
                // The no-argument form delivers a null payload.
                closeWebview(null);
            }

            @JavascriptInterface
            public void closeWebview(final String payload) {
                // JavaScript interface methods run on a background thread, so the listener is
                // posted to the UI thread.
                anchorActivity.runOnUiThread(() -> listener.onWebClosed(payload));
            }
        }, "webView");
    }
}
