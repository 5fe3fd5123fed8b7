/*
 * Starts loading the Tencent X5 web engine when the application is created, and saves to AppPrefs
 * whether the view init reported that the X5 core is in use.
 */
package com.zalrevio.plugin.x5engine;

import android.app.Application;
import android.content.Context;

import com.tencent.smtt.sdk.QbSdk;
import com.zalrevio.core.base.AppInit;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;

import timber.log.Timber;

/**
 * 腾讯X5内核初始化，记录X5是否可用
 */
public class AppInitImpl implements AppInit {

    /**
     * Nothing needs to happen before the base context is attached.
     */
    @Override
    public void attachBaseContext(Context base) {
    }

    @Override
    public void onCreate(Application app) {
        QbSdk.initX5Environment(app, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                Timber.d("X5内核加载%s", isX5 ? "成功" : "失败");
                // The flag is written each time the callback fires, so a later failed load
                // overwrites an earlier success.
                PrefsHelper.getPrefs(AppPrefs.class).setX5Install(isX5);
            }
        });
    }
}
