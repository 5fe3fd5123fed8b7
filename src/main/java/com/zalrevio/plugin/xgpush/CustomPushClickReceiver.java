/*
 * Handles taps on notifications built by HandleCustomMsg. Each tap broadcast carries the payload
 * in the "pushData" extra. The receiver logs the payload, passes it to the registered listener if
 * there is one, saves it to preferences under the same key and then relaunches the app's launcher
 * activity.
 */
package com.zalrevio.plugin.xgpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zalrevio.core.L;
import com.zalrevio.core.util.PrefsUtils;

public class CustomPushClickReceiver extends BroadcastReceiver {
    /**
     * Shared by all receiver instances and null until registerMessageListener runs, so until then
     * a tap only reopens the app.
     */
    private static MessageListener messageListener;
    @Override
    public void onReceive(Context context, Intent intent) {
        String pushData = intent.getStringExtra("pushData");
        L.d("CustomPushClickReceiver", pushData);
        if (messageListener != null) {
            messageListener.onNotificationClicked(pushData);
        }
        context.startActivity(getStartIntent(context, pushData));
    }

    public static Intent getStartIntent(Context context, String pushData) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        // Clear-top with single-top brings an existing launcher activity forward instead of
        // stacking a new one. New-task is needed because a receiver's context has no activity
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The payload goes into preferences, not onto the returned intent, so the launched
        // activity must read it from there.
        PrefsUtils.putString(context, "pushData", pushData);
        return intent;
    }

    public static void registerMessageListener(MessageListener listener) {
        // 通知处理监听
        messageListener = listener;
    }
}
