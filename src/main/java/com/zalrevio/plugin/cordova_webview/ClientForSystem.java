/*
 * Configures a Cordova system-engine WebView and forwards its page events to a ClientInterface.
 * init allows mixed content in compatibility mode on Lollipop and later, turns on pinch zoom
 * without on-screen buttons when the config asks for it, installs the two nested clients and adds
 * a long-press listener for images. Each nested client lets the Cordova base class handle a
 * callback first, then passes the error, page-finished, title or progress data on to the interface
 * when it is non-null.
 */
package com.zalrevio.plugin.cordova_webview;

import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalrevio.library_cordova_webview.bean.WebConfig;
import com.zalrevio.library_cordova_webview.utils.ClientInterface;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class ClientForSystem {


    /**
     * appView must use the system engine, or the casts of its view and engine throw
     * ClassCastException; config must be non-null.
     */
    public static void init(CordovaWebView appView, final ClientInterface clientInterface, WebConfig config) {

        final SystemWebView webView = (SystemWebView) appView.getView();

        WebSettings webSettings = webView.getSettings();

        // setMixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Without zoom support in the config, the WebView's default zoom settings are left
        // unchanged.
        if (config.isSupportZoom()) {
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false); // 隐藏缩放控件
        }

        // Subclassing Cordova's clients keeps the engine's own page handling through the super
        // calls while adding the forwarding.
        webView.setWebViewClient(new WebViewClient((SystemWebViewEngine) appView.getEngine(), clientInterface));

        webView.setWebChromeClient(new WebChromeClient((SystemWebViewEngine) appView.getEngine(), clientInterface));

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With no interface, a long press falls straight through to the default handling.
                if (clientInterface != null) {
                    WebView.HitTestResult result = webView.getHitTestResult();
                    switch (result.getType()) {
                        case WebView.HitTestResult.IMAGE_TYPE:
                        case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                        case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
                            // For these three image hit types, getExtra holds the image URL.
                            clientInterface.onWebImageLongClick(result.getExtra());
                            break;
                        default:
                            break;
                    }
                }
                // Returning false leaves the long press unconsumed, so the WebView's default
                // handling still runs.
                return false;
            }
        });
    }

    /**
     * Forwards load errors and finished pages after Cordova's own handling.
     */
    private static class WebViewClient extends SystemWebViewClient {
        private ClientInterface clientInterface;

        WebViewClient(SystemWebViewEngine parentEngine, ClientInterface clientInterface) {
            super(parentEngine);
            this.clientInterface = clientInterface;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Calling super first keeps Cordova's error handling before the interface is notified.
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
     * Forwards page titles and load progress after Cordova's own handling.
     */
    private static class WebChromeClient extends SystemWebChromeClient {
        private ClientInterface clientInterface;

        WebChromeClient(SystemWebViewEngine parentEngine, ClientInterface clientInterface) {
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
            // newProgress is passed on unchanged, as the WebView reports it, from 0 to 100.
            super.onProgressChanged(view, newProgress);
            if (clientInterface != null) {
                clientInterface.onProgressChanged(newProgress);
            }
        }
    }


}
