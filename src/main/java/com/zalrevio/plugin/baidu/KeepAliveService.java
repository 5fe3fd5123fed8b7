/*
 * Runs a started service that shows or removes an ongoing notification so the app can stay in the
 * foreground. Callers use the static start and stop helpers, which both deliver an intent through
 * startService, and onStartCommand reads the "showForeground" extra to choose between promoting
 * the service and dropping the notification. The notification opens a separate activity when
 * tapped, and removing the task from recents also drops it.
 */
package com.zalrevio.plugin.baidu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.zalrevio.core.util.ResourceUtils;

public class KeepAliveService extends Service {

    /**
     * Kept fixed so a later start replaces the existing notification instead of adding a second
     * one.
     */
    public static final int NOTIFY_ID = 22;
    private static final String TAG = "KeepAliveService";
    private static final String CHANNEL_ID = "alive_notify";

    public static final void start(Context context, String text) {
        Intent intent = new Intent(context, KeepAliveService.class);
        intent.putExtra("showForeground", true);
        intent.putExtra("text", text);
        context.startService(intent);
    }

    /**
     * Stop also goes through startService, so the foreground state is dropped while the service
     * itself keeps running.
     */
    public static final void stop(Context context) {
        Intent intent = new Intent(context, KeepAliveService.class);
        intent.putExtra("showForeground", false);
        context.startService(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no request, so nothing changes in that case.
        if (intent != null) {
            // A missing extra counts as false, so an intent without it removes the notification.
            boolean showForeground = intent.getBooleanExtra("showForeground", false);
            if (showForeground) {
                String text = intent.getStringExtra("text");
                useForeground(text);
            } else {
                closeForeground();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void useForeground(String text) {
        Intent intent = new Intent();
        // The activity is named by class string, so it resolves against the application package
        // when the intent is sent.
        intent.setComponent(new ComponentName(getApplicationContext(), "com.zalrevio.core.activity.DaemonActivity"));
        // FLAG_IMMUTABLE is required for pending intents on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Channels exist only from Android O, and creating one that already exists with this ID is
        // harmless on later calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "常驻通知", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(ResourceUtils.drawable(this, "icon"))
                .setContentTitle(getString(ResourceUtils.string("app_name")))
                .setContentText(text)
                .setContentIntent(pendingIntent);
        Notification notification = mNotifyBuilder.build();
        startForeground(NOTIFY_ID, notification);
    }

    private void closeForeground() {
        // Passing true also removes the notification.
        stopForeground(true);
    }

    // When the app is removed from recents, drop the foreground notification
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        closeForeground();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() called");
    }
}
