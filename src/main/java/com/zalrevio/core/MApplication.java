/*
 * Application subclass that keeps a static reference to itself and forwards attachBaseContext and
 * onCreate to each entry of AppInit.options, in list order.
 */
package com.zalrevio.core;

import android.app.Application;
import android.content.Context;

import com.zalrevio.core.base.AppInit;

import timber.log.Timber;

public class MApplication extends Application {

    private static MApplication instance;

    public static Application getApplication() {
        return instance;
    }

    public static MApplication instance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        for (AppInit init : AppInit.options) {
            init.attachBaseContext(base);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static instance and the photopicker Application's context are set before the AppInit
        // onCreate hooks run; during attachBaseContext both are still unset.
        instance = this;
        com.prironor.photopicker.Application.context = this;
        // A debug tree is planted only when no tree exists yet, so logging output is never
        // duplicated.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        for (AppInit init : AppInit.options) {
            init.onCreate(this);
        }
    }
}
