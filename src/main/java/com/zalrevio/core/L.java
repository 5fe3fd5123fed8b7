/*
 * Static logging helpers that pass the tag, message and optional throwable straight to
 * android.util.Log at debug, info, warning or error level; the private constructor prevents
 * instances.
 */
package com.zalrevio.core;

import android.util.Log;

/**
 * 日志
 */
public final class L {

    private L() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
