/*
 * Opens the given order URL in a JavaScript-enabled WebView and reports the result once through
 * WebEvent.ALIPAY, then finishes. The first URL the page tries to navigate to is intercepted
 * rather than loaded, and it is posted as the payment link. A failed main-frame load posts the
 * event with no URL. The answered flag makes only the first of these outcomes count.
 */
package com.zalrevio.library_webview.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrevio.library_webview.bean.WebEvent;

/**
 * 支付宝下单：在看不见的网页中打开下单地址，第一次跳转的地址即支付链接（WebEvent 5 带地址），加载失败时 WebEvent 5 不带地址
 */
public class ALiPayActivity extends Activity {

    private static final String URL = "url";

    private boolean answered;

    public static void start(Activity activity, String url) {
        activity.startActivity(new Intent(activity, ALiPayActivity.class).putExtra(URL, url));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                answer(url);
                // Returning true keeps the WebView from loading the link itself.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors from sub-resources such as images are ignored; only a failed page load
                // ends the flow.
                if (request.isForMainFrame()) {
                    answer(null);
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(URL));
    }

    private void answer(String payUrl) {
        // Without this guard, a redirect followed by an error, or several redirects, would post
        // more than once and call finish again.
        if (answered) {
            return;
        }
        answered = true;
        if (payUrl == null) {
            WebEvent.post(WebEvent.ALIPAY);
        } else {
            WebEvent.post(WebEvent.ALIPAY, payUrl);
        }
        finish();
    }
}
