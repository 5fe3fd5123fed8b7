/*
 * Sets up a Cordova WebView that runs on the X5 engine and forwards its page events to a
 * ClientInterface, with the same steps as ClientForSystem but using X5 types. init allows mixed
 * content on Lollipop and later, turns on zoom without on-screen buttons when the config allows
 * it, installs the nested clients and listens for long presses on images. The nested clients call
 * their Cordova X5 base methods first and then forward error, page-finished, title and progress
 * events to the interface when it is non-null.
 */
package com.zalrevio.plugin.cordova_webview;

import android.os.Build;
import android.view.View;

import com.zalrevio.library_cordova_webview.bean.WebConfig;
import com.zalrevio.library_cordova_webview.utils.ClientInterface;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.x5engine.X5WebChromeClient;
import org.apache.cordova.x5engine.X5WebView;
import org.apache.cordova.x5engine.X5WebViewClient;
import org.apache.cordova.x5engine.X5WebViewEngine;

public class ClientForX5 {


    /**
     * appView must be backed by the X5 engine, or the X5WebView and X5WebViewEngine casts throw
     * ClassCastException; config must be non-null.
     */
    public static void init(CordovaWebView appView, final ClientInterface clientInterface, WebConfig config) {
        final X5WebView webView = (X5WebView) appView.getView();

        WebSettings webSettings = webView.getSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mode constant comes from the platform's android.webkit.WebSettings while the
            // setter belongs to the X5 settings object.
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // When zoom is off in the config, the X5 defaults are kept.
        if (config.isSupportZoom()) {
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false); // 隐藏缩放控件
        }

        // Both clients replace the ones Cordova installed, but extend Cordova's X5 classes so its
        // behaviour still runs through super.
        webView.setWebViewClient(new WebViewClient((X5WebViewEngine) appView.getEngine(), clientInterface));

        webView.setWebChromeClient(new WebChromeClient((X5WebViewEngine) appView.getEngine(), clientInterface));

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Hit testing runs only when there is an interface to notify.
                if (clientInterface != null) {
                    WebView.HitTestResult result = webView.getHitTestResult();
                    switch (result.getType()) {
                        case WebView.HitTestResult.IMAGE_TYPE:
                        case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                        case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
                            // For the image hit types, getExtra carries the image URL that is
                            // handed to the interface.
                            clientInterface.onWebImageLongClick(result.getExtra());
                            break;
                        default:
                            break;
                    }
                }

                // false lets the default long-press behaviour continue after the callback.
                return false;
            }
        });


    }

    /**
     * Relays load errors and finished pages to the interface after Cordova's X5 handling.
     */
    private static class WebViewClient extends X5WebViewClient {
        private ClientInterface clientInterface;

        WebViewClient(X5WebViewEngine parentEngine, ClientInterface clientInterface) {
            super(parentEngine);
            this.clientInterface = clientInterface;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (clientInterface != null) {
                clientInterface.onReceivedError(errorCode, description, failingUrl);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (clientInterface != null) {
                clientInterface.onPageFinished(url);
            }
        }
    }

    /**
     * Relays page titles and progress to the interface after Cordova's X5 handling.
     */
    private static class WebChromeClient extends X5WebChromeClient {
        private ClientInterface clientInterface;

        WebChromeClient(X5WebViewEngine parentEngine, ClientInterface clientInterface) {
            super(parentEngine);
            this.clientInterface = clientInterface;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (clientInterface != null) {
                clientInterface.onReceivedTitle(title);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (clientInterface != null) {
                clientInterface.onProgressChanged(newProgress);
            }
        }
    }
}
