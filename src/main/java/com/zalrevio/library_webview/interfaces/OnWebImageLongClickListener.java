/*
 * Callback invoked with the WebView whose image received a long press.
 */
package com.zalrevio.library_webview.interfaces;

import android.webkit.WebView;

public interface OnWebImageLongClickListener {

    void onWebImageLongClick(WebView webView);

}
