/*
 * Static helpers for user alerts: a foreground check, a fixed vibration, the default notification
 * sound, reopening the launcher activity, clearing notifications, and posting a notification.
 * notify creates a high-importance channel on Android O and later, then posts a notification whose
 * tap sends a broadcast to NotificationClickReceiver carrying the content string under
 * NOTIFY_CONTENT. openLaunchActivity puts its content under that same key. The content string's
 * hashCode is both the PendingIntent request code and the notification id, so posting equal
 * content replaces the earlier notification instead of adding another.
 */
package com.zalrevio.core.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.zalrevio.core.entity.NotifyInfo;
import com.zalrevio.core.receiver.NotificationClickReceiver;

public class NotifyHelper {
    /**
     * Extra key for the payload, used by both the click broadcast in notify and the launch intent
     * in openLaunchActivity.
     */
    public static final String NOTIFY_CONTENT = "notify_content";
    /**
     * Appended directly to the package name to form the click action, e.g. com.example.app gives
     * com.example.appnotify_click_action with no separator.
     */
    public static final String NOTIFY_CLICK_ACTION = "notify_click_action";
    private static final String CHANNEL_NAME = "新的通知";
    /**
     * The same id is passed to the NotificationChannel and to the builder; they must match for the
     * notification to use the channel's settings on Android O and later.
     */
    private static final String CHANNEL_ID = "RECEIVE_NOTIFICATION";

    /**
     * 获取当前是否正在运行在前台
     */
    public static boolean isForeground(Context context) {
        // 本进程的重要性：有界面在前台时为 IMPORTANCE_FOREGROUND（getRunningTasks 在新系统上只列出本应用的任务）
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // True only at IMPORTANCE_FOREGROUND; a visible but unfocused process or one holding only
        // a foreground service reports a different importance, so this returns false.
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * 播放提示震动
     */
    public static void playVibrator(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Durations in milliseconds: wait 100, vibrate 400, wait 100, vibrate 400, for 1000 ms
            // in all.
            long[] pattern = {100, 400, 100, 400}; // 停止 开启 停止 开启
            vibrator.vibrate(pattern, -1);           //不重复
        }
    }

    /**
     * 播放系统默认声音
     */
    public static void playSystemVoice(Context context) {
        // Uses whatever tone the user has set as the default notification sound, played once.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(context, notification);
        r.play();
    }

    /**
     * 打开程序启动页
     */
    public static void openLaunchActivity(Context context, String content) {
        PackageManager pManager = context.getPackageManager();
        // Null when the package has no launcher activity, in which case nothing is started.
        Intent intent = pManager.getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);//已在栈顶时不重复创建
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//清除位于其上方的Activity
            // Needed because context may not be an Activity, and starting an activity from a
            // non-Activity context requires a new task flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//在一个新的task里启动Activity
            intent.putExtra(NOTIFY_CONTENT, content);
            context.startActivity(intent);
        }
    }

    /**
     * Cancels every notification this app has posted, not only those created by notify; does
     * nothing if the service is unavailable.
     */
    public static void clearNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /**
     * 调用系统消息
     */
    public static void notify(Context context, String content, NotifyInfo info) {
        // content must not be null, because its hashCode is taken below for the request code and
        // notification id.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel whose id already exists keeps the settings the user may have changed,
        // so running this on every notify does not reset them.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            // 配置通知渠道的属性
            channel.enableLights(true);
            //是否在桌面icon右上角展示小红点
            channel.setShowBadge(true);
            //震动
            channel.enableVibration(true);

            // The lock screen shows that a notification arrived but hides its text.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        Intent intent = new Intent(context, NotificationClickReceiver.class);
        intent.setAction(context.getPackageName() + NOTIFY_CLICK_ACTION);
        intent.putExtra(NOTIFY_CONTENT, content);

        // Intents that differ only in extras count as equal, so the content-derived request code
        // keeps a separate PendingIntent per content, and FLAG_UPDATE_CURRENT refreshes the extra
        // when the same content is posted again.
        PendingIntent pintent = PendingIntent.getBroadcast(context, content.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ticker, title and text come from info; the content argument travels only in the click
        // extra. setDefaults applies only before Android O, where the channel governs sound,
        // vibration and lights instead.
        NotificationCompat.Builder mCompat = new NotificationCompat.Builder(context, CHANNEL_ID).setContentIntent(pintent)
                .setTicker(info.getContent())
                .setContentTitle(info.getTitle())
                .setContentText(info.getContent())
                .setAutoCancel(true)//点击后自动消失
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);//声音、震动、灯光

        // mipmap/icon
        int iconRes = ResFinder.mipmapId(context, "icon");
        mCompat.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconRes));
        // mipmap/small_icon
        int smallIconRes = ResFinder.mipmapId(context, "small_icon");
        // A result of 0 falls back to the large icon's resource id.
        if (smallIconRes == 0) {
            smallIconRes = iconRes;
        }
        mCompat.setSmallIcon(smallIconRes);
        // color/notification_color
        int notificationColorRes = ResFinder.colorId(context, "notification_color");
        // A non-positive id skips tinting and leaves the system default accent.
        if (notificationColorRes > 0) {
            mCompat.setColor(ContextCompat.getColor(context, notificationColorRes));
        }

        // raw/customsound
        int customsoundRes = ResFinder.rawId(context, "customsound");
        if (customsoundRes > 0) {
            Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + customsoundRes);
            mCompat.setSound(uri);
        }

        if (manager != null) {
            // Same id as the request code, so a repeat of identical content overwrites the visible
            // notification.
            manager.notify(content.hashCode(), mCompat.build());
        }

    }

}
