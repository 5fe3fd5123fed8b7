/*
 * A bound and started service that counts steps from the step-detector sensor and reports them to
 * StepClient over Messenger. onBind captures the notification title and text, falling back to
 * defaults. ClientHandler answers START_STEP, STOP_STEP and GET_STEP, refreshing the foreground
 * notification each time and replying with the current count in arg1. START_STEP registers the
 * sensor listener, and STOP_STEP or removal of the app's task unregisters it and stops the
 * service.
 */
package com.zalrevio.plugin.mutils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zalrevio.core.L;
import com.zalrevio.core.util.ResourceUtils;

/**
 * 计步器服务
 * <p/>
 * 用于开启计步器计步
 */

public class StepService extends Service implements SensorEventListener {
    private static final String TAG = "StepService";

    /**
     * Request and reply codes shared with StepClient. Acknowledgements use 10 and 20, while the
     * GET_STEP reply reuses its request code.
     */
    public static final int START_STEP = 1;
    public static final int START_STEP_OK = 10;
    public static final int STOP_STEP = 2;
    public static final int GET_STEP = 3;
    public static final int STOP_STEP_OK = 20;

    /**
     * A fixed ID, so every buildNotification replaces the same notification.
     */
    private static final int STEP_NOTIFICATION_ID = 281;

    private Messenger mMessenger;
    private SensorManager mSensorMgr;
    private Sensor mSensor;
    /**
     * Starts at zero for each service instance and is only ever incremented.
     */
    private int mStepCount = 0;
    private String notificationTitle;
    private String notificationText;

    public StepService() {
        // Messages are dispatched on the looper of the thread that constructs the service.
        mMessenger = new Messenger(new ClientHandler());
    }

    /**
     * 返回消息服务
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Title and text come from the intent StepClient binds with.
        notificationTitle = intent.getStringExtra("title");
        notificationText = intent.getStringExtra("text");
        if (TextUtils.isEmpty(notificationTitle)) {
            // Falls back to the app_name string resource, looked up by name.
            notificationTitle = getString(ResourceUtils.string(getApplicationContext(), "app_name"));
        }
        if (TextUtils.isEmpty(notificationText)) {
            // %d is filled with the step count in buildNotification.
            notificationText = "你已行走%d步";
        }
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() called with: " + "intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //获取传感器管理器
        mSensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        //获取计步传感器
        mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
    }

    public void startStep() {
        mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    public void stopStep() {
        // Unregisters the sensor, removes the foreground notification, then stops the service.
        mSensorMgr.unregisterListener(this);
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Log.d(TAG, "onSensorChanged() called with: " + "event = [" + Thread.currentThread() + "]");
        //每检测到一步计数加一
        if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
            // Only events whose value is exactly 1.0 add a step.
            if (event.values[0] == 1.0f) {
                mStepCount++;
                Log.d(TAG, "onSensorChanged() called with: " + "mStepCount = [" + mStepCount + "]");
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        L.d(TAG, "onTaskRemoved() called with: " + "rootIntent = [" + rootIntent + "]");
        // Swiping the app away ends counting and the service.
        stopStep();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d(TAG, "onAccuracyChanged() called with: " + "sensor = [" + sensor + "], accuracy = [" + accuracy + "]");
        //传感器精度
    }


    private void buildNotification() {
        Intent notificationIntent = new Intent();
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setComponent(new ComponentName(getApplicationContext(), "com.zalrevio.core.activity.DaemonActivity"));
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        PendingIntent notifiyPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // Channels exist only from Android O. Creating one with an existing ID again leaves its
        // settings in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(TAG, "计步", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, TAG);
        builder.setSmallIcon(ResourceUtils.drawable(getApplicationContext(), "icon"));
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), ResourceUtils.drawable(getApplicationContext(), "icon")));

        builder.setContentTitle(notificationTitle);
        builder.setContentIntent(notifiyPendingIntent);
        String text = notificationText;
        // A count of 120 turns the default text into "你已行走120步". Text with a format error keeps
        // its raw form because the exception is swallowed.
        try {
            text = String.format(notificationText, mStepCount);
        } catch (Exception e) {

        }
        builder.setContentText(text);
        builder.setShowWhen(false);
        Notification notification = builder.build();
        // Repeated calls with the same ID update the existing foreground notification.
        startForeground(STEP_NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void sendClient(int wh, Messenger replyTo) {
        Message msgTo = Message.obtain();
        msgTo.what = wh;
        // Each reply carries the count at the time of sending.
        msgTo.arg1 = mStepCount;
        try {
            replyTo.send(msgTo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private class ClientHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            L.d(TAG, "handleMessage() called with: " + "msg = [" + msg + "]");
            switch (msg.what) {
                case START_STEP:
                    // The notification goes up before the sensor is registered, so the service is
                    // in the foreground when counting begins. The acknowledgement carries the
                    // count accumulated so far.
                    buildNotification();
                    sendClient(START_STEP_OK, msg.replyTo);
                    startStep();
                    break;
                case STOP_STEP:
                    buildNotification();
                    // The final count is sent before stopStep removes the notification that was
                    // just rebuilt.
                    sendClient(STOP_STEP_OK, msg.replyTo);
                    stopStep();
                    break;
                case GET_STEP:
                    // Polls also refresh the notification text with the latest count.
                    buildNotification();
                    sendClient(GET_STEP, msg.replyTo);
                    break;
            }
        }
    }


}
