/*
 * Holds one process-wide static Context that other code assigns directly and reads through
 * getContext.
 */
package com.prironor.photopicker;

import android.content.Context;

public class Application {
    public static Context context;

    public static Context getContext() {
        return context;
    }
}
