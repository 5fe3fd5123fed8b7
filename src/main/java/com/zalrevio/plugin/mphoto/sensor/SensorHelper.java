/*
 * Holds a Context and declares the listener shape for azimuth, pitch and roll updates; it
 * registers no sensors itself.
 */
package com.zalrevio.plugin.mphoto.sensor;

import android.content.Context;

/**
 * 设备方位（方位角、俯仰角、横滚角）的监听约定
 */
public class SensorHelper {

    public interface OnOrientationEventListener {
        void onOrientationChanged(double azimuth, double pitch, double roll);
    }

    private final Context context;

    public SensorHelper(Context context) {
        this.context = context;
    }
}
