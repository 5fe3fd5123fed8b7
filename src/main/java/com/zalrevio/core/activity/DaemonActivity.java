package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zalrevio.core.entity.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.NotifyHelper;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.core.utils.WebFinishedObserver;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebViewEngine;

import timber.log.Timber;

public class DaemonActivity extends CordovaActivity {

    /**
     * Holds the Rx subscriptions started here, the unzip and the permission scan, and is also
     * handed to WebFinishedObserver, so onDestroy can cancel them together.
     */
    private CompositeDisposable subscribe = new CompositeDisposable();
    private AppPrefs appPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fresh creation shows the splash, not a recreation from saved state; the code
        // 10101 is matched in onActivityResult.
        if (savedInstanceState == null) {
            SplashActivity.start(this, 10101);
        }
        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
        // When the launching intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, the activity finishes
        // without building a web view; every other setup step runs only in the else branch.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {

            // 是否开启安全防护
            if (ResFinder.bool(this, "secure_protect")) {
                // FLAG_SECURE keeps the window's content out of screenshots and screen recordings,
                // and is switched on only when the boolean resource "secure_protect" is true.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }

            if (getIntent() != null && getIntent().hasExtra(NotifyHelper.NOTIFY_CONTENT)) {
                // The notification payload is stored in AppPrefs so it can be read later; a launch
                // without the extra leaves any earlier stored value untouched.
                appPrefs.setPushData(getIntent().getStringExtra(NotifyHelper.NOTIFY_CONTENT));
            }

            //已安装X5内核但未启用时，使用系统WebView引擎
            if (appPrefs.isX5Install() && !appPrefs.isUseX5Engine()) {
                // This must run before initView, because makeWebView reads the "webview"
                // preference to choose the engine.
                preferences.set("webview", SystemWebViewEngine.class.getCanonicalName());
            }

            initView();
            showLocalWeb();
        }
    }

    /**
     * Creates the web view, attaches it either as the whole content or inside a debug layout, and
     * initializes Cordova plugins against it.
     */
    private void initView() {
        appView = makeWebView();
        appView.getView().setId(ResFinder.generateViewId());
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int frameLayoutId = ResFinder.layoutId(this, "layout_debug_tools");
        // A result of 0 means no layout named "layout_debug_tools" was found, so the web view
        // becomes the entire content; otherwise it is added to that layout's FrameLayout named
        // "content".
        if (frameLayoutId == 0) {
            setContentView(appView.getView());
        } else {
            setContentView(frameLayoutId);
            ((FrameLayout) ResFinder.findViewById(this, "content")).addView(appView.getView());
        }
        // init runs only once per web view; plugins then receive onCordovaInit with the resulting
        // plugin manager.
        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }
        cordovaInterface.onCordovaInit(appView.getPluginManager());

        // Wire the hardware volume controls to control media if desired.
        String volumePref = preferences.getString("DefaultVolumeStream", "");
        // For example, a value of "Media" lowercases to "media" and routes the volume keys to
        // STREAM_MUSIC; the empty default keeps the system behaviour.
        if ("media".equals(volumePref.toLowerCase(Locale.ENGLISH))) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        // The background stays black until onMessage sees the first onPageFinished and switches it
        // to white.
        appView.getView().setBackgroundColor(Color.BLACK);
        appView.getView().requestFocusFromTouch();
    }

    /**
     * The web bundle is re-extracted when no version is stored, when the stored version differs
     * from the app's versionName, or when index.html is missing. For example, a stored "1.2.0"
     * with app "1.3.0" triggers the unzip.
     */
    private void showLocalWeb() {
        final String localWebVersion = appPrefs.getLocalWebVersion(); // 上次写入版本号
        final String appVersion = SystemHelper.getVersionName(this); // 当前版本号

        Timber.d("localWebVersion: %s, appVersion: %s", localWebVersion, appVersion);

        final String wwwPath = FileManager.getWwwDir(this);
        final File indexWeb = new File(wwwPath, "index.html");
        final String localWeb = "file://" + indexWeb.getPath();

        // 判断版本号，不一致重新写入本地web
        if (TextUtils.isEmpty(localWebVersion) || !localWebVersion.equals(appVersion) || !indexWeb.exists()) {

            // Unzipping runs on the io scheduler, and the result is handled on the main thread
            // because loadUrl drives the web view.
            subscribe.add(Observable.just(wwwPath)
                    .map(new Function<String, Boolean>() {
                        @Override
                        public Boolean apply(String s) throws Exception {
                            return FileManager.unZip(getAssets().open("www.zip"), s);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean result) {
                            if (result) {
                                // The version is recorded only after a successful extraction, so a
                                // failed one is retried on the next launch.
                                appPrefs.setLocalWebVersion(appVersion);
                                loadUrl(localWeb);
                            } else {
                                // When unZip returns false, or throws as handled below, Cordova's
                                // configured launchUrl is loaded instead of the local page.
                                loadUrl(launchUrl);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) {
                            loadUrl(launchUrl);
                        }
                    }));

        } else {
            // This is the fast path: the extracted bundle matches the current version and
            // index.html exists.
            loadUrl(localWeb);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Only the splash result is handled here; any result other than RESULT_OK skips the
            // permission request.
            case 10101: {
                if (resultCode == Activity.RESULT_OK) {
                    priorityPermissions();
                }
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10501: {
                boolean denied = false;
                //请求提前权限授权存在拒绝
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        denied = true;
                        break;
                    }
                }
                if (denied) {
                    CoreEvent.post(1200, "权限获取失败");
                }
            }
        }
    }

    /**
     * 获取config.xml中配置的权限，并请求授权
     */
    private void priorityPermissions() {
        //获取config.xml中配置的权限
        subscribe.add(Observable.just(preferences.getAll())
                .map(new Function<Map<String, String>, List<String>>() {
                    @Override
                    public List<String> apply(Map<String, String> stringStringMap) {
                        // Each preference whose key starts with "android_permission" contributes
                        // its value as a permission name. For example, key
                        // android_permission_camera with value android.permission.CAMERA adds that
                        // permission.
                        List<String> list = new ArrayList<>();
                        for (Map.Entry<String, String> entry : stringStringMap.entrySet()) {
                            if (entry.getKey().startsWith("android_permission")) {
                                list.add(entry.getValue());
                            }
                        }
                        return list;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<String>>() {
                    @Override
                    public void accept(List<String> permissions) {
                        //取未授权的权限，统一请求授权
                        List<String> denyList = new ArrayList<>();
                        for (String permission : permissions) {

                            // Only permissions not yet granted are collected, then requested
                            // together with code 10501; when all are already granted, no request
                            // is made.
                            if (ActivityCompat.checkSelfPermission(DaemonActivity.this, permission)
                                    != PackageManager.PERMISSION_GRANTED) {
                                denyList.add(permission);
                            }
                        }
                        if (!denyList.isEmpty()) {
                            ActivityCompat.requestPermissions(DaemonActivity.this, denyList.toArray(new String[0]), 10501);
                        }
                    }
                }));
    }

    @Override
    public void onDestroy() {
        if (subscribe != null) {
            // Disposing here cancels pending callbacks, such as the unzip result, so they don't
            // call loadUrl after the activity is gone.
            subscribe.dispose();
        }
        super.onDestroy();
    }

    /**
     * This guard makes the white background and the polling run only for the first onPageFinished
     * message.
     */
    private boolean isPageFinished;

    @Override
    public Object onMessage(String id, Object data) {
        if (!isPageFinished && "onPageFinished".equals(id)) {
            appView.getView().setBackgroundColor(Color.WHITE);
            // interval(0, 1s) with take(20) emits ticks 0 through 19, the first immediately and
            // the last about 19 seconds later, each delivered to WebFinishedObserver.
            Observable.interval(0, 1, TimeUnit.SECONDS)
                    .take(20)
                    .subscribe(new WebFinishedObserver(appView.getView(), subscribe));
            isPageFinished = true;
        }

        // Every message, including onPageFinished, is still passed on so Cordova's default
        // handling runs.
        return super.onMessage(id, data);
    }
}
