/*
 * Stand-in for the Cordova X5 engine plugin (org.apache.cordova.x5engine), which is not served. A browser
 * engine is not rebuilt: the X5 engine's chrome client, over the served TBS WebChromeClient.
 */
package org.apache.cordova.x5engine;

import com.tencent.smtt.sdk.WebChromeClient;

public class X5WebChromeClient extends WebChromeClient {

    protected final X5WebViewEngine parentEngine;

    public X5WebChromeClient(X5WebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }
}
