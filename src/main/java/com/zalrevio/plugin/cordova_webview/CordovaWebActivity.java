/*
 * Shows a web page inside a Cordova activity, with an optional nav bar, a progress indicator, an
 * error page and a floating back button, all styled from a WebConfig. start() puts the URL and the
 * WebConfig into the Intent. onCreate reads them, and super.onCreate runs loadConfig, which reads
 * config.xml from app storage and picks the web view engine. The activity then binds its views,
 * builds and initialises the web view with its client, applies the WebConfig styling and loads the
 * URL. Client callbacks then drive the error page, title and progress, and onMessage injects the
 * local cordova.js once per load.
 */
package com.zalrevio.plugin.cordova_webview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalrevio.annotation.BindLayout;
import com.zalrevio.annotation.BindView;
import com.zalrevio.annotation.OnClick;
import com.zalrevio.bindview.ViewInjector;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.library_cordova_webview.bean.WebCloseEvent;
import com.zalrevio.library_cordova_webview.bean.WebConfig;
import com.zalrevio.library_cordova_webview.utils.ClientInterface;
import com.zalrevio.library_cordova_webview.utils.WebUtils;
import com.zalrevio.library_cordova_webview.view.ProgressView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebView;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@BindLayout("activity_cordova_web")
public class CordovaWebActivity extends CordovaActivity implements ClientInterface {

    /**
     * Intent extra keys shared by start() and onCreate, so both sides must use these constants.
     */
    private static final String URL = "url";
    private static final String WEB_CONFIG = "web_config";

    public static void start(Context context, String url, WebConfig config) {
        Intent starter = new Intent(context, CordovaWebActivity.class);
        starter.putExtra(URL, url);
        starter.putExtra(WEB_CONFIG, config);
        context.startActivity(starter);
    }

    @BindView("nav_bar") FrameLayout mNavBar;
    @BindView("back") ImageView mBack;
    @BindView("close") ImageView mClose;
    @BindView("title")  TextView mTitle;
    @BindView("web_view_container") FrameLayout mWebViewContainer;
    @BindView("error_page") LinearLayout mErrorPage;
    @BindView("progress_view") ProgressView mProgressView;
    @BindView("float_back") ImageView mFloatBack;
    @BindView("progress_bar") ProgressBar mProgressBar;

    /**
     * Set only when the failure view is shown, so onPageFinished leaves the error page visible;
     * only error_refresh_page clears it.
     */
    private boolean loadError;
    private WebConfig webConfig;
    /**
     * Guards onMessage so the cordova.js script tag is added once; error_refresh_page resets it so
     * a reload injects it again.
     */
    private boolean isInjectJS = false;

    @Override
    public void onDestroy() {
        /**
         * CordovaWebActivity销毁时，移除CordovaWebView
         */
        if (mWebViewContainer != null){
            mWebViewContainer.removeAllViews();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate, and a default WebConfig is used when the
        // extra is absent, so later code can dereference webConfig without null checks.
        String url = getIntent().getStringExtra(URL);
        webConfig = getIntent().getParcelableExtra(WEB_CONFIG);
        if (webConfig == null){
            webConfig = new WebConfig();
        }
        super.onCreate(savedInstanceState);
        // super.onCreate runs loadConfig, which calls finish() when config.xml is missing; this
        // check then skips all view setup for the finishing activity.
        if (isFinishing()) {
            return;
        }
        // View binding must happen before initView, which adds the web view to mWebViewContainer.
        ViewInjector.inject(this);
        initView();
        processData();
        loadUrl(url);
    }

    @Override
    protected void loadConfig() {
        // The config is read from the app files directory, e.g.
        // filesDir/<RESOURCE_DIR>/config.xml, not from bundled assets.
        File config = new File(getFilesDir(),CordovaResParser.RESOURCE_DIR + File.separator + "config.xml");
        if (!config.exists()){
            // An empty preferences object is assigned so the field is not null while the activity
            // finishes.
            preferences = new CordovaPreferences();
            finish();
        } else {
            try {
                ConfigXmlParser parser = new ConfigXmlParser();
                XmlPullParser xml = Xml.newPullParser();
                xml.setInput(new FileInputStream(config), "UTF-8");
                parser.parse(xml);
                preferences = parser.getPreferences();
                // Intent extras are layered onto the parsed preferences.
                preferences.setPreferencesBundle(getIntent().getExtras());
                super.launchUrl = parser.getLaunchUrl();
                pluginEntries = parser.getPluginEntries();
                // The X5 engine is chosen only when both flags are true (installed and in use);
                // every other combination selects the system engine.
                AppPrefs prefs = PrefsHelper.getPrefs(AppPrefs.class);
                if (prefs.isX5Install()){
                    if (prefs.isUseX5Engine()){
                        preferences.set("webview","org.apache.cordova.x5engine.X5WebViewEngine");
                    } else {
                        preferences.set("webview","org.apache.cordova.engine.SystemWebViewEngine");
                    }
                } else {
                    preferences.set("webview","org.apache.cordova.engine.SystemWebViewEngine");
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void initView(){
        // makeWebView builds the view for the engine named by the webview preference set in
        // loadConfig.
        appView = makeWebView();
        appView.getView().setId(ResFinder.generateViewId());
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        int id = ResFinder.layoutId(this,"layout_debug_tools");
        // The web view goes straight into the container unless the layout_debug_tools layout
        // exists and MDebugging is listed. In that case the debug layout is inflated and the web
        // view goes into its content FrameLayout. Because of short-circuiting, getUsePlugin() is
        // only read when that layout id is nonzero.
        if (id == 0 || !webConfig.getUsePlugin().getPluginServices().contains("MDebugging")) {
            mWebViewContainer.addView(appView.getView());
        } else {
            mWebViewContainer.addView(LayoutInflater.from(this).inflate(id, null));
            FrameLayout container = (FrameLayout) ResFinder.findViewById(this,"content");
            container.addView(appView.getView());
        }
        // A SystemWebView gets ClientForSystem directly. Any other engine's client is found by
        // reflection through a static init(CordovaWebView, ClientInterface, WebConfig). If that
        // lookup or call fails, the error is printed and no client init is done.
        if (appView.getView() instanceof SystemWebView){
            ClientForSystem.init(appView,this,webConfig);
        } else {
            try {
                Class clazz = Class.forName("com.zalrevio.plugin.cordova_webview.ClientForX5");
                Method m = clazz.getMethod("init", CordovaWebView.class, ClientInterface.class, WebConfig.class);
                m.invoke(null,appView,this,webConfig);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The client is attached before init, and the plugin manager is handed to the Cordova
        // interface only after init has created it.
        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }
        cordovaInterface.onCordovaInit(appView.getPluginManager());
        appView.getView().requestFocusFromTouch();
    }

    private void tintColor(ImageView view,String color){
        // mutate() gives this view its own drawable state, so the tint does not affect other users
        // of the same resource. The view must already have a drawable, and parseColor throws on a
        // string it cannot read, such as a colour name without a leading #.
        Drawable wrapDrawable = DrawableCompat.wrap(view.getDrawable().mutate());
        DrawableCompat.setTintList(wrapDrawable, ColorStateList.valueOf(Color.parseColor(color)));
        view.setImageDrawable(wrapDrawable);
    }

    private void processData(){
        if (webConfig.isShowFloatReturn()){
            mFloatBack.setVisibility(View.VISIBLE);
            tintColor(mFloatBack,webConfig.getFloatReturnColor());
        }
        // The progress view is shown only when the config does not hide it; onProgressChanged uses
        // the same flag.
        if (!webConfig.isProgressHide()){
            mProgressView.setVisibility(View.VISIBLE);
            mProgressView.setProgressColor(webConfig.getProgressColor());
        }
        WebConfig.NavBar navBar = webConfig.getNavBar();
        if (navBar == null){
            mNavBar.setVisibility(View.GONE);
        } else {
            tintColor(mBack,navBar.getBarButtonColor());
            tintColor(mClose,navBar.getBarButtonColor());
            mTitle.setText(navBar.getBarTitle());
            mTitle.setTextSize(navBar.getBarFontSize());
            mTitle.setTextColor(Color.parseColor(navBar.getBarTitleColor()));
            final String color = navBar.getBarColor();
            // A value such as "#3F51B5" is parsed as a solid colour. Any other value is treated as
            // an image source that Glide loads as a bitmap, and it becomes the nav bar background
            // once ready.
            if (color.startsWith("#")){
                mNavBar.setBackgroundColor(Color.parseColor(color));
            } else {
                Glide.with(this).load(color).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        mNavBar.setBackgroundDrawable(new BitmapDrawable(getResources(),resource));
                    }
                });
            }
        }
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // When the failure view is disabled, loadError stays false and nothing on screen changes.
        if (webConfig.isShowLoadFailView()){
            mErrorPage.setVisibility(View.VISIBLE);
            loadError = true;
        }
    }

    @Override
    public void onPageFinished(String url) {
        // Error loads still finish, so without the loadError flag this callback would hide the
        // error page right after it was shown.
        if (!loadError){
            mErrorPage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedTitle(String title) {
        WebConfig.NavBar navBar = webConfig.getNavBar();
        // The page title is used only when there is no nav bar config or its title is empty, so a
        // configured title always wins.
        if (navBar == null || TextUtils.isEmpty(navBar.getBarTitle())){
            mTitle.setText(title);
        }
    }

    @Override
    public void onProgressChanged(int newProgress) {
        if (mProgressView != null && !webConfig.isProgressHide()) {
            // A value of 100 hides the bar. Any lower value shows it again if it was hidden, so a
            // new load after completion brings it back: 100 gives GONE, then 10 gives VISIBLE with
            // progress 10.
            if (newProgress == 100){
                mProgressView.setVisibility(View.GONE);
            } else {
                if (mProgressView.getVisibility() == View.GONE){
                    mProgressView.setVisibility(View.VISIBLE);
                }
                mProgressView.setProgress(newProgress);
            }
        }
    }

    @Override
    public void onWebImageLongClick(final String extra) {
        // The long-pressed image value is saved only if the positive button is pressed;
        // mProgressBar is passed so WebUtils can use it during the save.
        new AlertDialog.Builder(this).setMessage("保存图片到相册？")
                .setNegativeButton("取消",null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WebUtils.saveImage(CordovaWebActivity.this,mProgressBar,extra);
                    }
                }).show();
    }

    @OnClick({"back","close","error_check_network","error_refresh_page","float_back"})
    public void onClick(String viewName){
        // The cases are the view names passed by the injector's listeners.
        switch (viewName){
            case "back":
            case "float_back":
                onBackPressed();
                break;
            case "error_check_network":
                // NEW_TASK is added when opening the Wi-Fi settings screen.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "error_refresh_page":
                // Both flags are cleared before reloading the current URL, so onPageFinished can
                // hide the error page and cordova.js is injected again.
                this.loadError = false;
                this.isInjectJS = false;
                appView.loadUrl(appView.getUrl());
                break;
            case "close":
                // Close posts the close event and finishes at once, whatever the web history
                // holds, unlike back.
                WebCloseEvent.post(null);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        CordovaWebViewEngine engine = appView.getEngine();
        // Back steps through the engine's history first; only when it cannot go back does it post
        // the close event and leave the activity.
        if (engine != null && engine.canGoBack()){
            engine.goBack();
        } else {
            WebCloseEvent.post(null);
            super.onBackPressed();
        }
    }

    @Override
    public Object onMessage(final String id,final Object data) {
        // On the first onPageFinished message the page gets a script tag whose src is "/app_web"
        // followed by the files-directory resource path and "/cordova.js", e.g. "/app_web" +
        // root.getPath() + "/cordova.js". Later page-finished messages skip this until a refresh
        // resets the flag. Every message, injected or not, still goes to super.onMessage.
        if ("onPageFinished".equals(id) && !isInjectJS) {
            /**
             * 页面加载完成后注入本地的cordova.js
             */
            File root = new File(getFilesDir(),CordovaResParser.RESOURCE_DIR);
            String jsCode = String.format(Locale.getDefault(),
                    "var s=document.createElement('script');s.src='/app_web%s/cordova.js';document.head.appendChild(s);",
                    root.getPath());
            appView.getEngine().evaluateJavascript(jsCode,null);
            isInjectJS = true;
        }
        return super.onMessage(id, data);
    }

}
