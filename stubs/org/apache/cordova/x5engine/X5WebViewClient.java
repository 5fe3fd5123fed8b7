/*
 * Stand-in for the Cordova X5 engine plugin (org.apache.cordova.x5engine), which is not served. A browser
 * engine is not rebuilt: the X5 engine's page client, over the served TBS WebViewClient.
 */
package org.apache.cordova.x5engine;

import com.tencent.smtt.sdk.WebViewClient;

public class X5WebViewClient extends WebViewClient {

    protected final X5WebViewEngine parentEngine;

    public X5WebViewClient(X5WebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }
}
