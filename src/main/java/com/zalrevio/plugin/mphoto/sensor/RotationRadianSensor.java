/*
 * Integrates gyroscope angular speed around the device X and Y axes into total angles since
 * register. Each event adds speed times the time since the previous event. Both listener methods
 * then get the total divided by π, along with the raw speed. register resets the totals and the
 * timestamp, so each session starts from zero. unregister stops events and drops the listener.
 */
package com.zalrevio.plugin.mphoto.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 陀螺仪：累计绕 X、Y 轴转过的角度，以半圈（π）为 1 的比例回调，并给出当前角速度（弧度/秒）
 */
public class RotationRadianSensor implements SensorEventListener {

    public interface OnRotationRadianListener {
        void onRotationXChanged(float rotateRadianXPercent, float rate);

        void onRotationYChanged(float rotateRadianYProgress, float rate);
    }

    /**
     * Sensor timestamps are in nanoseconds; this factor turns their difference into seconds.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;

    private final SensorManager sensorManager;
    private OnRotationRadianListener listener;
    private long timestamp;
    private float radianX;
    private float radianY;

    public RotationRadianSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void register(OnRotationRadianListener listener) {
        this.listener = listener;
        timestamp = 0;
        radianX = 0;
        radianY = 0;
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
    }

    public void unregister() {
        sensorManager.unregisterListener(this);
        listener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The first event after register only records its timestamp, because there is no interval
        // yet.
        if (timestamp != 0 && listener != null) {
            float dt = (event.timestamp - timestamp) * NS2S;
            radianX += event.values[0] * dt;
            radianY += event.values[1] * dt;
            // Example: 0.5 rad/s held for 2 s makes radianX 1.0, which is reported as about 0.318.
            // A full turn of 2π is reported as 2.
            listener.onRotationXChanged((float) (radianX / Math.PI), event.values[0]);
            listener.onRotationYChanged((float) (radianY / Math.PI), event.values[1]);
        }
        timestamp = event.timestamp;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
