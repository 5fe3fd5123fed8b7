/*
 * Starts crash reporting when the application is created, using an app id read from the
 * "bugly_appid" string resource.
 */
package com.zalrevio.plugin.bugly;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.zalrevio.core.base.AppInit;
import com.zalrevio.core.utils.BuildEnv;
import com.zalrevio.core.utils.ResFinder;
import com.tencent.bugly.crashreport.CrashReport;

import timber.log.Timber;

public class AppInitImpl implements AppInit {

    @Override
    public void attachBaseContext(Context base) {
    }

    @Override
    public void onCreate(Application application) {
        String bugly_appId = "";
        String string = ResFinder.string(application, "bugly_appid");
        // One value is used as is; exactly four colon-separated values select one by
        // BuildEnv.index(), so "a:b:c:d" with index 2 gives "c"; any other count leaves the id
        // empty and skips initialization.
        String[] temps = string.split(":");
        if (temps.length == 1) {
            bugly_appId = temps[0];
        } else if (temps.length == 4) {
            bugly_appId = temps[BuildEnv.index()];
        }
        if (!TextUtils.isEmpty(bugly_appId)) {
            CrashReport.initCrashReport(application, bugly_appId, false);
            Timber.d("Bugly初始化成功");
        }
    }
}
