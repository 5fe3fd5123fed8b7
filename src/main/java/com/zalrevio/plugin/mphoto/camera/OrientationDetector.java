/*
 * Turns the raw angles of OrientationEventListener into one of four screen orientations and calls
 * the listener only when that orientation changes. The angles are split into 90-degree sectors
 * centred on 0, 90, 180 and 270. Nothing is reported until a listener is set and enable() has been
 * called, which the base class needs before it delivers events.
 */
package com.zalrevio.plugin.mphoto.camera;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * 设备方向检测：方向跨入另一个象限时回调对应的屏幕方向（ActivityInfo.SCREEN_ORIENTATION_*）和角度
 */
public class OrientationDetector extends OrientationEventListener {

    public interface OrientationChangeListener {
        void onOrientationChanged(int screenOrientation, int orientation);
    }

    private OrientationChangeListener listener;
    /**
     * -1 is none of the four values computed below, so the first known angle is always reported.
     */
    private int lastScreenOrientation = -1;

    public OrientationDetector(Context context) {
        super(context);
    }

    public void setOrientationChangeListener(OrientationChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN || listener == null) {
            return;
        }
        int screenOrientation;
        // Example: 350 and 30 give portrait, 100 gives reverse landscape, 200 gives reverse
        // portrait and 300 gives landscape. The boundaries 45, 135 and 225 fall in the lower
        // sector, and 315 gives landscape.
        if (orientation > 315 || orientation <= 45) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (orientation <= 135) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (orientation <= 225) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        if (screenOrientation != lastScreenOrientation) {
            lastScreenOrientation = screenOrientation;
            listener.onOrientationChanged(screenOrientation, orientation);
        }
    }
}
