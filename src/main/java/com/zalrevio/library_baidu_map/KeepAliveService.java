/*
 * Started service that shows or removes a persistent foreground notification on command. start and
 * stop both go through startService with a showForeground extra; onStartCommand reads it and
 * either builds a notification and calls startForeground with NOTIFY_ID, or calls
 * stopForeground(true), which also removes that notification. The notification opens the app's
 * launcher activity when tapped, uses its own channel, and takes icons and color from resources
 * looked up by name at runtime. Removing the app's task drops the foreground state the same way.
 */
package com.zalrevio.library_baidu_map;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import android.util.Log;

/**
 * 保活(常驻)服务
 */
public class KeepAliveService extends Service {
    private static final String TAG = "KeepAliveService";
    /**
     * A fixed id, so each start call updates the same notification instead of adding another.
     */
    public static final int NOTIFY_ID = 22;

    public static void start(Context context, String text) {
        Intent i = new Intent(context, KeepAliveService.class);
        i.putExtra("showForeground", true);
        i.putExtra("text", text);
        context.startService(i);
    }

    public static void stop(Context context) {
        Intent i = new Intent(context, KeepAliveService.class);
        // Stopping still uses startService, so a service that is not running is created just to
        // run closeForeground.
        i.putExtra("showForeground", false);
        context.startService(i);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can redeliver a null intent when it recreates the service after killing it;
        // that case changes nothing.
        if (intent != null) {
            // Defaults to false, so an intent without the extra is treated as a stop request.
            boolean showForeground = intent.getBooleanExtra("showForeground", false);
            if (showForeground) {
                String text = intent.getStringExtra("text");
                useForeground(text);
            } else {
                closeForeground();
            }
        }
        // The base implementation returns START_STICKY for current target SDKs, which is what
        // allows the null-intent restart handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    private void useForeground(String text) {
        Notification notification = buildNotification(text);
        startForeground(NOTIFY_ID, notification);
    }

    private Notification buildNotification(String content) {
        // Null when the package has no launcher activity.
        Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntentForPackage == null) {
            return null;
        } else {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String CHANNEL_NAME = "常驻通知";
            String CHANNEL_ID = "alive_notify";
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                // 配置通知渠道的属性
                channel.enableLights(true);
                //是否在桌面icon右上角展示小红点
                channel.setShowBadge(true);
                //震动
                channel.enableVibration(true);

                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                if (manager != null) {
                    manager.createNotificationChannel(channel);
                }
            }

            // 点击通知需要跳转的intent
            PendingIntent intentBack = PendingIntent.getActivity(this, 0, launchIntentForPackage, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder mCompat = new NotificationCompat.Builder(this, CHANNEL_ID).setContentIntent(intentBack)
                    .setTicker(content)
                    .setContentTitle("百度鹰眼服务")
                    .setContentText(content)
                    .setAutoCancel(false)//点击后不自动消失
                    .setDefaults(Notification.DEFAULT_VIBRATE);

            // mipmap/icon
            int iconRes = mipmapId("icon");
            mCompat.setLargeIcon(BitmapFactory.decodeResource(getResources(), iconRes));
            // mipmap/small_icon
            int smallIconRes = mipmapId("small_icon");
            // getIdentifier returns 0 when no mipmap named small_icon exists, so the large icon's
            // id is used instead.
            if (smallIconRes == 0) {
                smallIconRes = iconRes;
            }
            mCompat.setSmallIcon(smallIconRes);
            // color/notification_color
            int notificationColorRes = colorId("notification_color");
            // 0 means no color named notification_color exists; tinting is then skipped.
            if (notificationColorRes > 0) {
                mCompat.setColor(ContextCompat.getColor(this, notificationColorRes));
            }

            return mCompat.build();
        }
    }

    private void closeForeground() {
        // Passing true also removes the notification shown with NOTIFY_ID.
        stopForeground(true);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the user removes the app's task, e.g. by swiping it from recents.
        closeForeground();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() called");
    }

    /**
     * Resolves a resource id by type and name in this app's package at runtime, returning 0 when
     * none exists, so icons and colors can be supplied without compile-time references.
     */
    private int resId(String defType, String name) {
        return getResources().getIdentifier(name, defType, getPackageName());
    }

    @DrawableRes
    private int mipmapId(String name) {
        return resId("mipmap", name);
    }

    @ColorRes
    private int colorId(String name) {
        return resId("color", name);
    }

}
