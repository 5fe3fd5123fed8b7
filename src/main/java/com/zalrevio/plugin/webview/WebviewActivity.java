/*
 * Opens a web page in a full-screen WebView whose look and behaviour come from a JSON object
 * passed in the launching intent's "param" extra. setTheme parses that JSON first. onCreate then
 * builds a navigation bar, a progress bar, refresh and share buttons and an error page from it,
 * and loads its "url" last. The WebView and chrome clients keep the progress bar, the title and
 * the error page in step with loading. The share buttons open a grid popup that hands the page
 * link to MWeixin, MQQ, MSinaWeibo or the clipboard, and closing, refreshing and the isPayZhifubao
 * outcome go to the rest of the plugin as local broadcasts.
 */
package com.zalrevio.plugin.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrevio.core.L;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.MWebview;
import com.zalrevio.plugin.mqq.MQQ;
import com.zalrevio.plugin.mweixin.MWeixin;
import com.zalrevio.plugin.sinaweibo.MSinaWeibo;
import com.tencent.tauth.Tencent;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the single click listener for the back, close, refresh and share buttons of both bars
 * and for the error page's refresh button; onClick tells them apart by view id.
 */
public class WebviewActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "WebviewActivity";
    private WebView mWebView;
    /**
     * Parsed launch options, filled in setTheme and read by onCreate, both clients, onClick and
     * closeWebview, so it has to be set before any of them run.
     */
    private JSONObject paramJsonObject;
    private TextView tvTitleOne;
    private TextView tvTitleTwo;
    /**
     * Set to null once the bar is hidden by barProgressHide or progressHide, which tells
     * onProgressChanged and the later colour step to leave it alone.
     */
    private CustomProgressbar mProgressBar;
    private SharePopWindow mSharePopWindow;
    private RecyclerView mShareRecyclerView;
    /**
     * Options under "refresh"; when they hold a url, the refresh buttons open that url instead of
     * reloading the page.
     */
    private JSONObject refreshJson;
    /**
     * Options under "share"; a non-null value makes the share buttons visible and supplies the
     * link, title, description, thumbnail and an optional sortOrder.
     */
    private JSONObject shareJson;
    /**
     * Fixed title from navBar; an empty value lets onReceivedTitle show the page's own title in
     * the bar.
     */
    private String barTitle;
    private JSONObject barJson;
    /**
     * Its tag carries state between callbacks: "net_error" after a failed load keeps it shown, and
     * "gone", set by a refresh, lets the next finished page hide it.
     */
    private View netErrorPage;

    /**
     * 微信好友分享
     */
    private static final int WEIXIN_FRIEND_SHARE_TYPE = 1;
    /**
     * 微信朋友圈分享
     */
    private static final int WEIXIN_PYQ_SHARE_TYPE = 2;
    /**
     * QQ分享
     */
    private static final int QQ_FRIEND_SHARE_TYPE = 3;
    /**
     * QQ空间分享
     */
    private static final int QQ_ZOME_SHARE_TYPE = 4;
    /**
     * 微博分享
     */
    private static final int WEIBO_SHARE_TYPE = 5;
    /**
     * 复制链接分享
     */
    private static final int LINK_SHARE_TYPE = 6;

    /**
     * 最近一次发起的分享类型
     */
    public static int mShareType;

    /**
     * Order of the share grid, one share type constant per cell; it starts with all six, and a
     * share sortOrder array replaces it wholesale on each share click.
     */
    private List<Integer> mShareSortOrderList = new ArrayList<Integer>() {
        {
            add(WEIXIN_FRIEND_SHARE_TYPE);
            add(WEIXIN_PYQ_SHARE_TYPE);
            add(QQ_FRIEND_SHARE_TYPE);
            add(QQ_ZOME_SHARE_TYPE);
            add(WEIBO_SHARE_TYPE);
            add(LINK_SHARE_TYPE);
        }
    };


    /**
     * Parses the intent's "param" extra into paramJsonObject and picks the theme from it, ignoring
     * resid: a translucent no-title theme when isPayZhifubao is true, the plain no-title theme
     * otherwise.
     */
    @Override
    public void setTheme(int resid) {
        Intent intent = this.getIntent();
        try {
            paramJsonObject = new JSONObject(intent.getStringExtra("param"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //支付宝支付时使用透明主题
        if (paramJsonObject.optBoolean("isPayZhifubao", false)) {
            super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        } else {
            super.setTheme(android.R.style.Theme_NoTitleBar);
        }
    }

    /**
     * The clients are attached before the options are read, but they only read mProgressBar,
     * barTitle and the title views when callbacks fire, and the page load is the last step so that
     * every option is in place first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.layout("wb_activity_webview"));
        mWebView = findViewById(ResourceUtils.id("web_view"));
        netErrorPage = findViewById(ResourceUtils.id("net_error_page"));

        findViewById(ResourceUtils.id("check_network")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });
        // Handled in onClick like the bar refresh buttons, which also resets the error page tag.
        findViewById(ResourceUtils.id("refresh_page")).setOnClickListener(this);


        if (paramJsonObject.optBoolean("isPayZhifubao", false)) {
            findViewById(ResourceUtils.id("ll")).setVisibility(View.GONE);
        }

        WebSettings webSetting = mWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setLoadWithOverviewMode(true);
        // Wide viewport together with overview mode lets pages with a viewport meta tag size
        // themselves and zooms other pages out to the screen width.
        webSetting.setUseWideViewPort(true);/* 设置是否需要处理以meta标签 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With MIXED_CONTENT_NEVER_ALLOW, an https page may not load http subresources; the
            // setting exists only from Lollipop on, hence the version check.
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Exposes the @JavascriptInterface methods of this activity, the two closeWebview
        // overloads, to page script as window.webView, e.g. webView.closeWebview("done").
        mWebView.addJavascriptInterface(this, "webView");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the error page after a load only when no error was recorded; without the
                // tag check, the page shown by onReceivedError would be hidden again as soon as
                // the failed load finished.
                if (!"net_error".equals(netErrorPage.getTag())) {
                    netErrorPage.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // In isPayZhifubao mode, a load error is broadcast as ACTION_GET_ALIPAY_FAIL and
                // the activity closes; otherwise the error page appears only when showLoadFailView
                // is true, which defaults to false.
                if (paramJsonObject.optBoolean("isPayZhifubao", false)) {
                    LocalBroadcastManager.getInstance(WebviewActivity.this).sendBroadcast(new Intent(MWebview.ACTION_GET_ALIPAY_FAIL));
                    finish();
                } else {
                    if (paramJsonObject.optBoolean("showLoadFailView", false)) {
                        netErrorPage.setVisibility(View.VISIBLE);
                        // Marks the error so that onPageFinished keeps the page visible until a
                        // refresh changes the tag.
                        netErrorPage.setTag("net_error");
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // In isPayZhifubao mode, a navigation's url is broadcast under "payUrl" with
                // ACTION_GET_ALIPAY_SUCCESS and the activity finishes; the tel: check below still
                // runs for that url.
                if (paramJsonObject.optBoolean("isPayZhifubao", false)) {
                    LocalBroadcastManager.getInstance(WebviewActivity.this).sendBroadcast(new Intent(MWebview.ACTION_GET_ALIPAY_SUCCESS).putExtra("payUrl", url));
                    finish();
                }
                boolean isStandard;
                /*处理监听tel:打开系统默认拨号应用*/
                if (url.startsWith("tel:")) {
                    // tel: links go to the system dialer through ACTION_VIEW, and true is returned
                    // so the WebView does not try to load them; every other url takes the default
                    // handling.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    isStandard = true;
                } else {
                    isStandard = super.shouldOverrideUrlLoading(view, url);
                }
                return isStandard;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mProgressBar != null) {
                    // At 100 the bar hides; for any lower value it is shown again if an earlier
                    // load hid it, so each new navigation restarts the visible progress.
                    if (newProgress == 100) {
                        mProgressBar.setVisibility(View.GONE);
                    } else {
                        if (mProgressBar.getVisibility() == View.GONE) {
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                        mProgressBar.setProgress(newProgress);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }

            //监听h5的title
            @Override
            public void onReceivedTitle(WebView webView, String s) {
                super.onReceivedTitle(webView, s);
                //如果没设标题，且navbar不为空，监听h5的title
                if (TextUtils.isEmpty(barTitle) && !s.startsWith("http") && barJson != null) {
                    // Runs only when no barTitle was set, the reported title is not a url starting
                    // with "http", and navBar exists; the barJson check matters because tvTitleOne
                    // and tvTitleTwo are assigned only inside the navBar block.
                    tvTitleOne.setText(webView.getTitle());
                    tvTitleTwo.setText(webView.getTitle());
                }
            }
        });

        // Any exception in this block jumps to the catch below, for example Color.parseColor on a
        // malformed colour string or getString on a missing "url", and the rest of the setup and
        // the page load are then skipped.
        try {
            if (paramJsonObject.optBoolean("showFloatReturn")) {
                ImageView floatBackImg = findViewById(ResourceUtils.id("img_float_back"));
                floatBackImg.setVisibility(View.VISIBLE);

                Drawable wrappedDrawable = DrawableCompat.wrap(floatBackImg.getDrawable());
                // The floating back icon is tinted with floatReturnColor, black by default;
                // wrapping through DrawableCompat lets the tint apply on older platform versions
                // as well.
                DrawableCompat.setTintList(wrappedDrawable, ColorStateList.valueOf(Color.parseColor(paramJsonObject.optString("floatReturnColor", "#000000"))));
                floatBackImg.setImageDrawable(wrappedDrawable);

                floatBackImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same path as the bar back buttons: step back in the page history, or
                        // close when there is none.
                        back();
                    }
                });
            }

            //获取progress对象
            mProgressBar = findViewById(ResourceUtils.id("progress"));

            //获取navBar对象
            barJson = paramJsonObject.optJSONObject("navBar");
            // Both bars are configured in full from navBar, and barPosition then decides which one
            // is visible, so switching position needs no further setup.
            if (barJson != null) {
                //获取bar_one对象及里面控件
                final View barOne = findViewById(ResourceUtils.id("bar_one"));
                tvTitleOne = findViewById(ResourceUtils.id("tv_title_one"));
                TextView tvBackOne = findViewById(ResourceUtils.id("tv_back_one"));
                TextView tvCloseOne = findViewById(ResourceUtils.id("tv_close_one"));
                TextView tvRefreshOne = findViewById(ResourceUtils.id("tv_refresh_one"));
                TextView tvShareOne = findViewById(ResourceUtils.id("tv_share_one"));

                //获取bar_two对象及里面控件
                final RelativeLayout barTwo = findViewById(ResourceUtils.id("bar_two"));
                tvTitleTwo = findViewById(ResourceUtils.id("tv_title_two"));
                TextView tvBackTwo = findViewById(ResourceUtils.id("tv_back_two"));
                TextView tvCloseTwo = findViewById(ResourceUtils.id("tv_close_two"));
                TextView tvRefreshTwo = findViewById(ResourceUtils.id("tv_refresh_two"));
                TextView tvShareTwo = findViewById(ResourceUtils.id("tv_share_two"));
                //设置点击事件
                tvBackOne.setOnClickListener(this);
                tvCloseOne.setOnClickListener(this);
                tvRefreshOne.setOnClickListener(this);
                tvShareOne.setOnClickListener(this);
                tvBackTwo.setOnClickListener(this);
                tvCloseTwo.setOnClickListener(this);
                tvRefreshTwo.setOnClickListener(this);
                tvShareTwo.setOnClickListener(this);


                //是否显示右上角刷新
                if (!paramJsonObject.optBoolean("isShowRefresh", true)) {
                    // isShowRefresh defaults to true, so the refresh buttons disappear only when
                    // it is explicitly false.
                    tvRefreshOne.setVisibility(View.GONE);
                    tvRefreshTwo.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics()), ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    barOne.invalidate();
                    barTwo.invalidate();
                }

                // barProgressColor has its own default colour string; barProgressHide hides the
                // bar and nulls mProgressBar, so both onProgressChanged and the progressColor step
                // below skip it.
                mProgressBar.setColor(barJson.optString("barProgressColor", "#1cbd27"));
                if (barJson.optBoolean("barProgressHide", false)) {
                    mProgressBar.setVisibility(View.GONE);
                    mProgressBar = null;
                }

                // The same value is written into both title views further down, so the title is
                // right whichever bar barPosition shows.
                barTitle = barJson.optString("barTitle");

                // barPosition 1 shows bar_one; 0, the default, or any other value shows bar_two.
                int barPosition = barJson.optInt("barPosition", 0);
                final String barColor = barJson.optString("barColor");
                String barButtonColor = barJson.optString("barButtonColor");
                int barTitleSize = barJson.optInt("barFontSize", 18);

                //设置导航栏显示位置
                if (barPosition == 1) {
                    barOne.setVisibility(View.VISIBLE);
                    barTwo.setVisibility(View.GONE);
                } else {
                    barOne.setVisibility(View.GONE);
                    barTwo.setVisibility(View.VISIBLE);
                }

                //设置导航栏背景
                if (!TextUtils.isEmpty(barColor)) {
                    //是网络图片
                    if (barColor.startsWith("http")) {
                        // An http barColor is taken as an image url. It is downloaded on a new
                        // thread, because network access is refused on the main thread, and the
                        // background is applied back on the UI thread. If the download or decode
                        // fails, the bitmap stays null and both bars keep their layout background.
                        new Thread() {
                            @Override
                            public void run() {
                                Bitmap bitmap = null;
                                try {
                                    bitmap = BitmapFactory.decodeStream(new URL(barColor).openStream());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                final Bitmap finalBitmap = bitmap;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (finalBitmap != null) {
                                            BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), finalBitmap);
                                            barOne.setBackground(bgDrawable);
                                            barTwo.setBackground(bgDrawable);
                                        }
                                    }
                                });
                            }
                        }.start();
                    } else if (barColor.startsWith("#")) {
                        // A value starting with "#" is handed to Color.parseColor, e.g. "#336699";
                        // both bars get the same colour.
                        barOne.setBackgroundColor(Color.parseColor(barColor));
                        barTwo.setBackgroundColor(Color.parseColor(barColor));
                    } else {
                        // Any other value is treated as a local image path resolved by
                        // FileUtils.getAbsolutePath and decoded synchronously on the UI thread.
                        BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(FileUtils.getAbsolutePath(barColor)));
                        barOne.setBackground(bgDrawable);
                        barTwo.setBackground(bgDrawable);
                    }

                }

                //设置按钮文字颜色
                if (!TextUtils.isEmpty(barButtonColor)) {
                    // barButtonColor recolours the back, close and refresh text of both bars.
                    tvBackOne.setTextColor(Color.parseColor(barButtonColor));
                    tvCloseOne.setTextColor(Color.parseColor(barButtonColor));
                    tvRefreshOne.setTextColor(Color.parseColor(barButtonColor));

                    tvBackTwo.setTextColor(Color.parseColor(barButtonColor));
                    tvCloseTwo.setTextColor(Color.parseColor(barButtonColor));
                    tvRefreshTwo.setTextColor(Color.parseColor(barButtonColor));
                }
                //设置标题和标题字体大小及颜色
                tvTitleOne.setText(barJson.optString("barTitle"));
                tvTitleTwo.setText(barJson.optString("barTitle"));
                // barFontSize is passed to setTextSize(float), so it is read as scaled pixels, 18
                // by default.
                tvTitleOne.setTextSize(barTitleSize);
                tvTitleTwo.setTextSize(barTitleSize);
                if (!TextUtils.isEmpty(barJson.optString("barTitleColor"))) {
                    tvTitleOne.setTextColor(Color.parseColor(barJson.optString("barTitleColor")));
                    tvTitleTwo.setTextColor(Color.parseColor(barJson.optString("barTitleColor")));
                }

                //获取refresh对象
                refreshJson = paramJsonObject.optJSONObject("refresh");
                // Refresh options only take effect when navBar is present, since this block sits
                // inside it; without navBar, refreshJson stays null and every refresh simply
                // reloads.
                if (refreshJson != null) {
                    String txt = refreshJson.optString("title");
                    String titleColor = refreshJson.optString("titleColor", "#000000");
                    int fontSize = refreshJson.optInt("fontSize", 16);

                    ViewGroup.LayoutParams lpTwo = tvRefreshTwo.getLayoutParams();
                    ViewGroup.LayoutParams lpOne = tvRefreshOne.getLayoutParams();
                    // A non-empty title turns both refresh buttons into 80dp-wide text buttons
                    // using titleColor and fontSize. Otherwise iconPath is decoded and drawn as a
                    // 50dp square above the cleared text, and a failed decode leaves the buttons
                    // unchanged.
                    if (!TextUtils.isEmpty(txt)) {
                        tvRefreshTwo.setText(txt);
                        tvRefreshTwo.setTextColor(Color.parseColor(titleColor));
                        tvRefreshTwo.setTextSize(fontSize);

                        lpTwo.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
                        lpTwo.height = ViewGroup.LayoutParams.MATCH_PARENT;

                        tvRefreshOne.setText(txt);
                        tvRefreshOne.setTextColor(Color.parseColor(titleColor));
                        tvRefreshOne.setTextSize(fontSize);

                        lpOne.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
                        lpOne.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getAbsolutePath(refreshJson.optString("iconPath")));
                        if (bitmap != null) {
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                            bitmapDrawable.setBounds(0, 0,
                                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()),
                                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
                            tvRefreshTwo.setCompoundDrawables(null, bitmapDrawable, null, null);
                            tvRefreshTwo.setText("");
                            tvRefreshOne.setCompoundDrawables(null, bitmapDrawable, null, null);
                            tvRefreshOne.setText("");
                        }
                    }
                    // Setting the layout params again makes the new width take effect; it runs in
                    // both branches, even when the icon branch left the params untouched.
                    tvRefreshTwo.setLayoutParams(lpTwo);
                    tvRefreshTwo.invalidate();

                    tvRefreshOne.setLayoutParams(lpOne);
                    tvRefreshOne.invalidate();
                }


                //获取share对象，有则显示分享按钮
                shareJson = paramJsonObject.optJSONObject("share");
                // The share buttons appear only when share options exist, and like refresh they
                // depend on navBar being present.
                if (shareJson != null) {
                    tvShareOne.setVisibility(View.VISIBLE);
                    tvShareTwo.setVisibility(View.VISIBLE);
                }

            }
            // Runs after the navBar block, so when the bar is still visible, progressColor or its
            // default replaces the barProgressColor set above; progressHide hides the bar just as
            // barProgressHide does.
            if (mProgressBar != null) {
                //设置进度条颜色
                mProgressBar.setColor(paramJsonObject.optString("progressColor", "#1cbd27"));
                //如果是隐藏进度条
                if (paramJsonObject.optBoolean("progressHide", false)) {
                    mProgressBar.setVisibility(View.GONE);
                    mProgressBar = null;
                }
            }

            // Unlike the opt calls, getString throws when "url" is absent, which the catch below
            // only logs.
            mWebView.loadUrl(paramJsonObject.getString("url"));
        } catch (Exception e) {
            L.d(TAG, "open webview fail :" + e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back buttons step back in the page history, and only close through closeWebview once
        // there is no history left.
        if (id == ResourceUtils.id("tv_back_one") || id == ResourceUtils.id("tv_back_two")) {
            back();
        } else if (id == ResourceUtils.id("tv_close_one") || id == ResourceUtils.id("tv_close_two")) {
            // The close buttons finish directly: they broadcast ACTION_CLOSE but, unlike
            // closeWebview, neither call bindCallMethod nor clear cookies.
            sendCloseBroadReceiver();
            finish();
        } else if (id == ResourceUtils.id("tv_share_one") || id == ResourceUtils.id("tv_share_two")) {
            if (shareJson != null) {
                // A sortOrder array replaces the list on each click; e.g. [2, 6] leaves two cells,
                // WEIXIN_PYQ_SHARE_TYPE then LINK_SHARE_TYPE. A value outside 1 to 6 gives a cell
                // with no label or icon whose tap only closes the popup.
                JSONArray jsonArray = shareJson.optJSONArray("sortOrder");
                if (jsonArray != null) {
                    mShareSortOrderList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        mShareSortOrderList.add(jsonArray.optInt(i));
                    }
                }
            }
            showSharePop(mShareSortOrderList, shareJson);
        } else if (id == ResourceUtils.id("tv_refresh_one") || id == ResourceUtils.id("tv_refresh_two") || id == ResourceUtils.id("refresh_page")) {
            // Resetting the tag from "net_error" lets the next onPageFinished hide the error page
            // once the retried load succeeds.
            netErrorPage.setTag("gone");
            //说明按钮事件，有url事件,跳转即可
            if (refreshJson != null && !TextUtils.isEmpty(refreshJson.optString("url"))) {
                //说明是外部链接
                if (refreshJson.optInt("target", 2) == 2) {
                    // target defaults to 2, which opens the refresh url outside the app through
                    // ACTION_VIEW; any other value loads it in this WebView.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(refreshJson.optString("url"));
                    intent.setData(content_url);
                    startActivity(intent);
                } else {
                    mWebView.loadUrl(refreshJson.optString("url"));
                }
            } else {
                // With no refresh url configured, the current page is reloaded in place.
                mWebView.reload();
            }
            // ACTION_REFRESH is broadcast on every refresh path, the external-url one included.
            sendRefreshBroadReceiver();
        }
    }

    /**
     * Builds the popup, its grid and its cancel button once and reuses them; the adapter is
     * replaced on each call so the cells follow the current list and shareJson, then the popup is
     * shown at the bottom centre, anchored on the view with id ll.
     */
    private void showSharePop(final List<Integer> shareSortOrderList, final JSONObject shareJson) {
        /*popupwindow*/
        if (mSharePopWindow == null) {
            LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = mLayoutInflater.inflate(ResourceUtils.layout("wb_pop_share"), null);
            mSharePopWindow = new SharePopWindow(this, view);
            mShareRecyclerView = view.findViewById(ResourceUtils.id("rc_share"));
            view.findViewById(ResourceUtils.id("tv_share_cancel")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSharePopWindow.dismiss();
                }
            });
            // Four columns, so the default six cells take two rows.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
            mShareRecyclerView.setLayoutManager(gridLayoutManager);
            mShareRecyclerView.addItemDecoration(new SpacesItemDecoration(0, 45));
        }
        mShareRecyclerView.setAdapter(new RecyclerView.Adapter<ViewHolder>() {

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ViewHolder(LayoutInflater.from(WebviewActivity.this).inflate(ResourceUtils.layout("wb_item_share"), null));
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                //1微信朋友、2微信朋友圈、3QQ好友、4QQ空间、5新浪微博、6复制链接
                final int shareType = shareSortOrderList.get(position);
                // Maps each type constant to its label and icon; a type outside 1 to 6 matches no
                // branch and keeps whatever the item layout shows.
                if (shareType == WEIXIN_FRIEND_SHARE_TYPE) {
                    holder.tv.setText("微信好友");
                    holder.img.setBackgroundResource(ResourceUtils.drawable("wb_share_wechat"));
                } else if (shareType == WEIXIN_PYQ_SHARE_TYPE) {
                    holder.tv.setText("微信朋友圈");
                    holder.img.setBackgroundResource(ResourceUtils.drawable("wb_share_pyq"));
                } else if (shareType == QQ_FRIEND_SHARE_TYPE) {
                    holder.tv.setText("QQ好友");
                    holder.img.setBackgroundResource(ResourceUtils.drawable("wb_share_qq"));
                } else if (shareType == QQ_ZOME_SHARE_TYPE) {
                    holder.tv.setText("QQ空间");
                    holder.img.setBackgroundResource(ResourceUtils.drawable("wb_share_qzone"));
                } else if (shareType == WEIBO_SHARE_TYPE) {
                    holder.tv.setText("微博");
                    holder.img.setBackgroundResource(ResourceUtils.drawable("wb_share_weibo"));
                } else if (shareType == LINK_SHARE_TYPE) {
                    holder.tv.setText("复制链接");
                    holder.img.setBackgroundResource(ResourceUtils.drawable("wb_share_link"));
                }

                // The click handler captures the shareType for this position, and every branch
                // starts by dismissing the popup.
                holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mSharePopWindow.dismiss();
                        //分享链接，未配置时取当前页面地址
                        final String shareWebpageUrl;
                        // An empty webpageUrl falls back to the url now shown, so the share points
                        // to wherever the user has navigated inside the WebView.
                        if (TextUtils.isEmpty(shareJson.optString("webpageUrl"))) {
                            shareWebpageUrl = mWebView.getUrl();
                        } else {
                            shareWebpageUrl = shareJson.optString("webpageUrl");
                        }
                        final String shareTitle = shareJson.optString("title");
                        final String shareDescription = shareJson.optString("description");
                        final String shareThumbData = shareJson.optString("thumbData");
                        if (shareType == WEIXIN_FRIEND_SHARE_TYPE) {
                            // mShareType records the last share chosen, set before the share call
                            // whether or not it succeeds.
                            mShareType = WEIXIN_FRIEND_SHARE_TYPE;
                            //调用微信分享
                            if (!MWeixin.mWeixin.isInstalled()) {
                                // MWeixin.mWeixin.isInstalled gates both Weixin shares; without
                                // the client, only a toast appears and no thread starts.
                                Toast.makeText(WebviewActivity.this, "请安装微信客户端", Toast.LENGTH_SHORT).show();
                            } else {
                                // The share is built and sent on a new thread with scene 0; any
                                // exception is only logged, so the user gets no message from this
                                // activity.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONArray jsonArray = getWeixinShareJson(shareTitle, shareDescription, shareWebpageUrl, shareThumbData, 0);
                                            MWeixin.isToast = true;
                                            MWeixin.mWeixin.shareWeb(jsonArray);
                                        } catch (Exception e) {
                                            L.d(TAG, "微信好友分享失败:" + e.getMessage());
                                        }
                                    }
                                }.start();
                            }
                        } else if (shareType == WEIXIN_PYQ_SHARE_TYPE) {
                            mShareType = WEIXIN_PYQ_SHARE_TYPE;
                            if (!MWeixin.mWeixin.isInstalled()) {
                                Toast.makeText(WebviewActivity.this, "请安装微信客户端", Toast.LENGTH_SHORT).show();
                            } else {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Same flow as the friend share, with scene 1 as the
                                            // only difference.
                                            JSONArray jsonArray = getWeixinShareJson(shareTitle, shareDescription, shareWebpageUrl, shareThumbData, 1);
                                            MWeixin.isToast = true;
                                            MWeixin.mWeixin.shareWeb(jsonArray);
                                        } catch (Exception e) {
                                            L.d(TAG, "微信朋友圈分享失败:" + e.getMessage());
                                        }
                                    }
                                }.start();
                            }
                        } else if (shareType == QQ_FRIEND_SHARE_TYPE) {
                            mShareType = QQ_FRIEND_SHARE_TYPE;
                            MQQ.isToast = true;
                            // The QQ shares run on the UI thread and receive this activity, whose
                            // onActivityResult passes their results on to the Tencent SDK.
                            MQQ.mqq.shareToQQ(WebviewActivity.this, MQQ.getQQFriendParams(1, shareWebpageUrl, shareTitle, shareDescription, shareThumbData));
                        } else if (shareType == QQ_ZOME_SHARE_TYPE) {
                            mShareType = QQ_ZOME_SHARE_TYPE;
                            MQQ.isToast = true;
                            MQQ.mqq.shareToZone(WebviewActivity.this, MQQ.getQQZoneParams(0, shareWebpageUrl, shareTitle, shareDescription, shareThumbData));
                        } else if (shareType == WEIBO_SHARE_TYPE) {
                            mShareType = WEIBO_SHARE_TYPE;
                            // The Weibo share has no installed-client check; isToast is set inside
                            // the new thread just before shareWeb, and failures are only logged.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        MSinaWeibo.isToast = true;
                                        MSinaWeibo.mMSinaWeibo.shareWeb(getWeiboShareJson(shareTitle, shareDescription, shareWebpageUrl, shareThumbData));
                                    } catch (Exception e) {
                                        L.d(TAG, "微博分享失败:" + e.getMessage());
                                    }
                                }
                            }.start();
                        } else if (shareType == LINK_SHARE_TYPE) {
                            mShareType = LINK_SHARE_TYPE;
                            // Copies only the link, not the title or description, as plain text
                            // with no label.
                            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData mClipData = ClipData.newPlainText(null, shareWebpageUrl);
                            cm.setPrimaryClip(mClipData);
                            Toast.makeText(WebviewActivity.this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                // Reads the list live; it is the same list object that onClick clears and refills
                // before the next showSharePop replaces this adapter.
                return shareSortOrderList.size();
            }
        });
        // The popup needs an anchor view only for its window token; the gravity places it at the
        // bottom centre with no offset.
        mSharePopWindow.showAtLocation((View) findViewById(ResourceUtils.id("ll")), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Returns a two-element array, the share object then the scene. For example, title "T" and
     * scene 1 give [{"webpageUrl":url,"title":"T","description":desc,"thumbData":path},1]. A null
     * url, possible when mWebView.getUrl has nothing, leaves webpageUrl out, because
     * JSONObject.put removes a key whose value is null.
     */
    private JSONArray getWeixinShareJson(String title, String desc, String url, String thumbPath, int sence) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("webpageUrl", url);
            jsonObject.put("title", title);
            jsonObject.put("description", desc);
            jsonObject.put("thumbData", thumbPath);
            jsonArray.put(jsonObject);
            jsonArray.put(sence);  //分享场景：0好友，1朋友圈
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Builds the same share object as getWeixinShareJson, but as a one-element array with no
     * scene.
     */
    private JSONArray getWeiboShareJson(String title, String desc, String url, String thumbPath) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("webpageUrl", url);
            jsonObject.put("title", title);
            jsonObject.put("description", desc);
            jsonObject.put("thumbData", thumbPath);
            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //QQ分享结果交给腾讯SDK回调
        if (requestCode == 11101 || requestCode == 10102 || requestCode == 10103 || requestCode == 10104) {
            // Only the four request codes checked here go to Tencent.onActivityResultData with
            // MQQ's share listener; other results get nothing beyond the superclass call.
            Tencent.onActivityResultData(requestCode, resultCode, data, MQQ.mqq.getQqShareListener());
        }
    }

    /**
     * The hardware back key takes the same path as the bar back buttons.
     */
    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Walks back through the WebView history first; closeWebview runs only when there is nothing
     * to go back to, so its callback and cookie clearing happen on the final back step.
     */
    private void back() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            closeWebview();
        }
    }

    /**
     * Callable from page script as webView.closeWebview() and run on the WebView's JavaScript
     * bridge thread, while callJsMethod posts the callback to the UI thread. A bindCallMethod of
     * "onClose" becomes "javascript:onClose()", loaded in the Cordova activity rather than in this
     * WebView. clearCookie defaults to true and removes all cookies held by the app-wide
     * CookieManager.
     */
    @JavascriptInterface
    public void closeWebview() {
        if (!TextUtils.isEmpty(paramJsonObject.optString("bindCallMethod"))) {
            //调用h5关闭时候的callback
            callJsMethod("javascript:" + paramJsonObject.optString("bindCallMethod") + "()");
        }
        //是否清除cookie
        if (paramJsonObject.optBoolean("clearCookie", true)) {
            CookieManager.getInstance().removeAllCookie();
        }
        sendCloseBroadReceiver();
        finish();
    }

    /**
     * Same as the no-argument form, but passes params to the callback. JSONObject.quote turns it
     * into a quoted, escaped JavaScript string, so a"b gives onClose("a\"b"), and a null params
     * becomes the text "null" through String.valueOf.
     */
    @JavascriptInterface
    public void closeWebview(String params) {
        if (!TextUtils.isEmpty(paramJsonObject.optString("bindCallMethod"))) {
            //调用h5关闭时候的callback，参数转义为js字符串
            callJsMethod("javascript:" + paramJsonObject.optString("bindCallMethod") + "(" + JSONObject.quote(String.valueOf(params)) + ")");
        }
        //是否清除cookie
        if (paramJsonObject.optBoolean("clearCookie", true)) {
            CookieManager.getInstance().removeAllCookie();
        }
        sendCloseBroadReceiver();
        finish();
    }

    /**
     * Loads the javascript: url in the Cordova activity held by MWebview.mMWebview, on the UI
     * thread; nothing runs when that static instance is null.
     */
    private void callJsMethod(final String loadUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MWebview.mMWebview != null) {
                    ((CordovaActivity) (MWebview.mMWebview.cordova.getActivity())).loadUrl(loadUrl);
                }
            }
        });
    }

    /**
     * Local broadcasts reach only receivers registered with LocalBroadcastManager in this process.
     */
    private void sendCloseBroadReceiver() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MWebview.ACTION_CLOSE));
    }

    private void sendRefreshBroadReceiver() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MWebview.ACTION_REFRESH));
    }

    /**
     * Removes the WebView from its parent before destroying it, then clears the field.
     */
    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    /**
     * Holds one share cell's label and icon; getConvertView returns the whole item view, so a tap
     * anywhere in the cell triggers the share.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tv;
        public ImageView img;
        private View mConvertView;

        public ViewHolder(View itemView) {
            super(itemView);
            mConvertView = itemView;
            tv = itemView.findViewById(ResourceUtils.id("tv_share_name"));
            img = itemView.findViewById(ResourceUtils.id("img_share"));
        }

        public View getConvertView() {
            return mConvertView;
        }
    }

}
