/*
 * Opens a web page with a zoom transition that starts from an image rectangle given by the caller,
 * and reverses it on close. The JSON "param" extra supplies that rectangle, the image path and the
 * url, plus optional bindCallMethod and clearCookie settings. Closing can come from the close
 * button, from back with no history, or from page script through the "webView" bridge. In each
 * case it runs a callback in the Cordova page, may clear cookies, broadcasts MWebview.ACTION_CLOSE
 * and plays the shrink animation before finishing.
 */
package com.zalrevio.plugin.webview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.MWebview;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class WebviewAnimActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "WebviewAnimActivity";

    private JSONObject paramJsonObject;

    private WebView mWebView;
    private LinearLayout mLinearLayout;
    private ImageView topImg;
    private View parent;
    private ScrollView mScrollView;

    /**
     * Source rectangle of the image in pixels; y is also the distance the content slides in and
     * out.
     */
    private int x, y , width, height;
    private String path;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            // getInt and getString throw on a missing key, so parsing stops there and later fields
            // keep their zero or null defaults.
            paramJsonObject = new JSONObject(intent.getStringExtra("param"));
            x = paramJsonObject.getInt("x");
            y = paramJsonObject.getInt("y");
            width = paramJsonObject.getInt("width");
            height = paramJsonObject.getInt("height");
            path = paramJsonObject.getString("path");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setContentView(ResourceUtils.layout("wb_anim_activity_webview"));

        mWebView = (WebView) findViewById(ResourceUtils.id("webview"));
        findViewById(ResourceUtils.id("img_close")).setOnClickListener(this);

        WebSettings webSettings = mWebView.getSettings();

        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // HTTPS pages may not load HTTP content; below API 21 this setting is not applied.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Page script reaches the @JavascriptInterface methods, the two closeWebview overloads, as
        // window.webView.
        mWebView.addJavascriptInterface(this, "webView");
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }


            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean result  = false;

                // tel: links go to whatever app handles ACTION_VIEW for them, and returning true
                // keeps the WebView from loading them; other URLs get default handling.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(url));

                    startActivity(intent);

                    result  = true;
                } else {
                    result = super.shouldOverrideUrlLoading(view, url);
                }

                return result;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });


        parent = findViewById(ResourceUtils.id("view"));
        mScrollView = (ScrollView) findViewById(ResourceUtils.id("scrollView"));
        mLinearLayout = (LinearLayout) findViewById(ResourceUtils.id("ll"));
        topImg = (ImageView) findViewById(ResourceUtils.id("img_top"));

        topImg.getLayoutParams().width = width;
        topImg.getLayoutParams().height = height;

        Bitmap bitmap = MBitmapUtils.decodeFile(FileUtils.getAbsolutePath(path), width, height);
        topImg.setImageBitmap(bitmap);

        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Factor that stretches the image to screen width, e.g. 1080 / 360 = 3.0.
        float scale = (float) screenWidth / width;

        ObjectAnimator parentAnim = ObjectAnimator.ofFloat(parent, "translationY", y, 0);
        ObjectAnimator scaleAnimX = ObjectAnimator.ofFloat(topImg, "scaleX", 1.0f, scale);
        ObjectAnimator scaleAnimY = ObjectAnimator.ofFloat(topImg, "scaleY", 1, scale);


        final AnimatorSet animSet = new AnimatorSet();
        parentAnim.setDuration(400);
        scaleAnimX.setDuration(600);
        scaleAnimY.setDuration(600);

        // All three start together: the content slides from y up to 0 in 400 ms while the image
        // scales in 600 ms.
        animSet.play(scaleAnimX).with(scaleAnimY).with(parentAnim);


        animSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                AnimatorSet set = new AnimatorSet();

                ObjectAnimator parentAnim = ObjectAnimator.ofFloat(topImg, "translationY", -5, 5, 0);

                set.play(parentAnim);
                set.setDuration(600);

                set.start();



                try {
                    // The page starts loading only after the opening animation ends; a missing url
                    // key leaves the WebView blank.
                    mWebView.loadUrl(paramJsonObject.getString("url"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        });




        animSet.start();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceUtils.id("img_close")) {
            closeWebview();
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    private void back() {

        // Page history is used first; the activity closes only when there is nothing to go back
        // to.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            closeWebview();
        }
    }

    /**
     * Runs on the WebView's bridge thread when page script calls it and on the UI thread from the
     * close button or back, so UI work is posted with runOnUiThread. The bindCallMethod callback
     * gets no arguments; cookies are cleared unless clearCookie is false.
     */
    @JavascriptInterface
    public void closeWebview() {
        if (!TextUtils.isEmpty(paramJsonObject.optString("bindCallMethod"))) {

            callJsMethod("javascript:" + paramJsonObject.optString("bindCallMethod") + "()");
        }

        if (paramJsonObject.optBoolean("clearCookie", true)) {
            // CookieManager is shared by the whole app, so this removes every cookie of its
            // WebViews, not just this page's.
            CookieManager.getInstance().removeAllCookie();
        }

        sendCloseBroadReceiver();

        runOnUiThread(this::closeAnim);

    }

    /**
     * Same close sequence, but the callback receives the page's string as its only argument.
     */
    @JavascriptInterface
    public void closeWebview(String params) {
        if (!TextUtils.isEmpty(paramJsonObject.optString("bindCallMethod"))) {
            // params come from the page, so pass them as an escaped string literal
            callJsMethod("javascript:" + paramJsonObject.optString("bindCallMethod") + "(" + JSONObject.quote(params) + ")");
        }

        if (paramJsonObject.optBoolean("clearCookie", true)) {
            CookieManager.getInstance().removeAllCookie();
        }
        sendCloseBroadReceiver();
        runOnUiThread(this::closeAnim);
    }

    /**
     * Shows the LinearLayout in place of the ScrollView and reverses the opening over 400 ms. The
     * image moves down by y and shrinks to width / screen width (360 / 1080 ≈ 0.33), while the
     * WebView folds to zero height toward its top edge.
     */
    private void closeAnim(){

        mLinearLayout.setVisibility(View.VISIBLE);
        mScrollView.setVisibility(View.GONE);

        // 0x000000 has a zero alpha byte, so the background becomes fully transparent.
        parent.setBackgroundColor(0x000000);

        ObjectAnimator parentAnim = ObjectAnimator.ofFloat(topImg, "translationY", 0, y);

        float scale = (float) width / getResources().getDisplayMetrics().widthPixels;

        ObjectAnimator scaleAnimX = ObjectAnimator.ofFloat(topImg, "scaleX", 1.0f, scale);
        ObjectAnimator scaleAnimY = ObjectAnimator.ofFloat(topImg, "scaleY", 1.0f, scale);
        ObjectAnimator scaleAnimWebviewY = ObjectAnimator.ofFloat(mWebView, "scaleY", 1.0f, 0.f);
        mWebView.setPivotX(0);
        mWebView.setPivotY(0);



        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(400);
        animSet.play(parentAnim).with(scaleAnimX).with(scaleAnimY).with(scaleAnimWebviewY);


        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                finish();
                // Zero resources suppress the system exit transition after the custom one.
                overridePendingTransition(0, 0);
            }
        });

        animSet.start();

    }

    /**
     * Runs script in the Cordova host page held by MWebview.mMWebview, not in this activity's
     * WebView; nothing happens while that reference is null.
     */
    private void callJsMethod(final String loadUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MWebview.mMWebview != null) {
                    ((CordovaActivity)MWebview.mMWebview.cordova.getActivity()).loadUrl(loadUrl);
                }
            }
        });

    }

    private void sendCloseBroadReceiver() {
        Intent intent = new Intent(MWebview.ACTION_CLOSE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }



    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // The WebView is detached from its layout before destroy(), and the field is cleared
            // afterwards.
            ViewParent parent = mWebView.getParent();
            ((ViewGroup) parent).removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }



}
