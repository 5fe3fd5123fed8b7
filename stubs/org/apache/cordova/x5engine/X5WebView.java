/*
 * Stand-in for the Cordova X5 engine plugin (org.apache.cordova.x5engine), which is not served. A browser
 * engine is not rebuilt: the X5 view is the served TBS WebView; where X5 is not installed (as under Robolectric) the app
 * runs Cordova's system engine and this class is not used.
 */
package org.apache.cordova.x5engine;

import android.content.Context;

import com.tencent.smtt.sdk.WebView;

public class X5WebView extends WebView {

    public X5WebView(Context context) {
        super(context);
    }
}
