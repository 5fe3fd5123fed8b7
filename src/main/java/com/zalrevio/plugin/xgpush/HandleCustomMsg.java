/*
 * Turns a JSON push payload into a local notification, a vibration with the default sound, or a
 * pass-through callback, and reports the outcome to one static listener. When isShow is true, a
 * notification is shown if the app is in the background, or in the foreground only if
 * presentNotifiInForeground is true. Otherwise the device just vibrates and rings. Each
 * notification's tap intent targets CustomPushClickReceiver with the raw payload. A static counter
 * gives each notification its own id and request code.
 */
package com.zalrevio.plugin.xgpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;

import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.utils.NotifyHelper;

import org.json.JSONObject;

public class HandleCustomMsg {

    /**
     * Incremented after every posted notification, so later notifications don't replace earlier
     * ones. It restarts at zero whenever the class is loaded again.
     */
    private static int notifyId;
    private static MessageListener messageListener;

    public static void handleCustomMsg(Context context, String pushData) {
        // A null or empty payload is ignored with no listener callback.
        boolean isEmpty = TextUtils.isEmpty(pushData);
        try {
            if (!isEmpty) {
                JSONObject json = new JSONObject(pushData);//自定义的json
                if (json.optBoolean("isShow")) {//是否有通知
                    boolean presentNotifiInForeground = false;
                    boolean foreground = isForeground(context);
                    if (foreground) {//是否在前台
                        presentNotifiInForeground = json.optBoolean("presentNotifiInForeground", false);//前台是否显示通知
                    }

                    // Background always notifies. Foreground notifies only when
                    // presentNotifiInForeground is true, and otherwise falls back to vibration and
                    // sound. onReceive fires in both cases.
                    if (presentNotifiInForeground || !foreground) {
                        buildNotify(context, pushData, json.optString("title"), json.optString("content"));
                    } else {
                        playVibrator(context);
                        playSystemVoice(context);
                    }
                    if (messageListener != null) {
                        messageListener.onReceive(pushData);
                    }
                } else {//不显示通知仅透传消息
                    if (messageListener != null) {
                        messageListener.onTransparentMessage(pushData);
                    }
                }
            }
        } catch (Exception e) {
            // Malformed JSON and notification failures both end here. The listener gets only the
            // exception message, which may be null.
            if (messageListener != null) {
                messageListener.onError(e.getMessage());
            }
        }
    }

    private static void buildNotify(Context context, String pushData, String title, String content) throws PackageManager.NameNotFoundException {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder;
        // API 26 and above require a channel, and the package name doubles as the channel id.
        // Creating a channel again with the same id does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(context.getPackageName(), "应用通知消息", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(chan);
            mBuilder = new NotificationCompat.Builder(context, context.getPackageName());
        } else {
            mBuilder = new NotificationCompat.Builder(context);
        }
        // Tries a drawable named icon first and falls back to a mipmap of that name when the
        // helper returns 0. The same resource is also decoded for the large icon.
        int smallIconId = ResourceUtils.drawable("icon");
        if (smallIconId == 0) {
            smallIconId = context.getResources().getIdentifier("icon", "mipmap", context.getPackageName());
        }
        mBuilder.setSmallIcon(smallIconId);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), smallIconId);//把大图标转化为bitmap
        mBuilder.setLargeIcon(bitmap);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(content);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);
        mBuilder.setGroup(notifyId + "");
        // When a raw customsound resource exists, only vibration comes from the defaults so the
        // custom sound is kept. Otherwise sound, vibration and lights all use the defaults.
        int resId = ResourceUtils.raw("customsound");
        if (resId != 0) {
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + resId));
        } else {
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
        }

        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), "com.zalrevio.plugin.xgpush.CustomPushClickReceiver");
        intent.putExtra("pushData", pushData);
        // Using notifyId as the request code keeps each PendingIntent separate. With one shared
        // code, FLAG_UPDATE_CURRENT would overwrite the payload extra of earlier notifications.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(pendingIntent);
        nm.notify(notifyId, mBuilder.build());
        notifyId++;
    }

    private static boolean isForeground(Context context) {
        boolean isForeground = false;
        // A null context counts as background.
        if (context != null) {
            isForeground = NotifyHelper.isForeground(context);
        }
        return isForeground;
    }

    private static void playVibrator(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Millisecond timings that alternate between off and on. A repeat index of -1 plays the
        // pattern once.
        long[] pattern = {100, 400, 100, 400}; // OFF/ON/OFF/ON...
        vibrator.vibrate(pattern, -1);
    }

    private static void playSystemVoice(Context context) {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(context, notification);
        r.play();
    }

    /**
     * Sets the launcher badge count through the launcher's content provider, and only when the
     * manufacturer string contains huawei. On other devices it does nothing.
     */
    public static void setPushBadge(Context context, int count) {
        if (Build.MANUFACTURER.toLowerCase().contains("huawei")) {
            Bundle bundle = new Bundle();
            bundle.putString("package", context.getPackageName());
            bundle.putString("class", "com.zalrevio.core.activity.DaemonActivity");
            bundle.putInt("badgenumber", count);
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                    "change_badge", null, bundle);
        }
    }

    /**
     * Replaces any earlier listener. This listener is separate from the one in
     * CustomPushClickReceiver, which has to be registered on its own.
     */
    public static void registerMessageListener(MessageListener listener) {
        // 通知处理监听
        messageListener = listener;
    }
}
