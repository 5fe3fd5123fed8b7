/*
 * Receives the notification-click broadcast, whose action is "click.notify.action." plus the app's
 * package name, and brings the app's launcher activity to the front. Other actions are ignored, so
 * the same class works in any package whose manifest filter uses that action.
 */
package com.zalrevio.plugin.mutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * 通知栏的点击事件监听
 *
 * 需要注册到manifest
 * <receiver
 android:name="com.zalrevio.plugin.mutils.NotifyClickReceiver">
 <intent-filter>
 <action android:name="click.notify.action.${applicationId}" />
 </intent-filter>
 </receiver>
 */
public class NotifyClickReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("click.notify.action." + context.getPackageName())){
            //通知点击事件转发
            PackageManager pm = context.getPackageManager();
            Intent mainIntent = pm.getLaunchIntentForPackage(context.getPackageName());
            // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP with
            // SINGLE_TOP reuses a running instance instead of creating another.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainIntent);
        }
    }
}
