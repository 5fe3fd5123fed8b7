/*
 * Splash screen, started for result by DaemonActivity, that waits on EventBus for a CoreEvent with
 * code 100. After a further two seconds it either reflectively opens an ads plugin screen or may
 * start a guide screen, depending on the stored ad image and the ad config. Every path ends in
 * setResult(RESULT_OK) and finish, which lets DaemonActivity go on to request permissions. The
 * EventBus registration in onCreate is paired with unregistration in onDestroy.
 */
package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrevio.core.entity.AdsConfig;
import com.zalrevio.core.entity.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.SystemHelper;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class SplashActivity extends Activity {

    /**
     * The pending two-second timer is disposed in onDestroy so it cannot fire after the splash is
     * gone.
     */
    private Disposable subscribe;

    public static void start(Activity from, int requestCode) {
        Intent intent = new Intent(from, SplashActivity.class);
        from.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing advances until some code posts CoreEvent 100; until then the splash stays up and
        // the back key is ignored.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        if (subscribe != null) {
            subscribe.dispose();
        }
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 闪屏页不响应返回键
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreEvent(CoreEvent event) {
        if (event.code == 100) {//开启闪屏页消失定时器，判断展示引导页或广告页
            // Observable.timer emits on RxJava's computation scheduler, so the callback below runs
            // off the main thread.
            subscribe = Observable.timer(2000, TimeUnit.MILLISECONDS)
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) {
                            AppPrefs appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
                            String adsPath = appPrefs.getAdsPath();
                            // The ad path is taken only when a path is stored, the file exists and
                            // asInterval() is true; otherwise control falls through to the guide
                            // check.
                            if (!TextUtils.isEmpty(adsPath)) {
                                File adsImage = new File(adsPath);
                                if (adsImage.exists()) {
                                    AdsConfig adsConfig = GsonInit.fromJson(appPrefs.getAdsConfig(), AdsConfig.class);
                                    if (adsConfig.asInterval()) {
                                        try {
                                            // The ads screen is reached by reflection, so there is
                                            // no compile-time dependency on it; a missing class or
                                            // mismatched start signature only logs.
                                            Class<?> clz = Class.forName("com.zalrevio.plugin.ads.AdsActivity");
                                            Method method = clz.getMethod("start", Context.class, File.class, AdsConfig.class, boolean.class);
                                            method.invoke(null, SplashActivity.this, adsImage, adsConfig, false);
                                        } catch (Exception e) {
                                            Timber.e("未添加广告页插件");
                                        } finally {
                                            // The finally block makes the splash report RESULT_OK
                                            // and finish whether or not the invoke worked, and the
                                            // return skips the guide check.
                                            SplashActivity.this.setResult(RESULT_OK);
                                            SplashActivity.this.finish();
                                        }
                                        return;
                                    }
                                }
                            }

                            // The guide screen is started in addition to, not instead of,
                            // finishing the splash with RESULT_OK right after.
                            if (SystemHelper.canLaunchGuide(SplashActivity.this)) {
                                try {
                                    Intent intent = new Intent();
                                    intent.setClassName(SplashActivity.this, "com.zalrevio.plugin.guide.GuideActivity");
                                    SplashActivity.this.startActivity(intent);
                                } catch (Exception e) {
                                    Timber.e("未添加引导页插件");
                                }
                            }

                            SplashActivity.this.setResult(RESULT_OK);
                            SplashActivity.this.finish();
                        }
                    });
        }
    }
}
