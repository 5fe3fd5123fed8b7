/*
 * Startup hook with callbacks shaped like Application's attachBaseContext and onCreate; options
 * holds three fixed plugin implementations.
 */
package com.zalrevio.core.base;

import android.app.Application;
import android.content.Context;

import com.zalrevio.plugin.x5engine.AppInitImpl;

public interface AppInit {

    AppInit[] options = {
            new AppInitImpl(),
            new com.zalrevio.plugin.xinge.AppInitImpl(),
            new com.zalrevio.plugin.bugly.AppInitImpl()
    };

    void attachBaseContext(Context base);

    void onCreate(Application app);
}
