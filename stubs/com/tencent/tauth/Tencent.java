/*
 * Stand-in for the QQ open SDK's Tencent (com.tencent.tauth), which is not served. Share services are not
 * rebuilt: it answers as a device without QQ, so a share comes back failed through the listener.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Tencent {

    /** The error a share answers with when QQ is not installed. */
    public static final int ERROR_NOT_INSTALLED = -6;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public String getAppId() {
        return appId;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        notInstalled(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        notInstalled(listener);
    }

    /** Hands a QQ screen's result to the listener; without QQ no such result comes. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    private static void notInstalled(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(new UiError(ERROR_NOT_INSTALLED, "未安装QQ", null)));
    }
}
