/*
 * Hosts a configurable in-app web page. The launcher puts a WebConfig into the intent and onCreate
 * reads it back. initView binds the views and hooks the web view clients and listeners before
 * loading the URL, and processData then styles the navigation bar, refresh, float-back and share
 * controls from the same config. Page callbacks drive the error page, title and progress view
 * through the loadError flag and webConfig. Clicks, back presses, image long-presses and share
 * picks post WebEvent notifications, save images to the media store, or run ShareInvoke work on an
 * IO thread with results shown on the main thread.
 */
package com.zalrevio.library_webview.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalrevio.library_webview.R;
import com.zalrevio.library_webview.bean.ShareItem;
import com.zalrevio.library_webview.bean.WebConfig;
import com.zalrevio.library_webview.bean.WebEvent;
import com.zalrevio.library_webview.interfaces.OnWebCallEventListener;
import com.zalrevio.library_webview.interfaces.OnWebImageLongClickListener;
import com.zalrevio.library_webview.utils.ShareDialog;
import com.zalrevio.library_webview.utils.ShareInvoke;
import com.zalrevio.library_webview.view.ProgressView;
import com.zalrevio.library_webview.view.XWebView;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

/**
 * Serves as its own click listener, web call and image long-press listener, and share dialog
 * listener, so every user action routes back into this activity's methods.
 */
public class WebActivity extends AppCompatActivity
        implements View.OnClickListener, OnWebCallEventListener, OnWebImageLongClickListener, ShareDialog.OnItemClickListener {
    private XWebView mWebView;
    private LinearLayout mErrorPage;
    private FrameLayout mContent, mNavBar;
    private ProgressView mProgressView;
    private ImageView mFloatBack, mBack, mClose, mRefreshIcon, mShare;
    private TextView mTitle, mRefreshText;
    private ProgressBar mProgressBar;

    /**
     * Read once in onCreate and consulted by every later callback, so it must be set before any
     * view or web callback runs.
     */
    private WebConfig webConfig;
    /**
     * Set when an error page is shown and cleared only by a refresh click, so onPageFinished,
     * which still fires after a failed load, does not hide the error page again.
     */
    private boolean loadError;
    /**
     * Handlers returned by ShareInvoke, created on first use and cached for later shares and for
     * forwarding activity results; the wechat and pyq share types reuse the same weixin handler.
     */
    private Object qqShareHandler, weixinShareHandler, weiboShareHandler;

    /**
     * Collects the share subscriptions added in ShareObserver.onSubscribe so onDestroy can dispose
     * work still pending when the activity dies.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    private static final String WEB_CONFIG = "web_config";

    /**
     * The config travels as a Parcelable extra under WEB_CONFIG, which is the key onCreate reads
     * it back from.
     */
    public static void start(Context context, WebConfig config) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(WEB_CONFIG, config);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Cookies are cleared only when the config asks for it; otherwise they outlive this page.
        if (webConfig != null && webConfig.isClearCookie()) {
            CookieManager.getInstance().removeAllCookie();
        }
        if (disposable != null) {
            disposable.dispose();
        }
        // The web view is detached from its parent before destroy() so the destroyed instance no
        // longer sits in the view hierarchy.
        if (mContent != null && mWebView != null) {
            mContent.removeView(mWebView);
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing here guards against a missing extra, so callers must launch through start() or
        // supply the same key.
        webConfig = getIntent().getParcelableExtra(WEB_CONFIG);
        if (webConfig.isForceLandSpace()) { //强制横屏
            // Orientation is requested before setContentView, so the layout is inflated for the
            // requested orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.activity_web);
        WebEvent.post(WebEvent.OPEN);
        // initView must run before processData, because processData styles and tints views that
        // initView looks up.
        initView();
        processData();
    }

    private void initView() {
        mWebView = findViewById(R.id.web_view);
        findViewById(R.id.error_check_network).setOnClickListener(this);
        findViewById(R.id.error_refresh_page).setOnClickListener(this);
        mErrorPage = findViewById(R.id.error_page);
        mProgressView = findViewById(R.id.progress_view);
        mFloatBack = findViewById(R.id.float_back);
        mFloatBack.setOnClickListener(this);
        mProgressBar = findViewById(R.id.progress_bar);
        mContent = findViewById(R.id.content);
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);
        mClose = findViewById(R.id.close);
        mClose.setOnClickListener(this);
        mTitle = findViewById(R.id.title);
        mShare = findViewById(R.id.share);
        mShare.setOnClickListener(this);
        mRefreshText = findViewById(R.id.refresh_text);
        mRefreshText.setOnClickListener(this);
        mRefreshIcon = findViewById(R.id.refresh_icon);
        mRefreshIcon.setOnClickListener(this);
        mNavBar = findViewById(R.id.nav_bar);
        // The clients and listeners are all attached before loadUrl at the end of this method, so
        // callbacks from the very first load already reach this activity.
        mWebView.setAnchorActivity(this);
        mWebView.setWebViewClient(webViewClient);
        mWebView.setWebChromeClient(webChromeClient);
        mWebView.setOnWebImageLongClickListener(this);
        mWebView.setOnWebCallEventListener(this);
        mWebView.loadUrl(webConfig.getUrl());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.error_check_network) { //检查网络
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (id == R.id.back || id == R.id.float_back) { //返回
            onBackPressed();
        } else if (id == R.id.close) { //关闭
            WebEvent.post(WebEvent.CLOSE);
            finish();
        } else if (id == R.id.refresh_text || id == R.id.refresh_icon || id == R.id.error_refresh_page) { //刷新
            // Clearing the flag first lets the next successful onPageFinished hide the error page.
            loadError = false;
            WebConfig.Refresh refresh = webConfig.getRefresh();
            if (refresh != null && !TextUtils.isEmpty(refresh.getUrl())) {
                // A configured refresh URL replaces a plain reload; target 2 sends it to an
                // external app via ACTION_VIEW, and any other target loads it in this web view.
                if (refresh.getTarget() == 2) { //系统浏览器打开
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(refresh.getUrl())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    mWebView.loadUrl(refresh.getUrl());
                }
            } else {
                mWebView.reload();
            }
            WebEvent.post(WebEvent.REFRESH);
        } else if (id == R.id.share) { //分享
            ShareDialog shareDialog = new ShareDialog(this, webConfig.getShare());
            shareDialog.setOnItemClickListener(this);
            shareDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web view's history first; only with no history left is CLOSE
        // posted and the activity finished.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            WebEvent.post(WebEvent.CLOSE);
            super.onBackPressed();
        }
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // When the config turns the failure view off, loadError stays false and the page stays
            // as the web view rendered it.
            boolean showErrorPage = webConfig.isShowLoadFailView();
            if (showErrorPage) {
                mErrorPage.setVisibility(View.VISIBLE);
                loadError = true;
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            if (!loadError) {
                mErrorPage.setVisibility(View.GONE);
            }
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            WebConfig.NavBar navBar = webConfig.getNavBar();
            // The page title is used only when the config gives no nav bar title, so a configured
            // title is never overwritten by the page's own.
            if (navBar == null || TextUtils.isEmpty(navBar.getBarTitle())) {
                mTitle.setText(title);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mProgressView != null && !webConfig.isProgressHide()) {
                // At 100 the bar is hidden; any later value below 100, for example 10 from a new
                // navigation, makes it visible again before setting the progress.
                if (newProgress == 100) {
                    mProgressView.setVisibility(View.GONE);
                } else {
                    if (mProgressView.getVisibility() == View.GONE) {
                        mProgressView.setVisibility(View.VISIBLE);
                    }
                    mProgressView.setProgress(newProgress);
                }
            }
        }
    };

    /**
     * mutate() gives this view its own drawable state, so tinting does not spread to other views
     * sharing the same drawable resource; Color.parseColor throws IllegalArgumentException for a
     * string it cannot parse.
     */
    private void tintColor(ImageView imageView, String webColor) {
        Drawable wrapDrawable = DrawableCompat.wrap(imageView.getDrawable().mutate());
        DrawableCompat.setTintList(wrapDrawable, ColorStateList.valueOf(Color.parseColor(webColor)));
        imageView.setImageDrawable(wrapDrawable);
    }

    private void processData() {
        // Each block below runs only for the options present in the config; views left untouched
        // keep the visibility set in the layout.
        if (webConfig.isShowFloatReturn()) {
            mFloatBack.setVisibility(View.VISIBLE);
            tintColor(mFloatBack, webConfig.getFloatReturnColor());
        }

        if (!webConfig.isProgressHide()) {
            mProgressView.setVisibility(View.VISIBLE);
            mProgressView.setProgressColor(webConfig.getProgressColor());
        }

        // With refresh shown, the icon variant is the default; the Refresh block below can still
        // switch to the text variant when a title is set.
        if (webConfig.isShowRefresh()) {
            mRefreshIcon.setVisibility(View.VISIBLE);
            mRefreshText.setVisibility(View.GONE);
        }

        WebConfig.NavBar navBar = webConfig.getNavBar();
        if (navBar != null) {
            // The one bar button color tints all four nav bar icons.
            tintColor(mBack, navBar.getBarButtonColor());
            tintColor(mClose, navBar.getBarButtonColor());
            tintColor(mRefreshIcon, navBar.getBarButtonColor());
            tintColor(mShare, navBar.getBarButtonColor());
            mTitle.setText(navBar.getBarTitle());
            mTitle.setTextSize(navBar.getBarFontSize());
            mTitle.setTextColor(Color.parseColor(navBar.getBarTitleColor()));
            // Position 1 moves the content view to the end of its parent's child order, so it
            // draws above its siblings.
            if (navBar.getBarPosition() == 1) {
                mContent.bringToFront();
            }
            final String barColor = navBar.getBarColor();
            // Values starting with "#" are parsed as colors, for example "#FF0000"; anything else
            // is handed to Glide as an image source and set as the bar background once loaded.
            if (barColor.startsWith("#")) { //如果是色值
                mNavBar.setBackgroundColor(Color.parseColor(barColor));
            } else { //认为是图片资源
                Glide.with(this).load(barColor).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        mNavBar.setBackgroundDrawable(new BitmapDrawable(getResources(), resource));
                    }
                });
            }
        }

        WebConfig.Refresh refresh = webConfig.getRefresh();
        if (refresh != null) {
            // An empty title means an icon loaded from the icon path; a non-empty title swaps the
            // icon for styled text.
            if (TextUtils.isEmpty(refresh.getTitle())) {
                Glide.with(this).load(refresh.getIconPath()).into(mRefreshIcon);
            } else {
                mRefreshIcon.setVisibility(View.GONE);
                mRefreshText.setVisibility(View.VISIBLE);
                mRefreshText.setText(refresh.getTitle());
                mRefreshText.setTextSize(refresh.getFontSize());
                mRefreshText.setTextColor(Color.parseColor(refresh.getTitleColor()));
            }
        }

        WebConfig.Share share = webConfig.getShare();
        if (share != null) {
            // The share button appears only when a Share block is configured, and onItemClick
            // relies on that same block.
            mShare.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWebClosed(String params) {
        // Reached when the page signals a close; if a bind method is configured, CALL carries it
        // with the page's params before the activity finishes.
        if (!TextUtils.isEmpty(webConfig.getBindCallMethod())) {
            WebEvent.post(WebEvent.CALL, webConfig.getBindCallMethod(), params);
        }
        finish();
    }

    @Override
    public void onWebImageLongClick(WebView webView) {
        if (webConfig.isAddImageLongPress()) {
            // For an image hit, getExtra() returns the image URL, which the dialog's confirm
            // button passes to saveImage.
            final String imageUrl = webView.getHitTestResult().getExtra();
            new AlertDialog.Builder(this)
                    .setMessage("保存图片到相册？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveImage(imageUrl);
                        }
                    }).show();
        }
    }

    /**
     * Glide first decodes the URL to a bitmap; the media store insert and the path lookup then run
     * on an IO thread, and the toast and progress bar updates come back on the main thread.
     */
    private void saveImage(final String imageUrl) {
        Glide.with(this).load(imageUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                Observable.just(resource)
                        .map(new Function<Bitmap, String>() {
                            @Override
                            public String apply(Bitmap bitmap) throws Exception {
                                String filePath = null;
                                if (getContentResolver() != null) {
                                    // The image title is the text after the last slash, so
                                    // "/a/b.jpg" gives "b.jpg"; with no slash lastIndexOf returns
                                    // -1 and the whole URL is used.
                                    String title = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
                                    String url = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, title, imageUrl);
                                    // The content URI returned by insertImage is queried for its
                                    // DATA column to get a file path; try-with-resources closes
                                    // the cursor even if the lookup throws.
                                    try (Cursor cursor = getContentResolver().query(Uri.parse(url), null, null, null, null)) {
                                        if (cursor != null && cursor.moveToFirst()) {
                                            filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                                        }
                                    }
                                }
                                // In RxJava 2 a null result from map is signalled as onError,
                                // which shows the failure toast and hides the progress bar.
                                return filePath;
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<String>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                mProgressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onNext(String s) {
                                if (TextUtils.isEmpty(s)) {
                                    Toast.makeText(WebActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                                } else {
                                    // The media scanner broadcast is sent for the saved file so it
                                    // shows up in gallery apps.
                                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(s))));
                                    Toast.makeText(WebActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                mProgressBar.setVisibility(View.GONE);
                                Toast.makeText(WebActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onComplete() {
                                // The progress bar is hidden in onComplete rather than onNext, so
                                // it stays visible until the stream ends either way.
                                mProgressBar.setVisibility(View.GONE);
                            }
                        });
            }
        });
    }

    /**
     * Shared by the three share types that run on a background thread; a false result shows a
     * failure toast, and an exception shows its own message.
     */
    private class ShareObserver implements Observer<Boolean> {

        @Override
        public void onSubscribe(Disposable d) {
            // Registering with the composite lets onDestroy cancel a share still in flight.
            disposable.add(d);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onNext(Boolean aBoolean) {
            if (!aBoolean) {
                Toast.makeText(WebActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Throwable e) {
            Toast.makeText(WebActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onComplete() {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(ShareItem item) {
        WebConfig.Share share = webConfig.getShare();
        if (share == null) {
            return;
        }
        // Filling in the current page URL writes it into the config's Share object, so later
        // shares and link copies reuse the same URL.
        if (TextUtils.isEmpty(share.getWebpageUrl())) { //应用注册原生分享未设置分享网页链接，则使用当前页面URL
            share.setWebpageUrl(mWebView.getUrl());
        }
        switch (item.getShareType()) {
            case ShareItem.wechat:
                // A failed handler creation only logs and leaves the field null, so the next pick
                // tries again.
                if (weixinShareHandler == null) {
                    try {
                        weixinShareHandler = ShareInvoke.weixinInstance(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (weixinShareHandler != null) {
                    Observable.just(share)
                            .map(new Function<WebConfig.Share, Boolean>() {
                                @Override
                                public Boolean apply(WebConfig.Share share) throws Exception {
                                    return ShareInvoke.shareWebToWeixin(weixinShareHandler, false, share);
                                }
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ShareObserver());
                    // break lets SHARE be posted after the share is handed off; the return below
                    // skips SHARE when no handler could be created.
                    break;
                }
                return;
            // Same flow as the wechat case through the shared weixin handler; the only difference
            // is true in place of false passed to shareWebToWeixin.
            case ShareItem.pyq:
                if (weixinShareHandler == null) {
                    try {
                        weixinShareHandler = ShareInvoke.weixinInstance(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (weixinShareHandler != null) {
                    Observable.just(share)
                            .map(new Function<WebConfig.Share, Boolean>() {
                                @Override
                                public Boolean apply(WebConfig.Share share) throws Exception {
                                    return ShareInvoke.shareWebToWeixin(weixinShareHandler, true, share);
                                }
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ShareObserver());
                    break;
                }
                return;
            // The QQ and QZone cases call ShareInvoke directly on the main thread and always
            // break, so SHARE is posted even when no handler exists or the call throws.
            case ShareItem.qq:
                if (qqShareHandler == null) {
                    try {
                        qqShareHandler = ShareInvoke.qqInstance(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (qqShareHandler != null) {
                    try {
                        ShareInvoke.shareWebToQQ(qqShareHandler, share);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case ShareItem.qzone:
                if (qqShareHandler == null) {
                    try {
                        qqShareHandler = ShareInvoke.qqInstance(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (qqShareHandler != null) {
                    try {
                        ShareInvoke.shareWebToQZone(qqShareHandler, share);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case ShareItem.weibo:
                // Unlike the other cases, the null check sits inside the try, but a failed
                // creation still leaves the handler null and ends in return, so SHARE is not
                // posted.
                try {
                    if (weiboShareHandler == null) {
                        weiboShareHandler = ShareInvoke.weiboInstance(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (weiboShareHandler != null) {
                    Observable.just(share)
                            .map(new Function<WebConfig.Share, Boolean>() {
                                @Override
                                public Boolean apply(WebConfig.Share share) throws Exception {
                                    return ShareInvoke.weiboShareWeb(weiboShareHandler, share);
                                }
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ShareObserver());
                    break;
                }
                return;
            case ShareItem.link:
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    // The copied URL is the configured one or, if that was empty, the page URL
                    // filled in above.
                    clipboardManager.setPrimaryClip(ClipData.newPlainText(null, share.getWebpageUrl()));
                    Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // Reached only through break; the early returns skip it.
        WebEvent.post(WebEvent.SHARE, item.getShareType());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Results are forwarded only to handlers already created by a share, since each
            // handler may need the returning activity's data; any exception is logged rather than
            // thrown.
            if (qqShareHandler != null) {
                ShareInvoke.onActivityResultData(qqShareHandler, requestCode, resultCode, data);
            }
            if (weiboShareHandler != null) {
                ShareInvoke.weiboDoResultIntent(weiboShareHandler, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
